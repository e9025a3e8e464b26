/*
 * Base for Bluetooth LE event callbacks: every method has an empty body, so a subclass overrides
 * only the events it needs and ignores the rest.
 */
package com.zentalia.bluetooth_utils2;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;

import java.util.UUID;

/**
 * It is abstract only so that it must be subclassed, since it declares no abstract methods.
 */
public abstract class BleCallbackAdapter {

    public void onConnectionStateChanged(BluetoothDevice bluetoothDevice, int state) {
    }

    public void onCharacteristicChanged(BluetoothDevice device, UUID service, UUID character, byte[] value) {
    }

    public void onScanResult(BluetoothDevice device, byte[] scanRecord, int rssi) {
    }

    public void onCharacteristicRead(BluetoothGatt gatt, UUID characteristic, int status) {
    }

    public void onScanStateChanged(boolean scanning) {
    }

    public void onStateChanged(boolean state, boolean enabled) {
    }

    public void onMtuChanged(BluetoothDevice device, int mtu) {
    }

}
