package com.zentalia.oontz_component.api;

import android.bluetooth.BluetoothDevice;

import java.util.UUID;

/**
 * Takes the data a device sends on one characteristic. Returns whether the data was consumed.
 */
public interface Hunter {
    boolean onDataReceived(BluetoothDevice device, UUID serviceUuid, UUID dataUuid, byte[] data);
}
