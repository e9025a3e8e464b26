package com.zentalia.oontz_component.api;

import com.zentalia.oontz_component.BleDevice;

/**
 * 指令回调
 */
public abstract class CommandCallback {

    /**
     * 连接状态发生改变
     */
    public void onConnectionChanged(BleDevice bleDevice) {

    }

    /**
     * 蓝牙连接状态改变
     */
    public void onConnectionStatus(BleDevice bleDevice, int connectionStatus) {

    }

    /**
     * Every method in this class has an empty default, so a subclass overrides only the events it
     * needs.
     */
    public void onStart() {

    }

    /**
     * The default does nothing. Overriding it is optional, as with onStart.
     */
    public void onStop() {

    }

    /**
     * 错误码
     */
    public void onErrorCode(int errorCode) {

    }

    /**
     * 接收到数据
     */
    public void onPacket(int errorCode, int command, int length, byte[] data) {

    }

    /**
     * 接收到数据
     */
    public void onDevicePacket(String address, int errorCode, int command, int length, byte[] data) {
    }

    /**
     * 接收到主动指令
     */
    public void onDeviceResponse(String address, int command, int length, byte[] data) {
    }

    /**
     * 状态改变
     */
    public void onStateChanged(BleDevice bleDevice, int status) {

    }

    /**
     * 状态更新
     */
    public void onStateUpdate(BleDevice bleDevice) {

    }

    /**
     * OTA 进度
     */
    public void onProgress(BleDevice bleDevice, int type, double progress) {

    }

}
