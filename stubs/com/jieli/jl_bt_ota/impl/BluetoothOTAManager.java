// Stands in for the JieLi OTA SDK (com.jieli.jl_bt_ota), which cannot be had: only the members
// this project calls, written from its callers. The vendor's transfer protocol is not known, so
// startOTA sends the firmware file as it is, in MTU-sized writes, through sendDataToDevice.
package com.jieli.jl_bt_ota.impl;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;

import com.jieli.jl_bt_ota.interfaces.IActionCallback;
import com.jieli.jl_bt_ota.interfaces.IUpgradeCallback;
import com.jieli.jl_bt_ota.model.BluetoothOTAConfigure;
import com.jieli.jl_bt_ota.model.base.BaseError;
import com.jieli.jl_bt_ota.model.response.TargetInfoResponse;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Runs a firmware update of a device that the subclass is connected to. The subclass gives the
 * device and carries the writes; the app passes in what the device sends and its link changes.
 */
public abstract class BluetoothOTAManager {
    /** Link states passed to onBtDeviceConnection. */
    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTED = 1;
    public static final int STATE_CONNECTING = 3;

    public static final int ERROR_NO_DEVICE = 1;
    public static final int ERROR_FILE = 2;
    public static final int ERROR_SEND = 3;

    private final BluetoothOTAConfigure option = new BluetoothOTAConfigure();
    private volatile boolean ota;
    private volatile int connectionState = STATE_CONNECTED;
    private volatile int mtu = 23;

    public BluetoothOTAManager(Context context) {
    }

    public abstract BluetoothDevice getConnectedDevice();

    public abstract boolean sendDataToDevice(BluetoothDevice device, byte[] data);

    public BluetoothOTAConfigure getBluetoothOption() {
        return option;
    }

    public boolean isOTA() {
        return ota;
    }

    /**
     * The stand-in's transfer waits for no reply, so what the device sends is not used.
     */
    public void onReceiveDeviceData(BluetoothDevice device, byte[] data) {
    }

    public void onBtDeviceConnection(BluetoothDevice device, int state) {
        connectionState = state;
    }

    /**
     * mtu is the ATT MTU; each write carries mtu - 3 bytes.
     */
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        this.mtu = mtu;
    }

    public void queryMandatoryUpdate(IActionCallback<TargetInfoResponse> callback) {
        if (getConnectedDevice() == null) {
            callback.onError(new BaseError(ERROR_NO_DEVICE, "no device connected"));
        } else {
            callback.onSuccess(new TargetInfoResponse());
        }
    }

    /**
     * Sends the file named by getBluetoothOption() on a thread of its own; the callback is called
     * on that thread.
     */
    public void startOTA(IUpgradeCallback callback) {
        new Thread(() -> {
            BluetoothDevice device = getConnectedDevice();
            if (device == null) {
                callback.onError(new BaseError(ERROR_NO_DEVICE, "no device connected"));
                return;
            }
            byte[] firmware;
            try {
                firmware = Files.readAllBytes(new File(String.valueOf(option.getFirmwareFilePath())).toPath());
            } catch (IOException e) {
                callback.onError(new BaseError(ERROR_FILE, "cannot read " + option.getFirmwareFilePath()));
                return;
            }
            ota = true;
            connectionState = STATE_CONNECTED;
            callback.onStartOTA();
            int chunk = Math.max(20, mtu - 3);
            for (int sent = 0; sent < firmware.length; sent += chunk) {
                byte[] data = Arrays.copyOfRange(firmware, sent, Math.min(firmware.length, sent + chunk));
                if (connectionState == STATE_DISCONNECTED || !sendDataToDevice(device, data)) {
                    ota = false;
                    callback.onError(new BaseError(ERROR_SEND, "sending to the device failed"));
                    return;
                }
                callback.onProgress((sent + data.length) * 100f / firmware.length);
            }
            ota = false;
            callback.onStopOTA();
        }, "JlOta").start();
    }
}
