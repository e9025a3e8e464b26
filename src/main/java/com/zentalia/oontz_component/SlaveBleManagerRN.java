/*
 * Bridges a BLE manager that handles several devices to React Native, where JavaScript knows it as
 * MultipleBleManagerRN. JavaScript calls go through the @ReactMethod methods to mBleManager, by
 * address. Results come back through the CommandCallback added in the constructor, which turns
 * devices and parsed packets into maps and emits them as device events. When a device reports
 * state 0, the listener requests its battery and surround mode. mConnectingAddress, filled by
 * connect, decides whether a surround-mode set frame follows. Command frames come from
 * BleCommands, so the set frames are its shared arrays.
 */
package com.zentalia.oontz_component;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.zentalia.oontz_component.api.CommandCallback;

import app.log.Logger;

import java.util.ArrayList;
import java.util.List;

public class SlaveBleManagerRN extends ReactContextBaseJavaModule  {

    private static final String TAG = "SlaveBleManagerRN";



    /**
     * JavaScript subscribes by these strings, so changing one breaks the listener that uses it.
     */
    private static final String EVENT_NOTIFY_GET_BATTERY_MULTIPLE = "event_notify_get_battery_multiple";
    private static final String EVENT_NOTIFY_GET_SURROUND_MODE_MULTIPLE = "event_notify_get_surround_mode_multiple";
    private static final String MULTIPLE_EVENT_FOUND_DEVICE = "multiple_event_found_device_multiple";
    private static final String MULTIPLE_EVENT_DEVICE_STATE_CHANGE = "multiple_event_device_state_change_multiple";

    private final ReactApplicationContext mReactContext;
    private final SlaveBleManager mBleManager;

    public SlaveBleManagerRN(ReactApplicationContext reactContext) {
        super(reactContext);
        mReactContext = reactContext;
        // Each constructed module registers its own listener on the manager returned by
        // BleFactory.
        mBleManager = BleFactory.getSlaveBleManager();
        mBleManager.addListener(new CommandCallback() {
            @Override
            public void onScanStarted() {
                Logger.verbose(TAG, "onStartScan：...");
            }

            @Override
            public void onScanStopped() {
                Logger.verbose(TAG, "onStopScan： end ");
            }

            @Override
            public void onDeviceFound(BleDevice device) {
                Logger.info(TAG, "onFound： " + device.toString());
                // 将 device 转换为 WritableMap
                WritableMap deviceBean = Arguments.createMap();
                // The same nine keys are built in onConnectionChanged and getConnectedDevice.
                // JavaScript reads the address as BLE_UUID and the MAC as BT_MAC, and customerId,
                // flag1 and flag2 are -1 until set.
                deviceBean.putString("name", device.getName());
                deviceBean.putString("BLE_UUID", device.getAddress());
                deviceBean.putString("BT_MAC", device.getMac());
                deviceBean.putInt("state", device.getState());
                deviceBean.putInt("customerId", device.getCustomerId());
                deviceBean.putInt("deviceType", device.getDeviceType());
                deviceBean.putInt("flag1", device.getFlag1());
                deviceBean.putInt("flag2", device.getFlag2());
                deviceBean.putInt("rssi", device.getRssi());
                // 发送给 JavaScript
                sendEvent(MULTIPLE_EVENT_FOUND_DEVICE, deviceBean);

            }

            @Override
            public void onConnectionChanged(BleDevice device) {
                Logger.info(TAG, "onStateChange： " + device.toString());
                // 将 device 转换为 WritableMap
                WritableMap deviceBean = Arguments.createMap();
                deviceBean.putString("name", device.getName());
                deviceBean.putString("BLE_UUID", device.getAddress());
                deviceBean.putString("BT_MAC", device.getMac());
                deviceBean.putInt("state", device.getState());
                deviceBean.putInt("customerId", device.getCustomerId());
                deviceBean.putInt("deviceType", device.getDeviceType());
                deviceBean.putInt("flag1", device.getFlag1());
                deviceBean.putInt("flag2", device.getFlag2());
                deviceBean.putInt("rssi", device.getRssi());

                // Both queries go out before the state-change event is emitted; their answers
                // arrive later through onDevicePacket as separate events.
                if (device.getState() == 0) {
                    getBatter(device.getAddress());
                    getSurroundMode(device.getAddress());
                }

                // 发送给 JavaScript
                sendEvent(MULTIPLE_EVENT_DEVICE_STATE_CHANGE, deviceBean);

                // buildSetSurroundModeCmd(1) is sent only for an address recorded by connect().
                // currentAddressCtrl(false, ...) also removes that address, so a repeated state 0
                // does not resend it until connect() is called again.
                if (device.getState() == 0) {
                    if (currentAddressCtrl(false, device.getAddress())) {

                        // (byte) (1 & 0xFF) is 1, so the frame sent is 00 70 13 80 03 00 00 00 01.
                        sendData(device.getAddress(), BleCommands.buildSetSurroundModeCmd(((byte) (1 & 0xFF))));
                    }
                }
            }

            @Override
            public void onDevicePacket(String address, int commandSet, int commandId, int length, byte[] value) {
                Logger.verbose(TAG, "onCommandResponse " + " commandCode: " + commandId);
                switch (commandId) {
                    case 32784: // OP_GET_Battery
                        if (length != 2) {
                            Logger.error(TAG, "OP_GET_Battery parameterLength: " + length);
                            return;
                        }
                        // Both bytes are read unsigned, so 0xFF gives 255; the second byte goes
                        // out under the key mode.
                        int battery = (value[0] & 0xFF);
                        int charge = (value[1] & 0xFF);
                        WritableMap map = Arguments.createMap();
                        map.putString("address", address);
                        map.putInt("battery", battery);
                        map.putInt("mode", charge);
                        // 将更新后的映射发送回 JavaScript
                        sendEvent(EVENT_NOTIFY_GET_BATTERY_MULTIPLE, map);
                        break;
                    // No event is sent here, so the new mode reaches JavaScript only through a
                    // later getSurroundMode answer.
                    case 32787: // OP_SET_SURROUND_MODE
                        Logger.info(TAG, "OP_SET_SURROUND_MODE Success");
                        break;
                    case 32788: // OP_GET_SURROUND_MODE
                        if (length != 3) {
                            Logger.error(TAG, "OP_GET_SURROUND_MODE parameterLength: " + length);
                            return;
                        }
                        // The first byte goes out as sourceMode, and the third goes out under the
                        // key commend.
                        int mode = (value[0] & 0xFF);
                        int role = (value[1] & 0xFF);
                        int command = (value[2] & 0xFF);
                        WritableMap dataMap = Arguments.createMap();
                        dataMap.putString("address", address);
                        dataMap.putInt("sourceMode", mode);
                        dataMap.putInt("role", role);
                        dataMap.putInt("commend" , command);
                        // 将更新后的映射发送回 JavaScript
                        sendEvent(EVENT_NOTIFY_GET_SURROUND_MODE_MULTIPLE, dataMap);
                        break;
                    default:
                        break;

                }
            }

        });
    }
    /**
     * Addresses passed to connect that have not yet reached state 0. currentAddressCtrl is the
     * only code that reads or writes this list, so its lock guards it.
     */
    private List<String> mConnectingAddress = new ArrayList<>();

    /**
     * Returns whether the address was already listed. With isConnect true, a missing address is
     * added, so duplicates never arise; with false, a listed address is removed. E.g. connect(A)
     * gets false and adds A, the first state 0 for A gets true and removes it, and a second state
     * 0 gets false.
     */
    private synchronized boolean currentAddressCtrl(boolean isConnect,String address) {
        if (mConnectingAddress.contains(address)) {
            if (!isConnect) {
                mConnectingAddress.remove(address);
            }
            return true;
        } else {
            if (isConnect) {
                mConnectingAddress.add(address);
            }
            return false;
        }
    }

    // 电量
    private void getBatter(String address) {
        sendData(address, BleCommands.getBatteryCmd);
    }

    // 发送data给SlaveBleManager
    private void sendData(String address, byte[] data) {
        mBleManager.sendData(address, data);
    }

    private void sendEvent(String eventName, Object params) {
        // params.toString() runs first, for the log, so a null params throws before anything is
        // emitted.
        Logger.verbose(TAG, "eventName: " + eventName + params.toString());
        mReactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }

    @Override
    public String getName() {
        // JavaScript looks the module up by this name, not by the class name.
        return "MultipleBleManagerRN";
    }

    @ReactMethod
    public void connect(String address) {
        // The address is recorded before connecting, so a state-0 callback that arrives quickly
        // still finds it.
        this.currentAddressCtrl(true, address);
        mBleManager.connect(address);
    }

    @ReactMethod
    public void disconnect(String address) {
        // The address stays in mConnectingAddress; only a state-0 callback removes it.
        this.mBleManager.disconnect(address);
    }

    @ReactMethod
    public void disconnectAll() {
        this.mBleManager.disconnectAll();
    }

    @ReactMethod
    public void getConnectedDevice(Callback successCallback) {
        // The callback is invoked once with every connected device, or with an empty array when
        // there are none.
        ArrayList<BleDevice> devices = mBleManager.getConnectedDevices();
        WritableArray deviceArray = Arguments.createArray();

        for (BleDevice deviceBean : devices) {
            WritableMap deviceMap = Arguments.createMap();
            deviceMap.putString("name", deviceBean.getName());
            deviceMap.putString("BLE_UUID", deviceBean.getAddress());
            deviceMap.putString("BT_MAC", deviceBean.getMac());
            deviceMap.putInt("state", deviceBean.getState());
            deviceMap.putInt("customerId", deviceBean.getCustomerId());
            deviceMap.putInt("deviceType", deviceBean.getDeviceType());
            deviceMap.putInt("flag1", deviceBean.getFlag1());
            deviceMap.putInt("flag2", deviceBean.getFlag2());
            deviceMap.putInt("rssi", deviceBean.getRssi());
            deviceArray.pushMap(deviceMap);
        }

        // 将设备数组作为回调的参数传递给JavaScript
        successCallback.invoke(deviceArray);
    }

    @ReactMethod
    public void getSurroundMode(String address) {
        sendData(address, BleCommands.getSurroundModeCmd);
    }

    @ReactMethod
    public void setSurroundMode(String address, int mode) {
        // The cast keeps only the low eight bits, so 257 is sent as 1.
        sendData(address, BleCommands.buildSetSurroundModeCmd((byte) mode));
    }

    @ReactMethod
    public void startScan() {
        this.mBleManager.startScan();
    }

    @ReactMethod
    public void stopScan() {
        this.mBleManager.stopScan();
    }


}
