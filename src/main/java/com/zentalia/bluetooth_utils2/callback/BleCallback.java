package com.zentalia.bluetooth_utils2.callback;

/**
 * ble回调接口
 */
public interface BleCallback {

}
