/*
 * Counts and lists the zero bits of a byte array, numbering positions from bit 0 (least
 * significant) of the first byte upward, so bit j of byte k is position 8 * k + j.
 */
package com.zentalia.lpvr.blelib.ota;

public class BitmapUtils {

    public static int countClearBits(byte[] array) {
        int result = 0;
        for (byte b : array) {
            byte temp = b;
            // temp | (temp + 1) sets the lowest zero bit, and the loop stops once all eight bits
            // are set (temp is -1), so 0xF0 counts four.
            while (temp + 1 != 0) {
                temp = (byte) (temp | (temp + 1));
                result++;
            }
        }
        return result;
    }

    public static int[] listClearBitPositions(byte[] array) {
        // Sized by countClearBits, so each zero bit gets exactly one slot, in ascending order.
        int[] positions = new int[countClearBits(array)];
        int mPos = 0;
        int curPos = 0;
        for (byte b: array) {
            int temp = b & 0xff;
            for (int i = 0; i < Byte.SIZE; i++) {
                if ((temp & (1 << (curPos % Byte.SIZE))) == 0) {
                    positions[mPos] = curPos;
                    mPos++;
                }
                curPos++;
            }
        }

        return positions;
    }
}
