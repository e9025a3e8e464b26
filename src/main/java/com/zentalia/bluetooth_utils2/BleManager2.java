/*
 * Thin front end over one BleClient built from the given Context: every public method forwards to
 * that delegate, so all scan, connection, write, callback and MTU state lives in the client. Only
 * writeData and getGatt add anything: one logs each write and the other checks the device for
 * null. It implements BleCallback, which declares no methods.
 */
package com.zentalia.bluetooth_utils2;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.os.ParcelUuid;

import app.log.Logger;
import com.zentalia.bluetooth_utils2.callback.BleCallback;
import com.zentalia.lpvr.utils.HexUtil;

import java.util.ArrayList;
import java.util.UUID;

/**
 * ble处理类
 */
public class BleManager2 implements BleCallback {


    private BleClient delegate;

    public BleManager2(Context context) {
        delegate = new BleClient(context);
    }

    public boolean startScan(long timeout) {
        return delegate.startScan(timeout);
    }

    public void clearServiceFilters() {
        delegate.clearServiceFilters();
    }

    public boolean isConnected() {
        return delegate.isConnected();
    }

    public ArrayList<String> getConnectedAddresses() {
        return delegate.getConnectedAddresses();
    }

    public boolean isScanning() {
        return delegate.isScanning();
    }

    public boolean stopScan() {
        return delegate.stopScan();
    }

    public void setServiceFilter(ParcelUuid serviceFilter) {
        delegate.setServiceFilter(serviceFilter);
    }

    public boolean disconnect(String deviceAddress) {
        return delegate.disconnect(deviceAddress);
    }

    public void release() {
        delegate.release();
    }

    public boolean connect(String deviceAddress) {
        return delegate.connect(deviceAddress);
    }

    /**
     * 往ble设备中写入数据
     */
    public boolean writeData(String address, UUID service, UUID character, byte[] data) {
        // The write result is logged whether it succeeded or not, with the length and a hex dump.
        // A null data array throws here at the latest, because its length is read for the log.
        boolean send = delegate.writeData(address, service, character, data);
        Logger.error("writeDataToBLEDevice", "len = " + data.length + "\n" + HexUtil.encodeHexStr(data) + "\nResult === " + send);
        return send;
    }

    public boolean addCallback(BleCallbackAdapter bleCallback) {
        return delegate.addCallback(bleCallback);
    }

    public BluetoothGatt getGatt(BluetoothDevice device) {
        // A null device returns null without calling the delegate; otherwise the lookup uses the
        // device's address string.
        if (device != null)
            return delegate.getGatt(device.getAddress());
        return null;
    }

    public void setMtu(int mtu) {
        delegate.setMtu(mtu);
    }
}
