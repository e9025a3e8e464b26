// Stands in for the firmware update side of the Bluetooth speaker (a device that can't be had here):
// a frame handler for SpeakerDevice that takes a BES main firmware image and a DSP image over the
// link and writes them to its flash, checking them as it goes. It lives with SpeakerDevice.
package com.zentalia.lpvr.blelib.spp;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.zip.CRC32;

/**
 * Answers the frames that BESOtaManager sends ({@code [0xA1][0x80][len lo][len hi][payload]}):
 * <ul>
 * <li>file info {@code 80 "BEST" length crc32} -> {@code 81 "BEST" sw(2) hw(2) packet payload size(2)}</li>
 * <li>config {@code 86 ...} (92 bytes, CRC32 of the first 88 at the end) -> {@code 87 01}, or
 * {@code 87 00} when the CRC does not match or the image is larger than the flash</li>
 * <li>data {@code 85 ...} -> {@code 8B} (continue); block CRC {@code 82 "BEST" crc32} -> {@code 83 01}
 * when the block received matches (it is written), {@code 83 00} (send the block again) otherwise</li>
 * <li>end {@code 88} -> {@code 84 01} when the image written has the length and CRC of the file info,
 * else {@code 84 00}</li>
 * </ul>
 * and the DSP frames of the DSP flashing library ({@code [0x33][0x80][len][payload]}: 01 size, 02
 * index data, 03), each answered with its step byte, 0 and an error code (0 ok, 1 a packet out of
 * order or an image of another size).
 */
public class SpeakerOta implements SpeakerDevice.FrameHandler {
    private static final byte[] MAGIC = {0x42, 0x45, 0x53, 0x54};
    private final int flashSize;
    private final int packetPayloadSize;
    private final ByteArrayOutputStream config = new ByteArrayOutputStream();
    private final ByteArrayOutputStream block = new ByteArrayOutputStream();
    private final ByteArrayOutputStream flash = new ByteArrayOutputStream();
    private final ByteArrayOutputStream dspFlash = new ByteArrayOutputStream();
    private int imageLength;
    private long imageCrc;
    private int dspSize;
    private int dspPackets;
    private volatile byte[] image;
    private volatile byte[] dspImage;

    /**
     * @param flashSize the largest image the speaker takes
     * @param packetPayloadSize what it answers to the file info as its packet payload size
     */
    public SpeakerOta(int flashSize, int packetPayloadSize) {
        this.flashSize = flashSize;
        this.packetPayloadSize = packetPayloadSize;
    }

    /**
     * The main firmware image written by the last update that ended with success, or null.
     */
    public byte[] image() {
        return image;
    }

    /**
     * The DSP image written by the last DSP update that ended with success, or null.
     */
    public byte[] dspImage() {
        return dspImage;
    }

    @Override
    public boolean onFrame(SpeakerDevice speaker, byte[] frame) {
        if (frame.length < 5) {
            return false;
        }
        byte[] payload = Arrays.copyOfRange(frame, 4, frame.length);
        if (frame[0] == (byte) 0xA1) {
            byte[] answer = bes(payload);
            if (answer != null) {
                speaker.send(SpeakerDevice.frame((byte) 0xA1, answer));
            }
            return true;
        }
        if (frame[0] == 0x33) {
            int error = dsp(payload);
            speaker.send(SpeakerDevice.frame((byte) 0x33, new byte[]{payload[0], 0, (byte) error, (byte) (error >> 8)}));
            return true;
        }
        return false;
    }

    private byte[] bes(byte[] payload) {
        switch (payload[0] & 0xFF) {
            case 0x80:
                imageLength = (int) le(payload, 5, 4);
                imageCrc = le(payload, 9, 4);
                config.reset();
                block.reset();
                flash.reset();
                return new byte[]{(byte) 0x81, MAGIC[0], MAGIC[1], MAGIC[2], MAGIC[3], 0x01, 0x00, 0x01, 0x00,
                        (byte) packetPayloadSize, (byte) (packetPayloadSize >> 8)};
            case 0x86:
                config.write(payload, 1, payload.length - 1);
                if (config.size() < 92) {
                    return null;
                }
                byte[] cfg = config.toByteArray();
                boolean fits = imageLength <= flashSize;
                return new byte[]{(byte) 0x87, (byte) (fits && crc(cfg, 0, 88) == le(cfg, 88, 4) ? 1 : 0)};
            case 0x85:
                block.write(payload, 1, payload.length - 1);
                return new byte[]{(byte) 0x8B};
            case 0x82:
                byte[] data = block.toByteArray();
                block.reset();
                if (crc(data, 0, data.length) != le(payload, 5, 4)) {
                    return new byte[]{(byte) 0x83, 0x00};
                }
                flash.write(data, 0, data.length);
                return new byte[]{(byte) 0x83, 0x01};
            case 0x88:
                byte[] written = flash.toByteArray();
                boolean ok = written.length == imageLength && crc(written, 0, written.length) == imageCrc;
                if (ok) {
                    image = written;
                }
                return new byte[]{(byte) 0x84, (byte) (ok ? 1 : 0)};
            default:
                return null;
        }
    }

    private int dsp(byte[] payload) {
        switch (payload[0]) {
            case 0x01:
                dspSize = (int) le(payload, 1, 4);
                dspFlash.reset();
                dspPackets = 0;
                return dspSize <= flashSize ? 0 : 1;
            case 0x02:
                if (le(payload, 1, 2) != dspPackets++) {
                    return 1;
                }
                dspFlash.write(payload, 3, payload.length - 3);
                return 0;
            case 0x03:
                if (dspFlash.size() != dspSize) {
                    return 1;
                }
                dspImage = dspFlash.toByteArray();
                return 0;
            default:
                return 1;
        }
    }

    private static long le(byte[] data, int offset, int count) {
        long value = 0;
        for (int i = count - 1; i >= 0; i--) {
            value = (value << 8) | (data[offset + i] & 0xFF);
        }
        return value;
    }

    private static long crc(byte[] data, int offset, int length) {
        CRC32 crc32 = new CRC32();
        crc32.update(data, offset, length);
        return crc32.getValue();
    }
}
