/*
 * Runs a firmware upgrade over BLE as a command and response exchange where every outgoing frame
 * is tag 0x09, a command byte, then a 0x80 length sub-TLV followed by its sub-TLVs.
 * onOtaCanUpgrade opens the image, reads its version and 16-byte header, and sends command 0x01. A
 * 0x01 reply with code 100000 leads to command 0x02, whose reply sets the block size and echo flag
 * and leads to command 0x09. The remote then drives the transfer with 0x03 requests, each answered
 * with 0x04 data frames read from the file, until a 0x06 result ends it. Outgoing frames pass
 * through a shared concurrent queue drained on the BLE send thread, while step timers and the
 * transfer watchdog run on a main-looper Handler.
 */
package com.zentalia.lpvr.blelib.ota;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.zentalia.lpvr.blelib.manager.LPAVSBTManager;
import com.zentalia.lpvr.lpvrlistener.ActionOtaListener;
import com.zentalia.lpvr.utils.HexUtil;
import com.zentalia.lpvr.utils.ThreadPoolUtil;

import app.log.Logger;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class BA2OTAManager extends LPAVSOTAManager {

    /**
     * Handler message codes: the first three are 2-second reply timers that resend their step, and
     * OTA_TIMEOUT is the 60-second transfer watchdog.
     */
    private static final int CHECK_REMOTE_STATUS = 32;
    private static final int REQUEST_REMOTE_PARAMETERS = 33;
    private static final int NOTIFY_REMOTE_APP_READY = 34;
    private static final int OTA_TIMEOUT = 35;

    /**
     * Sent as the one-byte sub-TLV tag 0x04 of command 0x01; nothing in this class assigns it, so
     * it goes out as 0.
     */
    private int offset = 0;
    private int statusParam = 0x1E;
    /**
     * Bytes per data packet; the 256 default is replaced by the value from the 0x02 reply before
     * any data is read.
     */
    private int blockSize = 0x100;
    /**
     * Filled from file bytes 56..71 by readOTAHeads and sent as sub-TLV tag 0x03; stays all zeros
     * if that read fails.
     */
    private byte[] otaHeader = new byte[16];
    // filled on the receive and main threads, sent from the BLE send thread
    private Queue<byte[]> sendQueue = new ConcurrentLinkedQueue<>();
    /**
     * Opened read-only by setOTAFile and read by position, so each read is preceded by its own
     * seek.
     */
    private RandomAccessFile otaFile;
    /**
     * Four bytes at file offset 12, decoded with the platform charset and sent as sub-TLV tag
     * 0x01.
     */
    private String fwVersion;
    /**
     * Per-step timeout counts; a step fails on its third timeout, and failUpgrade resets all
     * three.
     */
    private int statusRetryCount;
    private int paramRetryCount;
    private int notifyRetryCount;
    /**
     * Byte 23 of the 0x02 reply; when it is 1, each 0x03 request is echoed back before its data
     * frames.
     */
    private int pkgSendFlag;
    /**
     * Image length in bytes, held as a float so progress comes out as a fractional ratio.
     */
    private float otaFileSize;

    public BA2OTAManager(Context context, LPAVSBTManager btManager) {
        super(context, btManager);
        Logger.info("BA2OTAManager","create BA2OTAManager...");
    }

    @Override
    public void stop() {
        // Also cancels OTA_TIMEOUT, which resetCounters leaves armed, so no late timer calls
        // failUpgrade after stopping.
        stopUpgrade();
        timeoutHandler.removeCallbacksAndMessages(null);
        // An empty queue ends the send loop.
        sendQueue.clear();
    }

    @Override
    public void onOtaCanUpgrade() {
        super.onOtaCanUpgrade();
        boolean isOk = setOTAFile();
        if (isOk) {
            this.readOTAHeads();
            this.checkRemoteStatus(this.fwVersion, this.offset, this.statusParam);
        } else {
            failUpgrade();
        }
    }

    @Override
    public void onReceive(byte[] frame) {
        // Byte 1 selects the command and everything from byte 5 on is treated as sub-TLVs, so
        // shorter frames fail the upgrade.
        if(frame == null || frame.length < 5) {
            Logger.error("BA2OTAManager","onReceive : error data");
            failUpgrade();
            return;
        }
        byte[] subTLVs = getSubTLVs(frame);
        if(subTLVs == null || subTLVs.length <= 0) {
            failUpgrade();
            return;
        }
        Logger.info("BA2OTAManager","getSubTLVs = " + HexUtil.encodeHexStr(subTLVs));
        // Each reply cancels the timer of the step it answers; commands not listed are ignored.
        switch (frame[1]) {
            case 1: {//检查远端状态的响应
                if(timeoutHandler.hasMessages(CHECK_REMOTE_STATUS)) {
                    timeoutHandler.removeMessages(CHECK_REMOTE_STATUS);
                }
                // frame[5] is the first sub-TLV tag; the status code is a little-endian int32
                // after that tag and its 2-byte length, at sub-TLV offset 3.
                if(frame.length < 6 || frame[5] != 0x7F) {
                    failUpgrade();
                    return;
                }
                int errCode = BA2OTAUtils.readInt32(subTLVs, 3);
                Logger.info("BA2OTAManager","error code = " + errCode);
                if(errCode == 100000){
                    requestRemoteParameters();
                }else{
                    failUpgrade();
                }
                break;
            }
            case 3://remote requests data packets
                if(subTLVs.length < 14) {
                    failUpgrade();
                    return;
                }
                if(timeoutHandler.hasMessages(NOTIFY_REMOTE_APP_READY)) {
                    timeoutHandler.removeMessages(NOTIFY_REMOTE_APP_READY);
                }
                if(timeoutHandler.hasMessages(OTA_TIMEOUT)) {
                    timeoutHandler.removeMessages(OTA_TIMEOUT);
                }
                // The echo re-wraps the received sub-TLVs as command 0x03 with their little-endian
                // length.
                if(this.pkgSendFlag == 1) {
                    byte[] echo = new byte[5 + subTLVs.length];
                    echo[0] = (byte)0x09;
                    echo[1] = (byte)0x3;
                    echo[2] = (byte)0x80;
                    echo[3] = (byte) subTLVs.length;
                    echo[4] = (byte) (subTLVs.length >> 8);
                    System.arraycopy(subTLVs, 0, echo, 5, subTLVs.length);
                    enqueueData(echo);
                }

                // Each value follows a 3-byte tag and length: confirmed size at 3..6, requested
                // offset at 10..13, then an optional bitmap length at 15 with the bitmap from 17.
                int pkgValidSize = BA2OTAUtils.readInt32(subTLVs, 3);
                int hopeOffset = BA2OTAUtils.readInt32(subTLVs, 10);
                if(subTLVs.length > 17) {
                    int bitmapLength = BA2OTAUtils.readUInt16(subTLVs, 15);
                    // A bitmap shorter than its stated length makes the request return without
                    // sending data or failing.
                    if(subTLVs.length < bitmapLength + 15 + 2) {
                        return;
                    }
                    byte[] bitmap = new byte[bitmapLength];
                    for(int i = 0,j = 15 + 2 ; i< bitmapLength ;i++,j++ ){
                        bitmap[i] = subTLVs[j];
                        Log.v("BA2OTAManager", "bitmap[" + i + "]: " + Integer.toBinaryString(bitmap[i]));
                    }
                    try {
                        ArrayList<byte[]> pkgList = readOtaPackets(pkgValidSize, hopeOffset, bitmap);
                        if(pkgList == null) {
                            Log.v("BA2OTAManager", "OTA file does not exists!");
                            failUpgrade();
                            return;
                        }
                        for(int i = 0; i < pkgList.size();i++) {
                            int nLen = pkgList.get(i).length;
                            byte[] buffer = new byte[6 + nLen];

                            buffer[0] = (byte)0x09;
                            buffer[1] = (byte)0x04;
                            buffer[2] = (byte)0x80;
                            // Length counts the sequence byte plus data, little-endian; a 256-byte
                            // packet gives 257, written as 01 01.
                            buffer[3] = (byte)(1+nLen);
                            buffer[4] = (byte)((1+nLen) >> 8 );
                            // Sequence number is the packet's position in this reply, wrapping
                            // after 256.
                            buffer[5] = (byte)(i % 256 );
                            System.arraycopy(pkgList.get(i), 0, buffer, 6, nLen);
                            enqueueData(buffer);
                        }
                        if(timeoutHandler.hasMessages(OTA_TIMEOUT)) {
                            timeoutHandler.removeMessages(OTA_TIMEOUT);
                        }
                        // If no 0x03, 0x05 or 0x06 arrives within 60 seconds of this batch, the
                        // upgrade fails.
                        timeoutHandler.sendEmptyMessageDelayed(OTA_TIMEOUT, 60000);
                    } catch (Exception e) {
                        e.printStackTrace();
                        failUpgrade();
                    }
                }else{
                    failUpgrade();
                }

                break;
            // Progress report only: values are logged, and the watchdog removed above is not
            // re-armed here.
            case 5://ota upgrading response
                if(timeoutHandler.hasMessages(OTA_TIMEOUT)) {
                    timeoutHandler.removeMessages(OTA_TIMEOUT);
                }
                if(subTLVs.length < 14) {
                    failUpgrade();
                    return;
                }
                int validSize = BA2OTAUtils.readInt32(subTLVs, 3);
                int receivedSize = BA2OTAUtils.readInt32(subTLVs, 10);
                Logger.info("BA2OTAManager","receive 0x0905 pkgValidSize: " + validSize + ", receivedSize:" + receivedSize);
                break;
            case 2://remote parameter negotiation response
                if(timeoutHandler.hasMessages(REQUEST_REMOTE_PARAMETERS)) {
                    timeoutHandler.removeMessages(REQUEST_REMOTE_PARAMETERS);
                }
                if(subTLVs.length < 24) {
                    failUpgrade();
                    return;
                }
                // Little-endian uint16 at sub-TLV offset 13; it sets the size for every later
                // readOtaPackets call.
                this.blockSize = BA2OTAUtils.readUInt16(subTLVs, 13);
                this.pkgSendFlag = BA2OTAUtils.toUnsigned(subTLVs[23]);
                notifyRemoteAppReady(1);
                break;
            case 6:  // 升级结果返回
                if(timeoutHandler.hasMessages(OTA_TIMEOUT)) {
                    timeoutHandler.removeMessages(OTA_TIMEOUT);
                }
                if(subTLVs.length < 4) {
                    failUpgrade();
                    return;
                }
                // The result is acknowledged with an empty 0x06 frame before success or failure is
                // reported.
                int res = BA2OTAUtils.toUnsigned(subTLVs[3]);
                enqueueData(buildListPacket(0x09, 0x06, null));
                if(res != 1) {// failed
                    failUpgrade();
                }else {// success
                    onUpgradeComplete();
                }
                break;
        }

    }

    /**
     * Sub-TLVs are everything after the 5-byte frame header; a 9-byte frame yields bytes 5..8.
     */
    private byte[] getSubTLVs(byte[] frame){
        if(frame == null || frame.length < 5){
            failUpgrade();
            return new byte[0];
        }
        return Arrays.copyOfRange(frame, 5, frame.length);
    }

    /**
     * Reads one packet per block index from the bitmap, positioned past the confirmed size. With
     * blockSize 256, pkgValidSize 4096, offset 600 and indices 0,1,2,3 it reads 256 bytes at 4096,
     * 256 at 4352, 88 at 4608, then stops because 600 minus 768 is negative.
     */
    private ArrayList<byte[]> readOtaPackets(int pkgValidSize, int offset, byte[] bitmap) throws IOException {
        if(this.otaFile == null) {
            return null;
        }
        // Progress is the remote's confirmed byte count over the file length, reported before any
        // packet is read.
        float pro = (float)pkgValidSize / this.otaFileSize;
        Log.i("BA2OTAManager", "offset = " + pkgValidSize + "total len = " + this.otaFileSize + "pro = " + pro);
        //更新OTA进度
        updateProgress(pro,false,false);

        int[] pkgIndex = BitmapUtils.listClearBitPositions(bitmap);
        int pkgNum = pkgIndex.length;
        ArrayList<byte[]> list = new ArrayList();

        for(int i = 0; i < pkgNum; ++i) {
            // offset here is the request's parameter, not the field; it caps the bytes sent, so a
            // block starting at or past it ends the loop.
            int availRead = offset - pkgIndex[i] * this.blockSize;
            if(availRead <= 0) {
                break;
            }

            int pkgOffset = pkgIndex[i] * this.blockSize + pkgValidSize;
            int rdLen = availRead > this.blockSize ? this.blockSize : availRead;
            byte[] buffer = new byte[this.blockSize];
            this.otaFile.seek(pkgOffset);
            int count = this.otaFile.read(buffer, 0, rdLen);
            Log.v("BA2OTAManager", "i " + i + " o " + pkgOffset + " pkgIdx " + pkgIndex[i] + " pkgNum: " + pkgNum + " count: " + count);
            // End of file or an empty read stops the loop and returns the packets read so far.
            if(count <= 0) {
                break;
            }

            byte[] data = new byte[count];
            System.arraycopy(buffer, 0, data, 0, count);
            list.add(data);
        }

        return list;
    }

    /**
     * Bound to the main looper, so retries and timeout failures run on the main thread.
     */
    private Handler timeoutHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case CHECK_REMOTE_STATUS:
                    statusRetryCount++;
                    // Counts start at 0, so the first two timeouts resend and the third fails the
                    // upgrade.
                    if(statusRetryCount >= 3) {
                        Logger.error("BA2OTAManager","CHECK_REMOTE_STATUS error" );
                        failUpgrade();
                        return;
                    }
                    checkRemoteStatus(fwVersion, offset, statusParam);
                    break;
                case REQUEST_REMOTE_PARAMETERS:
                    paramRetryCount++;
                    if(paramRetryCount >= 3) {
                        Logger.error("BA2OTAManager","REQUEST_REMOTE_PARAMETERS error" );
                        failUpgrade();
                        return;
                    }
                    requestRemoteParameters();
                    break;
                case NOTIFY_REMOTE_APP_READY:
                    notifyRetryCount++;
                    if(notifyRetryCount >= 3) {
                        Logger.error("BA2OTAManager","NOTIFY_REMOTE_APP_READY error" );
                        failUpgrade();
                        return;
                    }
                    notifyRemoteAppReady(1);
                    break;
                // The transfer watchdog has no retry.
                case OTA_TIMEOUT:
                    Logger.error("BA2OTAManager","error timeout...");
                    failUpgrade();

                    break;
            }
        }
    };

    /**
     * Each pass sends at most the head frame and removes it only when the listener reports
     * success, so a refused frame is tried again next pass; the pass then resubmits itself, ending
     * only once the queue is empty.
     */
    private void flushSendQueue(){
        ThreadPoolUtil.getInstance().getSendData2BleThread().execute(new Runnable() {
            @Override
            public void run() {
                byte[] msg = sendQueue.peek();
                if(msg == null)return;
                // While upgrading is false, frames stay queued and passes keep resubmitting until
                // stop clears the queue.
                if(upgrading) {
                    // Copied to a local so the null check and the call see the same listener.
                    ActionOtaListener listener = actionOtaListener;
                    if(listener != null && listener.onSendData(msg)) {
                        sendQueue.poll();
                    }
                }
                flushSendQueue();
            }
        });
    }

    /**
     * Ends the upgrade as failed after clearing retry counters and
     * handshake timers.
     */
    private void failUpgrade(){
        resetCounters();
        onUpgradeFailed();
    }


    /**
     * Header fields sit at fixed file offsets: version at 12..15, header at 56..71. A read error
     * is only logged and the handshake still proceeds.
     */
    private void readOTAHeads() {
        Logger.info("BA2OTAManager","readOTAHeads...");
        if(this.otaFile == null) {
            return;
        }

        try {
            byte[] buffer = new byte[4];
            this.otaFile.seek(12L);
            int count = this.otaFile.read(buffer, 0, 4);
            this.fwVersion = new String(buffer);
            Log.i("BA2OTAManager", "======= count: " + count + " mFwVersion: " + this.fwVersion);
            this.otaFile.seek(56L);
            this.otaFile.read(this.otaHeader, 0, 16);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error("BA2OTAManager","read ota heads error = " + e.getMessage());
        }
    }

    /**
     * Command 0x02 has no sub-TLVs; the timer is armed before queuing so a fast reply finds it to
     * cancel.
     */
    private void requestRemoteParameters(){
        Logger.info("BA2OTAManager","requestRemoteParameters...");
        byte[] buffer = buildListPacket(0x09, 0x02, null);
        if(timeoutHandler.hasMessages(REQUEST_REMOTE_PARAMETERS)){
            timeoutHandler.removeMessages(REQUEST_REMOTE_PARAMETERS);
        }
        timeoutHandler.sendEmptyMessageDelayed(REQUEST_REMOTE_PARAMETERS, 2000);
        enqueueData(buffer);
    }

    /**
     * OTA_TIMEOUT is not cancelled here.
     */
    private void resetCounters() {
        this.statusRetryCount = 0;
        this.paramRetryCount = 0;
        this.notifyRetryCount = 0;

        if(timeoutHandler.hasMessages(CHECK_REMOTE_STATUS)){
            timeoutHandler.removeMessages(CHECK_REMOTE_STATUS);
        }
        if(timeoutHandler.hasMessages(REQUEST_REMOTE_PARAMETERS)){
            timeoutHandler.removeMessages(REQUEST_REMOTE_PARAMETERS);
        }
        if(timeoutHandler.hasMessages(NOTIFY_REMOTE_APP_READY)){
            timeoutHandler.removeMessages(NOTIFY_REMOTE_APP_READY);
        }
    }

    private boolean setOTAFile() {
        Logger.info("BA2OTAManager","setOTAFile...");
        // Null or empty path, missing file or an open error all return false, and onOtaCanUpgrade
        // then fails the upgrade.
        if(this.otaFilePath == null || this.otaFilePath.length() <= 0) {
            return false;
        }

        File file = new File(otaFilePath);
        if(!file.exists()) {
            Logger.error("BA2OTAManager","file not exists...");
            return false;
        } else {
            long len = file.length();
            Logger.info("BA2OTAManager","setOTAFile length: " + len);
        }

        try {
            this.otaFile = new RandomAccessFile(otaFilePath, "r");
            this.otaFileSize = this.otaFile.length();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error("BA2OTAManager","setOTAFile error = " + e.getMessage());
            return false;
        }
    }

    /**
     * Sends sub-TLVs 0x01 version, 0x02 two zero bytes, 0x03 the 16-byte header and 0x04 the
     * offset byte. With a 4-character version they total 7+5+19+4 = 35 bytes, a 40-byte frame.
     */
    private void checkRemoteStatus(String fwVersion, int offset, int statusParam){
        Logger.info("BA2OTAManager","checkRemoteStatus...");
        ArrayList<byte[]> parms = new ArrayList<>();
        parms.add(buildPacket(0x01, fwVersion.length(), fwVersion.getBytes()));
        parms.add(buildPacket(0x02, 0x02, new byte[]{0x00, 0x00}));
        parms.add(buildPacket(0x03, otaHeader.length, otaHeader));
        parms.add(buildPacket(0x04, 0x01, new byte[]{(byte) offset}));

        byte[] buffer = buildListPacket(0x09, 0x01, parms);
        if(timeoutHandler.hasMessages(CHECK_REMOTE_STATUS)){
            timeoutHandler.removeMessages(CHECK_REMOTE_STATUS);
        }
        timeoutHandler.sendEmptyMessageDelayed(CHECK_REMOTE_STATUS, 2000);
        enqueueData(buffer);
    }



    /**
     * Each call adds the frame and submits another send pass.
     */
    private synchronized void enqueueData(byte[] data) {
        sendQueue.add(data);
        flushSendQueue();
    }

    /**
     * Writes tag, len as little-endian 16 bits, then value; len comes from the caller, not from
     * value, and a null value yields only the 3-byte header. (0x04, 1, {0}) gives 04 01 00 00.
     */
    private byte[] buildPacket(int tag, int len, byte[] value){
        byte[] bytes;
        if(value == null){
            bytes = new byte[3];
        } else{
            bytes = new byte[3 + value.length];
        }
        bytes[0] = (byte) tag;
        bytes[1] = (byte)len;
        bytes[2] = (byte)(len >> 8);
        if(value != null && value.length > 0){
            System.arraycopy(value, 0, bytes, 3, value.length);
        }
        return bytes;
    }

    /**
     * Output is tag, command, 0x80, total sub-TLV
     * length (little-endian), then the sub-TLVs in order. With no list, (0x09, 0x02) gives 09 02
     * 80 00 00.
     */
    private byte[] buildListPacket(int tag, int command, ArrayList<byte[]> value){
        int vLen = 0;
        if(value != null && value.size() > 0) {
            for(byte[] bs : value) {
                vLen += bs.length;
            }
        }
        // The 0x80 header is a value-less packet whose length field carries vLen.
        byte[] lengthHeader = buildPacket(0x80, vLen, null);
        byte[] buffer = new byte[2+ lengthHeader.length + vLen];
        buffer[0] = (byte)tag;
        buffer[1] = (byte)command;
        System.arraycopy(lengthHeader, 0, buffer, 2, lengthHeader.length);
        int offset = lengthHeader.length + 2;
        if(value != null && value.size() > 0) {
            for(byte[] bs: value){
                System.arraycopy(bs, 0, buffer, offset, bs.length);
                offset += bs.length;
            }
        }
        return buffer;
    }

    /**
     * One sub-TLV, tag 0x01, carries the status byte; status 1 gives 09 09 80 04 00 01 01 00 01.
     */
    private void notifyRemoteAppReady(int remoteAppStatus){
        Logger.info("BA2OTAManager","notifyRemoteAppReady...");
        ArrayList<byte[]> parms = new ArrayList<>();
        parms.add(buildPacket(0x01, 0x01, new byte[]{(byte)remoteAppStatus}));

        byte[] buffer = buildListPacket(0x09, 0x09, parms);
        if(timeoutHandler.hasMessages(NOTIFY_REMOTE_APP_READY)){
            timeoutHandler.removeMessages(NOTIFY_REMOTE_APP_READY);
        }
        timeoutHandler.sendEmptyMessageDelayed(NOTIFY_REMOTE_APP_READY, 2000);
        enqueueData(buffer);
    }
}
