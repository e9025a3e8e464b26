/*
 * Holds fixed byte frames for device commands and builds the ones that take parameters by writing
 * into static templates. The frame arrays share a four-byte header: 0x00, 0x70, a byte that
 * differs per command, then 0x80. Each get frame is six bytes ending in two zeros. Each set frame
 * ends in zero bytes, some of which its build method overwrites at fixed indexes. A build method
 * returns the template array itself, so every frame returned for one command is the same object
 * and shows the bytes of the most recent build.
 */
package com.zentalia.oontz_component;

public class BleCommands {
    public static final String[] ACTIVE_COMMAND_CODES = {"0C80"};
    //设备命令
    private static final byte[] setEqCmd = new byte[]{
            0x00, 0x70,
            0x01,
            (byte) 0x80,
            0x02,
            0x00, 0x00, 0x00, 0x00
    };
    /**
     * The byte after 0x70 pairs getters with setters: each getter carries its setter's value plus
     * one. It is 0x01 for setEqCmd and 0x02 here, and the same holds for volume, sound mode, audio
     * source, power, RF power and surround mode.
     */
    public static final byte[] getEqCmd = new byte[]{
            0x00, 0x70,
            0x02,
            (byte) 0x80,
            0x00,
            0x00,
    };
    /**
     * Nine bytes: buildSetVolumeCmd fills indexes 6 to 8, and index 5 stays 0.
     */
    private static final byte[] setVolumeCmd = new byte[]{
            0x00, 0x70,
            0x03,
            (byte) 0x80,
            0x03,
            0x00, 0x00, 0x00, 0x00
    };
    public static final byte[] getVolumeCmd = new byte[]{
            0x00, 0x70,
            0x04,
            (byte) 0x80,
            0x00,
            0x00,
    };
    /**
     * Eight bytes, like setAudioSourceCmd: the build method fills indexes 6 and 7, and index 5
     * stays 0.
     */
    private static final byte[] setSoundModeCmd = new byte[]{
            0x00, 0x70,
            0x05,
            (byte) 0x80,
            0x02,
            0x00, 0x00, 0x00
    };
    public static final byte[] getSoundModeCmd = new byte[]{
            0x00, 0x70,
            0x06,
            (byte) 0x80,
            0x00,
            0x00
    };
    private static final byte[] setAudioSourceCmd = new byte[]{
            0x00, 0x70,
            0x07,
            (byte) 0x80,
            0x02,
            0x00, 0x00, 0x00
    };
    // parameters of the OTA control command (0x0A): the chip, then 1 to enter update mode or 2 to leave it
    public static final byte[] enterOtaChip1 = new byte[]{0x02, 0x01, 0x01};
    public static final byte[] leaveOtaChip1 = new byte[]{0x02, 0x01, 0x02};
    public static final byte[] enterOtaChip2 = new byte[]{0x02, 0x02, 0x01};
    public static final byte[] leaveOtaChip2 = new byte[]{0x02, 0x02, 0x02};
    public static final byte[] enterOtaChip3 = new byte[]{0x02, 0x03, 0x01};
    public static final byte[] leaveOtaChip3 = new byte[]{0x02, 0x03, 0x02};
    public static final byte[] getAudioSourceCmd = new byte[]{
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
    public static final byte[] getDeviceFeatureCmd = new byte[]{
            0x00, 0x70,
            0x0b,
            (byte) 0x80,
            0x00,
            0x00
    };
    private static final byte[] powerOnOffCmd = new byte[]{
            0x00, 0x70,
            0x0e,
            (byte) 0x80,
            0x01,
            0x00, 0x00
    };
    public static final byte[] getPowerOnOffCmd = new byte[]{
            0x00, 0x70,
            0x0F,
            (byte) 0x80,
            0x00,
            0x00
    };
    /**
     * Nine bytes, but buildSetSurroundModeCmd writes only index 8, so indexes 5 to 7 stay 0.
     */
    private static final byte[] setSurroundModeCmd = new byte[]{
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
    /**
     * Eight bytes, but buildSetRfPowerCmd writes only index 6, so index 7 stays 0.
     */
    private static final byte[] setRfPowerCmd = new byte[]{
            0x00, 0x70,
            0x11,
            (byte) 0x80,
            0x02,
            0x00, 0x00, 0x00
    };
    public static final byte[] getRfPowerCmd = new byte[]{
            0x00, 0x70,
            0x12,
            (byte) 0x80,
            0x00,
            0x00
    };

    // 以下方法把参数写入共享的静态数组后直接返回该数组
    public static byte[] buildSetEqCmd(byte bass, byte treble, byte eqMode) {
        // setEqCmd has 9 bytes, so indexes 6 to 8 are its last three. Index 5 is never written
        // and stays 0.
        setEqCmd[6] = bass;
        setEqCmd[7] = treble;
        setEqCmd[8] = eqMode;
        return setEqCmd;
    }

    /**
     * Because the array is shared, a frame returned earlier by buildSetEqCmd now carries this bass
     * and treble too.
     */
    public static byte[] buildSetEqShortCmd(byte bass, byte treble) {
        // Index 8 is not touched here. It keeps whatever the previous buildSetEqCmd wrote, or 0 if it
        // was never called.
        setEqCmd[6] = bass;
        setEqCmd[7] = treble;
        return setEqCmd;
    }

    /**
     * Both parameter bytes are overwritten on each call, so unlike the short EQ build, nothing
     * carries over from an earlier call.
     */
    public static byte[] buildSetSoundModeCmd(byte soundMode, byte soundModeDevice) {
        setSoundModeCmd[6] = soundMode;
        setSoundModeCmd[7] = soundModeDevice;
        return setSoundModeCmd;
    }

    /**
     * E.g. (1, 20, 20) gives 00 70 03 80 03 00 01 14 14, since 20 is 0x14.
     */
    public static byte[] buildSetVolumeCmd(byte sync, byte left, byte right) {
        setVolumeCmd[6] = sync;
        setVolumeCmd[7] = left;
        setVolumeCmd[8] = right;
        return setVolumeCmd;
    }

    //音源选择: OP_SET_SURROUND_MODE
    public static byte[] buildSetSurroundModeCmd(byte surroundMode) {
        setSurroundModeCmd[8] = surroundMode;
        return setSurroundModeCmd;
    }

    public static byte[] buildSetAudioSourceCmd(byte audioSource, byte mix) {
        setAudioSourceCmd[6] = audioSource;
        setAudioSourceCmd[7] = mix;
        return setAudioSourceCmd;
    }

    public static byte[] buildPowerOnOffCmd(byte onOff) {
        // powerOnOffCmd has 7 bytes, so index 6 is its last.
        powerOnOffCmd[6] = onOff;
        return powerOnOffCmd;
    }

    /**
     * E.g. power 5 returns 00 70 11 80 02 00 05 00.
     */
    public static byte[] buildSetRfPowerCmd(byte power) {
        setRfPowerCmd[6] = power;
        return setRfPowerCmd;
    }
}
