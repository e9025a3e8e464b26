package com.zentalia.lpvr.blelib.ota.actions.bean;

import com.zentalia.lpvr.utils.ArrayUtil;

import java.util.List;

/**
 * Handshake and data packets of the partitions to upgrade, indexed by their place in the list.
 */
public class ShakeDataBean {
    /**
     * Image bytes in one data packet.
     */
    public static final int PACKET_SIZE = 256;
    private final List<PartInfo> parts;
    /**
     * Part indexes are single bytes, as each one is written into one byte of the handshake and
     * data packets.
     */
    private byte currentPartIndex;

    public ShakeDataBean(List<PartInfo> parts) {
        this.parts = parts;
    }

    public byte getCurrentPartIndex() {
        return currentPartIndex;
    }

    /**
     * Counts on from the index passed in, not from the stored one, and stores the result as the
     * current part.
     */
    public byte getNextPartIndex(byte partIndex) {
        currentPartIndex = (byte) (partIndex + 1);
        return currentPartIndex;
    }

    /**
     * Part index, image size (4 bytes), packet count (2 bytes) and CRC32 of the image (4 bytes),
     * little-endian.
     */
    public byte[] getShakeData(byte partIndex) {
        byte[] image = parts.get(partIndex).getData();
        // The CRC covers the whole image and is computed again on every call.
        long crc = ArrayUtil.crc32(image, 0, image.length);
        int count = getPacketCount(partIndex);
        // 11 bytes. For example, a 1000-byte image gives length bytes E8 03 00 00 and count bytes
        // 04 00.
        return new byte[]{partIndex,
                (byte) image.length, (byte) (image.length >> 8), (byte) (image.length >> 16), (byte) (image.length >> 24),
                (byte) count, (byte) (count >> 8),
                (byte) crc, (byte) (crc >> 8), (byte) (crc >> 16), (byte) (crc >> 24)};
    }

    public int getPacketCount(byte partIndex) {
        // Rounds up: 1000 bytes make 4 packets, the last holding 232 bytes. An empty image gives 0
        // packets.
        return (parts.get(partIndex).getData().length + PACKET_SIZE - 1) / PACKET_SIZE;
    }

    /**
     * Part index, packet index (2 bytes, little-endian), then up to PACKET_SIZE image bytes.
     */
    public byte[] getPacketData(byte partIndex, short packetIndex) {
        byte[] image = parts.get(partIndex).getData();
        // Packet 3 of a 1000-byte image starts at 768, carries 232 bytes and makes a 235-byte
        // packet.
        int start = packetIndex * PACKET_SIZE;
        int length = Math.min(PACKET_SIZE, image.length - start);
        byte[] packet = new byte[3 + length];
        packet[0] = partIndex;
        packet[1] = (byte) packetIndex;
        packet[2] = (byte) (packetIndex >> 8);
        System.arraycopy(image, start, packet, 3, length);
        return packet;
    }

    public boolean isLastPart(byte partIndex) {
        // True for the last index and any beyond it, so with an empty list every index counts as
        // last.
        return partIndex >= parts.size() - 1;
    }

    public void reset() {
        currentPartIndex = 0;
    }
}
