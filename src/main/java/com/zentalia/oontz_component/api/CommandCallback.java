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
     * OTA 结束（code 为 0 表示成功，否则为错误码）
     */
    public void onOtaStopped(BleDevice bleDevice, int code) {

    }

    /**
     * Every method in this class has an empty default, so a subclass overrides only the events it
     * needs.
     */
    public void onScanStopped() {

    }

    /**
     * The default does nothing. Overriding it is optional, as with onScanStopped.
     */
    public void onScanStarted() {

    }

    /**
     * MTU 改变（可用负载长度，即 ATT MTU - 3）
     */
    public void onMtuChanged(int mtu) {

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
     * OTA 开始（chipType 为芯片类型）
     */
    public void onOtaStarted(BleDevice bleDevice, int chipType) {

    }

    /**
     * 扫描到设备
     */
    public void onDeviceFound(BleDevice bleDevice) {

    }

    /**
     * OTA 进度
     */
    public void onProgress(BleDevice bleDevice, int type, double progress) {

    }

}
