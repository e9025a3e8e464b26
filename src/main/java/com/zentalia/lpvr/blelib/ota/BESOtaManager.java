/*
 * Upgrades a device's firmware over an SppManager link by running numbered commands one at a time
 * on a private HandlerThread, while a main-looper handler turns timeouts into further commands.
 * After onOtaCanUpgrade a file-info packet is sent. A 0x81 reply leads to building and sending a
 * 92-byte config. A positive 0x87 reply then leads to splitting the image into CRC-checked blocks,
 * which are streamed packet by packet while device replies advance, repeat or finish the transfer.
 * If the info packet gets no reply within 5 s, the image is loaded instead in a 16-byte-header
 * format with one packet per block, acknowledged by ACK_PACKET_A/B/C. The send methods and
 * onReceive share state, subCount, packetIndex and the packet arrays under lock.
 */
package com.zentalia.lpvr.blelib.ota;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.zentalia.lpvr.blelib.manager.LPAVSBTManager;
import com.zentalia.lpvr.blelib.spp.SppManager;
import com.zentalia.lpvr.utils.ArrayUtil;
import com.zentalia.lpvr.utils.ProfileUtils;

import app.log.Logger;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;

public class BESOtaManager extends LPAVSOTAManager {

    /**
     * Read by the send methods and scheduleConfigNext to decide whether a queued command still
     * applies: sendNextConfigPacket acts only in STATE_OTA_CONFIG and sendNextDataPacket only in
     * STATE_OTA_ING. Being volatile, a change made on one thread is seen on the other.
     */
    private volatile int state=STATE_IDLE;

    /**
     * Index of the current block in otaData. It is raised by a success reply (0x83 with result 1,
     * or ACK_PACKET_A) and reset to 0 when an upgrade ends. Progress is reported as subCount /
     * otaData.length.
     */
    private int subCount=0;
    /**
     * Index of the next packet inside otaData[subCount]. It is reset to 0 on every block-level
     * reply, so the block either restarts or the next block begins at its first packet.
     */
    private int packetIndex = 0;
    /**
     * Number of otaConfigData packets already written; it equals otaConfigData.length once the
     * whole config is out.
     */
    private int otaConfigPacketCount = 0;
    /**
     * Assigned only by loadBleFileForNewProfile and read only in a log line.
     */
    private int totalPacketCount = 0;

    private CmdHandler cmdHandler;
    /**
     * Guards the send methods, onReceive and scheduleConfigNext, so a reply cannot move subCount
     * or packetIndex while a packet is being chosen and written.
     */
    private Object lock = new Object();

    private static final byte STATE_IDLE = 0;

    private static final byte STATE_CONNECTING = STATE_IDLE+1;      // 0 -> 1
    private static final byte STATE_CONNECTED = STATE_CONNECTING+1; // 2
    private static final byte STATE_DISCONNECTING = STATE_CONNECTED+1;  // 3
    private static final byte STATE_DISCONNECTED = STATE_DISCONNECTING+1;   // 4
    private static final byte STATE_OTA_ING = STATE_DISCONNECTED+1;     // 5
    private static final byte STATE_OTA_ENDING = STATE_OTA_ING+1;   // 6
    private static final byte STATE_OTA_CONFIG = STATE_OTA_ENDING+1; // 7

    private static final byte[] ACK_PACKET_A = {0x11, 0x22};// Ack A, next block
    private static final byte[] ACK_PACKET_B = {0x33, 0x44};// Ack B, restart current block
    private static final byte[] ACK_PACKET_C = {(byte) 0x8b};// Ack C, Continue
    private boolean supportNewOtaProfile;

    private HandlerThread otaThread;
    /**
     * Cleared by each successful writePacket, and set again by sendNextDataPacket after a data
     * write. Under the old profile a data packet is written only while this is true.
     */
    private volatile boolean written = true;

    /**
     * Counts SPP sends that returned false; it is only ever incremented.
     */
    private long writeFailCount = 0;
    /**
     * Image packets as [block][packet][bytes]. With the new profile each block ends with a 0x82
     * CRC packet, and a final one-packet block holds 0x88. With the old profile each block holds
     * one packet with a header.
     */
    private byte[][][] otaData;
    /**
     * Config packets, each a 0x86 byte followed by a slice of the 92-byte config built by
     * loadOtaConfig.
     */
    private byte[][] otaConfigData;
    /**
     * Both counters are raised by onOtaFailed; attemptCount is also raised by onOtaSucceeded.
     */
    private int attemptCount=0;
    private int failCount=0;
    /**
     * Packet size reported by the device in its 0x81 reply, used by loadOtaConfig and
     * loadBleFileForNewProfile. The default of 512 stays when no valid size arrives.
     */
    private int packetPayloadSize = 512;

    public BESOtaManager(Context context, LPAVSBTManager deviceManager) {
        super(context, deviceManager);
        Logger.info("BESOtaManager", "create BESOtaManager...");
    }

    /**
     * Both image loaders end here on success; command 131 starts the data transfer on the command
     * thread.
     */
    private void onFileLoaded() {
        Logger.info("BESOtaManager", "onLoadFileSuccessfully");
        postCommand(131, 0);
    }

    /**
     * Reached when otaConfigData is null after loadOtaConfig: either its IOException branch
     * cleared it, or another exception struck before it was first assigned.
     */
    private void onOtaConfigLoadFailed() {
        Logger.info("BESOtaManager", "onLoadOtaConfigFailed");
        onUpgradeFailed();
    }

    /**
     * Command 145 moves the state to STATE_OTA_CONFIG and starts sending config packets.
     */
    private void onOtaConfigLoaded() {
        Logger.info("BESOtaManager", "onLoadOtaConfigSuccessfully");
        postCommand(145, 0);
    }

    /**
     * Called when the device rejects the config (0x87 with a result other than 1). It drops the
     * config packets, returns to STATE_IDLE and reports failure; onReceive then posts the
     * disconnect.
     */
    private void resetOtaState() {
        otaConfigData = null;
        otaConfigPacketCount = 0;
        otaConfigPacketCount = 0;
        state = STATE_IDLE;
        onUpgradeFailed();
    }

    /**
     * Resets the transfer position so a later attempt starts from block 0. The state is left in
     * STATE_OTA_ENDING rather than idle, and onReceive posts the disconnect after this.
     */
    private void onOtaFailed() {
        Logger.error("BESOtaManager", "onOtaFailed");
        attemptCount++;
        failCount++;
        subCount=0;
        packetIndex = 0;
        otaConfigPacketCount = 0;
        state = STATE_OTA_ENDING;
        onUpgradeFailed();
    }

    /**
     * Also called directly from sendNextDataPacket under the old profile once the last block is
     * written, without waiting for any reply.
     */
    private void onOtaSucceeded() {
        Logger.info("BESOtaManager", "onOtaOver");
        attemptCount++;
        subCount=0;
        packetIndex = 0;
        otaConfigPacketCount = 0;
        state = STATE_IDLE;
        onUpgradeComplete();
    }

    /**
     * Writes one config packet per call. A failed write retries the same packet 10 ms later,
     * because otaConfigPacketCount advances only on success. Example with two packets: after
     * packet 0 the next 146 is queued; after packet 1 a 5 s timer with command 129 waits for the
     * 0x87 reply, and onReceive cancels it.
     */
    private void sendNextConfigPacket() {
        synchronized (lock) {
            // A 146 message left over after a state change or after resetOtaState is dropped here.
            if (state != STATE_OTA_CONFIG || otaConfigData==null) {
                Logger.info("BESOtaManager", "otaConfigNext mState != STATE_OTA_CONFIG || mOtaConfigData == null");
                return;
            }
            // Extra 146 messages that arrive after the last packet do nothing.
            if (otaConfigPacketCount == otaConfigData.length) {
                Logger.info("BESOtaManager", "otaConfigNext mOtaConfigPacketCount == mOtaConfigData.length");
                return;
            }
            Logger.info("BESOtaManager", "otaConfigNext " + otaConfigPacketCount + "; " + otaConfigData.length + " mWritten = " + written);
            boolean success = writePacket(otaConfigData[otaConfigPacketCount]);
            if (!success) {
                Logger.error("BESOtaManager", "otaConfigNext write failed");
                postCommand(146, 10);
            } else {
                otaConfigPacketCount++;
                if (otaConfigPacketCount == otaConfigData.length) {
                    // disconnect if the device does not answer in time
                    sendTimeoutMessage(0, 129, 5000);
                } else {
                    // the device answers only the whole config, so the next packet follows
                    scheduleConfigNext(10);
                }
            }
        }
    }

    /**
     * Writes the packet at otaData[subCount][packetIndex] and arms a timer. The timer gives 10 s
     * before command 136 posts 132 again, or 30 s before a disconnect once a block's last packet
     * is out. scheduleConfigNext posts only in STATE_OTA_CONFIG, so here it queues nothing. The
     * next 132 therefore comes from a device reply, the 136 timer or a failed-write retry.
     */
    private void sendNextDataPacket() {
            synchronized (lock) {
                if (state != STATE_OTA_ING || otaData==null || !isUpgrading()) {
                    Logger.info("BESOtaManager", "otaNext  -> mState != STATE_OTA_ING || mOtaData == null ");
                    return;
                }
                // subCount reaches otaData.length only after a success reply on the last slot; any
                // further 132 messages are then ignored.
                if (subCount == otaData.length) {
                    Logger.info("BESOtaManager", "otaNext -> mState != STATE_OTA_ING || mOtaData == null ");
                    return;
                }
                Logger.info("BESOtaManager", "otaNext totalPacketCount = " + totalPacketCount + " ; subCount " + subCount +
                        "; " + packetIndex + "; " + otaData[subCount].length);
                if (supportNewOtaProfile || written) {
                    // Once every packet of the block is written, packetIndex stays at the block
                    // length and nothing is sent until a reply resets it to 0.
                    if (packetIndex < otaData[subCount].length) {
                        boolean success = writePacket(otaData[subCount][packetIndex]);
                        if (!success) {
                            Logger.info("BESOtaManager", "otaNext write failed , try to resend");
                            // The same packet is retried after 40 ms, since packetIndex was not
                            // advanced.
                            postCommand(132, 40);
                        } else {
                            // Under the old profile, writing the last block ends the upgrade as a
                            // success at once and skips the timers below.
                            if (!supportNewOtaProfile && subCount == otaData.length - 1) {
                                onOtaSucceeded();
                                return;
                            }
                            packetIndex++;

                            written = true;

                            scheduleConfigNext(10);
                            // removeTimeout runs first in both branches, so the data path keeps at
                            // most one what=2 timer pending.
                            if (packetIndex == otaData[subCount].length) {
                                this.removeTimeout();
                                // last packet of the block: disconnect if no answer
                                this.sendTimeoutMessage(0, 129, 30000);
                            }else {
                                this.removeTimeout();
                                // resend if no answer
                                this.sendTimeoutMessage(0, 136, 10000);
                            }
                        }
                    }
                } else {
                    Logger.info("BESOtaManager", "otaNext  -> (mSupportNewOtaProfile || mWritten) is false  " + supportNewOtaProfile + " ;" + written);
                }
            }
    }

    /**
     * Cancels only what=2 messages, which are the packet and config timers made by
     * sendTimeoutMessage. The file-info timer uses what=3 and is removed separately, in stop and
     * onReceive.
     */
    private void removeTimeout() {
        Logger.info("BESOtaManager", "removeTimeout");
        timeoutHandler.removeMessages(2);
    }

    /**
     * Reads the image without the file's last four bytes, computes a CRC32 over it and sends a
     * 13-byte packet: 0x80, a fixed four-byte tag, then the length and the CRC, each low byte
     * first. For example, a length of 0x012345 goes out as 0x45, 0x23, 0x01, 0x00. The timer is
     * armed before the write, so a quick reply can still cancel it. Any exception reports failure
     * through onUpgradeFailed.
     */
    private void sendFileInfo() {
        FileInputStream fis=null;
        try {
            Logger.info("BESOtaManager", "sendFileInfo MSG_SEND_INFO_TIME_OUT");
            fis = new FileInputStream(otaFilePath);
            // The trailing four bytes are excluded from the image; loadOtaConfig copies three of
            // them into the config.
            int length = fis.available() - 4;
            byte[] file=new byte[length];
            fis.read(file,0,length);
            long crc32 = ArrayUtil.crc32(file, 0, length);

            // fall back to loading the file in the old format if the info is not answered
            Message m = timeoutHandler.obtainMessage(3);
            m.arg1 = 0;
            m.arg2 = 130;
            timeoutHandler.sendMessageDelayed(m, 5000);

            byte[] sendInfo = new byte[]{
                    (byte) 0x80,
                    (byte) 0x42, (byte) 0x45, (byte) 0x53, (byte) 0x54,
                    (byte) length, (byte) (length >> 8), (byte) (length >> 16), (byte) (length >> 24),
                    (byte) crc32, (byte) (crc32 >> 8), (byte) (crc32 >> 16), (byte) (crc32 >> 24)
            };
            writePacket(sendInfo);
        } catch (Exception e) {
            e.printStackTrace();
            onUpgradeFailed();
        } finally {
            try {
                if (fis != null)
                    fis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reached through command 131 after either image loader. The state must be STATE_OTA_ING
     * before 132 runs, or sendNextDataPacket returns at once.
     */
    private void startOta() {
        Logger.info("BESOtaManager", "startOta " + supportNewOtaProfile);
        state = STATE_OTA_ING;
        postCommand(132, 0);
    }

    /**
     * Sets STATE_OTA_CONFIG before posting 146, since both sendNextConfigPacket and
     * scheduleConfigNext require that state.
     */
    private void startOtaConfig() {
        Logger.info("BESOtaManager", "startOta " + state);
        state = STATE_OTA_CONFIG;
        postCommand(146, 0);
    }

    /**
     * Cancels both kinds of timer and ends the command thread with quitSafely, which runs messages
     * already due and drops delayed ones, before going idle.
     */
    @Override
    public void stop() {
        stopUpgrade();
        removeTimeout();
        timeoutHandler.removeMessages(3);
        if (otaThread != null) {
            otaThread.quitSafely();
        }
        state = STATE_IDLE;
    }

    /**
     * Creates the command thread and cmdHandler before the first postCommand, which needs them,
     * then queues the file-info packet.
     */
    @Override
    public void onOtaCanUpgrade() {
        super.onOtaCanUpgrade();
        startCommandThread();
        postCommand(133, 0);
        state=STATE_CONNECTED;
    }

    @Override
    public void onReceive(byte[] buff) {
        // A reply of four bytes or fewer has nothing after the discarded four-byte header and is
        // ignored.
        if (buff == null || buff.length <= 4) {
            Logger.error("BESOtaManager", "onReceive packet too short");
            return;
        }
        // Only the bytes after the first four are matched. For example, the frame [h0, h1, h2, h3,
        // 0x84, 0x01] becomes [0x84, 0x01], a success completion.
        byte[] receiveData = Arrays.copyOfRange(buff,4,buff.length);
        synchronized (lock) {
            Logger.info("BESOtaManager", "onReceive " + Arrays.toString(receiveData));
            if (ArrayUtil.isEqual(ACK_PACKET_C, receiveData)) {
                postCommand(132, 0);
            } else if (ArrayUtil.isEqual(ACK_PACKET_A, receiveData)) {
                // Cancels the pending packet timer so it cannot resend or disconnect after this
                // reply.
                removeTimeout();
                packetIndex = 0;
                subCount++;
                updateProgress((float) subCount / otaData.length,false,false);
                postCommand(132, 0);
            } else if (ArrayUtil.isEqual(ACK_PACKET_B, receiveData)) {
                removeTimeout();
                packetIndex = 0;
                postCommand(132, 0);
            } else if (receiveData.length >= 11 && ArrayUtil.startsWith(receiveData, new byte[]{(byte) 0x81, 0x42, 0x45, 0x53, 0x54})) {
                timeoutHandler.removeMessages(3);
                int swVersion = receiveData[5] & 0xff | ((receiveData[6] & 0xff) << 8);
                int hwVersion = receiveData[7] & 0xff | ((receiveData[8] & 0xff) << 8);
                Logger.info("BESOtaManager", "softwareVersion " + Integer.toHexString(swVersion) + "; hardwareVersion " + Integer.toHexString(hwVersion));

                int payloadSizeLow = receiveData[9] & 0xff;

                int reportedPayloadSize = ((receiveData[10] & 0xff) << 8) | payloadSizeLow;
                // A size of 0 or 1 is refused and the previous value kept, because loadOtaConfig
                // divides by the size minus one. For example, 0x00 and 0x02 in bytes 9 and 10 give
                // 512.
                if (reportedPayloadSize > 1) {
                    packetPayloadSize = reportedPayloadSize;
                } else {
                    Logger.error("BESOtaManager", "invalid packet payload size " + reportedPayloadSize);
                }
                postCommand(144, 0);
            } else if ((receiveData[0] & 0xff) == 0x83 && receiveData.length >= 2) {
                // A four-byte 0x83 reply with 0x84 in byte 2 is handled as a completion, with its
                // result in byte 3. A result other than 0 or 1 only resets packetIndex.
                if (receiveData.length == 4 && (receiveData[2] & 0xff) == 0x84) { // ota completed
                    this.removeTimeout();
                    if ((receiveData[3] & 0xff) == 1) {
                        onOtaSucceeded();
                        postCommand(129, 0);
                    } else if ((receiveData[3] & 0xff) == 0) {
                        onOtaFailed();
                        postCommand(129, 0);
                    }
                    packetIndex = 0;
                } else {
                    this.removeTimeout();
                    if ((receiveData[1] & 0xff) == 1) { // success
                        subCount++;
                        updateProgress((float) subCount / otaData.length,false,false);
                    } else if ((receiveData[1] & 0xff) == 0) { // fail
                        updateProgress((float) subCount / otaData.length,false,false);
                    }
                    packetIndex = 0;
                    Log.e("test","befor time " + System.currentTimeMillis() );
                    postCommand(132, 0);
                }
            } else if ((receiveData[0] & 0xff) == 0x84 && receiveData.length >= 2) { // ota completed
                this.removeTimeout();
                if ((receiveData[1] & 0xff) == 1) {
                    onOtaSucceeded();
                    postCommand(129, 0);
                } else if ((receiveData[1] & 0xff) == 0 ||
                        (receiveData[1] & 0xff) == 4) {
                    onOtaFailed();
                    postCommand(129, 0);
                }
                packetIndex = 0;
            } else if ((receiveData[0] & 0xff) == 0x87 && receiveData.length >= 2) { // ota config
                this.removeTimeout();
                if ((receiveData[1] & 0xff) == 1) {
                    postCommand(134, 0);
                } else {
                    resetOtaState();
                    postCommand(129, 0);
                }
            }
        }
    }

    /**
     * Runs on the main looper and turns both kinds of timer into the command stored in arg2; arg1
     * is never read.
     */
    @SuppressLint("HandlerLeak")
    private Handler timeoutHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2: // packet timeout
                case 3: // file info timeout
                    Logger.info("BESOtaManager", "MSG_SEND_INFO_TIME_OUT|MSG_SEND_INFO_TIME_OUT time out");
                    postCommand(msg.arg2, 0);
                    break;
            }
        }
    };

    private int getPacketPayloadSize() {
        return packetPayloadSize;
    }

    /**
     * Each call starts a new HandlerThread and replaces cmdHandler; stop quits only the thread
     * held in otaThread.
     */
    private void startCommandThread() {
        otaThread = new HandlerThread("BESOtaManager");
        otaThread.start();

        cmdHandler = new CmdHandler(otaThread.getLooper());
    }

    /**
     * Runs commands one at a time on otaThread, so the loaders and send methods never run at the
     * same time as one another.
     */
    public class CmdHandler extends Handler {

        public CmdHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 130: // load file, old profile
                    loadFile();
                    break;

                case 134: // load file, new BLE profile
                    loadBleFileForNewProfile();
                    break;

                case 131: // file loaded
                    startOta();
                    break;

                case 136: { // 上一包超过10秒没有发出去。
                    Logger.info("BESOtaManager", "resend the msg");
                    postCommand(132, 0);
                    break;
                }
                // Reached from completion replies, a rejected config, and the 5 s and 30 s timers.
                case 129: { // disconnect
                    if (btManager != null)
                        btManager.disconnect();
                    break;
                }
                case 137: // load file, new SPP profile
                    loadSppFileForNewProfile();
                    break;

                case 133: // send file info
                    sendFileInfo();
                    break;
                case 144: // load ota config
                    loadOtaConfig();
                    break;

                case 145: // start ota config
                    startOtaConfig();
                    break;
                case 146: // next ota config packet
                    sendNextConfigPacket();
                    break;
                case 132: // next data packet
                    Logger.info("BESOtaManager", "after time " + System.currentTimeMillis());
                    sendNextDataPacket();
                    break;
                default:
                    break;
            }
        }
    }

    // Load file
    private void loadFile() {
        Logger.info("BESOtaManager", "loadFile");
        // Old format: the image (the file minus its last four bytes) is cut into 256-byte
        // payloads, each in its own one-packet block behind a 16-byte header. For example, 1000
        // bytes give (1000+255)/256 = 4 packets of 256, 256, 256 and 232 bytes.
        supportNewOtaProfile = false;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(otaFilePath);
            int fileSize = fis.available();
            int imageSize = fileSize - 4;
            int payloadSize = 256;

            int packetCount = (imageSize + payloadSize - 1) / payloadSize;

            otaData = new byte[packetCount][][];
            Logger.info("BESOtaManager", "totalLength: " + fileSize + " packetCount " + packetCount + " packet payload " + payloadSize);
            int offset = 0;

            for (int i = 0; i < packetCount; i++) {
                // Only the last packet is shortened, and payloadSize then stays at the remainder.
                if (offset + payloadSize > imageSize) {
                    payloadSize = imageSize - offset;
                }
                otaData[i] = new byte[1][];
                otaData[i][0] = new byte[payloadSize + 16];
                fis.read(otaData[i][0], 16, payloadSize);

                // The CRC32 covers only the payload at offset 16 and is taken before the header
                // bytes are written.
                long crc32 = ArrayUtil.crc32(otaData[i][0], 16, payloadSize);

                // Header layout: two fixed bytes, the packet count in two bytes, the payload size
                // and the CRC in four bytes each, the packet index in two bytes, all low byte
                // first, then a zero byte 14.
                otaData[i][0][0] = (byte) 0xBE;
                otaData[i][0][1] = (byte) 0x64;
                otaData[i][0][2] = (byte) packetCount;
                otaData[i][0][3] = (byte) (packetCount >> 8);
                otaData[i][0][4] = (byte) payloadSize;
                otaData[i][0][5] = (byte) (payloadSize >> 8);
                otaData[i][0][6] = (byte) (payloadSize >> 16);
                otaData[i][0][7] = (byte) (payloadSize >> 24);
                otaData[i][0][8] = (byte) crc32;
                otaData[i][0][9] = (byte) (crc32 >> 8);
                otaData[i][0][10] = (byte) (crc32 >> 16);
                otaData[i][0][11] = (byte) (crc32 >> 24);
                otaData[i][0][12] = (byte) i;
                otaData[i][0][13] = (byte) (i >> 8);
                otaData[i][0][14] = (byte) 0x00;

                // Byte 15 is the complement of ArrayUtil.checkSum with count 15, so it must be
                // written after bytes 0–14.
                otaData[i][0][15] = (byte) ~ArrayUtil.checkSum(otaData[i][0], 15);
                offset += payloadSize;
            }

        } catch (IOException e) {
            e.printStackTrace();
            otaData = null;
        } catch (Exception e) {
            // Exceptions other than IOException are only logged and leave otaData as assigned, so
            // a partly built array still counts as loaded.
            e.printStackTrace();
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // onLoadFileFailed only logs, so a failed load sends nothing further.
        if (otaData == null) {
            onLoadFileFailed();
        } else {
            onFileLoaded();
        }
    }

    private void loadBleFileForNewProfile() {
        Logger.info("BESOtaManager", "loadFileForNewProfile");
        // New format: the image is split into blocks of the length ProfileUtils gives for its
        // size. Each block is cut into packets of at most singlePacketLen bytes behind 0x85 and
        // closed by a 0x82 packet carrying the block's CRC32. Example with a 3000-byte image,
        // 1200-byte blocks and 500-byte packets: blocks of 500+500+200, 500+500+200 and 500+100
        // bytes, then the 0x88 block, so otaData has four entries.
        supportNewOtaProfile = true;

        FileInputStream ois = null;
        try {
            ois = new FileInputStream(otaFilePath);
            int fileSize = ois.available();
            int imageSize = fileSize - 4;
            int singlePacketLen = ProfileUtils.calculateBLESinglePacketLen(imageSize, getPacketPayloadSize(), false);// packet payload
            int totalPacketCount = (imageSize + singlePacketLen - 1) / singlePacketLen;
            int crcBytes = ProfileUtils.calculateBLEOnePercentBytes(imageSize);// CRC block length
            int crcCount = (imageSize + crcBytes - 1) / crcBytes; // number of CRC blocks
            // one extra slot for the final 0x88 packet
            this.totalPacketCount = totalPacketCount;
            otaData = new byte[crcCount + 1][][];
            Logger.info("BESOtaManager", "new profile imgeSize: " + imageSize + "; totalPacketCount " + totalPacketCount +
                    "; onePercentBytes " + crcBytes + "; crcCount " + crcCount);
            byte[] allImageData = new byte[imageSize];
            ois.read(allImageData, 0, imageSize);
            int blockIndex = 0;
            int imageStart = 0;
            while (blockIndex < crcCount) {
                if (singlePacketLen == 0) {
                    Logger.error("BESOtaManager", ">>");
                }
                int packetCount = (crcBytes + singlePacketLen - 1) / singlePacketLen;
                int packetBytes = 0;
                // The last block takes whatever remains of the image and recounts its packets from
                // that length.
                if (crcCount - 1 == blockIndex) {
                    packetBytes = imageSize - imageStart;
                    packetCount = (packetBytes + singlePacketLen - 1) / singlePacketLen;
                } else
                    packetBytes = crcBytes;// block 长度
                Logger.info("BESOtaManager", "CRC BYTES = " + packetBytes);
                otaData[blockIndex] = new byte[packetCount + 1][];
                int offset = imageStart;
                for (int i = 0; i < packetCount; i++) {// 单包大小
                    int payloadSize = 0;
                    // Only the block's final packet is shorter, and only when the block length is
                    // not a multiple of singlePacketLen.
                    if (i == packetCount - 1 && packetBytes % singlePacketLen != 0) {
                        payloadSize = packetBytes % singlePacketLen;
                    } else {
                        payloadSize = singlePacketLen;
                    }
                    otaData[blockIndex][i] = new byte[payloadSize+1];
                    System.arraycopy(allImageData,offset,otaData[blockIndex][i],1,payloadSize);
                    otaData[blockIndex][i][0]= (byte) 0x85;
                    offset+=payloadSize;
                }
                // The CRC is taken over the block's bytes in the whole image, not over the
                // 0x85-prefixed copies.
                long crcdata = ArrayUtil.crc32(allImageData, imageStart, packetBytes);
                byte[] crc = new byte[]{(byte) crcdata, (byte) (crcdata >> 8), (byte) (crcdata >> 16), (byte) (crcdata >> 24)};
                otaData[blockIndex][packetCount] = new byte[]{(byte) 0x82, 0x42, 0x45, 0x53, 0x54, crc[0], crc[1], crc[2], crc[3]};
                blockIndex++;
                imageStart = offset;
            }
            otaData[crcCount] = new byte[1][];
            otaData[crcCount][0] = new byte[]{(byte) 0x88};
        } catch (IOException e) {
            e.printStackTrace();
            otaData = null;
        } finally {
            if (ois != null) {
                try {
                    ois.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (otaData == null) {
            onLoadFileFailed();
        } else {
            onFileLoaded();
        }
    }

    private void loadSppFileForNewProfile() {
        Logger.info("BESOtaManager", "loadFileForNewProfile");
        // Uses the same block layout as the BLE loader, but the packet length, total packet count
        // and block count all come from ProfileUtils. Packets are spread over blocks by rounding
        // each boundary up. Example with 10 packets and 3 blocks: the boundaries ceil(0),
        // ceil(3.33), ceil(6.67) and ceil(10) are 0, 4, 7 and 10, which give blocks of 4, 3 and 3
        // packets.
        supportNewOtaProfile = true;

        FileInputStream ois = null;
        try {
            ois = new FileInputStream(otaFilePath);
            int fileSize = ois.available();
            int imageSize = fileSize - 4;
            int singlePacketLen = getPacketPayloadSize();
            singlePacketLen = ProfileUtils.calculateSppSinglePacketLen(imageSize);// packet payload

            int totalPacketCount = ProfileUtils.calculateSppTotalPacketCount(imageSize);
            int crcCount = ProfileUtils.calculateSppTotalCrcCount(imageSize); // number of CRC blocks
            // one extra slot for the final 0x88 packet
            otaData = new byte[crcCount + 1][][];
            Logger.info("BESOtaManager", "new profile totalLength: " + fileSize + "; packetTotalCount " + totalPacketCount + "; packet payload " + singlePacketLen + "; crcCount " + crcCount);
            byte[] allImageData = new byte[imageSize];
            ois.read(allImageData, 0, imageSize);
            int imageStart = 0;
            for (int blockIndex = 0; blockIndex < crcCount; blockIndex++) {
                int packetCurrIndex = (int) Math.ceil(blockIndex * 1.0 / crcCount * totalPacketCount);
                int packetNextIndex = (int) Math.ceil((blockIndex + 1) * 1.0 / crcCount * totalPacketCount);
                int realPacketCount = packetNextIndex - packetCurrIndex;

                otaData[blockIndex] = new byte[realPacketCount + 1][];
                int offset = imageStart;
                for (int i = 0; i < realPacketCount; i++) {// 单包大小
                    // Near the end of the image the packet is cut to what remains, and
                    // singlePacketLen stays reduced for any later packets.
                    if (offset + singlePacketLen > imageSize) {
                        singlePacketLen = imageSize - offset;
                    }
                    otaData[blockIndex][i] = new byte[singlePacketLen+1];
                    System.arraycopy(allImageData,offset,otaData[blockIndex][i],1,singlePacketLen);
                    otaData[blockIndex][i][0]= (byte) 0x85;
                    offset+=singlePacketLen;
                }
                // The CRC spans exactly the bytes copied into this block, offset minus imageStart.
                long crcdata = ArrayUtil.crc32(allImageData, imageStart, offset-imageStart);
                byte[] crc = new byte[]{(byte) crcdata, (byte) (crcdata >> 8), (byte) (crcdata >> 16), (byte) (crcdata >> 24)};
                otaData[blockIndex][realPacketCount] = new byte[]{(byte) 0x82, 0x42, 0x45, 0x53, 0x54, crc[0], crc[1], crc[2], crc[3]};
                imageStart = offset;
            }
            otaData[crcCount] = new byte[1][];
            otaData[crcCount][0] = new byte[]{(byte) 0x88};
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            otaData = null;
        } catch (IOException e) {
            e.printStackTrace();
            otaData = null;
        } catch (Exception e) {
            // As in loadFile, only the two I/O exceptions clear otaData; any other exception
            // leaves it as assigned.
            e.printStackTrace();
        } finally {
            if (ois != null) {
                try {
                    ois.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (otaData == null) {
            onLoadFileFailed();
        } else {
            onFileLoaded();
        }
    }

    private void loadOtaConfig() {
        Logger.info("BESOtaManager", "loadOtaConfig");

        FileInputStream fis = null;
        try {
            fis = new FileInputStream(otaFilePath);
            int sourceLen = fis.available();
            byte[] sourceData = new byte[sourceLen];
            fis.read(sourceData, 0, sourceLen);
            // The config has 92 bytes. Byte 0 is 0x58, bytes 4–6 copy the first three of the
            // file's last four bytes, and byte 8 is the work mode 1. The rest stay zero, except
            // the last four, which hold a CRC32 of the first 88 bytes, low byte first.
            int cfgLen = 92;
            byte[] cfg = new byte[cfgLen];
            cfg[0] = 0x58;
            byte workMode = 1;
            cfg[1] = cfg[2] = cfg[3] = 0x00;
            cfg[4] = sourceData[sourceLen - 4];
            cfg[5] = sourceData[sourceLen - 3];
            cfg[6] = sourceData[sourceLen - 2];
            cfg[8] = workMode;
            long crc32 = ArrayUtil.crc32(cfg, 0, cfgLen - 4);
            cfg[cfgLen - 4] = (byte) crc32;
            cfg[cfgLen - 3] = (byte) (crc32 >> 8);
            cfg[cfgLen - 2] = (byte) (crc32 >> 16);
            cfg[cfgLen - 1] = (byte) (crc32 >> 24);

            // Each packet carries packetPayloadSize minus one config bytes after its 0x86 byte.
            // With 512 the whole config fits in one 93-byte packet; with 50, at 49 bytes per
            // packet, it takes 2 packets carrying 49 and 43 bytes.
            int singleLen = getPacketPayloadSize() - 1;
            int packetCount = (cfgLen + singleLen - 1) / singleLen;

            otaConfigData = new byte[packetCount][];
            int offset = 0;
            for (int i = 0; i < packetCount; i++) {
                if (offset + singleLen > cfgLen) {
                    singleLen = cfgLen - offset;
                }
                otaConfigData[i] = new byte[singleLen + 1];
                otaConfigData[i][0] = (byte) 0x86;
                System.arraycopy(cfg, offset, otaConfigData[i], 1, singleLen);
                offset += singleLen;
            }
        } catch (IOException e) {
            // Only an IOException clears otaConfigData; other exceptions leave it as it was, and
            // that value decides the outcome below.
            otaConfigData = null;
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (otaConfigData != null) {
            onOtaConfigLoaded();
        } else {
            onOtaConfigLoadFailed();
        }
    }

    /**
     * Only logs: the transfer stops with no further command and no failure callback.
     */
    private void onLoadFileFailed() {
        Logger.error("BESOtaManager", "onLoadFileFailed");
    }

    /**
     * Removing any pending copy of the same command first means each command id has at most one
     * queued instance, so repeated acks or retries collapse into a single run. A delay of 0 sends
     * at once; anything else waits that many milliseconds. cmdHandler is only created in
     * startCommandThread, so this must not run before onOtaCanUpgrade.
     */
    private void postCommand(int command, long delay) {
        cmdHandler.removeMessages(command);
        if (delay == 0) {
            cmdHandler.sendEmptyMessage(command);
        } else {
            cmdHandler.sendEmptyMessageDelayed(command, delay);
        }
    }

    /**
     * Frames data for SppManager as 0xA1, 0x80, the data length in two bytes low byte first, then
     * the data; 300 bytes give the length bytes 0x2C, 0x01. It returns false with any other
     * manager or on a failed send, and the callers then retry.
     */
    private boolean writePacket(byte[] data) {
        if (btManager != null && btManager instanceof SppManager) {
            byte[] writeData = new byte[data.length+4];
            writeData[0] = (byte) 0xA1;
            writeData[1] = (byte) 0x80;
            writeData[2] = (byte) (0xff & data.length);
            writeData[3] = (byte) (0xff & data.length >> 8);
            System.arraycopy(data,0,writeData,4,data.length);
            if (((SppManager) btManager).sendBytes(writeData)) {
                written = false;
                return true;
            }
            writeFailCount++;
        }
        return false;
    }

    /**
     * Every timer made here is what=2, so removeTimeout cancels any of them; arg2 is the command
     * run when it fires.
     */
    private void sendTimeoutMessage(int data, int command, long duration) {
        Logger.info("BESOtaManager", "sendTimeout info " + data + " ; cmd " + command + " ; millis " + duration);
        Message msg = timeoutHandler.obtainMessage(2);
        msg.arg1 = data;
        msg.arg2 = command;
        timeoutHandler.sendMessageDelayed(msg, duration);
    }

    /**
     * Posts 146 only in STATE_OTA_CONFIG; in any other state, STATE_OTA_ING included, nothing is
     * queued.
     */
    private void scheduleConfigNext(long delay) {
        synchronized (lock) {
            if (state != STATE_OTA_ING) {
                if (state == STATE_OTA_CONFIG) {
                    postCommand(146, delay);
                }
            }
        }
    }

}
