/*
 * Decodes the capability bytes a device reports into flags and two small numbers. parse reads the
 * array by position. Bytes 0 to 4 hold bit flags, each tested with (b & mask) == mask. Bytes 5 and
 * 6 are read whole as unsigned values for the TWS number and the device type. The resulting object
 * is a plain holder whose getters return what parse stored.
 */
package com.zentalia.oontz_component;

class DeviceFeature {
    private boolean supportEq;
    private boolean supportLineIn;
    private boolean supportOptical;
    private boolean supportPowerOnOff;
    private boolean supportSyncVolume;
    private boolean supportIndependentVolume;
    private boolean supportDualStereo;
    private boolean supportDualStereoConnect;
    private boolean supportDualStereoDisconnect;
    private boolean supportBluetoothSource;
    private boolean supportAuxOrOptical;
    private boolean supportMix;
    private boolean supportLeftRightChannel;
    private boolean supportSurroundMode;
    private int twsNumber;
    private int deviceType;

    /**
     * A mask value has meaning only together with the byte it is applied to: 0x01 is EQ in byte 0,
     * sync volume in byte 1, dual stereo in byte 2, Bluetooth source in byte 3 and power on/off in
     * byte 4.
     */
    private static byte EQ_MASK = 0x01;
    private static byte LINE_IN_MASK = 0x08;
    private static byte OPTICAL_MASK = 0x10;
    private static byte POWER_MASK = 0x1;
    private static byte SURROUND_MODE_MASK = 0x2;
    private static byte SYNC_VOLUME_MASK = 0x01;
    private static byte INDEPENDENT_VOLUME_MASK = 0x02;
    private static byte DUAL_STEREO_MASK = 0x01;
    private static byte DUAL_CONNECT_MASK = 0x04;
    private static byte DUAL_DISCONNECT_MASK = 0x08;
    private static byte BLUETOOTH_SOURCE_MASK = 0x1;
    private static byte LEFT_RIGHT_MASK = 0x02;
    private static byte MIX_MASK = 0x02;
    private static byte AUX_MASK = 0x04;


    /**
     * Needs at least seven bytes. A shorter array throws ArrayIndexOutOfBoundsException at the
     * first missing index, null throws NullPointerException, and bytes past index 6 are ignored.
     * Each call returns a new object.
     */
    public static DeviceFeature parse(byte[] features) {
        DeviceFeature deviceFeature = new DeviceFeature();
        // Comparing with the mask itself works because each mask is a single bit. E.g. byte 0 =
        // 0x05 gives 0x05 & 0x01 = 0x01, so EQ is supported; the other bits of byte 0 are ignored.
        deviceFeature.setSupportEq((features[0] & EQ_MASK) == EQ_MASK);
        deviceFeature.setSupportSyncVolume((features[1] & SYNC_VOLUME_MASK) == SYNC_VOLUME_MASK);
        deviceFeature.setSupportIndependentVolume((features[1] & INDEPENDENT_VOLUME_MASK) == INDEPENDENT_VOLUME_MASK);
        // Byte 2 bits are 0x01 dual stereo, 0x02 left/right channel, 0x04 connect and 0x08
        // disconnect. E.g. 0x0D sets dual stereo, connect and disconnect but not left/right.
        deviceFeature.setSupportDualStereo((features[2] & DUAL_STEREO_MASK) == DUAL_STEREO_MASK);
        deviceFeature.setSupportLeftRightChannel((features[2] & LEFT_RIGHT_MASK) == LEFT_RIGHT_MASK);
        deviceFeature.setSupportDualStereoConnect((features[2] & DUAL_CONNECT_MASK) == DUAL_CONNECT_MASK);
        deviceFeature.setSupportDualStereoDisconnect((features[2] & DUAL_DISCONNECT_MASK) == DUAL_DISCONNECT_MASK);
        // Byte 3 bits are 0x01 Bluetooth source, 0x02 mix, 0x04 aux or optical, 0x08 line in and
        // 0x10 optical. They are read independently, so aux-or-optical can be true while line in
        // and optical are both false.
        deviceFeature.setSupportBluetoothSource((features[3] & BLUETOOTH_SOURCE_MASK) == BLUETOOTH_SOURCE_MASK);
        deviceFeature.setSupportMix((features[3] & MIX_MASK) == MIX_MASK);
        deviceFeature.setSupportAuxOrOptical((features[3] & AUX_MASK) == AUX_MASK);
        deviceFeature.setSupportLineIn((features[3] & LINE_IN_MASK) == LINE_IN_MASK);
        deviceFeature.setSupportOptical((features[3] & OPTICAL_MASK) == OPTICAL_MASK);

        // Only bits 0x01 and 0x02 of byte 4 are read.
        deviceFeature.setSupportPowerOnOff((features[4] & POWER_MASK) == POWER_MASK);
        deviceFeature.setSupportSurroundMode((features[4] & SURROUND_MODE_MASK) == SURROUND_MODE_MASK);


        // & 0xff makes the value unsigned, 0 to 255: a raw byte of (byte) 0x80 gives 128 rather
        // than -128.
        deviceFeature.setTwsNumber(features[5] & 0xff);
        deviceFeature.setDeviceType(features[6] & 0xff);
        return deviceFeature;
    }

    public void setSupportAuxOrOptical(boolean supportAuxOrOptical) {
        this.supportAuxOrOptical = supportAuxOrOptical;
    }

    public void setSupportDualStereo(boolean supportDualStereo) {
        this.supportDualStereo = supportDualStereo;
    }

    public void setSupportDualStereoConnect(boolean supportDualStereoConnect) {
        this.supportDualStereoConnect = supportDualStereoConnect;
    }

    public boolean isSupportDualStereo() {
        return this.supportDualStereo;
    }

    public void setSupportEq(boolean supportEq) {
        this.supportEq = supportEq;
    }

    public void setSupportIndependentVolume(boolean supportIndependentVolume) {
        this.supportIndependentVolume = supportIndependentVolume;
    }

    public boolean isSupportEq() {
        return this.supportEq;
    }

    public boolean isSupportIndependentVolume() {
        return this.supportIndependentVolume;
    }

    public boolean isSupportLeftRightChannel() {
        return this.supportLeftRightChannel;
    }

    public boolean isSupportLineIn() {
        return this.supportLineIn;
    }

    public boolean isSupportMix() {
        return this.supportMix;
    }

    public boolean isSupportOptical() {
        return this.supportOptical;
    }

    public boolean isSupportPowerOnOff() {
        return this.supportPowerOnOff;
    }

    public void setSupportDualStereoDisconnect(boolean supportDualStereoDisconnect) {
        this.supportDualStereoDisconnect = supportDualStereoDisconnect;
    }

    public boolean isSupportSurroundMode() {
        return supportSurroundMode;
    }

    public boolean isSupportSyncVolume() {
        return this.supportSyncVolume;
    }

    @Override
    public String toString() {
        // supportSurroundMode is not part of this string.
        return "DeviceFeature{isSupportEQ=" + this.supportEq + ", isSupportSyncVolme=" + this.supportSyncVolume + ", isSupportIndepentVolume=" + this.supportIndependentVolume + ", isSupportDualStereo=" + this.supportDualStereo + ", isSupportLeftRightChanel=" + this.supportLeftRightChannel + ", isSupportDualStereoConnect=" + this.supportDualStereoConnect + ", isSupportDualStereoDisconnect=" + this.supportDualStereoDisconnect + ", isSupportAudioSourceBlutooth=" + this.supportBluetoothSource + ", isSupportMIX=" + this.supportMix + ", isSupportAuxInOrOptical=" + this.supportAuxOrOptical + ", isSupportLineIn=" + this.supportLineIn + ", isSupportOptical=" + this.supportOptical + ", isSupportPowerOnOff=" + this.supportPowerOnOff + ", isSupportTWSNumber=" + this.twsNumber + ", deviceType=" + this.deviceType + "}";
    }

    public int getTwsNumber() {
        return this.twsNumber;
    }

    public boolean isSupportBluetoothSource() {
        return this.supportBluetoothSource;
    }

    public boolean isSupportAuxOrOptical() {
        return this.supportAuxOrOptical;
    }

    public boolean isSupportDualStereoConnect() {
        return this.supportDualStereoConnect;
    }

    public boolean isSupportDualStereoDisconnect() {
        return this.supportDualStereoDisconnect;
    }

    public void setSupportLeftRightChannel(boolean supportLeftRightChannel) {
        this.supportLeftRightChannel = supportLeftRightChannel;
    }

    public void setSupportLineIn(boolean supportLineIn) {
        this.supportLineIn = supportLineIn;
    }

    public void setSupportMix(boolean supportMix) {
        this.supportMix = supportMix;
    }

    public void setSupportOptical(boolean supportOptical) {
        this.supportOptical = supportOptical;
    }

    public void setSupportPowerOnOff(boolean supportPowerOnOff) {
        this.supportPowerOnOff = supportPowerOnOff;
    }

    public void setSupportSurroundMode(boolean supportSurroundMode) {
        this.supportSurroundMode = supportSurroundMode;
    }

    public void setSupportSyncVolume(boolean supportSyncVolume) {
        this.supportSyncVolume = supportSyncVolume;
    }

    public void setTwsNumber(int twsNumber) {
        this.twsNumber = twsNumber;
    }

    public void setSupportBluetoothSource(boolean supportBluetoothSource) {
        this.supportBluetoothSource = supportBluetoothSource;
    }

    /**
     * Unsigned value of byte 6 from parse. BleDevice keeps its own deviceType, which parse does
     * not touch.
     */
    public int getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }
}
