package com.zentalia.lpvr.blelib.ota.actions.utils;

/**
 * Byte helpers of the Actions OTA packets. Header fields (head, key) are big-endian, numbers
 * (length, index, checksum and the payload fields) little-endian.
 */
public class ActionsOTAUtil {

    public static short getHeaderShort(byte[] data, int offset) {
        // Big-endian: AA 55 gives 0xAA55, a negative short that equals HEAD.
        return (short) (((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF));
    }

    public static short getShort(byte[] data, int offset) {
        // Little-endian: 10 00 gives 16. Values above 32767 come back negative, so mask with
        // 0xFFFF before using them as a length.
        return (short) ((data[offset] & 0xFF) | ((data[offset + 1] & 0xFF) << 8));
    }

    /**
     * The first len bytes as hex digits separated by spaces, for logs.
     */
    public static String bytesToHex(byte[] data, int len) {
        StringBuilder sb = new StringBuilder();
        // A len past the end of the array is cut to the array.
        for (int i = 0; i < len && i < data.length; i++) {
            sb.append(String.format("%02X ", data[i] & 0xFF));
        }
        // trim drops the space after the last byte.
        return sb.toString().trim();
    }

    /**
     * Each byte becomes one char, e.g. ASCII text in the payload.
     */
    public static char[] bytesToChars(byte[] data, int offset, int len) {
        char[] chars = new char[len];
        for (int i = 0; i < len; i++) {
            // Each byte maps straight to the char of the same value (0xE9 becomes U+00E9), with no
            // UTF-8 decoding.
            chars[i] = (char) (data[offset + i] & 0xFF);
        }
        return chars;
    }
}
