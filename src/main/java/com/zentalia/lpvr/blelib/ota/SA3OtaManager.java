/*
 * Runs a block-by-block firmware and config update over the parent manager's sendData and
 * onResponse channel. startOta parses the file into a 44-byte header and numbered blocks for each
 * of the two images, then sends a status query. Each device reply is handled in onResponse: it
 * either triggers sending a header or sends the block the device asks for. Every request arms a
 * 20-second timeout on the main-looper handler, and a matching reply cancels it. The blocked flag,
 * set when the update ends or fails, turns all later queries and sends into no-ops.
 */
package com.zentalia.lpvr.blelib.ota;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import app.log.Logger;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;

public abstract class SA3OtaManager extends LPAVSDSPOTAManager {

    /**
     * These message codes act as timeout timers. Each is posted with a 20-second delay when its
     * request goes out, and removed when the matching reply arrives.
     */
    private final static int MSG_HEARTBEAT = 0x30;
    private final static int MSG_GET_UPGRADE_STATE = 0x31;
    private final static int MSG_CHECK_MACHINE_STATE = 0x32;
    private final static int MSG_SEND_SA3_DATA = 0x33;
    /**
     * Count timeouts in a row for each request kind. A matching reply resets the count, and the
     * third timeout aborts the update.
     */
    private int pingRetries;
    private int upgradeStateRetries;
    private int machineStateRetries;
    private boolean cfgPhase;
    private boolean fwPhase;
    private byte[] fwHeader, cfgHeader;
    private byte[][] fwBlocks, cfgBlocks;
    private int fwSize, cfgSize;
    /**
     * Payload bytes per block. Four more bytes are added for the block prefix, so a block is at
     * most 176 bytes.
     */
    private int blockSize = 176 - 4;
    /**
     * Set by rebootSa3 and cleared by startOta. While it is set, queryUpgradeState,
     * queryMachineState and sendSa3Data return without sending.
     */
    private boolean blocked;
    private boolean fwSent;
    private boolean cfgSent;
    private float progress;
    /**
     * Count of blocks sent across both images; config positions are offset by the firmware block
     * count. Used only for progress.
     */
    private int sentPosition;
    private String filePath;

    /**
     * Runs on the main looper, so timeouts fire on the main thread and not on the thread that
     * delivers responses.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_HEARTBEAT:
                    pingRetries++;
                    // A heartbeat timeout resends the status query, which arms the timer again. On
                    // the third timeout the update is aborted.
                    if (pingRetries >= 3) {
                        Logger.error("", "");
                        abortOta();
                    } else {
                        sendStatusQuery();
                    }
                    break;
                case MSG_GET_UPGRADE_STATE:
                    upgradeStateRetries++;
                    if (upgradeStateRetries >= 3) {
                        Logger.error("", "GET_SA3_UPGRADE_STATE error");
                        abortOta();
                    } else {
                        queryUpgradeState();
                    }
                    break;
                case MSG_CHECK_MACHINE_STATE:
                    machineStateRetries++;
                    if (machineStateRetries >= 3) {
                        Logger.error("", "CHECK_MACHINE_STATE error");
                        abortOta();
                    }
                    // This runs after an abort too, but abortOta has just set blocked, so the
                    // query returns at once.
                    queryMachineState();
                    break;
                // No reply came within 20 s of a data block. Asking for the machine state makes
                // the device report its last received position, and the 0x90 reply then resumes
                // from the block after it.
                case MSG_SEND_SA3_DATA:
                    queryMachineState();
                    break;
                default:
                    break;
            }
        }
    };

    public SA3OtaManager() {
        Logger.info("", "create SA3OtaManager...");
    }

    /**
     * Failure path: stops all timers and blocks further traffic through rebootSa3, then reports
     * error code -1.
     */
    private void abortOta() {
        rebootSa3();
        otaErrorCallback(-1);
    }

    /**
     * Shared end step for both success and failure. Blocking first and clearing all four timers
     * keeps late timeouts from sending anything after the update has ended.
     */
    private void rebootSa3() {
        blocked = true;
        Logger.info("", "rebootSA3");
        cancelPendingMessages();
        pingRetries = 0;
        upgradeStateRetries = 0;
        machineStateRetries = 0;
        sendData(new byte[]{});
    }

    private void cancelPendingMessages() {
        if (handler.hasMessages(MSG_SEND_SA3_DATA)) {
            handler.removeMessages(MSG_SEND_SA3_DATA);
        }
        if (handler.hasMessages(MSG_CHECK_MACHINE_STATE)) {
            handler.removeMessages(MSG_CHECK_MACHINE_STATE);
        }
        if (handler.hasMessages(MSG_GET_UPGRADE_STATE)) {
            handler.removeMessages(MSG_GET_UPGRADE_STATE);
        }
        if (handler.hasMessages(MSG_HEARTBEAT)) {
            handler.removeMessages(MSG_HEARTBEAT);
        }
    }

    /**
     * Sends the firmware header while the firmware phase is active, and the config header
     * otherwise. So a file with only config goes straight to the config header.
     */
    private void sendHeader() {
        sendData(wrapPacket(fwPhase ? fwHeader : cfgHeader));
    }

    private void finishOta() {
        rebootSa3();
        otaCompleteCallback();
    }

    @Override
    public void onResponse(byte[] data) {
        // A reply needs at least 8 bytes: byte 4 is the command and bytes 6–7 hold a little-endian
        // error code. Any nonzero code aborts.
        if (data == null || data.length < 8) {
            Logger.error("", "onReceive : error data");
            abortOta();
            return;
        }
        int errorCode = (data[6] & 0xFF) | ((data[7] & 0xFF) << 8);
        if (errorCode != 0) {
            Logger.error("", "error code = " + errorCode);
            abortOta();
            return;
        }
        // Replies with any other command byte are ignored and leave the timers running.
        switch (data[4]) {
            case (byte) 0x90:
                if (handler.hasMessages(MSG_CHECK_MACHINE_STATE)) {
                    handler.removeMessages(MSG_CHECK_MACHINE_STATE);
                }
                machineStateRetries = 0;
                if (data.length < 12) {
                    abortOta();
                    return;
                }
                // The device's last received block position is little-endian in bytes 10–11. For
                // example, 0x05 0x01 gives 261, so sending resumes at block 262.
                int lastPosition = (data[10] & 0xFF) | ((data[11] & 0xFF) << 8);
                sendSa3Data(lastPosition + 1);
                break;
            case (byte) 0x3B:
                if (handler.hasMessages(MSG_GET_UPGRADE_STATE)) {
                    handler.removeMessages(MSG_GET_UPGRADE_STATE);
                }
                upgradeStateRetries = 0;
                // The upgrade-state reply must be at least 11 bytes long, with byte 10 equal to
                // 0x01, before a header is sent.
                if (data.length < 11 || data[10] != 0x01) {
                    abortOta();
                    return;
                }
                sendHeader();
                break;
            // The status reply answers the heartbeat and starts the transfer by sending the
            // current header.
            case (byte) 0x34:
                if (handler.hasMessages(MSG_HEARTBEAT)) {
                    handler.removeMessages(MSG_HEARTBEAT);
                }
                pingRetries = 0;
                sendHeader();
                break;
            // The device requests a 1-based block position in bytes 10–11. That position is passed
            // straight to sendSa3Data.
            case (byte) 0x33:
                if (handler.hasMessages(MSG_SEND_SA3_DATA)) {
                    handler.removeMessages(MSG_SEND_SA3_DATA);
                }
                if (data.length < 12) {
                    abortOta();
                    return;
                }
                int requestedPosition = (data[10] & 0xFF) | ((data[11] & 0xFF) << 8);
                sendSa3Data(requestedPosition);
                break;
        }
    }

    @Override
    public int startOta(String filePath) {
        // Clears blocked so the queries started by this parse are not dropped. Returns 1 whatever
        // the outcome of parsing, and parse failures are reported through the error callback.
        blocked = false;
        // nothing of an earlier update carries over to this file
        fwPhase = cfgPhase = fwSent = cfgSent = false;
        fwBlocks = cfgBlocks = null;
        this.filePath = filePath;
        parseFirmwareFile();
        return 1;
    }

    /**
     * Rearms the heartbeat timeout before sending, so a missing reply leads to a retry through the
     * handler.
     */
    private void sendStatusQuery() {
        Logger.info("", "");
        if (handler.hasMessages(MSG_HEARTBEAT)) {
            handler.removeMessages(MSG_HEARTBEAT);
        }
        handler.sendEmptyMessageDelayed(MSG_HEARTBEAT, 20000L);
        sendData(new byte[]{});
    }

    /**
     * Reads the little-endian config size stored as hex digits at positions 96..103.
     */
    private String reverseHexBytes(StringBuilder v) {
        StringBuilder result = new StringBuilder();
        result.append(v.charAt(102)).append(v.charAt(103));
        result.append(v.charAt(100)).append(v.charAt(101));
        result.append(v.charAt(98)).append(v.charAt(99));
        result.append(v.charAt(96)).append(v.charAt(97));
        return result.toString();
    }

    private void parseFirmwareFile() {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(filePath);
            // The size from available() is used as the file length. Files shorter than the 92-byte
            // header are aborted.
            int totalSize = fis.available();
            Logger.error("", "totalSize = " + totalSize);
            if (totalSize < 92) {
                abortOta();
                return;
            }
            byte[] buffer = new byte[totalSize];
            fis.read(buffer);
            // The sizes and offsets are read from this text form of the first 92 bytes. Each
            // helper below takes four character pairs in reverse order, turning a little-endian
            // field into a hex number.
            StringBuilder headerBuilder = new StringBuilder(92);
            for (int i = 0; i < 92; i++) {
                headerBuilder.append(String.format("", buffer[i]));
            }
            Logger.error("", headerBuilder.toString());
            fwSize = Integer.parseInt(extractFwSizeHex(headerBuilder), 16);
            Logger.info("", "FW Size = " + fwSize);
            cfgSize = Integer.parseInt(reverseHexBytes(headerBuilder), 16);
            Logger.info("", "Config Size = " + cfgSize);
            // At least one image must be non-empty. The phase flags set below decide which header
            // goes first.
            if (fwSize + cfgSize == 0) {
                abortOta();
                return;
            }

            if (fwSize > 0) {
                // Layout: 4 fixed bytes, then file bytes 0–7 at 4–11, and file bytes 12–43 at
                // 12–43. Bytes 8–11 of the file are not copied into the header.
                fwHeader = new byte[ 44];
                fwHeader[0] = 0x00;
                fwHeader[1] = 0x45;
                fwHeader[2] = 0x00;
                fwHeader[3] = 0x00;
                System.arraycopy(buffer, 0, fwHeader, 4, 8);
                System.arraycopy(buffer, 12, fwHeader, 12, 32);
                int offset = parseFwOffset(headerBuilder);
                // Arrays.copyOfRange pads with zeros when offset + size runs past the buffer, and
                // throws when offset is beyond it. That exception is caught below and aborts the
                // update.
                fwBlocks = splitIntoBlocks(Arrays.copyOfRange(buffer, offset, offset + fwSize));
                fwPhase = true;
            }
            if (cfgSize > 0) {
                cfgHeader = new byte[ 44];
                cfgHeader[0] = 0x00;
                cfgHeader[1] = 0x45;
                cfgHeader[2] = 0x00;
                cfgHeader[3] = 0x00;
                // The config header takes file bytes 44–51 and 56–87, the same layout shifted by
                // 44.
                System.arraycopy(buffer, 44, cfgHeader, 4, 8);
                System.arraycopy(buffer, 56, cfgHeader, 12, 32);
                int offset = parseCfgOffset(headerBuilder);
                cfgBlocks = splitIntoBlocks(Arrays.copyOfRange(buffer, offset, offset + cfgSize));
                cfgPhase = true;
            }
            sendStatusQuery();
        } catch (Exception e) {
            e.printStackTrace();
            abortOta();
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

    private int cfgBlockCount() {
        return cfgBlocks == null ? 0 : cfgBlocks.length;
    }

    private int fwBlockCount() {
        return fwBlocks == null ? 0 : fwBlocks.length;
    }

    private void queryUpgradeState() {
        if (blocked) {
            Logger.error("", "block getSA3UpgradeState");
            return;
        }
        Logger.info("", "getSA3UpgradeState");
        if (handler.hasMessages(MSG_GET_UPGRADE_STATE)) {
            handler.removeMessages(MSG_GET_UPGRADE_STATE);
        }
        handler.sendEmptyMessageDelayed(MSG_GET_UPGRADE_STATE, 20000L);
        sendData(new byte[]{});
    }

    private int totalBlockCount() {
        return fwBlockCount() + cfgBlockCount();
    }

    /**
     * Reads the little-endian firmware size stored as hex digits at positions 8..15.
     */
    private String extractFwSizeHex(StringBuilder v) {
        StringBuilder result = new StringBuilder();
        result.append(v.charAt(14)).append(v.charAt(15));
        result.append(v.charAt(12)).append(v.charAt(13));
        result.append(v.charAt(10)).append(v.charAt(11));
        result.append(v.charAt(8)).append(v.charAt(9));
        return result.toString();
    }

    /**
     * Splits the data into blocks, each prefixed with 0x00 0x42 and its 1-based index (little-endian).
     */
    private byte[][] splitIntoBlocks(byte[] source) {
        // Example: 400 bytes with a block size of 172 is not an even split, so count is 3. The
        // blocks are 176, 176 and 60 bytes (56 data bytes plus the prefix).
        if (source == null || source.length == 0) {
            return null;
        }
        int len = source.length;
        boolean evenlySplit = (len % blockSize == 0);
        int count = evenlySplit ? (len / blockSize) : (len / blockSize + 1);
        Logger.error("", "len = " + len + " count = " + count);
        byte[][] result = new byte[count][];
        for (int i = 0; i < count; i++) {
            int blockLen = blockSize + 4;
            if (i == (count - 1) && !evenlySplit) {
                blockLen = len  % blockSize + 4;
            }
            result[i] = new byte[blockLen];
            result[i][0] = 0x00;
            result[i][1] = 0x42;
            // The 1-based block index goes in little-endian, so block 300 is stored as 0x2C 0x01.
            // Indexes above 65535 would wrap.
            result[i][2] = (byte) ((i + 1) & 0xFF);
            result[i][3] = (byte) (((i + 1) >> 8) & 0xFF);
            System.arraycopy(source, blockSize * i, result[i], 4, result[i].length - 4);
        }
        return result;
    }

    /**
     * Prefixes the payload with 0x33 0x80 and its length (little-endian).
     */
    private byte[] wrapPacket(byte[] source) {
        // A 176-byte block becomes a 180-byte packet with length bytes 0xB0 0x00.
        byte[] result = new byte[source.length + 4];
        result[0] = 0x33;
        result[1] = (byte) 0x80;
        result[2] = (byte) (source.length & 0xFF);
        result[3] = (byte) ((source.length >> 8) & 0xFF);
        System.arraycopy(source, 0, result, 4, source.length);
        return result;
    }

    /**
     * Rearms the machine-state timeout. The 0x90 reply is what resumes sending.
     */
    private void queryMachineState() {
        if (blocked) {
            Logger.error("", "block checkMachineState");
            return;
        }
        Logger.info("", "checkMachineState");
        if (handler.hasMessages(MSG_CHECK_MACHINE_STATE)) {
            handler.removeMessages(MSG_CHECK_MACHINE_STATE);
        }
        handler.sendEmptyMessageDelayed(MSG_CHECK_MACHINE_STATE, 20000L);
        sendData(new byte[]{});
    }

    /**
     * Config data offset, read from header text positions 104–111 as four byte pairs in reverse
     * order.
     */
    private int parseCfgOffset(StringBuilder v) {
        int offset = Integer.parseInt(String.valueOf(v.charAt(110))
                + v.charAt(111) + v.charAt(108)
                + v.charAt(109) + v.charAt(106)
                + v.charAt(107) + v.charAt(104)
                + v.charAt(105), 16);
        Logger.info("", "getCFGOffset = " + offset);
        return offset;
    }


    /**
     * Position is 1-based within the current image, so position 0 or one past the end throws. That
     * is caught below and aborts.
     */
    private synchronized void sendSa3Data(int position) {
        try {
            if (handler.hasMessages(MSG_SEND_SA3_DATA)) {
                handler.removeMessages(MSG_SEND_SA3_DATA);
            }
            if (blocked) {
                Logger.error("", "block send SA3 Data");
                return;
            }
            Log.e("", "position = " + position + " total size = " + totalBlockCount() + "" + fwBlockCount() +
                    " Config Size = " + cfgBlockCount());

            if (fwPhase) {
                sentPosition = position;
                // The request after the last firmware block ends the firmware phase. It sends the
                // config header if there is config, and completes otherwise; that request's
                // position is not used.
                if (fwSent) {
                    fwPhase = false;
                    if (cfgPhase) {
                        sendHeader();
                    } else {
                        finishOta();
                    }
                    return;
                }
                // Marks the firmware as fully sent once the last block goes out, so the next
                // request switches phase.
                fwSent = (position == fwBlockCount());
                sendData(wrapPacket(fwBlocks[position - 1]));
            } else if (cfgPhase) {
                // Config positions count after all firmware blocks in the overall progress.
                sentPosition = fwBlockCount() + position;
                if (cfgSent) {
                    cfgPhase = false;
                    finishOta();
                    return;
                }
                cfgSent = (position == cfgBlockCount());
                sendData(wrapPacket(cfgBlocks[position - 1]));
            }
            // Example: 3 firmware and 2 config blocks, config position 1 gives sentPosition 4, so
            // progress is 0.8. Values are capped at 1.
            progress = ((float) sentPosition) / totalBlockCount();
            if (progress >= 1) {
                progress = 1;
            }
            otaProgressCallback(progress);
            // If no next request arrives within 20 s, the handler asks for the machine state to
            // resume.
            handler.sendEmptyMessageDelayed(MSG_SEND_SA3_DATA, 20000L);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error("", "sendSA3Data error = " + e.getMessage());
            abortOta();
            if (handler.hasMessages(MSG_SEND_SA3_DATA)) {
                handler.removeMessages(MSG_SEND_SA3_DATA);
            }
        }
    }

    /**
     * Firmware data offset, read from header text positions 16–23 in the same reversed-pair order.
     */
    private int parseFwOffset(StringBuilder v) {
        int offset = Integer.parseInt(String.valueOf(v.charAt(22)) + v.charAt(23)
                +                v.charAt(20) + v.charAt(21)
                + v.charAt(18) + v.charAt(19)
                + v.charAt(16) + v.charAt(17),        16);
        Logger.info("", "getFWOffset = " + offset);
        return offset;
    }
}
