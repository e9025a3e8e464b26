/*
 * Drives a firmware upgrade over an SppManager link: sendFrame wraps every frame, and replies
 * arrive in onReceive. After onOtaCanUpgrade sends a version query, the version reply sets
 * packetSize and picks a local .bin whose header version differs. prepareOtaFile then splits that
 * file's body into numbered packets and sends a start frame built from the file's 16-byte header.
 * A 0x02 reply to the start frame triggers a state check that carries header fields; each 0x03
 * reply gives the device's packet count and releases the next window of packets; a 0x04 reply ends
 * the upgrade. A main-looper Handler times each wait with codes 0xb0, 0xb1 and 0xb2 and resends,
 * and counters fail the upgrade after three timeouts.
 */
package com.zentalia.lpvr.blelib.ota;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.zentalia.lpvr.blelib.manager.LPAVSBTManager;
import com.zentalia.lpvr.blelib.ota.download.OTADownloadManager;
import com.zentalia.lpvr.blelib.spp.SppManager;

import app.log.Logger;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;

public class BKOtaManager extends LPAVSOTAManager {
    /**
     * Twenty-byte start frame: a four-byte prefix followed by the first 16 bytes of the firmware
     * file, with file bytes 6–7 overwritten by the packet count; checkMachineState copies
     * header[4..11] from it, so prepareOtaFile must have run before any state check that sends the
     * header.
     */
    private byte[] header;
    /**
     * Data frames built by prepareOtaFile, one per packetSize slice of the file body; packets[i]
     * carries sequence number i + 1, and onReceive indexes this array with the count the device
     * reports.
     */
    private byte[][] packets;
    /**
     * Packet count from the latest 0x03 reply, used as the index of the first packet to send next:
     * a reported 3 starts the window at packets[3], which carries sequence number 4.
     */
    private int currentPackage;
    /**
     * Starts at 128 but is replaced by bytes 14–15 (low byte first) of a version reply before
     * prepareOtaFile slices the file, so the packet layout follows the device's value.
     */
    private int packetSize = 128;
    private int versionRetries;
    private int stateRetries;
    private int queryRetries;
    /**
     * Timeouts run on the main looper; each message code stands for one awaited reply and is
     * removed when that reply arrives, so a message that fires means the reply did not come in
     * time.
     */
    private Handler timeoutHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                //check machine state
                case 0xb1:
                    // Counts consecutive state-check timeouts; any 0x03 reply resets it, and the
                    // third timeout fails the upgrade instead of resending.
                    stateRetries++;
                    if (stateRetries >= 3) {
                        failUpgrade();
                        return;
                    }
                    // The message carries the same sendHeader flag, so the retry resends the same
                    // long or short form of the check.
                    checkMachineState((boolean) msg.obj);
                    break;
                //no response after a batch of packets, check state again
                case 0xb0:
                    // No 0x03 reply came within 3000 ms of a packet window, so the short state
                    // frame is sent; its own 0xb1 timeouts are the ones that count toward failure.
                    checkMachineState(false);
                    break;
                case 0xb2:
                    // The start frame went unanswered for 200 ms; the retry rereads the file and
                    // rebuilds packets before resending the header, and the third timeout fails.
                    queryRetries++;
                    if (queryRetries >= 3) {
                        failUpgrade();
                        return;
                    }
                    prepareOtaFile();
                    break;
            }
        }
    };


    public BKOtaManager(Context context, LPAVSBTManager btManager) {
        super(context, btManager);
        Logger.info("", "create BKOtaManager...");
    }

    /**
     * Clears counters and pending timeouts but keeps header, packets and packetSize, so a later
     * state check can still use the last header.
     */
    private void resetState() {
        currentPackage = 0;
        versionRetries = 0;
        stateRetries = 0;
        queryRetries = 0;
        if (timeoutHandler.hasMessages(0xb0)) {
            timeoutHandler.removeMessages(0xb0);
        }
        if (timeoutHandler.hasMessages(0xb2)) {
            timeoutHandler.removeMessages(0xb2);
        }
        if (timeoutHandler.hasMessages(0xb1)) {
            timeoutHandler.removeMessages(0xb1);
        }
    }

    private void prepareOtaFile() {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(otaFilePath);
            // The file length is taken from available(); a file of fewer than 16 bytes returns
            // below without sending anything or scheduling a timeout.
            int targetFileLength = fis.available();
            int dataLength = targetFileLength - 16;
            if (dataLength < 0) {
                return;
            }

            // Ceiling division of the body length by packetSize: with a 316-byte file and
            // packetSize 128 the body is 300 bytes, 300 % 128 = 44, so count = 3.
            boolean mod = (targetFileLength - 16) % packetSize == 0;
            int count = (mod) ? ((targetFileLength - 16) / packetSize) : ((targetFileLength - 16) / packetSize + 1);
            Logger.error("", "totalSize = " + targetFileLength + " count = " + count);

            byte[] buffer = new byte[targetFileLength];
            fis.read(buffer);
            // The packet count is written low byte first into file bytes 6–7, which land in
            // header[10..11] and later in bytes 12–13 of the long state frame.
            buffer[6] = (byte) (count & 0xff);
            buffer[7] = (byte) ((count >> 8) & 0xff);

            packets = new byte[count][];
            // Full frames are packetSize + 6 bytes; only the last one shrinks when the body is not
            // a multiple, e.g. 44 + 6 = 50 bytes in the example above.
            int length = packetSize + 6;
            for (int i = 0; i < count; i++) {
                if (i == count - 1 && !mod) {
                    length = (targetFileLength - 16) % packetSize + 6;
                }
                packets[i] = new byte[length];

                packets[i][0] = 0x03;
                packets[i][1] = 0x10;
                //payload length
                packets[i][2] = (byte) ((length - 4) & 0xff);
                packets[i][3] = (byte) (((length - 4) >> 8) & 0xff);

                //包序号
                packets[i][4] = (byte) ((i + 1) & 0xff);
                packets[i][5] = (byte) (((i + 1) >> 8) & 0xff);

                // Body data starts after the 16-byte file header, so slice i begins at offset 16 +
                // i * packetSize.
                System.arraycopy(buffer, 16 + i * packetSize, packets[i], 6, length - 6);
            }

            // The start frame's length field is 16, matching the 16 raw header bytes copied after
            // its four-byte prefix.
            header = new byte[20];
            header[0] = 0x02;
            header[1] = 0x10;
            header[2] = 0x10;
            header[3] = 0;
            System.arraycopy(buffer, 0, header, 4, 16);

            // Because of the write to buffer[6..7], this reads back the packet count, low byte
            // first.
            int size = header[10] & 0xff | ((header[11] & 0xff) << 8);
            Logger.error("", String.format("", header[10]) + String.format("", header[11]) + "" + size);

            //start
            sendFrame(header);

            if (timeoutHandler.hasMessages(0xb2)) {
                timeoutHandler.removeMessages(0xb2);
            }
            // The device must answer the start frame with a 0x02 reply within 200 ms, or 0xb2
            // rebuilds and resends it.
            timeoutHandler.sendEmptyMessageDelayed(0xb2, 200);
        } catch (Exception ex) {
            ex.printStackTrace();
            // Any exception while reading or slicing, such as a missing file, resets state and
            // reports failure; finally closes the stream either way.
            failUpgrade();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 开始检查固件版本
     */
    @Override
    public void onOtaCanUpgrade() {
        super.onOtaCanUpgrade();
        // The version query opens the exchange; its reply drives file selection and packet
        // building.
        checkFirmwareVersion();
    }

    @Override
    public void stop() {
        stopUpgrade();
        // Also drops every pending timeout, so no retry path restarts the exchange after stopping.
        timeoutHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onReceive(byte[] frame) {
        // Frames shorter than 6 bytes are dropped; the first four bytes are the outer prefix, and
        // the rest is dispatched on its first two bytes.
        if (frame == null || frame.length < 6) {
            Logger.error("", "onReceive : error data");
            return;
        }

        byte[] data = Arrays.copyOfRange(frame, 4, frame.length);
        Logger.info("", "onReceive " + Arrays.toString(data));
        if (data[1] == 0x10) {
            if (data[0] == 0x01) {
                //query rom version
                if (data.length >= 16) {
                    packetSize = data[14] & 0xff | ((data[15] & 0xff) << 8);

                    String versionStringPre = String.format("", data[4]);
                    String version = String.format("", data[5]) + versionStringPre;
                    String romVersionStringPre = String.format("", data[12]);
                    String romVersion = String.format("", data[13]) + romVersionStringPre;
                    Logger.error("", "version = " + version + " rom version = " + romVersion + "" + packetSize);

                    // versionRetries is cleared only by resetState, so the fourth version reply
                    // since the last reset fails instead of restarting.
                    if (versionRetries++ >= 3) {
                        failUpgrade();
                        return;
                    }
                    // Must run before prepareOtaFile, since it may switch otaFilePath to a local
                    // .bin whose header version differs from the device's.
                    checkLocalFirmware(version);
                    //prepare data
                    prepareOtaFile();
                }
            } else if (data[0] == 0x02) {
                // A 0x02 reply acknowledges the start frame: header retries stop, and the long
                // state check carrying header fields is sent.
                queryRetries = 0;
                if (timeoutHandler.hasMessages(0xb2)) {
                    timeoutHandler.removeMessages(0xb2);
                }
                checkMachineState(true);
            } else if (data[0] == 0x03) {
                // Any 0x03 reply ends both the window timeout and the state-check timeout and
                // clears the state retry count.
                if (timeoutHandler.hasMessages(0xb0)) {
                    timeoutHandler.removeMessages(0xb0);
                }
                if (timeoutHandler.hasMessages(0xb1)) {
                    timeoutHandler.removeMessages(0xb1);
                }
                stateRetries = 0;
                //send data
                if (data.length >= 8) {
                    currentPackage = data[4] & 0xff | ((data[5] & 0xff) << 8);
                    Log.e("", "mCurrentPackage = " + currentPackage + " total = " + packets.length);
                    // Progress is the share of packets the device reports: 16 of 64 gives 0.25.
                    updateProgress((float) currentPackage / (float) packets.length, false, false);
                    if (currentPackage < packets.length) {
                        int retryCount = 5;
                        int sendCount = currentPackage;
                        // Sends up to 4096 / packetSize packets (32 with 128-byte packets) back to
                        // back. A failed send steps sendCount back so the same packet is tried
                        // again, and the whole window shares five retries, failing on the sixth
                        // failed send.
                        while (sendCount < currentPackage + 4096 / packetSize && sendCount < packets.length) {
                            if (!sendFrame(packets[sendCount])) {
                                sendCount--;
                                if (retryCount-- <= 0) {
                                    failUpgrade();
                                    return;
                                }
                            }
                            sendCount++;
                        }
                        if (timeoutHandler.hasMessages(0xb0)) {
                            timeoutHandler.removeMessages(0xb0);
                        }
                        // The next 0x03 reply is awaited for 3000 ms before 0xb0 asks for the
                        // state again.
                        timeoutHandler.sendEmptyMessageDelayed(0xb0, 3000);
                    } else {
                        //all data send complete
                        failUpgrade();
                    }
                }
            } else if (data[0] == 0x04) {
                //complete
                if (data.length >= 5 && data[4] == 0x01) {
                    onUpgradeComplete();
                    resetState();
                } else {
                    failUpgrade();
                }
            }
        }
    }

    /**
     * 发送检查固件是否需要升级命令
     */
    private void checkFirmwareVersion() {
        Logger.info("", "checkFWVersion...");
        // An empty payload becomes a four-byte frame with length zero once sendFrame wraps it.
        byte[] frame = new byte[0];
        sendFrame(frame);
    }

    private void failUpgrade() {
        // Resets before the failure callback, so no pending timeout resends anything after failure
        // is reported.
        resetState();
        onUpgradeFailed();
    }

    /**
     * 发送检查固件状态命令
     */
    private void checkMachineState(boolean sendHeader) {
        Logger.info("", "checkMachineState = " + sendHeader);

        // The long form is 14 bytes with payload length 10: bytes 4–5 stay zero and bytes 6–13
        // copy header[4..11], that is file bytes 0–7 with the packet count in bytes 12–13. The
        // short form is just the four-byte prefix with length zero.
        byte[] frame = new byte[(sendHeader) ? 14 : 4];
        frame[0] = 0x03;
        frame[1] = 0x10;
        frame[2] = (sendHeader) ? (byte) 0x0a : 0;
        frame[3] = 0;
        if (sendHeader) {
            frame[6] = header[4];
            frame[7] = header[5];
            frame[8] = header[6];
            frame[9] = header[7];
            frame[10] = header[8];
            frame[11] = header[9];
            Logger.error("", "" + String.format("", header[9]) + String.format("", header[8]));
            frame[12] = header[10];
            frame[13] = header[11];
        }

        sendFrame(frame);

        if (timeoutHandler.hasMessages(0xb1)) {
            timeoutHandler.removeMessages(0xb1);
        }
        Message message = new Message();
        message.what = 0xb1;
        message.obj = sendHeader;
        // The state reply is awaited for 2000 ms; the message carries sendHeader so the 0xb1 retry
        // repeats the same form.
        timeoutHandler.sendMessageDelayed(message, 2000);
    }

    /**
     * Wraps data in a four-byte prefix whose bytes 2–3 hold the data length, low byte first;
     * returns false and sends nothing when btManager is not an SppManager, otherwise returns the
     * result of sendBytes.
     */
    private boolean sendFrame(byte[] data) {
        boolean result = false;
        if (btManager instanceof SppManager) {
            byte[] frame = new byte[4 + data.length];
            frame[0] = (byte) 0xA1;
            frame[1] = (byte) 0x80;
            frame[2] = (byte) (data.length & 0xff);
            frame[3] = (byte) ((data.length >> 8) & 0xff);
            System.arraycopy(data, 0, frame, 4, data.length);
            result = ((SppManager) btManager).sendBytes(frame);
        }
        return result;
    }

    /**
     * Walks the entity's firmware URLs in order, skipping empty or non-.bin ones, and takes the
     * first local file whose version differs from the given one; that version is built from header
     * bytes 5 and 4, the same way onReceive builds the device version. A file under 16 bytes ends
     * the search, an exception such as a missing file moves on to the next URL, and if every
     * version matches, otaFilePath is left unchanged.
     */
    private void checkLocalFirmware(String version) {
        if (otaEntity == null || TextUtils.isEmpty(version)) {
            return;
        }

        int length;
        for (String firmwareUrl : otaEntity.getFirmwareUrl()) {
            if (TextUtils.isEmpty(firmwareUrl) || !firmwareUrl.toLowerCase().endsWith(".bin")) {
                continue;
            }
            String firmwarePath = getFilePath(otaEntity.getProject(), firmwareUrl);
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(firmwarePath);
                length = fis.available();
                if (length < 16) {
                    return;
                }
                byte[] buffer = new byte[16];
                fis.read(buffer);
                String versionStringPre = String.format("", buffer[4]);
                String fileVersion = String.format("", buffer[5]) + versionStringPre;
                if (!version.equalsIgnoreCase(fileVersion)) {

                    otaFilePath = firmwarePath;
                    Logger.info("", "开始升级 : ota file path = " + otaFilePath);
                    // Once a differing file is found the loop stops either way; a path that is
                    // empty or not .bin removes the entity, reloads the stored entities and
                    // reports failure.
                    if (TextUtils.isEmpty(otaFilePath) || !otaFilePath.toLowerCase().endsWith(".bin")) {
                        OTADownloadManager.getInstance(context).removeEntity(otaEntity);
                        mOtaLocalNotepad = OTADownloadManager.getInstance(context).loadEntities();
                        //invalid file path, start upgrade fail
                        onUpgradeFailed();
                    }
                    break;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

}
