/*
 * Stand-in for the vendor's DSP flashing library (Conexant "cxdish" package update), which is not
 * available. It moves the image in plain frames so that the app's DSP upgrade path runs against the
 * speaker stand-in: every frame is [0x33][0x80][len lo][len hi][payload]; the payload is 0x01 + image
 * size (4 bytes, little-endian) to start, 0x02 + packet index (2 bytes) + up to 256 image bytes per
 * packet, and 0x03 to finish. The device answers each with a frame whose payload is the same step
 * byte, one byte 0, and an error code (2 bytes, 0 = ok).
 */
package com.zentalia.dsp;

import com.zentalia.lpvr.blelib.ota.LPAVSDSPOTAManager;

import app.log.Logger;

import java.io.RandomAccessFile;
import java.util.Arrays;

public class DspOta extends LPAVSDSPOTAManager {
    private static final int PACKET_SIZE = 256;
    private byte[] image;
    private int nextPacket;

    @Override
    public void sendData(byte[] data) {
    }

    /**
     * @return 0 when the start frame was sent, -1 when the file cannot be read
     */
    @Override
    public int startOta(String filePath) {
        try (RandomAccessFile access = new RandomAccessFile(filePath, "r")) {
            image = new byte[(int) access.length()];
            access.readFully(image);
        } catch (Exception e) {
            Logger.error("DspOta", "read dsp file error = " + e.getMessage());
            otaErrorCallback(-1);
            return -1;
        }
        nextPacket = 0;
        int size = image.length;
        sendData(wrap(new byte[]{0x01, (byte) size, (byte) (size >> 8), (byte) (size >> 16), (byte) (size >> 24)}));
        return 0;
    }

    @Override
    public void onResponse(byte[] data) {
        if (image == null || data == null || data.length < 8) {
            return;
        }
        int errorCode = (data[6] & 0xFF) | ((data[7] & 0xFF) << 8);
        if (errorCode != 0) {
            image = null;
            otaErrorCallback(errorCode);
            return;
        }
        int packets = (image.length + PACKET_SIZE - 1) / PACKET_SIZE;
        if (data[4] == 0x03) {
            image = null;
            otaCompleteCallback();
        } else if (nextPacket < packets) {
            int start = nextPacket * PACKET_SIZE;
            byte[] chunk = Arrays.copyOfRange(image, start, Math.min(image.length, start + PACKET_SIZE));
            byte[] payload = new byte[3 + chunk.length];
            payload[0] = 0x02;
            payload[1] = (byte) nextPacket;
            payload[2] = (byte) (nextPacket >> 8);
            System.arraycopy(chunk, 0, payload, 3, chunk.length);
            nextPacket++;
            otaProgressCallback(100f * nextPacket / packets);
            sendData(wrap(payload));
        } else {
            sendData(wrap(new byte[]{0x03}));
        }
    }

    @Override
    public void otaErrorCallback(int errorCode) {
    }

    @Override
    public void otaCompleteCallback() {
    }

    @Override
    public void otaProgressCallback(float progress) {
    }

    private static byte[] wrap(byte[] payload) {
        byte[] frame = new byte[payload.length + 4];
        frame[0] = 0x33;
        frame[1] = (byte) 0x80;
        frame[2] = (byte) payload.length;
        frame[3] = (byte) (payload.length >> 8);
        System.arraycopy(payload, 0, frame, 4, payload.length);
        return frame;
    }
}
