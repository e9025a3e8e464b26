/*
 * Runs an MCU firmware upgrade as a request–reply exchange: requests go out through the abstract
 * sendData, replies come back through handleResponse, and results go out through the other
 * abstract callbacks. startUpgrade splits the file into 32-byte numbered packets and queries the
 * upgrade state. A 0x02 reply that allows the upgrade leads to sending the packet count, a 0x06
 * reply leads to a state check, and 0x03 or 0x04 replies name the 1-based packet to send next
 * until the last one is sent. Each step arms a 2000 ms timeout on a main-looper Handler;
 * unanswered query, count and check requests are resent until a third timeout fails, while an
 * unanswered data packet falls back to a state check.
 */
package com.zentalia.lpvr.blelib.ota;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import app.log.Logger;

import java.io.FileInputStream;
import java.io.IOException;

public abstract class MCUOtaManager {
    /**
     * Frames built by loadFirmwareFile: a six-byte prefix with payload length and 1-based sequence
     * number, then up to packetSize bytes; packets[i] is the packet the device requests as index i
     * + 1.
     */
    private byte[][] packets;
    /**
     * Fixed at 32; no code in this class changes it.
     */
    private int packetSize = 32;
    private int upgradeStateRetries;
    private int sendCountRetries;
    private int checkStateRetries;

    /**
     * Each timeout code is removed when its reply arrives: 0xc0 state query, 0xc1 packet count,
     * 0xc2 state check, 0xc3 after a data packet.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0xc0:
                    // The counts for 0xc0 and 0xc1 are cleared only by startUpgrade, so the third
                    // timeout of such a step within one upgrade fails without resending.
                    upgradeStateRetries++;
                    if (upgradeStateRetries >= 3) {
                        onUpgradeFailed();
                        return;
                    }
                    queryUpgradeState();
                    break;
                case 0xc1:
                    sendCountRetries++;
                    if (sendCountRetries >= 3) {
                        onUpgradeFailed();
                        return;
                    }
                    sendPackageCount();
                    break;
                case 0xc2:
                    // checkStateRetries is also cleared by each 0x03 reply, so only consecutive
                    // unanswered state checks count.
                    checkStateRetries++;
                    if (checkStateRetries >= 3) {
                        onUpgradeFailed();
                        return;
                    }
                    checkMachineState();
                    break;
                case 0xc3:
                    // An unanswered data packet is not resent directly; a state check asks the
                    // device which packet it wants next.
                    checkMachineState();
                    break;
            }
        }
    };

    MCUOtaManager() {
        Logger.info("", "create MCUOtaManager...");
    }

    public abstract void onProgress(float progress);

    public abstract void onUpgradeComplete();

    public abstract void onUpgradeFailed();

    public abstract void sendData(byte[] frame);

    public void startUpgrade(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            this.onUpgradeFailed();
            Logger.error("", "startMCUOTA error null mcu file...");
            return;
        }
        Logger.info("", "MCU File Path = " + filePath);
        // each upgrade gets its own retries
        upgradeStateRetries = sendCountRetries = checkStateRetries = 0;
        // Packets must exist before the first request, since sendPackageCount and sendDataPacket
        // read packets.
        boolean isFileVaild = loadFirmwareFile(filePath);
        //check file is valid
        if (isFileVaild) {
            //check is allow ota state
            queryUpgradeState();
        } else {
            onUpgradeFailed();
        }
    }

    /**
     * @Description 发送重启命令
     */
    public void reboot() {
        // Cancels the state-check and data-packet timeouts so neither sends another check after
        // the reboot command; pending 0xc0 and 0xc1 timeouts are left as they are.
        Logger.info("", "reboot...");
        if (handler.hasMessages(0xc2)) {
            handler.removeMessages(0xc2);
        }
        if (handler.hasMessages(0xc3)) {
            handler.removeMessages(0xc3);
        }

        byte[] frame = new byte[0];
        sendData(frame);
    }

    /**
     * Returns true only for a file with at least one byte that was read and split; an empty file
     * or any exception returns false and leaves packets as it was.
     */
    private boolean loadFirmwareFile(String path) {
        FileInputStream fis = null;
        boolean result = false;
        try {
            fis = new FileInputStream(path);
            int totalSize = fis.available();
            Logger.error("", "totalSize = " + totalSize);
            if (totalSize > 0) {
                byte[] buffer = new byte[totalSize];
                fis.read(buffer);

                // Ceiling division: a 100-byte file gives 100 / 32 = 3 remainder 4, so count = 4
                // and the last frame is 4 + 6 = 10 bytes.
                boolean mod = totalSize % packetSize == 0;
                int count = (mod) ? (totalSize / packetSize) : (totalSize / packetSize + 1);
                Logger.error("", "count = " + count);
                packets = new byte[count][];
                int length = packetSize + 6;
                for (int i = 0; i < count; i++) {
                    if (i == count - 1 && !mod) {
                        length = totalSize % packetSize + 6;
                    }
                    packets[i] = new byte[length];

                    packets[i][0] = 0x04;
                    packets[i][1] = 0x10;
                    //payload length
                    packets[i][2] = (byte) ((length - 4) & 0xff);
                    packets[i][3] = (byte) (((length - 4) >> 8) & 0xff);

                    //包序号
                    packets[i][4] = (byte) ((i + 1) & 0xff);
                    packets[i][5] = (byte) (((i + 1) >> 8) & 0xff);

                    // The whole file is payload here, so slice i starts at offset i * packetSize.
                    System.arraycopy(buffer, i * packetSize, packets[i], 6, length - 6);
                }
                result = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Logger.error("", "bale error = " + ex.getMessage());
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * @Description 查询mcu的升级状态
     */
    private void queryUpgradeState() {
        Logger.info("", "getMCUUpgradeState");
        // Each request rearms its own 2000 ms timeout, removing any earlier copy so only one is
        // pending per step.
        if (handler.hasMessages(0xc0)) {
            handler.removeMessages(0xc0);
        }
        handler.sendEmptyMessageDelayed(0xc0, 2000);

        byte[] frame = new byte[0];
        sendData(frame);
    }

    /**
     * @Description 发送mcu的升级请求
     */
    private void sendPackageCount() {
        Logger.info("", "sendMCUTotalPackageCount");
        if (handler.hasMessages(0xc1)) {
            handler.removeMessages(0xc1);
        }
        handler.sendEmptyMessageDelayed(0xc1, 2000);

        byte[] frame = new byte[6];
        frame[0] = 0x06;
        frame[1] = 0x10;
        //payload length
        frame[2] = 2;
        frame[3] = 0;
        //总包数
        frame[4] = (byte) (packets.length & 0xff);
        frame[5] = (byte) ((packets.length >> 8) & 0xff);

        sendData(frame);
    }

    /**
     * @Description 检查升级结果
     */
    private void checkMachineState() {
        Logger.info("", "checkMachineState");
        if (handler.hasMessages(0xc2)) {
            handler.removeMessages(0xc2);
        }
        handler.sendEmptyMessageDelayed(0xc2, 2000);

        byte[] frame = new byte[0];
        sendData(frame);
    }

    /**
     * @param index 1:发送第一个包
     * @Description 发送mcu升级数据
     */
    private void sendDataPacket(int index) {
        // index comes from the device and is 1-based: packets[index - 1] is sent, progress is
        // index / total (5 of 10 gives 0.5), and 0xc3 is armed for the reply. An index of 0 or
        // above the total throws, and the catch turns that into failure with the timeout removed.
        try {
            if (handler.hasMessages(0xc3)) {
                handler.removeMessages(0xc3);
            }
            Log.e("", "position = " + index + " total size = " + packets.length);
            this.onProgress((float) (index) / (float) packets.length);
            handler.sendEmptyMessageDelayed(0xc3, 2000);
            sendData(packets[index - 1]);
            // Completion is reported as soon as the last packet is handed to sendData, without
            // waiting for another reply.
            if (index >= packets.length) {
                this.onUpgradeComplete();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Logger.error("", "sendMCUData error = " + ex.getMessage());
            this.onUpgradeFailed();
            if (handler.hasMessages(0xc3)) {
                handler.removeMessages(0xc3);
            }
        }
    }

    /**
     * 处理设备响应
     *
     */
    void handleResponse(byte[] data) {
        // Replies need at least 8 bytes: byte 4 is the command and bytes 6–7 a status, low byte
        // first. A nonzero status fails before dispatch, and a null or short reply fails as well.
        if (data != null && data.length >= 8) {
            int state = data[6] & 0xff | ((data[7] & 0xff) << 8);
            if (state != 0) {
                this.onUpgradeFailed();
                return;
            }

            // Commands other than 0x02, 0x06, 0x03 and 0x04 are ignored and leave any pending
            // timeout in place.
            switch (data[4]) {
                case 0x02: {
                    if (handler.hasMessages(0xc0)) {
                        handler.removeMessages(0xc0);
                    }
                    // The upgrade goes on only when the reply has byte 10 equal to 1.
                    if (data.length < 11 || data[10] != 0x01) {
                        //不允许升级
                        this.onUpgradeFailed();
                        return;
                    }
                    sendPackageCount();
                    break;
                }
                case 0x06: {
                    if (handler.hasMessages(0xc1)) {
                        handler.removeMessages(0xc1);
                    }
                    checkMachineState();
                    break;
                }
                case 0x03: {
                    //data[10-11] current position
                    checkStateRetries = 0;
                    if (handler.hasMessages(0xc2)) {
                        handler.removeMessages(0xc2);
                    }
                    // Bytes 12–13 must be zero, and bytes 10–11 name the next packet the device
                    // wants, low byte first.
                    if (data.length < 14 || (data[12] & 0xff | ((data[13] & 0xff) << 8)) != 0) {
                        this.onUpgradeFailed();
                        return;
                    }
                    int index = data[10] & 0xff | ((data[11] & 0xff) << 8);
                    sendDataPacket(index);
                    break;
                }
                // A 0x04 reply answers a data packet: it stops the 0xc3 timeout and uses the same
                // layout as 0x03 to pick the next packet.
                case 0x04: {
                    if (handler.hasMessages(0xc3)) {
                        handler.removeMessages(0xc3);
                    }
                    if (data.length < 14 || (data[12] & 0xff | ((data[13] & 0xff) << 8)) != 0) {
                        this.onUpgradeFailed();
                        return;
                    }
                    int index = data[10] & 0xff | ((data[11] & 0xff) << 8);
                    sendDataPacket(index);
                    break;
                }
            }
        } else {
            Logger.error("", "onReceive : error data");
            onUpgradeFailed();
        }
    }
}
