/*
 * Manages a classic Bluetooth serial (RFCOMM) link. Discovery broadcasts and devices already
 * connected over A2DP feed a scanned list with no repeated addresses. connect opens an RFCOMM
 * socket to BtConfig.sppUuid on a pooled thread. Once connected, a reader thread loops over the
 * socket's input stream and passes each chunk to onDataReceived, while writes go through
 * sendBytes. The socket, currentDevice and disconnectRequested are shared by the caller, the
 * connect worker, the reader thread and the UI thread, and disconnect sets disconnectRequested so
 * that a connect still in progress closes its new socket.
 */
package com.zentalia.lpvr.blelib.spp;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.zentalia.lpvr.blelib.instruction.InstructionConstants;
import com.zentalia.lpvr.blelib.manager.LPAVSBTManager;
import com.zentalia.lpvr.lpvrbean.BaseDevice;
import com.zentalia.lpvr.lpvrlistener.DeviceListener;
import com.zentalia.lpvr.utils.HexUtil;
import com.zentalia.lpvr.utils.ThreadPoolUtil;

import app.log.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

public class SppManager extends LPAVSBTManager {
    /**
     * Held for the whole write and its logging, so payloads from two callers are never written to
     * the output stream at the same time.
     */
    private final Object sendLock = new Object();
    private boolean secure;
    /**
     * Replaced on each connect, closed by closeConnection, and read by both the reader thread and
     * writeToSocket.
     */
    private BluetoothSocket socket;

    public SppManager(Context context) {
        super(context);
        // The receiver gets discovery results and headset events.
        registerScanReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                Log.d("SppManager", "action:" + action);
                // Checking for empty also covers null, and a switch on a null String would throw
                // NullPointerException.
                if (TextUtils.isEmpty(action)) {
                    return;
                }
                switch (action) {
                    case "android.bluetooth.device.action.FOUND": {
                        final BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        // Found devices are dropped while checkBluetoothPermission fails, before
                        // any name or type is read from them.
                        if (!checkBluetoothPermission()){
                            return;
                        }
                        // Devices that report no name are never listed.
                        if (bluetoothDevice == null || TextUtils.isEmpty(bluetoothDevice.getName())) {
                            return;
                        }
                        // LE-only devices are skipped, while classic and dual-mode devices go on
                        // to be listed, since only they can take an RFCOMM socket.
                        if (bluetoothDevice.getType() == BluetoothDevice.DEVICE_TYPE_LE){
                            return;
                        }
                        // The device is added on the handler's thread, the same route used for the
                        // scan-start callbacks.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Logger.info("SppManager", "device name = " + bluetoothDevice.getName() + "\n" + "Mac = " + bluetoothDevice.getAddress() + "type = " + bluetoothDevice.getType() + "\n" + "连接状态 = " + bluetoothDevice.getBondState());

                                addDevice(new BaseDevice(bluetoothDevice, SppManager.this, false));
                            }
                        });
                    }
                    break;
                    case "android.bluetooth.adapter.action.DISCOVERY_STARTED":
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                for (final DeviceListener listener : deviceListeners) {
                                    listener.onStartScan();
                                }
                            }
                        });

                        break;
                    case "android.bluetooth.adapter.action.DISCOVERY_FINISHED":
                        Logger.info("SppManager", "stop spp scan...");
                        // Unlike the start case, listeners hear of the finish directly on the
                        // receiver's thread, with no post to the handler.
                        for (final DeviceListener listener : deviceListeners) {
                            listener.onStopScan();
                        }
                        break;
                    case "android.bluetooth.headset.action.VENDOR_SPECIFIC_HEADSET_EVENT":
                        // The vendor headset event is only logged and changes no state.
                        String listDesc = intent.getStringExtra("android.bluetooth.headset.extra.VENDOR_SPECIFIC_HEADSET_EVENT_CMD");
                        Logger.info("SppManager", "设备描述 = " + listDesc);
                        break;
                    default:

                }


            }
        });
    }

    @Override
    public synchronized void connect(final BaseDevice device) {
        // Does nothing (only logs) when there is no adapter, it is not enabled, the device is null
        // or the current device is not idle, so a second connect cannot start during a first one.
        if (bluetoothAdapter == null || !isBleEnable() || device == null || (currentDevice != null && !currentDevice.isIdle())) {
            Logger.error("SppManager", "isBleEnable = " + isBleEnable());
            return;
        }
        Logger.info("SppManager", "start spp connect");
        if (getState() == 6) {
            notifyState(1);
            return;
        }
        // currentDevice is set and disconnectRequested cleared before the worker starts, so a
        // disconnect called from here on is seen by the worker after socket.connect returns.
        currentDevice = device;
        disconnectRequested = false;
        currentDevice.setConnectionState(BaseDevice.STATE_CONNECTING);
        ThreadPoolUtil.getInstance().getCachedThread().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Any socket left open by an earlier link is closed before the field is
                    // replaced.
                    if (socket != null && socket.isConnected()) {
                        try {
                            socket.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    Logger.info("SppManager", "Creating BluetoothSocket device mac = " + device.getAddress());
                    socket = currentDevice.getBluetoothDevice().createRfcommSocketToServiceRecord(BtConfig.sppUuid);
                    if (socket == null) {
                        currentDevice.setConnectionState(BaseDevice.STATE_IDLE);
                        Logger.info("SppManager", "Creating BluetoothSocket failed");
                        return;
                    }
                    // Discovery is cancelled before the blocking connect, since an active inquiry
                    // slows RFCOMM connection setup.
                    stopScan();
                    Logger.info("SppManager", "Connecting BluetoothSocket");
                    // Blocks until the link is up or throws, and an exception lands in the catch
                    // below, which closes the socket and resets the device to idle.
                    socket.connect();
                    // a disconnect asked for while connecting stands: the new socket is closed again
                    if (disconnectRequested) {
                        socket.close();
                        return;
                    }
                    Logger.info("SppManager", "Connected BluetoothSocket success");
                    currentDevice.setConnectionState(BaseDevice.STATE_CONNECTED);
                    // The reader starts only after the state is set, because its loop exits as
                    // soon as currentDevice is not connected. The state is set on the UI thread,
                    // so the start is queued there behind it.
                    ThreadPoolUtil.getInstance().runOnUIThread(() -> startReadThread());
                } catch (Exception e) {
                    Logger.error("SppManager", "Socket Type: " + "mSecure=" + secure + ",create() failed" + e.getMessage());
                    e.printStackTrace();
                    try {
                        if (socket != null) {
                            socket.close();
                        }
                    } catch (Exception e2) {
                        Logger.error("SppManager", "unable to close() " + "mSecure=" + secure + " socket during connection failure" + e2.getMessage());
                    }
                    currentDevice.setConnectionState(BaseDevice.STATE_IDLE);
                }
            }
        });
    }

    @Override
    public synchronized void disconnect() {
        // A pending connect-timeout message is removed so it cannot act after an explicit
        // disconnect.
        if (handler.hasMessages(MSG_CONNECT_TIMEOUT)) {
            handler.removeMessages(MSG_CONNECT_TIMEOUT);
        }
        prepareDisconnect();
        onDisconnect();
    }

    @Override
    public void sendData(byte[] bytes) {
        sendBytes(bytes);
    }

    @Override
    public void startScan() {
        if (bluetoothAdapter == null || !isBleEnable() || !checkBluetoothPermission())
            return;
        // Any running discovery is cancelled so the new one starts with an empty list.
        if (bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
        }
        Logger.info("SppManager", "start spp scan");
        // Clearing the list restarts address de-duplication for each scan, and devices already
        // connected over A2DP are listed first, even if they do not answer discovery.
        scannedDevices.clear();
        if (bluetoothA2dp != null) {
            List<BluetoothDevice> devices = bluetoothA2dp.getConnectedDevices();
            if (devices != null) {
                for (BluetoothDevice device : devices) {
                    if (device == null) {
                        continue;
                    }
                    Logger.info("SppManager", "已连接设备 : " + device.getName());
                    addDevice(new BaseDevice(device, SppManager.this, false));
                }
            }
        }
        bluetoothAdapter.startDiscovery();
    }

    @Override
    public void stopScan() {
        if (bluetoothAdapter == null || !checkBluetoothPermission())
            return;
        if (bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
        }
    }


    /**
     * A null device counts as present so callers skip it, and devices match by address string
     * through a linear search.
     */
    private boolean containsDevice(BaseDevice device) {
        if (device == null) {
            return true;
        }
        for (final BaseDevice saveDevice : scannedDevices) {
            if (saveDevice.getAddress().equals(device.getAddress())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each address is added and reported through notifyDeviceFound once per scan, however many
     * FOUND broadcasts arrive for it.
     */
    private void addDevice(BaseDevice device) {
        if (device == null) {
            return;
        }
        if (!containsDevice(device)) {
            scannedDevices.add(device);
            notifyDeviceFound(device);
        }
    }

    @Override
    protected void onDisconnect() {
        // The flag is set before closing, so a connect worker still blocked in socket.connect
        // closes the socket it just opened.
        disconnectRequested = true;
        closeConnection();
    }

    private void closeConnection() {
        if (currentDevice != null) {
            // Only a device that is not idle is closed, so a second call (for example the reader
            // failing after disconnect closed the socket) does nothing.
            if (!currentDevice.isIdle()) {
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                Logger.error("SppManager", "spp连接断开...");
                currentDevice.setConnectionState(BaseDevice.STATE_IDLE);
            }
        }
    }

    private void startReadThread() {
        ThreadPoolUtil.getInstance().getSppReadThread().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The condition is checked again before each read, so the loop ends once the
                    // device leaves the connected state or the socket is cleared.
                    while (currentDevice != null && currentDevice.isConnected() && socket != null) {
                        InputStream inputStream = null;
                        inputStream = socket.getInputStream();
                        if (inputStream == null || !socket.isConnected()) {
                            Logger.error("SppManager", "inputStream为空或者未连接");
                            closeConnection();
                            break;
                        }
                        // Each read gets a fresh 4096-byte buffer, and onDataReceived receives a
                        // copy of exactly the bytes read: 13 bytes read gives a 13-byte array. At
                        // end of stream read returns -1, copyOfRange throws
                        // IllegalArgumentException, and the catch closes the connection.
                        byte[] readBuffer = new byte[1024 * 4];
                        int read = inputStream.read(readBuffer);
                        onDataReceived(Arrays.copyOfRange(readBuffer, 0, read));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    closeConnection();
                }
            }
        });
    }

    public boolean sendBytes(byte[] dataPayload) {
        synchronized (sendLock) {
            if (dataPayload == null) {
                Logger.info("SppManager", "spp send data null");
                return false;

            }
            // The write happens before logging so the log line can show its result.
            boolean sendDataResult = writeToSocket(dataPayload);
            // Logging skips three kinds of payload: one equal to zeroPayloadCommand, one longer
            // than 2 bytes starting 01 FE, and one of 2 or more bytes starting 33 80. For example
            // {0x33, 0x80} is not logged, but a 2-byte {0x01, 0xFE} is.
            if (!Arrays.equals(InstructionConstants.zeroPayloadCommand, dataPayload) && !(dataPayload.length > 2 && dataPayload[0] == (byte) 0x01 && dataPayload[1] == (byte) 0xFE) && !(dataPayload.length >= 2 && dataPayload[0] == (byte) 0x33 && dataPayload[1] == (byte) 0x80)) {
                Logger.error("SppManager", ("write len = " + dataPayload.length + "\n" + "data : " + HexUtil.encodeHexStr(dataPayload) + "\n" + "sendDataResult === " + sendDataResult));

            }
            return sendDataResult;
        }

    }

    private boolean writeToSocket(byte[] dataPayload) {
        // Returns false rather than throwing when there is no socket or the device is not
        // connected.
        if (socket == null || currentDevice == null || !currentDevice.isConnected()) {
            Logger.error("SppManager", "writeData error");
            return false;
        }
        // An IOException from getOutputStream, write or flush is printed and turned into a false
        // result.
        try {
            OutputStream outputStream = socket.getOutputStream();
            if (outputStream != null && socket.isConnected()) {
                outputStream.flush();
                outputStream.write(dataPayload);
                outputStream.flush();
                return true;
            } else {
                System.out.println("未连接");
                return false;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }
}
