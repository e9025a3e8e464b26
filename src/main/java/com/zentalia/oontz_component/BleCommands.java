package com.zentalia.oontz_component;

/**
 * Command frames handed to SlaveBleManager.sendData. The builders write parameters at fixed
 * indexes and return the same static array on every call.
 */
public class BleCommands {
    public static final String[] SERVICE_UUIDS = {"0C80"};
    //设备命令
    private static final byte[] deviceCmd1 = new byte[]{
            0x00, 0x70,
            0x01,
            (byte) 0x80,
            0x02,
            0x00, 0x00, 0x00, 0x00
    };
    /**
     * Public arrays are passed as-is by callers, so writing into one changes every later send of
     * it.
     */
    public static final byte[] deviceCmd2 = new byte[]{
            0x00, 0x70,
            0x02,
            (byte) 0x80,
            0x00,
            0x00,
    };
    private static final byte[] deviceCmd3 = new byte[]{
            0x00, 0x70,
            0x03,
            (byte) 0x80,
            0x03,
            0x00, 0x00, 0x00, 0x00
    };
    public static final byte[] deviceCmd4 = new byte[]{
            0x00, 0x70,
            0x04,
            (byte) 0x80,
            0x00,
            0x00,
    };
    private static final byte[] deviceCmd5 = new byte[]{
            0x00, 0x70,
            0x05,
            (byte) 0x80,
            0x02,
            0x00, 0x00, 0x00
    };
    public static final byte[] deviceCmd6 = new byte[]{
            0x00, 0x70,
            0x06,
            (byte) 0x80,
            0x00,
            0x00
    };
    private static final byte[] deviceCmd7 = new byte[]{
            0x00, 0x70,
            0x07,
            (byte) 0x80,
            0x02,
            0x00, 0x00, 0x00
    };
    public static final byte[] cmd1Param1 = new byte[]{0x02, 0x01, 0x01};
    public static final byte[] cmd1Param2 = new byte[]{0x02, 0x01, 0x02};
    public static final byte[] cmd2Param1 = new byte[]{0x02, 0x02, 0x01};
    public static final byte[] cmd2Param2 = new byte[]{0x02, 0x02, 0x02};
    public static final byte[] cmd3Param1 = new byte[]{0x02, 0x03, 0x01};
    public static final byte[] cmd3Param2 = new byte[]{0x02, 0x03, 0x02};
    public static final byte[] deviceCmd8 = new byte[]{
            0x00, 0x70,
            0x08,
            (byte) 0x80,
            0x00,
            0x00
    };
    public static final byte[] deviceCmd9 = new byte[]{
            0x00, 0x70,
            0x09,
            (byte) 0x80,
            0x00,
            0x00
    };
    public static final byte[] deviceCmd11 = new byte[]{
            0x00, 0x70,
            0x0b,
            (byte) 0x80,
            0x00,
            0x00
    };
    private static final byte[] deviceCmd14 = new byte[]{
            0x00, 0x70,
            0x0e,
            (byte) 0x80,
            0x01,
            0x00, 0x00
    };
    public static final byte[] deviceCmd15 = new byte[]{
            0x00, 0x70,
            0x0F,
            (byte) 0x80,
            0x00,
            0x00
    };
    private static final byte[] deviceCmd19 = new byte[]{
            0x00, 0x70,
            0x13,
            (byte) 0x80,
            0x03,
            0x00, 0x00, 0x00, 0x00
    };
    public static final byte[] getSurroundModeCmd = new byte[]{
            0x00, 0x70,
            0x14,
            (byte) 0x80,
            0x00,
            0x00
    };
    public static final byte[] getBatteryCmd = new byte[]{
            0x00, 0x70,
            0x10,
            (byte) 0x80,
            0x00,
            0x00
    };
    private static final byte[] deviceCmd17 = new byte[]{
            0x00, 0x70,
            0x11,
            (byte) 0x80,
            0x02,
            0x00, 0x00, 0x00
    };
    public static final byte[] deviceCmd18 = new byte[]{
            0x00, 0x70,
            0x12,
            (byte) 0x80,
            0x00,
            0x00
    };

    // 以下方法把参数写入共享的静态数组后直接返回该数组
    public static byte[] buildCmd1(byte byteParam1, byte byteParam2, byte byteParam3) {
        // deviceCmd1 has 9 bytes, so indexes 6 to 8 are its last three. Index 5 is never written
        // and stays 0.
        deviceCmd1[6] = byteParam1;
        deviceCmd1[7] = byteParam2;
        deviceCmd1[8] = byteParam3;
        return deviceCmd1;
    }

    public static byte[] buildCmd1Short(byte byteParam1, byte gain) {
        // Index 8 is not touched here. It keeps whatever the previous buildCmd1 wrote, or 0 if it
        // was never called.
        deviceCmd1[6] = byteParam1;
        deviceCmd1[7] = gain;
        return deviceCmd1;
    }

    public static byte[] buildCmd5(byte byteParam1, byte byteParam2) {
        deviceCmd5[6] = byteParam1;
        deviceCmd5[7] = byteParam2;
        return deviceCmd5;
    }

    public static byte[] buildCmd3(byte byteParam1, byte byteParam2, byte byteParam3) {
        deviceCmd3[6] = byteParam1;
        deviceCmd3[7] = byteParam2;
        deviceCmd3[8] = byteParam3;
        return deviceCmd3;
    }

    //音源选择: OP_SET_SURROUND_MODE
    public static byte[] buildCmd19(byte byteParam1) {
        // Only index 8 is written, and indexes 5 to 7 stay 0. An array returned earlier changes
        // when this is called again.
        deviceCmd19[8] = byteParam1;
        return deviceCmd19;
    }

    public static byte[] buildCmd7(byte byteParam1, byte byteParam2) {
        deviceCmd7[6] = byteParam1;
        deviceCmd7[7] = byteParam2;
        return deviceCmd7;
    }

    public static byte[] buildCmd14(byte byteParam1) {
        // deviceCmd14 has 7 bytes, so index 6 is its last.
        deviceCmd14[6] = byteParam1;
        return deviceCmd14;
    }

    public static byte[] buildCmd17(byte byteParam1) {
        deviceCmd17[6] = byteParam1;
        return deviceCmd17;
    }
}
