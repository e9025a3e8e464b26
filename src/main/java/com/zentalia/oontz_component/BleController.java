/*
 * Owns the single BLE link to the main device and routes everything that travels on it. Scan
 * results, link changes, MTU changes and notifications arrive through BleManager2 callbacks.
 * Notifications are handed on the read thread first to InstructionHunter and then, when it does
 * not consume them and an update runs, to the current OTA hunter; writes are queued on a separate
 * write thread. Listeners in a copy-on-write list receive the events, including a built-in
 * listener that stores the device information sent in reply to onFeatureReceived. startOta
 * downloads firmware and startFirmwareUpdate picks the hunter; the ota flag that startOta sets is
 * cleared only by notifyOtaError or notifyOtaStopped.
 */
package com.zentalia.oontz_component;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.ParcelUuid;

import app.log.Logger;

import com.zentalia.bluetooth_utils2.BleCallbackAdapter;
import com.zentalia.bluetooth_utils2.BleManager2;
import com.zentalia.lpvr.lpvrbean.DeviceInformation;
import com.zentalia.lpvr.lpvrcallback.DownloadCallback;
import com.zentalia.lpvr.utils.GsonCore;
import com.zentalia.lpvr.utils.HexUtil;
import com.zentalia.oontz_component.api.CommandCallback;
import com.zentalia.oontz_component.api.ConnectionManager;
import com.zentalia.oontz_component.api.Hunter;
import com.zentalia.oontz_component.hunter.InstructionHunter;
import com.zentalia.oontz_component.hunter.JlOtaHunter;
import com.zentalia.oontz_component.hunter.OtaHunter;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Process-wide manager of the main device: one link at a time, its commands and replies
 * (InstructionHunter), its firmware update (OtaHunter for .OTA/.bin files, JlOtaHunter for .bfu
 * files) and the auto-connection address, kept so that a link the device drops is taken up again.
 */
public class BleController implements ConnectionManager {
    private static final String TAG = "BleController";
    // get update info: answered by 0x800D with the device information as JSON text
    private static final byte[] GET_UPDATE_INFO_CMD = new byte[]{0x00, 0x70, 0x0D, (byte) 0x80, 0x00, 0x00};
    // OTA control (enter/exit update mode), answered by 0x800A
    private static final byte START_OTA_CMD = 0x0A;
    // startOta results, the same values as the OTA events
    private static final int OTA_STARTED = 0;
    private static final int OTA_FAILED = 2;
    // chip types of the OTA events
    private static final int CHIP_ACTION = 1;
    private static final int CHIP_JL = 2;
    /**
     * Delay in milliseconds before a dropped link is taken up again. The posted check re-verifies
     * the device state when it runs.
     */
    private static final long RECONNECT_DELAY = 1000;

    @SuppressLint("StaticFieldLeak")
    private static BleController instance;

    private final Context appContext;
    private final SharedPreferences prefs;
    /**
     * Copy-on-write, so the BLE, read and main threads can iterate the listeners while others are
     * added or removed, without locking.
     */
    private final List<CommandCallback> listeners = new CopyOnWriteArrayList<>();
    /**
     * Main-thread handler: delayed reconnects and the start of a downloaded update are posted
     * here.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Two looper threads, created in the constructor. The read thread keeps notifications in
     * arrival order, and the write thread serialises writes so that sendData only queues them.
     */
    private final Handler readHandler, writeHandler;
    private final BleManager2 bleClient;
    private final InstructionHunter instructionHunter;
    private final OtaHunter otaHunter;
    private final JlOtaHunter jlOtaHunter;
    /**
     * Devices seen since the last startScan, deduplicated through BleDevice's equals. The list is
     * guarded by its own monitor because scan callbacks and connect reach it from different
     * threads.
     */
    private final ArrayList<BleDevice> discoveredDevices = new ArrayList<>();
    // oontz service uuid
    public final UUID serviceUuid = UUID.fromString(BleConstants.SERVICE_UUID);
    // 设备发送信息的的 uuid
    public final UUID notifyUuid = UUID.fromString(BleConstants.NOTIFY_UUID);
    private final UUID writeUuid = UUID.fromString(BleConstants.WRITE_UUID);
    // the main device, kept after its link drops
    private volatile BleDevice connectedDevice;
    /**
     * Platform device for the last address given to connect; getGatt looks the GATT up by it.
     */
    private volatile BluetoothDevice device;
    /**
     * Set by the 0x800D listener and cleared when the main device reports state 1.
     */
    private volatile DeviceInfo deviceInfo;
    /**
     * True from startOta until notifyOtaError or notifyOtaStopped. While true it refuses a second
     * update, holds back the auto-reconnect and lets notifications reach the OTA hunter.
     */
    private volatile boolean ota;
    // the hunter of the running update, which gets the device's data
    private volatile Hunter otaDataHunter;
    // .bfu file to send once the .OTA/.bin update is done
    private String pendingBfuPath;

    /**
     * Receives the .OTA/.bin progress from OtaHunter and reports it under CHIP_ACTION.
     */
    private final OtaHunter.OtaProgressListener otaProgressListener = new OtaHunter.OtaProgressListener() {
        @Override
        public void onStart() {
            notifyOtaStarted(CHIP_ACTION);
        }

        @Override
        public void onError(int errorCode) {
            notifyOtaError(errorCode);
        }

        @Override
        public void onProgress(double percent) {
            notifyOtaProgress(CHIP_ACTION, percent);
        }

        @Override
        public void onStop() {
            // When a .bfu file is waiting, no stop event is sent yet; the JL hunter takes over the
            // device's data instead.
            if (pendingBfuPath != null) {
                String bfuPath = pendingBfuPath;
                // The field is cleared before the hand-over, so a second onStop cannot start the
                // .bfu update again.
                pendingBfuPath = null;
                otaDataHunter = jlOtaHunter;
                jlOtaHunter.queryMandatoryUpdate(bfuPath);
            } else {
                notifyOtaStopped();
            }
        }
    };

    private BleController(Context context) {
        appContext = context.getApplicationContext();
        // Holds only the auto-connection address, in a file apart from the SDK's lpvr_avs
        // preferences.
        prefs = context.getSharedPreferences("AutoConnection", Context.MODE_PRIVATE);

        // Each thread is started before its looper is read, because getLooper returns null for a
        // thread that has not started.
        HandlerThread readHandlerThread = new HandlerThread("Master-ReaderThread:");
        readHandlerThread.start();
        HandlerThread writeHandlerThread = new HandlerThread("Master-WriteThread:");
        writeHandlerThread.start();
        readHandler = new Handler(readHandlerThread.getLooper());
        writeHandler = new Handler(writeHandlerThread.getLooper());

        bleClient = new BleManager2(context);
        instructionHunter = new InstructionHunter(this);
        otaHunter = new OtaHunter(this);
        jlOtaHunter = new JlOtaHunter(this);

        // the device information that onFeatureReceived asks for
        listeners.add(new CommandCallback() {
            @Override
            public void onPacket(int errorCode, int command, int length, byte[] data) {
                // 32781 is 0x800D, the reply to GET_UPDATE_INFO_CMD, and its payload is UTF-8
                // JSON. A body that does not parse gives null from GsonCore and leaves the
                // previous info in place.
                if (command == 32781) {
                    try {
                        DeviceInfo info = GsonCore.fromJson(new String(data, StandardCharsets.UTF_8), DeviceInfo.class);
                        if (info != null) {
                            deviceInfo = info;
                        }
                    } catch (Exception e) {
                        Logger.error(TAG, "device info: " + e.getMessage());
                    }
                }
            }
        });

        bleClient.addCallback(new BleCallbackAdapter() {
            @Override
            public void onScanResult(BluetoothDevice dev, byte[] record, int rssi) {
                // Results without an advertisement record are ignored, since readManufacturerData
                // needs one.
                if (dev == null || record == null) {
                    return;
                }
                BleDevice found = new BleDevice(dev);
                // The check and the add happen under one lock, so a device reported twice is
                // announced only once.
                synchronized (discoveredDevices) {
                    if (discoveredDevices.contains(found)) {
                        return;
                    }
                    discoveredDevices.add(found);
                }
                // RSSI and manufacturer fields are set only on the first sighting; later results
                // for the same device returned above.
                found.setRssi(rssi);
                readManufacturerData(found, record);
                for (CommandCallback listener : listeners) {
                    listener.onDeviceFound(found);
                }
            }

            @Override
            public void onScanStateChanged(boolean started) {
                for (CommandCallback listener : listeners) {
                    if (started) {
                        listener.onScanStarted();
                    } else {
                        listener.onScanStopped();
                    }
                }
            }

            @Override
            public void onMtuChanged(BluetoothDevice dev, int mtu) {
                Logger.info(TAG, dev.getAddress() + " 修改MTU： " + mtu);
                for (CommandCallback listener : listeners) {
                    listener.onMtuChanged(mtu);
                }
            }

            @Override
            public void onConnectionStateChanged(BluetoothDevice dev, int state) {
                Logger.debug(TAG, dev.getAddress() + " onBleConnection :  " + state);
                BleDevice current = connectedDevice;
                // The kept main-device object is reused so its state and advertised fields stay
                // with the references listeners hold. Other addresses get a fresh BleDevice that
                // nothing keeps.
                BleDevice bleDevice = current != null && current.getAddress().equals(dev.getAddress()) ? current : new BleDevice(dev);
                bleDevice.setState(state);
                // Only a state 1 change of the main device clears the device information and may
                // schedule a reconnect.
                if (bleDevice == current && state == 1) {
                    deviceInfo = null;
                    // a link the device dropped is taken up again while its address is kept
                    if (!ota && dev.getAddress().equals(getAutoConnectionAddress())) {
                        // The delayed check repeats every condition, so a connect to another
                        // device, a new state or a cleared address in the meantime cancels the
                        // retry.
                        handler.postDelayed(() -> {
                            if (connectedDevice == bleDevice && bleDevice.getState() == 1 && dev.getAddress().equals(getAutoConnectionAddress())) {
                                connect(dev.getAddress());
                            }
                        }, RECONNECT_DELAY);
                    }
                }
                for (CommandCallback listener : listeners) {
                    listener.onConnectionChanged(bleDevice);
                }
            }

            @Override
            public void onCharacteristicChanged(BluetoothDevice dev, UUID service, UUID character, byte[] data) {
                // Handling moves off the BLE callback thread onto the read thread, which keeps
                // packets in arrival order.
                readHandler.post(() -> {
                    // active commands are consumed; the rest goes on to a running update
                    if (!instructionHunter.onDataReceived(dev, service, character, data) && ota && otaDataHunter != null) {
                        otaDataHunter.onDataReceived(dev, service, character, data);
                    }
                });
            }
        });
    }

    // Only the first call builds the instance.
    public static BleController getInstance(Context context) {
        if (instance == null) {
            synchronized (BleController.class) {
                if (instance == null) {
                    instance = new BleController(context);
                }
            }
        }
        return instance;
    }

    /**
     * Reads the manufacturer-specific structure of an advertisement: MAC (bytes 4-9), device type
     * (10-11, little-endian), customer id (12-13), flag1 (14) and flag2 (15).
     */
    private static void readManufacturerData(BleDevice dev, byte[] record) {
        // Walks the advertising structures. Byte i holds a structure's length (its type byte plus
        // its data), so the next structure starts at i + length + 1, and a zero length ends the
        // record. For example, length 0x02 at 0 puts the next structure at 3.
        for (int i = 0; i + 1 < record.length && record[i] != 0; i += (record[i] & 0xff) + 1) {
            // Reading needs type 0xFF, a length of at least 15 and room through byte i+15. For a
            // structure at 7 the flags sit at 21 and 22. Bytes i+2 and i+3 are not read.
            if ((record[i + 1] & 0xff) == 0xff && (record[i] & 0xff) >= 0x0F && i + 15 < record.length) {
                // MAC bytes i+4 to i+9 become 12 uppercase hex digits with no separators.
                dev.setMac(HexUtil.encodeHexStr(Arrays.copyOfRange(record, i + 4, i + 10), false));
                // Little-endian: bytes 0x34 then 0x12 give 0x1234. The customer id is read the
                // same way.
                dev.setDeviceType(((record[i + 11] & 0xff) << 8) | (record[i + 10] & 0xff));
                dev.setCustomerId(((record[i + 13] & 0xff) << 8) | (record[i + 12] & 0xff));
                dev.setFlag1(record[i + 14] & 0xff);
                dev.setFlag2(record[i + 15] & 0xff);
            }
        }
    }

    public Context getContext() {
        return appContext;
    }

    public List<CommandCallback> getCallbacks() {
        return listeners;
    }

    public void removeListener(CommandCallback callback) {
        listeners.remove(callback);
    }

    @Override
    public void addListener(CommandCallback callback) {
        // Adding a callback that is already present keeps a single entry, so it is not called
        // twice.
        if (!listeners.contains(callback)) {
            listeners.add(callback);
        }
    }

    @Override
    public void startScan() {
        // A running scan is stopped first so the new filters and the cleared list apply to the
        // next scan.
        if (bleClient.isScanning()) {
            // stop discover ble device..
            bleClient.stopScan();
        }
        // clears the service filters
        bleClient.clearServiceFilters();
        for (String service : BleConstants.SCAN_FILTER_UUIDS) {
            bleClient.setServiceFilter(ParcelUuid.fromString(service));
        }
        synchronized (discoveredDevices) {
            // Clearing the list lets devices seen in earlier scans be reported again by
            // onScanResult.
            discoveredDevices.clear();
        }
        // start to discover ble device..
        boolean isStartScan = bleClient.startScan(-1);
        Logger.debug(TAG, "startScan is " + isStartScan);
    }

    @Override
    public void stopScan() {
        boolean isScanning = bleClient.stopScan();
        Logger.debug(TAG, "stopScan is " + isScanning);
    }

    /**
     * Links the main device and keeps its address for auto-connection. Another main device is
     * disconnected first. A link that cannot be started is reported as state 6.
     */
    @Override
    public void connect(String address) {
        Logger.debug(TAG, "connect: " + address + " ...");
        BluetoothManager manager = (BluetoothManager) appContext.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        // A missing adapter or an invalid address returns quietly: no state 6 event is sent and
        // the stored address is left unchanged.
        if (adapter == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            Logger.error(TAG, "connect: no adapter or bad address " + address);
            return;
        }
        BleDevice current = connectedDevice;
        // Only a different main device is disconnected; connecting the same address again keeps
        // the current link.
        if (current != null && !current.getAddress().equals(address)) {
            bleClient.disconnect(current.getAddress());
        }
        BleDevice dev = null;
        synchronized (discoveredDevices) {
            int index = discoveredDevices.indexOf(new BleDevice(adapter.getRemoteDevice(address)));
            if (index >= 0) {
                dev = discoveredDevices.get(index);
            }
        }
        device = adapter.getRemoteDevice(address);
        // The scanned object is preferred so its RSSI and advertised fields survive. Otherwise the
        // current object is reused for the same address, and only then is a bare BleDevice made.
        connectedDevice = dev != null ? dev : current != null && current.getAddress().equals(address) ? current : new BleDevice(device);
        // Stored before the link attempt, so a later drop of this device is retried.
        prefs.edit().putString("auto_connection_address", address).apply();

        boolean isConnecting = bleClient.connect(address);
        Logger.debug(TAG, "connect: " + address + " is " + isConnecting);
        // A failed start is reported as a link change with state 6 on the kept device; the stored
        // address is not removed.
        if (!isConnecting) {
            connectedDevice.setState(6);
            for (CommandCallback listener : listeners) {
                listener.onConnectionChanged(connectedDevice);
            }
        }
    }

    @Override
    public void disconnectAndClearAutoConnectionAddress(String address) {
        // The address is cleared first, so the drop that disconnect causes fails the address check
        // and is not retried.
        clearAutoConnectionAddress();
        boolean ret = bleClient.disconnect(address);
        Logger.debug(TAG, "disconnect: " + address + " is " + ret);
    }

    @Override
    public void clearAutoConnectionAddress() {
        prefs.edit().remove("auto_connection_address").apply();
    }

    private String getAutoConnectionAddress() {
        return prefs.getString("auto_connection_address", null);
    }

    @Override
    public DeviceInformation getDeviceInformation(String address) {
        DeviceInfo info = deviceInfo;
        // Null until the 0x800D reply has arrived, and whenever the address is not the main device
        // in state 0.
        if (info == null || !btIsConnectedByAddress(address)) {
            return null;
        }
        DeviceInformation information = new DeviceInformation();
        information.setDeviceName(info.DeviceName);
        information.setMainVersion(info.MainVersion);
        information.setSubVersion(info.SubVersion);
        information.setProject(info.Project);
        return information;
    }

    @Override
    public boolean btIsConnectedByAddress(String address) {
        BleDevice current = connectedDevice;
        // State 0 counts as connected, and only the main device is tracked.
        return current != null && current.getState() == 0 && current.getAddress().equals(address);
    }

    @Override
    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    /**
     * Queues the write on the write thread; false when the device is not linked.
     */
    @Override
    public boolean sendData(String address, byte[] data) {
        // The check is made against BleManager2's linked addresses, not connectedDevice, and true
        // only means the write was queued.
        if (!bleClient.getConnectedAddresses().contains(address)) {
            Logger.error(TAG, "sendData: not connected " + address);
            return false;
        }
        // The write runs later on the write thread, and its result is dropped.
        writeHandler.post(() -> bleClient.writeData(address, serviceUuid, writeUuid, data));
        return true;
    }

    /**
     * Writes at once on the calling thread and returns the result.
     */
    public boolean sendDataWithResult(String address, byte[] data) {
        // Bypasses the write queue, so this write can overtake writes that sendData queued
        // earlier.
        return bleClient.writeData(address, serviceUuid, writeUuid, data);
    }

    /**
     * Sends an OTA control command (BleCommands.enterOtaChipN/leaveOtaChipN) to the device.
     */
    public boolean sendCommand(String address, byte[] params) {
        // Frame layout: 00 70, command 0x0A, 80, the payload length with its low byte first, then
        // the payload. Two params bytes make an 8-byte frame with length bytes 02 00.
        byte[] frame = new byte[6 + params.length];
        frame[0] = 0x00;
        frame[1] = 0x70;
        frame[2] = START_OTA_CMD;
        frame[3] = (byte) 0x80;
        frame[4] = (byte) params.length;
        frame[5] = (byte) (params.length >> 8);
        System.arraycopy(params, 0, frame, 6, params.length);
        return sendData(address, frame);
    }

    /**
     * Called after the device's features arrived: asks for its information (getDeviceInfo).
     */
    public void onFeatureReceived() {
        BleDevice current = connectedDevice;
        if (current != null) {
            // The reply comes as command 0x800D and is stored by the listener added in the
            // constructor. Nothing is sent while there is no main device.
            sendData(current.getAddress(), GET_UPDATE_INFO_CMD);
        }
    }

    public boolean isDataUuid(UUID uuid) {
        return notifyUuid.equals(uuid);
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public BleDevice getConnectedDevice() {
        return connectedDevice;
    }

    public BluetoothGatt getGatt() {
        return bleClient.getGatt(device);
    }

    @Override
    public boolean isOta() {
        return ota;
    }

    /**
     * Downloads the firmware that the last checkOta found, then updates the device with it.
     * Returns 0 when the update starts, 2 when it cannot (no device linked, an update running, or
     * no firmware found); its progress and end come as OTA events.
     */
    @Override
    public int startOta() {
        OtaManager otaManager = OtaManager.getInstance(appContext);
        BleDevice current = connectedDevice;
        // Refuses without changing any state when an update is running, when no main device is in
        // state 0, or when checkOta left neither file path.
        if (ota || current == null || current.getState() != 0 || (otaManager.getOtaPath() == null && otaManager.getBfuPath() == null)) {
            Logger.error(TAG, "startOta: cannot start");
            return OTA_FAILED;
        }
        // Set before the download, so a second call made during it is refused.
        ota = true;
        otaManager.downloadFirmware(new DownloadCallback() {
            // Guards against a second onSuccess starting the update twice.
            private boolean started;

            @Override
            public void onSuccess(String path) {
                if (!started) {
                    started = true;
                    // The update is started from the main thread, not from the thread that
                    // delivered the download result.
                    handler.post(() -> startFirmwareUpdate(otaManager));
                }
            }

            @Override
            public void onFail(Exception e) {
                Logger.error(TAG, "download firmware: " + e.getMessage());
                // -1 reports the failed download as the stop code, and notifyOtaError also clears
                // ota so startOta can be called again.
                notifyOtaError(-1);
            }
        });
        return OTA_STARTED;
    }

    /**
     * The .OTA/.bin file goes first (when the main version changed, or when it is the only file),
     * the .bfu file after it (when the sub version changed) or alone. Without a .bfu file and with
     * both versions changed, the .OTA/.bin file is sent twice (mode 2), once for each chip.
     */
    private void startFirmwareUpdate(OtaManager otaManager) {
        String otaPath = otaManager.getOtaPath();
        String bfuPath = otaManager.getBfuPath();
        // Example: with both files and a changed main version, the .OTA/.bin file goes first in
        // mode 1, and the .bfu waits only if the sub version also changed. With both files and an
        // unchanged main version, the JL update runs alone.
        if (otaPath != null && (otaManager.isMainVersionChanged() || bfuPath == null)) {
            int mode = bfuPath == null && otaManager.isMainVersionChanged() && otaManager.isSubVersionChanged() ? 2 : 1;
            pendingBfuPath = otaManager.isSubVersionChanged() ? bfuPath : null;
            otaDataHunter = otaHunter;
            // hasBinFile picks the .bin flow over the .OTA flow, and both report through
            // otaProgressListener.
            if (otaManager.hasBinFile) {
                otaHunter.startBa2Ota(otaPath, mode, otaProgressListener);
            } else {
                otaHunter.startActionOta(otaPath, mode, otaProgressListener);
            }
        } else {
            otaDataHunter = jlOtaHunter;
            jlOtaHunter.queryMandatoryUpdate(bfuPath);
        }
    }

    public void notifyOtaStarted(int type) {
        for (CommandCallback listener : listeners) {
            listener.onOtaStarted(connectedDevice, type);
        }
    }

    public void notifyOtaProgress(int type, double progress) {
        for (CommandCallback listener : listeners) {
            listener.onProgress(connectedDevice, type, progress);
        }
    }

    public void notifyOtaError(int code) {
        // Clearing ota and any waiting .bfu path allows the next startOta and stops notifications
        // from going to the OTA hunter.
        ota = false;
        pendingBfuPath = null;
        for (CommandCallback listener : listeners) {
            listener.onOtaStopped(connectedDevice, code);
        }
    }

    /**
     * Success is reported as code 0 through the same onOtaStopped call as errors. The waiting .bfu
     * path is not touched here; on the OtaHunter path, onStop calls this only when no .bfu is
     * waiting.
     */
    public void notifyOtaStopped() {
        ota = false;
        for (CommandCallback listener : listeners) {
            listener.onOtaStopped(connectedDevice, 0);
        }
    }
}
