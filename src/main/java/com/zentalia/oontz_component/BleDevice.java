/*
 * Holds what is known about one BLE device: the address and name taken from the platform
 * BluetoothDevice when it is constructed, plus state, customer id, flags, type, MAC and signal
 * strength filled in later through setters. Equality and hash code use only the address, so two
 * instances with the same address match in sets and lists.
 */
package com.zentalia.oontz_component;

import android.bluetooth.BluetoothDevice;

public class BleDevice {
    private String name;
    private String address;
    /**
     * Starts at 1; SlaveBleManagerRN sends its follow-up queries only when a device reports state
     * 0.
     */
    private int state = 1;
    /**
     * 0xffff_ffff is -1 as an int, so getCustomerId returns -1 until setCustomerId runs; flag1 and
     * flag2 start the same way.
     */
    private int customerId = 0xffff_ffff;
    private boolean mtuChanged;
    private boolean serviceDiscovered;
    private String mac;
    private int deviceType;
    private BluetoothDevice device ;
    private int flag1 = 0xffff_ffff;
    private int flag2 = 0xffff_ffff;
    private int rssi;

    /**
     * Address and name are read only once, here; a null device throws NullPointerException.
     */
    public BleDevice(BluetoothDevice device){
        address = device.getAddress();
        name = device.getName();
        this.device = device;
    }

    public String getAddress() {
        return address;
    }

    public int getCustomerId() {
        return customerId;
    }

    public void setFlag1(int flag1) {
        this.flag1 = flag1;
    }

    public int getFlag1() {
        return flag1;
    }

    public int getFlag2() {
        return flag2;
    }

    @Override
    public boolean equals(Object o) {
        // Name, state, RSSI and every other field are ignored, which matches hashCode.
        if (o instanceof BleDevice) {
            BleDevice dev = (BleDevice) o;
            return this.address.equals(dev.getAddress());
        }
        return false;
    }

    public void setFlag2(int flag2) {
        this.flag2 = flag2;
    }

    public String getName() {
        return name;
    }

    public int getRssi() {
        return rssi;
    }

    @Override
    public int hashCode() {
        return address.hashCode();
    }

    public int getState() {
        return state;
    }

    @Override
    public String toString() {
        // The labels differ from the field names (customerID, mMtuChanged, mServiceDiscovered,
        // mMac), so log searches must use these labels.
        return "LP_BLEDevice{" +
                "name='" + name + '\'' +
                ", address='" + address + '\'' +
                ", state=" + state +
                ", customerID=" + customerId +
                ", mMtuChanged=" + mtuChanged +
                ", mServiceDiscovered=" + serviceDiscovered +
                ", mMac='" + mac + '\'' +
                ", deviceType=" + deviceType +
                ", device=" + device +
                ", flag1=" + flag1 +
                ", flag2=" + flag2 +
                ", rssi=" + rssi +
                '}';
    }

    public void setCustomerId(int customerId) {
        this.customerId = customerId;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setState(int state) {
        this.state = state;
    }
}
