/*
 * Declares the operations of a Bluetooth connection layer: scanning, connecting by address,
 * clearing the auto-connect address, status and device queries, sending raw bytes and starting
 * OTA, with CommandCallback listeners registered through addListener.
 */
package com.zentalia.oontz_component.api;

import com.zentalia.lpvr.lpvrbean.DeviceInformation;
import com.zentalia.oontz_component.DeviceInfo;

public interface ConnectionManager {

    void startScan();

    void stopScan();

    void connect(String address);

    void disconnectAndClearAutoConnectionAddress(String address);

    void clearAutoConnectionAddress();

    DeviceInformation getDeviceInformation(String address);

    boolean btIsConnectedByAddress(String address);

    void addListener(CommandCallback callback);

    DeviceInfo getDeviceInfo();

    boolean sendData(String address, byte[] data);

    boolean isOta();

    int startOta();
}
