package com.zentalia.lpvr.blelib.ota.actions.utils;

/**
 * Keys and packets of the Actions OTA protocol. A packet is a 16-byte header (head at 0, version at
 * 2, key at 4, total length including the header at 6, packet index at 8, payload checksum at 12)
 * followed by the payload. A key is its group (3 queries, 4 commands, 5 answers) in the high byte and
 * its code (112..116) in the low byte.
 */
public class ActionsOTADataUtil {
    /**
     * 0xAA55 does not fit a signed short. The cast keeps the bit pattern, so it equals a head read
     * by getHeaderShort.
     */
    public static final short HEAD = (short) 0xAA55;
    public static final int HEADER_LENGTH = 16;

    public static boolean isValidHead(short head) {
        return head == HEAD;
    }

    public static boolean isValidKey(short key) {
        int group = (key >> 8) & 0xFF;
        int code = key & 0xFF;
        // For example 0x0470 (group 4, code 112) is valid, while 0x0670 and 0x0475 are not.
        return group >= 3 && group <= 5 && code >= 112 && code <= 116;
    }

    public static int getMappedCode(int group, int code) {
        // Builds a key from its two parts: group 5 and code 113 give 0x0571.
        return (group << 8) | code;
    }

    /**
     * The checksum is the sum of the payload bytes, low 16 bits.
     */
    public static byte[] encodePacket(int key, int packetIndex, int version, byte[] payload) {
        int payloadLength = payload == null ? 0 : payload.length;
        byte[] packet = new byte[HEADER_LENGTH + payloadLength];
        // The head and key go big-endian (AA then 55), unlike the little-endian number fields.
        packet[0] = (byte) (HEAD >> 8);
        packet[1] = (byte) HEAD;
        putShort(packet, 2, version);
        packet[4] = (byte) (key >> 8);
        packet[5] = (byte) key;
        // The length counts the 16 header bytes too. Bytes 10, 11, 14 and 15 stay zero.
        putShort(packet, 6, packet.length);
        putShort(packet, 8, packetIndex);
        // Payload bytes FF 02 sum to 0x0101. A null payload gives a bare 16-byte header with
        // checksum 0.
        int checkSum = 0;
        if (payload != null) {
            System.arraycopy(payload, 0, packet, HEADER_LENGTH, payloadLength);
            for (byte b : payload) {
                checkSum += b & 0xFF;
            }
        }
        // Only the low 16 bits are written, so sums above 65535 wrap.
        putShort(packet, 12, checkSum);
        return packet;
    }

    private static void putShort(byte[] data, int offset, int value) {
        data[offset] = (byte) value;
        data[offset + 1] = (byte) (value >> 8);
    }
}
