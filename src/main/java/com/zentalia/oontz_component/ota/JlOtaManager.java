package com.zentalia.oontz_component.ota;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.jieli.jl_bt_ota.impl.BluetoothOTAManager;
import com.zentalia.oontz_component.BleController;

/**
 * JieLi OTA over the main device's BLE link: the SDK's writes go out through the BleController.
 */
public class JlOtaManager extends BluetoothOTAManager {
    @SuppressLint("StaticFieldLeak")
    private static JlOtaManager instance;

    private final BleController connection;

    private JlOtaManager(Context context, BleController connection) {
        super(context);
        this.connection = connection;
    }

    // Only the first call builds the instance.
    public static synchronized JlOtaManager getInstance(Context context, BleController connection) {
        if (instance == null) {
            instance = new JlOtaManager(context, connection);
        }
        return instance;
    }

    @Override
    public BluetoothDevice getConnectedDevice() {
        return connection.getDevice();
    }

    @Override
    public boolean sendDataToDevice(BluetoothDevice device, byte[] data) {
        // The write is routed by the device's address through the controller, and its boolean is
        // what the SDK takes as the write's result.
        return connection.sendDataWithResult(device.getAddress(), data);
    }
}
