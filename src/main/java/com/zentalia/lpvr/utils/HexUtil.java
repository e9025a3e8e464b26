/*
 * Turns each byte into two hex digits, high nibble first, taken from a lowercase or an uppercase
 * digit table. The one-argument form uses lowercase, and null input gives an empty string.
 */
package com.zentalia.lpvr.utils;

/**
 * 字节数组转十六进制字符串, two digits a byte, no separators.
 */
public class HexUtil {
    private static final char[] DIGITS_LOWER = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
    private static final char[] DIGITS_UPPER = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    public static String encodeHexStr(byte[] data) {
        return encodeHexStr(data, true);
    }

    public static String encodeHexStr(byte[] data, boolean toLowerCase) {
        if (data == null) return "";
        char[] digits = toLowerCase ? DIGITS_LOWER : DIGITS_UPPER;
        char[] out = new char[data.length * 2];
        for (int i = 0, j = 0; i < data.length; i++) {
            // Masking with 0xF0 before the unsigned shift keeps a negative byte from
            // sign-extending, so byte 0xA5 gives 'a' and then '5'.
            out[j++] = digits[(data[i] & 0xF0) >>> 4];
            out[j++] = digits[data[i] & 0x0F];
        }
        return new String(out);
    }
}
