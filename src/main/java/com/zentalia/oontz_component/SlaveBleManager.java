/*
 * Keeps one process-wide Bluetooth LE central that scans, keeps only devices whose advertisement
 * passes the checks in the scan callback, and tracks them through discovered, connecting,
 * connected and disconnected lists, telling registered CommandCallback listeners about each step.
 * BleManager2 does the radio work, and the adapter registered in the constructor turns its scan,
 * connection, MTU and notification callbacks into list moves and listener calls. InstructionHunter
 * parses incoming notifications on a reader thread, and outgoing writes run on a separate writer
 * thread. Addresses passed to connect are saved in shared preferences until disconnect removes
 * them.
 */
package com.zentalia.oontz_component;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.ParcelUuid;
import android.util.Log;

import app.log.Logger;

import com.zentalia.bluetooth_utils2.BleCallbackAdapter;
import com.zentalia.bluetooth_utils2.BleManager2;
import com.zentalia.lpvr.utils.HexUtil;
import com.zentalia.oontz_component.api.CommandCallback;
import com.zentalia.oontz_component.hunter.InstructionHunter;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

public class SlaveBleManager {
    @SuppressLint("StaticFieldLeak")
    private static SlaveBleManager instance;

    private final Context appContext;
    /**
     * Guards the four device lists. Lookups and list moves hold it, so any other holder sees a
     * move made inside one synchronized block as a whole.
     */
    private final Object lock = new Object();
    private SharedPreferences prefs;
    /**
     * Addresses passed to connect, saved under the key auto_connection_address. Disconnect removes
     * an address again, and each change writes back the whole set.
     */
    private Set<String> autoConnectAddresses;
    /**
     * Copy-on-write, so the Bluetooth callbacks can loop over the listeners while addListener runs
     * on another thread, without a lock.
     */
    private final List<CommandCallback> listeners = new CopyOnWriteArrayList<>();

    private Handler readHandler, writeHandler;
    private BleManager2 bleClient;
    private final InstructionHunter dataReceiver;
    /**
     * A device usually moves from discovered to connecting (connect), then to connected (state 0),
     * then to disconnected (any state other than 0 or 2). startScan empties the discovered and
     * disconnected lists.
     */
    private final ArrayList<BleDevice> discoveredDevices = new ArrayList<>();
    private final ArrayList<BleDevice> connectingDevices = new ArrayList<>();
    private final ArrayList<BleDevice> connectedDevices = new ArrayList<>();
    private final ArrayList<BleDevice> disconnectedDevices = new ArrayList<>();
    // oontz service uuid
    public final UUID serviceUuid = UUID.fromString(BleConstants.SERVICE_UUID);
    // 设备发送信息的的 uuid
    public final UUID notifyUuid = UUID.fromString(BleConstants.NOTIFY_UUID);
    private final UUID writeUuid = UUID.fromString(BleConstants.WRITE_UUID);
    private int mtu;
    //是否正在扫描
    private boolean scanning = false;
    /**
     * Holds the timed scan schedule built in startScan. stopScan, startScan and every scan result
     * clear it, which cancels any ticks still pending.
     */
    private CompositeDisposable scanSubscription = new CompositeDisposable();

    private SlaveBleManager(Context context) {
        this.appContext = context.getApplicationContext();

        //  用于存储需要自动连接的设备地址。
        prefs = context.getSharedPreferences("AutoConnectionMultiple", Context.MODE_PRIVATE);
        autoConnectAddresses = prefs.getStringSet("auto_connection_address", new HashSet<>());


        // Each HandlerThread runs the tasks posted to it one at a time in posting order. Reads
        // stay in order, writes stay in order, and neither blocks the other or the Bluetooth
        // callback thread.
        HandlerThread readHandlerThread = new HandlerThread("Multiple-ReaderThread:");
        readHandlerThread.start();

        HandlerThread writeHandlerThread = new HandlerThread("Multiple-WriteThread:");
        writeHandlerThread.start();

        readHandler = new Handler(readHandlerThread.getLooper());
        writeHandler = new Handler(writeHandlerThread.getLooper());

        // 扫描、连接设备、管理蓝牙通信
        bleClient = new BleManager2(context);
        bleClient.isConnected();

        // 蓝牙接收到的数据解析
        dataReceiver = new InstructionHunter(this);

        bleClient.addCallback(new BleCallbackAdapter() {
            @Override
            public void onScanResult(BluetoothDevice device, byte[] receivedPackage, int rssi) {
                scanning = false;
                scanSubscription.clear();
                String name;
                if (device == null || receivedPackage == null) {
                    return;
                }

                BleDevice discovered = new BleDevice(device);
                name = discovered.getName();
                discovered.setRssi(rssi);
                Log.v("SlaveBleManager", "onDiscoveryBle : ---->    name: " + name + " mac: " + discovered.getAddress());
                //检查对象是否已经存在于集合中
                if (discoveredDevices.contains(discovered)) {
                    // Duplicates are found through BleDevice equality. A device already in the
                    // list is not parsed or reported again, and its RSSI is not refreshed, until
                    // startScan clears the list.
                    return;
                }
                //  作为广播回调返回
                //  receivedPackage   len：表示數組的長度（不包括後面的len ），  ff:  表示廣播包的特定數據類型和結構 ， mac  ，設備類型，客戶id ，flag1，flag2
                if (receivedPackage.length <= 0) {
                    return;
                }
                // A working copy that the loop below cuts down; receivedPackage itself is left as
                // it was.
                byte[] willHandledPackage = Arrays.copyOfRange(receivedPackage, 0, receivedPackage.length);
                Log.v("SlaveBleManager", "name: " + name + "  receivedPackage：  " + HexUtil.encodeHexStr(receivedPackage, false));
                // The empty catch swallows any exception in the parsing, such as an index past the
                // end of a short structure, and the device is then neither stored nor reported.
                try {
                    int len;
                    int mfd;
                    // Walks advertising structures: byte 0 counts the bytes after it and byte 1 is
                    // the type. A zero length byte ends the loop, and a record with no 0xff
                    // structure before that point is still stored and reported. A record with no
                    // zero length byte ends up as an empty array, and reading index 0 then throws
                    // into the catch.
                    while ((willHandledPackage[0] & 0xff) > 0x00) {
                        len = willHandledPackage[0] & 0xff;
                        Log.v("SlaveBleManager", "len === " + len);
                        mfd = willHandledPackage[1] & 0xff;
                        if (mfd == 0xff) {
                            // Trims to this structure alone, len + 1 bytes, so the offsets below
                            // are inside it: 4 to 9 MAC, 10 and 11 device type, 12 and 13 customer
                            // id, 14 and 15 flags.
                            willHandledPackage = Arrays.copyOfRange(willHandledPackage, 0, len + 1);
                            String mac = HexUtil.encodeHexStr(Arrays.copyOfRange(willHandledPackage, 4, 10), false);
                            discovered.setMac(mac);
                            Log.v("SlaveBleManager", "mac：  " + mac);
                            // Little-endian: 0x34 at offset 10 and 0x12 at offset 11 give device
                            // type 0x1234.
                            mfd = ((willHandledPackage[11] & 0xff) << 8) | (willHandledPackage[10] & 0xff);
                            discovered.setDeviceType(mfd);
                            int customId = len == 0x09 && name.startsWith("OontZ")
                                    ? 30
                                    : ((willHandledPackage[13] & 0xff) << 8) | (willHandledPackage[12] & 0xff);
                            discovered.setCustomerId(customId);

                            // Only a 0x0F-length structure (16 bytes, flags at 14 and 15) can
                            // reach the list; any other length returns below. Flags 00 05 break
                            // out and the device is stored, while flags 01 00 or 00 01 return and
                            // the device is dropped.
                            if (len == 0x0F) {
                                int flag1 = willHandledPackage[14] & 0xff;
                                int flag2 = willHandledPackage[15] & 0xff;
                                discovered.setFlag1(flag1);
                                discovered.setFlag2(flag2);
                                boolean canConnect = (flag1 == 0x00) && (flag2 == 0x00 || flag2 == 0x05 || flag2 == 0x06);
                                if (canConnect) {
                                    break;
                                }
                            }
                            return;
                        } else {
                            // Skips a structure of another type together with its length byte. For
                            // 02 01 06, len becomes 3 and the next structure moves to index 0.
                            len = len + 1;
                            willHandledPackage = Arrays.copyOfRange(willHandledPackage, len, willHandledPackage.length);
                        }
                    }

                    // Stored under the lock, then reported outside it, so listener code runs
                    // without holding the lock.
                    synchronized (lock) {
                        //添加到已发现的设备列表中
                        discoveredDevices.add(discovered);
                    }
                    //      listeners是用来监听蓝牙状态的监听器列表
                    for (CommandCallback listener : listeners) {
                        listener.onDeviceFound(discovered);
                    }
                } catch (Exception e) {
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
            public void onMtuChanged(BluetoothDevice device, int mtu) {
                Log.i("SlaveBleManager", device.getName() + " 修改MTU： " + mtu);
                SlaveBleManager.this.mtu = mtu;
                for (CommandCallback listener : listeners) {
                    listener.onMtuChanged(mtu);
                }
            }

            @Override
            //  处理设备连接状态变化的逻辑
            public void onConnectionStateChanged(BluetoothDevice device, int state) {
                Logger.debug("SlaveBleManager", device.getName() + " onBleConnection :  " + state);
                BleDevice dev;
                // For states 0 and 2, only devices in the connecting list are reported. Events for
                // an address that never went through connect reach no listener.
                switch (state) {
                    case 0:
                        // 连接成功，移入已连接列表
                        dev = getConnectingBleDevice(device.getAddress());
                        if (dev != null) {
                            dev.setState(state);
                            synchronized (lock) {
                                connectingDevices.remove(dev);
                                connectedDevices.add(dev);
                            }
                            for (CommandCallback listener : listeners) {
                                listener.onConnectionChanged(dev);
                            }
                        }
                        break;
                    // State 2 only records the new state; the device stays in the connecting list.
                    case 2:
                        dev = getConnectingBleDevice(device.getAddress());
                        if (dev != null) {
                            dev.setState(state);
                            for (CommandCallback listener : listeners) {
                                listener.onConnectionChanged(dev);
                            }
                        }
                        break;
                    // Any other state moves a connected device to the disconnected list, where
                    // connect can pick it up again. A device that is still connecting only gets
                    // the new state and stays in the connecting list.
                    default:
                        boolean isMainDisconnect = false;
                        dev = getConnectedBleDevice(device.getAddress());
                        Logger.debug("SlaveBleManager", "getConnectedBleDevice " + dev);
                        if (dev != null) {
                            // main device disconnected.
                            isMainDisconnect = true;
                        } else {
                            dev = getConnectingBleDevice(device.getAddress());
                            Logger.debug("SlaveBleManager", "getConnectingBleDevice " + dev);
                        }
                        if (dev != null) {
                            dev.setState(state);
                            if (isMainDisconnect) {
                                synchronized (lock) {
                                    disconnectedDevices.add(dev);
                                    connectedDevices.remove(dev);
                                }
                            }
                            for (CommandCallback listener : listeners) {
                                listener.onConnectionChanged(dev);
                            }
                        }
                        break;
                }
            }

            //  收到特定读取（read）操作的返回数据时执行相应的处理逻辑
            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, UUID char_uuid, int state) {
                Logger.info("SlaveBleManager", char_uuid.toString() + "  state = " + state);
            }

            /**
             * 特征变化
             * @param device 设备
             * @param serviceUuid 服务 uuid
             * @param characterUuid 特征 uuid
             * @param data 数据
             */
            @Override
            public void onCharacteristicChanged(BluetoothDevice device, UUID serviceUuid, UUID characterUuid, byte[] data) {
                // Parsing moves to the reader thread, so notifications are handled one at a time
                // in the order they arrive.
                readHandler.post(() -> {
                    Log.v("SlaveBleManager", "mReceiveDataHandler run: 开始处理接收到数据: \n" + HexUtil.encodeHexStr(data));
                    dataReceiver.onDataReceived(device, serviceUuid, characterUuid, data);
                });
            }
        });
    }

    /**
     * These lookups return the first entry with that address, or null when there is none. They
     * hold the lock that the Bluetooth callbacks hold while they move devices between the lists.
     */
    private BleDevice getConnectedBleDevice(String address) {
        synchronized (lock) {
            for (BleDevice dev : connectedDevices) {
                if (dev.getAddress().equals(address)) {
                    return dev;
                }
            }
            return null;
        }
    }

    private BleDevice getConnectingBleDevice(String address) {
        synchronized (lock) {
            for (BleDevice dev : connectingDevices) {
                if (dev.getAddress().equals(address)) {
                    return dev;
                }
            }
            return null;
        }
    }

    private BleDevice getDisconnectedBleDevice(String address) {
        synchronized (lock) {
            for (BleDevice dev : disconnectedDevices) {
                if (dev.getAddress().equals(address)) {
                    return dev;
                }
            }
            return null;
        }
    }

    private BleDevice getDiscoveredDevice(String address) {
        synchronized (lock) {
            for (BleDevice dev : discoveredDevices) {
                if (dev.getAddress().equals(address)) {
                    return dev;
                }
            }
            return null;
        }
    }

    /**
     * Disconnects and drops the address from the auto-connect set. The device's list entry is
     * moved later by the state callback, not here.
     */
    public void disconnect(String address) {
        boolean ret = bleClient.disconnect(address);
        Logger.debug("SlaveBleManager", "disconnect: " + address + " is " + ret);
        if (autoConnectAddresses.contains(address)) {
            autoConnectAddresses.remove(address);
            // clear() empties the whole preferences file before the set is written back, so this
            // key is the only one the file keeps.
            prefs.edit()
                    .clear()
                    .putStringSet("auto_connection_address", autoConnectAddresses)
                    .apply();
        }
    }

    //  单例模式获取 SlaveBleManager 的实例，线程安全
    static SlaveBleManager getInstance(Context context) {
        // Only the first call builds the instance and keeps the application context of its
        // argument; the context given to later calls is ignored.
        if (instance == null) {
            synchronized (SlaveBleManager.class) {
                if (instance == null) {
                    instance = new SlaveBleManager(context);
                }
            }
        }
        return instance;
    }

    // 获取 listeners 列表
    public List<CommandCallback> getListeners() {
        // Returns the live list, not a copy, so adding through it skips the duplicate check in
        // addListener.
        return this.listeners;
    }

    /**
     * Restarts scanning from a fresh state. It stops any scan in progress, resets the service
     * filters, forgets earlier discoveries, sets up a 20-second on/off schedule and tells
     * listeners again about devices that are already connected.
     */
    void startScan() {
        if (bleClient.isScanning()) {
            bleClient.stopScan();
        }

        bleClient.clearServiceFilters();
        for (String service : BleConstants.SCAN_FILTER_UUIDS) {
            bleClient.setServiceFilter(ParcelUuid.fromString(service));
        }

        synchronized (lock) {
            // Cleared so every device in range is reported again. A disconnected device dropped
            // here can be connected only through its new discovered entry.
            discoveredDevices.clear();
            disconnectedDevices.clear();
        }
        Logger.debug("SlaveBleManager", "start scan mConnectedDevices : " + connectedDevices.size());
        BluetoothManager bluetoothManager = (BluetoothManager) appContext.getSystemService(Context.BLUETOOTH_SERVICE);
        // From Android 12 (API 31, S) on, getConnectedDevices needs BLUETOOTH_CONNECT. The call
        // only feeds a log line and is skipped without the permission.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || androidx.core.content.ContextCompat.checkSelfPermission(appContext, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
            Logger.debug("SlaveBleManager", "start scan bluetoothManager getConnectedDevices: " + bluetoothManager.getConnectedDevices(BluetoothProfile.GATT));
        }
        // intervalRange(0, 20, 1, 1) emits ticks 0 to 19, the first after 1 s and then one each
        // second, so tick n arrives at n + 1 s. The scan starts at tick 1 (2 s), stops at ticks 7,
        // 12 and 17 and restarts at 8, 13 and 18, giving windows of about 5 s with 1 s gaps.
        // Nothing in the schedule stops the scan that tick 18 starts.
        scanSubscription.clear();
        scanSubscription.add(
                Observable.intervalRange(0L, 20L, 1L, 1L, TimeUnit.SECONDS, Schedulers.computation())
                        .subscribe((Long intervalRange) -> {
                            Logger.debug("SlaveBleManager", "scan intervalRange: " + intervalRange);
                            if (intervalRange == 1L) {
                                // start to discover ble device..
                                boolean isStartScan = bleClient.startScan(-1);
                                scanning = true;
                                Logger.debug("SlaveBleManager", "startScan is " + isStartScan);
                            } else if (intervalRange.longValue() == 7L || intervalRange.longValue() == 12L || intervalRange.longValue() == 17L) {
                                if (scanning && bleClient.isScanning()) {
                                    // stop discover ble device..
                                    bleClient.stopScan();
                                }
                            } else if (intervalRange.longValue() == 8L || intervalRange.longValue() == 13L || intervalRange.longValue() == 18L) {
                                // restart scanning again..
                                if (scanning) {
                                    // Restarts only while scanning is still true. Once
                                    // onScanResult has set it to false, the remaining ticks do
                                    // nothing.
                                    bleClient.startScan(-1);
                                    Logger.debug("SlaveBleManager", "startScan after seconds: " + intervalRange);
                                }
                            }
                        }));

        // Connected devices are not in the cleared lists, so listeners are told about them again
        // here, reading from the copy that getConnectedDevices returns.
        for (BleDevice dev : getConnectedDevices()) {
            for (CommandCallback listener : listeners) {
                listener.onConnectionChanged(dev);
            }
        }
    }

    void stopScan() {
        boolean isScanning = bleClient.stopScan();
        Logger.debug("SlaveBleManager", "stopScan is " + isScanning);
        // Clearing the subscription cancels the remaining ticks, so no later tick restarts the
        // scan.
        scanSubscription.clear();
    }

    //将一个回调监听器（CommandCallback）添加到管理器中
    public void addListener(CommandCallback listener) {
        // The listener's equals decides what counts as a duplicate.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
            Log.i("SlaveBleManager", "addListener  --------");
        }
    }

    // 发送蓝牙数据
    void sendData(String address, byte[] nativeData) {
        Log.i("SlaveBleManager", "sendData: " + address + " |  " + HexUtil.encodeHexStr(nativeData));
        // Logged on the calling thread, while the write runs on the writer thread. Writes
        // therefore go out in call order, and this method returns before any write result.
        writeHandler.post(() -> {
            bleClient.writeData(address, serviceUuid, writeUuid, nativeData);
        });
    }

    //获取已经连接设备
    ArrayList<BleDevice> getConnectedDevices() {
        // Returns a copy, taken under the lock, since the Bluetooth callbacks change the list.
        synchronized (lock) {
            return new ArrayList<>(connectedDevices);
        }
    }

    //连接设备
    public void connect(String address) {
        Logger.debug("SlaveBleManager", "connect: " + address + " ...");
        BleDevice dev = getDiscoveredDevice(address);
        BleDevice connectingDev = getConnectingBleDevice(address);

        // A device found by the scan goes into the connecting list, replacing any stale connecting
        // entry with the same address, and leaves the discovered list.
        if(dev != null){
            synchronized (lock) {
                if(connectingDev != null){
                    connectingDevices.remove(connectingDev);
                }
                connectingDevices.add(dev);

                discoveredDevices.remove(dev);
            }
        } else if (connectingDev == null) {
            // With no discovered or connecting entry, a disconnected entry is reused. It is added
            // to the connecting list without being removed from the disconnected one.
            dev = getDisconnectedBleDevice(address);
            if (dev != null) {
                synchronized (lock) {
                    connectingDevices.add(dev);
                }
            }
        }

        // Called even when no list holds the address. The connection callbacks then find no
        // device, and listeners hear nothing about it.
        boolean isConnecting = bleClient.connect(address);
        Logger.debug("SlaveBleManager", "connect: " + address + " is " + isConnecting);

        // Saved so the set outlives the process; apply() writes it in the background.
        if (!autoConnectAddresses.contains(address)) {
            autoConnectAddresses.add(address);
            prefs.edit()
                    .clear()
                    .putStringSet("auto_connection_address", autoConnectAddresses)
                    .apply();
        }
    }

    /**
     * Entries leave the connected list only when the state callback reports the disconnect, which
     * can come before disconnect returns, so the loop walks a copy.
     */
    void disconnectAll() {
        for (BleDevice dev : getConnectedDevices()) {
            boolean ret = bleClient.disconnect(dev.getAddress());
            Logger.debug("SlaveBleManager", "disconnectAll: " + dev.getAddress() + " is " + ret);
        }
    }
}
