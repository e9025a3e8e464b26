/*
 * Static helpers for byte arrays: equality, prefix and subsequence tests, hex formatting, an XOR
 * checksum, slicing and CRC-32. The methods share no state and can be called in any order.
 */
package com.zentalia.lpvr.utils;

import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

/**
 * 数组比较相关工具
 */
public class ArrayUtil {

    /**
     * 是否相等
     */
    public static boolean isEqual(byte[] array1, byte[] array2) {
        // Two nulls count as equal, and a null against a non-null array is unequal.
        if (array1 == null) return array2 == null ? true : false;
        if (array2 == null) return false;
        if (array1 == array2) return true;
        //长度不等直接false
        if (array1.length != array2.length) return false;

        for (int index1 = 0; index1 < array1.length; index1++) {
            if (array1[index1] != array2[index1]) return false;
        }
        return true;
    }

    public static boolean startsWith(byte[] array1, byte[] array2) {
        if (array1 == null) return array2 == null ? true : false;
        // A null prefix matches any non-null array, and an empty prefix skips the loop and returns
        // true.
        if (array2 == null) return true;
        if (array1.length < array2.length) return false;
        for (int index2 = 0; index2 < array2.length; index2++) {
            if (array1[index2] != array2[index2]) return false;
        }
        return true;
    }

    public static boolean contains(byte[] array1, byte[] array2) {
        if (array1 == null) return array2 == null ? true : false;
        // A null or empty needle counts as found in any non-null array.
        if (array2 == null || array2.length == 0) return true;
        if (array1 == array2) return true;
        // Both arrays are decoded as ISO-8859-1, one char per byte, so this matches the bytes
        // themselves.
        return new String(array1, StandardCharsets.ISO_8859_1).contains(new String(array2, StandardCharsets.ISO_8859_1));
    }

    public static String toHex(byte[] data) {
        StringBuffer sb = new StringBuffer();
        for (int index = 0; index < data.length; index++) {
            // For a Byte argument, %02x prints negative values as unsigned, so {0x0a, -1} gives
            // "0a,ff," with a trailing comma after every byte; a null array throws
            // NullPointerException.
            sb.append(String.format("%02x", data[index]));
            sb.append(",");
        }
        return sb.toString();
    }

    public static byte checkSum(byte[] data, int length) {
        // XORs the first length bytes, so {0x01, 0x03} gives 0x02; a length of 0 returns 0, and a
        // length past data.length throws ArrayIndexOutOfBoundsException.
        byte sum = 0;
        for(int index = 0; index < length; index++) {
            sum = (byte)(sum ^ data[index]);
        }
        return sum;
    }

    public static byte[] extractBytes(byte[] data, int offset, int length) {
        byte[] validData = new byte[length];
        // A negative length fails earlier with NegativeArraySizeException, while offset plus
        // length beyond data.length makes System.arraycopy throw IndexOutOfBoundsException.
        System.arraycopy(data, offset, validData, 0, length);
        return validData;
    }

    public static long crc32(byte[] data, int offset, int length) {
        CRC32 crc32 = new CRC32();
        crc32.update(data, offset, length);
        // getValue returns the unsigned 32-bit checksum in the low bits of the long, so the result
        // is never negative.
        return crc32.getValue();
    }

}
