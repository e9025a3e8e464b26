/*
 * Receiver for Bluetooth device events, with empty default bodies covering scanning, discovery,
 * received data, connection state, pairing prompts and output or AUX mode changes; subclasses
 * override only what they need.
 */
package com.zentalia.lpvr.lpvrlistener;

import android.bluetooth.BluetoothDevice;

import com.zentalia.lpvr.lpvrbean.BaseDevice;

public class DeviceListener {
    public void onStartScan() {

    }
    public void onStopScan() {

    }

    public void onFound(BaseDevice baseDevice) {

    }

    public void onDataReceived(byte[] data) {

    }

    public void onStateChanged(BaseDevice baseDevice) {

    }

    public void onShowPairNotify(BaseDevice baseDevice) {

    }
    public void onShowOtherAppConnected() {

    }

    public void onConnectException() {

    }

    /**
     * The output mode and the AUX state in the next method arrive as raw ints defined by the
     * caller.
     */
    public void onLPVSBTManagerOutputModeNotify(int outputMode) {

    }

    public void onLPVSBTManagerAuxInOutChangeNotify(int state){

    }

    public void onLPVSBTManagerReconnectingStateNotify(boolean reconnecting){

    }

    public void onDeviceTest() {

    }

    /**
     * Receives the platform BluetoothDevice, unlike the other device callbacks, which take
     * BaseDevice.
     */
    public void onLPAVSBluetoothConnectionChangeNotification(BluetoothDevice bluetoothDevice){

    }
}
