/*
 * Drives a firmware upgrade over a Bluetooth link for one file. It loads the file as a single
 * partition, queries the device version, handshakes for the partition, then sends packets one at a
 * time. After each packet a device-state query runs, and its reply decides whether to resend, send
 * the next packet, move to another part or finish. Replies enter through onReceive, which splits a
 * 16-byte header from the payload and routes by key in handleResponse. Each query arms a 2-second
 * main-thread timeout in messageHandler that the matching reply cancels; a first timeout resends
 * the query and a second fails the upgrade.
 */
package com.zentalia.lpvr.blelib.ota;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.zentalia.lpvr.blelib.manager.LPAVSBTManager;
import com.zentalia.lpvr.blelib.ota.actions.bean.PartInfo;
import com.zentalia.lpvr.blelib.ota.actions.bean.ShakeDataBean;
import com.zentalia.lpvr.blelib.ota.actions.utils.ActionsOTADataUtil;
import com.zentalia.lpvr.blelib.ota.actions.utils.ActionsOTAUtil;

import app.log.Logger;

import java.util.ArrayList;
import java.util.List;

public class ActionOtaManager extends LPAVSOTAManager {

    /**
     * Message codes for messageHandler: the four CHECK_ codes are per-query timeouts, and
     * RESTART_OTA restarts the upgrade after a device reset.
     */
    private static final int RESTART_OTA = 0x00A0;
    private static final int CHECK_FW_VERSION = 0x00A1;
    private static final int CHECK_MACHINE_STATE = 0x00A2;
    private static final int CHECK_SHAKE = 0x00A3;
    private static final int CHECK_FINISH = 0x00A4;
    /**
     * Each flag turns true when its timeout fires and the query is resent, so a second timeout
     * while it is set fails the upgrade; the matching reply or a clear method resets it.
     */
    private boolean fwVersionChecking;
    private boolean machineStateChecking;
    private boolean shakeChecking;
    private boolean finishPending;
    /**
     * Fraction of the current part sent, from 0.01 up to 1, passed to updateProgress.
     */
    private float partProgress;//百分比
    /**
     * Filled from the version reply; moduleNumber is compared with the file's module number, and
     * the rest are only logged.
     */
    private char[] moduleNumber;
    private char[] machineVersion;
    private short machineVid;
    private short machinePid;
    private byte currentPartIndex;
    private PartInfo partInfo;
    private ShakeDataBean shakeData;


    public ActionOtaManager(Context context, LPAVSBTManager btManager) {
        super(context, btManager);
    }

    public ActionOtaManager(Context context) {
        this(context, null);
    }

    @Override
    public void onOtaCanUpgrade() {
        super.onOtaCanUpgrade();
        // Clears timeouts left from an earlier attempt, loads otaFilePath as the only partition
        // and starts with the version query; any exception while loading ends the upgrade.
        try {
            clearAllChecks();
            partInfo = new PartInfo(otaFilePath);
            partInfo.load();
            List<PartInfo> partInfoList = new ArrayList<>();
            partInfoList.add(partInfo);
            shakeData = new ShakeDataBean(partInfoList);
            checkFwVersion();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error("ActionOtaManager", "onOtaCanUpgrade error = " + e.getMessage());
            onUpgradeFailed();
        }
    }

    private void clearAllChecks() {
        clearFwVersionCheck();
        clearMachineStateCheck();
        clearShakeCheck();
        clearFinishCheck();
    }

    private void clearFwVersionCheck() {
        if (messageHandler.hasMessages(CHECK_FW_VERSION)) {
            messageHandler.removeMessages(CHECK_FW_VERSION);
        }
        fwVersionChecking = false;
    }

    private void clearMachineStateCheck() {
        if (messageHandler.hasMessages(CHECK_MACHINE_STATE)) {
            messageHandler.removeMessages(CHECK_MACHINE_STATE);
        }
        machineStateChecking = false;
    }

    private void clearShakeCheck() {
        if (messageHandler.hasMessages(CHECK_SHAKE)) {
            messageHandler.removeMessages(CHECK_SHAKE);
        }
        shakeChecking = false;
    }

    private void clearFinishCheck() {
        if (messageHandler.hasMessages(CHECK_FINISH)) {
            messageHandler.removeMessages(CHECK_FINISH);
        }
        finishPending = false;
    }

    @Override
    public void onReceive(byte[] data) {
        // Header layout: marker short at 0, key at 4, total length at 6, packet index at 8,
        // checksum at 12, payload from 16; a packet with an unknown marker or key is dropped
        // without failing the upgrade.
        short head = ActionsOTAUtil.getHeaderShort(data, 0);
        if (!ActionsOTADataUtil.isValidHead(head)) {
            Logger.info("ActionOtaManager", "not ValidHead head" + head);
            return;
        }
        short key = ActionsOTAUtil.getHeaderShort(data, 4);
        if (!ActionsOTADataUtil.isValidKey(key)) {
            Logger.info("ActionOtaManager", "not ValidKey key" + key);
            return;
        }
        short length = ActionsOTAUtil.getShort(data, 6);
        short packetIndex = ActionsOTAUtil.getShort(data, 8);
        short checkSum = ActionsOTAUtil.getShort(data, 12);

        // length counts the 16-byte header, so a length of 20 gives 4 payload bytes, and a length
        // of 16 or less gives an empty payload.
        short lenPayload = (short) (length - 16);
        byte[] payLoad;
        // Payload-size exceptions, such as a reply shorter than its length field or too short
        // to decode, end the upgrade here.
        try {
            if (lenPayload > 0) {
                payLoad = new byte[lenPayload];
                System.arraycopy(data, 16, payLoad, 0, lenPayload);
            } else {
                payLoad = new byte[0];
            }
            handleResponse(key, packetIndex, checkSum, payLoad);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.info("ActionOtaManager", e.getMessage());
            onUpgradeFailed();
        }
    }

    @Override
    public void stop() {
        stopUpgrade();
        // Removing every message and callback also cancels a pending RESTART_OTA and the delayed
        // state query posted by finishUpdate.
        messageHandler.removeCallbacksAndMessages(null);
        clearAllChecks();
    }

    /**
     * Runs on the main looper, so timeouts and restarts are handled one after another; every
     * message is ignored once the upgrade is no longer running.
     */
    private final Handler messageHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (!isUpgrading()) {
                return;
            }
            switch (msg.what) {
                case CHECK_FW_VERSION:
                    //  固件版本检测
                    if (!fwVersionChecking) {
                        fwVersionChecking = true;
                        checkFwVersion();
                    } else {
                        onUpgradeFailed();
                    }
                    break;
                case CHECK_MACHINE_STATE:
                    //  设备状态检测
                    if (!machineStateChecking) {
                        machineStateChecking = true;
                        checkMachineState();
                    } else {
                        onUpgradeFailed();
                    }
                    break;
                case CHECK_SHAKE:
                    //  握手检测
                    if (!shakeChecking) {
                        shakeChecking = true;
                        checkShakeStatus();
                    } else {
                        onUpgradeFailed();
                    }
                    break;
                case RESTART_OTA:
                    //  重新开始升级
                    if (manualOta) {
                        startOTA(otaFilePath);
                    } else {
                        start();
                    }
                    break;
                case CHECK_FINISH:
                    //  发送结束命令
                    if (!finishPending) {
                        finishPending = true;
                        finishUpdate();
                    } else {
                        onUpgradeFailed();
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };


    /**
     * 检测升级包版本，获取设备更新状态
     */
    private void checkFwVersion() {
        Logger.info("ActionOtaManager", "checkFWVersion...");
        // Replacing any pending timeout keeps at most one per query, so a resend after a timeout
        // starts a fresh 2-second window.
        if (messageHandler.hasMessages(CHECK_FW_VERSION)) {
            messageHandler.removeMessages(CHECK_FW_VERSION);
        }
        messageHandler.sendEmptyMessageDelayed(CHECK_FW_VERSION, 2000L);
        sendCommand(ActionsOTADataUtil.getMappedCode(3, 112), 0, 0, null);
    }

    /**
     * 检测设备更新状态
     */
    private void checkMachineState() {
        Logger.info("ActionOtaManager", "checkMachineState...");
        if (messageHandler.hasMessages(CHECK_MACHINE_STATE)) {
            messageHandler.removeMessages(CHECK_MACHINE_STATE);
        }
        messageHandler.sendEmptyMessageDelayed(CHECK_MACHINE_STATE, 2000L);
        sendCommand(ActionsOTADataUtil.getMappedCode(3, 113), 0, 0, null);
    }

    /**
     * 查询握手状态
     */
    private void checkShakeStatus() {
        Logger.info("ActionOtaManager", "checkShakeStatus...");
        if (messageHandler.hasMessages(CHECK_SHAKE)) {
            messageHandler.removeMessages(CHECK_SHAKE);
        }
        messageHandler.sendEmptyMessageDelayed(CHECK_SHAKE, 2000L);
        // Called after every handshake via shakeForPart; the reply is handled by the shake branch
        // of handleResponse.
        sendCommand(ActionsOTADataUtil.getMappedCode(3, 114), 0, 0, null);
    }

    /**
     * 重置设备
     */
    private void sendResetMachine() {
        Logger.info("ActionOtaManager", "resetMachineData");
        // No timeout is armed here; callers either schedule RESTART_OTA themselves or fail the
        // upgrade right after.
        sendCommand(ActionsOTADataUtil.getMappedCode(4, 115), 0, 0, null);
    }

    /**
     * 确认升级并重启设备
     */
    private void confirmUpdateAndReboot() {
        Logger.info("ActionOtaManager", "confirmUpdateAndReboot");
        // Sent only after the device reports completion, and no reply is awaited.
        sendCommand(ActionsOTADataUtil.getMappedCode(4, 114), 0, 0, null);
    }


    /**
     * 分区数据发送完毕
     */
    private void finishUpdate() {
        Logger.info("ActionOtaManager", "finishUpdate");
        if (messageHandler.hasMessages(CHECK_FINISH)) {
            messageHandler.removeMessages(CHECK_FINISH);
        }
        // This timeout is cancelled only by completion state 2 in a state reply, so two 2-second
        // windows without completion fail the upgrade.
        messageHandler.sendEmptyMessageDelayed(CHECK_FINISH, 2000L);
        sendCommand(ActionsOTADataUtil.getMappedCode(4, 116), 0, 0, null);
        // The state query goes out 20 ms after the finish command, and its reply is where
        // completion state 2 is expected.
        messageHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                checkMachineState();
            }
        }, 20);
    }

    /**
     * 与当前分区握手
     */
    private void shakeCurrentPart() {
        currentPartIndex = shakeData.getCurrentPartIndex();
        shakeForPart(currentPartIndex);
    }


    /**
     * 握手
     */
    private void handShake(byte[] partNums) {
        Logger.info("ActionOtaManager", "handShake...");
        sendCommand(ActionsOTADataUtil.getMappedCode(4, 112), 0, 0, partNums);
    }

    /**
     * Every handshake is followed by a shake status query with its own timeout, so a lost
     * handshake is retried once before failing.
     */
    private void shakeForPart(byte partIndex) {
        handShake(shakeData.getShakeData(partIndex));
        checkShakeStatus();
    }

    private void handleResponse(int key, int packetIndex, int checkSum, byte[] payload) {
        // Version reply: PID at 0, VID at 2, four version chars at 4 and, when the payload has at
        // least 16 bytes, eight module-number chars at 8.
        if (key == ActionsOTADataUtil.getMappedCode(5, 112)) {
            clearFwVersionCheck();
            Logger.info("ActionOtaManager", "keyAnsVersion length = " + payload.length + "\nkeyAnsVersion " + ActionsOTAUtil.bytesToHex(payload, payload.length));
            machinePid = ActionsOTAUtil.getShort(payload, 0);
            machineVid = ActionsOTAUtil.getShort(payload, 2);
            machineVersion = ActionsOTAUtil.bytesToChars(payload, 4, 4);
            if (payload.length >= 16) {
                moduleNumber = ActionsOTAUtil.bytesToChars(payload, 8, 8);
            } else {
                moduleNumber = "UNKNOWN".toCharArray();
            }
            Logger.info("ActionOtaManager", "keyAnsVersion " +
                    "machinePID :" + machinePid +
                    "machineVID :" + machineVid +
                    "machineVersion :" + String.valueOf(machineVersion).trim() +
                    "moduleNum :" + String.valueOf(moduleNumber).trim());
            // The upgrade goes on only if the device's trimmed module number equals the file's, or
            // the file's module number is the 普通分区 value, which skips the match; a device "A1"
            // against a file "B2" fails.
            if (!TextUtils.equals(String.valueOf(moduleNumber).trim(), partInfo.getModuleNum()) && !TextUtils.equals(partInfo.getModuleNum(), "普通分区")) {
                Logger.error("ActionOtaManager", "固件设备不匹配");
                onUpgradeFailed();
                return;
            }
            shakeCurrentPart();
        } else if (key == ActionsOTADataUtil.getMappedCode(5, 114)) {
            clearShakeCheck();
            Logger.info("ActionOtaManager", "keyAnsShake length " + payload.length + "\nkeyAnsShake " + ActionsOTAUtil.bytesToHex(payload, payload.length));
            // payload[0] is the handshake state; an empty payload throws here, and onReceive turns
            // that into a failed upgrade.
            byte shakeStateData = payload[0];
            Logger.info("ActionOtaManager", "keyAnsShake shakeStateData :" + shakeStateData);
            switch (shakeStateData) {
                case 0:
                // States 0 and 1 repeat the handshake for the same part, which also re-arms the
                // shake timeout.
                case 1:
                    shakeForPart(shakeData.getCurrentPartIndex());
                    break;
                case 2: //设备准备好了
                    Logger.info("ActionOtaManager", "keyAnsShake :SHAKE_STATE_READY");
                    checkMachineState();
                    break;
                case 3:
                    onUpgradeFailed();
                    break;
                case 4: //重启
                    sendResetMachine();
                    if (messageHandler.hasMessages(RESTART_OTA)) {
                        messageHandler.removeMessages(RESTART_OTA);
                    }
                    messageHandler.sendEmptyMessageDelayed(RESTART_OTA, 2000L);
                    break;
                // States 2 and 5 both go on to the state query, whose reply gives the packet index
                // that sending continues from.
                case 5: //断点续传
                    Logger.info("ActionOtaManager", "keyAnsShake :SHAKE_STATE_RESUME_BROKEN");
                    checkMachineState();
                    break;
                default:
                    // Any unlisted state is handled like state 4: reset the device, then restart
                    // the whole upgrade after 2 seconds.
                    sendResetMachine();
                    if (messageHandler.hasMessages(RESTART_OTA)) {
                        messageHandler.removeMessages(RESTART_OTA);
                    }
                    messageHandler.sendEmptyMessageDelayed(RESTART_OTA, 2000L);
                    break;
            }
        } else if (key == ActionsOTADataUtil.getMappedCode(5, 113)) {
            clearMachineStateCheck();
            // State reply fields: packet index short at 8, part index at 10, state at 11; a
            // payload under 12 bytes throws at these reads, and onReceive fails the upgrade.
            short shakeIndex = ActionsOTAUtil.getShort(payload, 8);
            byte machineIndex = payload[10];
            byte machineState = payload[11];
            switch (machineState) {
                case 1: //包m没错
                    // Parts with fewer than 50 packets show a fixed 0.01; otherwise packet 99 of
                    // 200 gives 99 / 200 + 0.01 = 0.505, capped at 1.
                    if (shakeData.getPacketCount(machineIndex) < 50) {
                        partProgress = 0.01f;
                    } else {
                        partProgress = (float) shakeIndex / shakeData.getPacketCount(machineIndex) + 0.01f;
                        if (partProgress >= 1) {
                            partProgress = 1;
                        }
                    }
                    updateProgress(partProgress, false, false);
                    // With 200 packets, indexes 0 to 198 send the next packet and query again;
                    // index 199 ends the part and either finishes or handshakes the next part.
                    if (shakeIndex < shakeData.getPacketCount(machineIndex) - 1) {//判断发包情况
                        Logger.info("ActionOtaManager", "correct " + shakeIndex + "send next");
                        sendPartData(shakeData.getPacketData(machineIndex, (short) (shakeIndex + 1)));//下一包
                        checkMachineState();
                    } else if (shakeData.isLastPart(machineIndex)) {//判断分区更新情况
                        Logger.info("ActionOtaManager", "last part ,send finish ");
                        finishUpdate();
                    } else {
                        Logger.info("ActionOtaManager", "not last part,shake next part  ");
                        currentPartIndex = shakeData.getNextPartIndex(machineIndex);
                        shakeForPart(currentPartIndex);
                    }
                    break;
                case 0: //上一个包错了
                    Logger.info("ActionOtaManager", "wrong " + shakeIndex + "resend");
                    // State 0 resends the packet at the reported index itself, not the next one.
                    sendPartData(shakeData.getPacketData(machineIndex, shakeIndex));
                    checkMachineState();
                    break;
                case 3:
                    Logger.info("ActionOtaManager", "PACKAGE_STATE_ERROR_AND_RESET ");
                    // reset first: sendCommand drops anything sent once the upgrade has ended
                    sendResetMachine();
                    onUpgradeFailed();
                    break;
                case 2: //完成ota更新
                    Logger.info("ActionOtaManager", "PACKAGE_STATE_COMPLETE_AND_REBOOT ");
                    // Completion cancels the finish timeout armed by finishUpdate; the state
                    // timeout was already cleared at the top of this branch.
                    clearFinishCheck();
                    shakeData.reset();
                    confirmUpdateAndReboot();
                    onUpgradeComplete();
                    break;
                // Unknown states are ignored, and with the state timeout already cleared nothing
                // more is sent or scheduled.
                default:
                    break;
            }
        }
    }

    private void sendPartData(byte[] partData) {
        sendCommand(ActionsOTADataUtil.getMappedCode(4, 113), 0, 0, partData);
    }

    /**
     * Synchronized so that calls from different callers encode and send one packet at a time. The
     * packet is encoded separately for the link and for the listener, and either one may be
     * absent.
     */
    private synchronized void sendCommand(int key, int packetIndex, int version, byte[] payload) {
        if (isUpgrading()) {
            if (null != btManager) {
                btManager.sendData(ActionsOTADataUtil.encodePacket(key, packetIndex, version, payload));
            }

            if (null != actionOtaListener) {
                actionOtaListener.onSendData(ActionsOTADataUtil.encodePacket(key, packetIndex, version, payload));
            }
        }
    }
}
