/*
 * Little-endian readers for the OTA frames, building 16- and 32-bit values from unsigned bytes at
 * a given offset.
 */
package com.zentalia.lpvr.blelib.ota;

public class BA2OTAUtils {

    public static int readUInt16(byte[] bytes, int offset) {
        int ret = 0;
        ret = (toUnsigned(bytes[offset]) ) | (toUnsigned(bytes[offset + 1])<<8);
        return ret;
    }

    /**
     * A top byte of 0x80 or more makes the result negative.
     */
    public static int readInt32(byte[] buffer, int offset) {
        int ret = 0;
        ret = (toUnsigned(buffer[offset]))
                | (toUnsigned(buffer[offset+1])<<8)
                | (toUnsigned(buffer[offset+2])<<16)
                | (toUnsigned(buffer[offset+3])<<24);
        return ret;
    }

    public static int toUnsigned(byte res) {
        return res & 0xff;
    }

}
