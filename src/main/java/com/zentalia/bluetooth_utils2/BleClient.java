/*
 * Keeps one BluetoothGatt per address and walks each new link through a fixed order: connect,
 * service discovery, an MTU request, then one CCCD write at a time. Only when that queue is empty
 * is the address marked ready and state 0 reported. The scan and GATT callbacks fan every event
 * out to the shared callback list. writeData, onCharacteristicWrite and the disconnect path share
 * one writing flag under writeLock, so at most one characteristic write is outstanding across all
 * devices. A lost link drops the address from every map and releases that flag.
 */
package com.zentalia.bluetooth_utils2;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import app.log.Logger;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * BLE central behind BleManager2: LE discovery, one GATT link per address, writes and
 * notifications. Events reach each BleCallbackAdapter as: onScanResult(device, advertisement,
 * rssi) per scan result, onScanStateChanged(true/false) when discovery starts/stops,
 * onConnectionStateChanged(device, state) with 2 = connecting, 0 = connected with notifications
 * on, 1 = link lost, 6 = link failed before it was ready, onMtuChanged(device, mtu) when the MTU
 * changes (mtu is the usable payload, ATT MTU - 3) and onCharacteristicChanged per notification.
 */
@SuppressLint("MissingPermission")
public class BleClient {
    private static final String TAG = "BleClient";
    // Client Characteristic Configuration descriptor
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Milliseconds writeData waits for the previous write to be acknowledged; after that it writes
     * anyway.
     */
    private static final long WRITE_TIMEOUT = 1000;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write, so GATT callbacks can iterate the list while addCallback changes it.
     */
    private final List<BleCallbackAdapter> callbacks = new CopyOnWriteArrayList<>();
    private final List<ScanFilter> filters = new ArrayList<>();
    /**
     * A link is held here from connectGatt until its disconnect, before and after it is ready.
     */
    private final Map<String, BluetoothGatt> gatts = new ConcurrentHashMap<>();
    /**
     * Addresses whose notification setup has finished; isConnected, getConnectedAddresses,
     * writeData and setMtu rely on it.
     */
    private final Set<String> readyAddresses = ConcurrentHashMap.newKeySet();
    /**
     * A key here means the address is still in notification setup; its queue holds the
     * characteristics whose CCCD is yet to be written.
     */
    private final Map<String, Deque<BluetoothGattCharacteristic>> pendingNotifications = new ConcurrentHashMap<>();
    private final Object writeLock = new Object();
    /**
     * Guarded by writeLock; true from a started writeCharacteristic until its
     * onCharacteristicWrite or a lost link.
     */
    private boolean writing;
    private volatile boolean scanning;
    /**
     * Requested ATT MTU; listeners get the payload size, e.g. 512 - 3 = 509.
     */
    private int mtu = 512;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // Listeners get null when the result has no scan record.
            byte[] record = result.getScanRecord() == null ? null : result.getScanRecord().getBytes();
            for (BleCallbackAdapter callback : callbacks) {
                callback.onScanResult(result.getDevice(), record, result.getRssi());
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            Logger.error(TAG, "onScanFailed: " + errorCode);
            // Reset so a later stopScan reports that nothing was running.
            scanning = false;
            for (BleCallbackAdapter callback : callbacks) {
                callback.onScanStateChanged(false);
            }
        }
    };

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            String address = gatt.getDevice().getAddress();
            Logger.debug(TAG, address + " onConnectionStateChange status: " + status + " newState: " + newState);
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                // ready (state 0) once the services are known and the notifications are on
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                // Tells a lost ready link (1) from a link that failed during setup (6).
                boolean wasReady = readyAddresses.remove(address);
                pendingNotifications.remove(address);
                // Removes only if the map still holds this gatt, so a late callback from a link
                // that connect already replaced cannot close the new one.
                if (gatts.remove(address, gatt)) {
                    gatt.close();
                }
                // Wakes a writer waiting in writeData instead of letting it sit out the timeout.
                synchronized (writeLock) {
                    writing = false;
                    writeLock.notifyAll();
                }
                notifyState(gatt.getDevice(), wasReady ? 1 : 6);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Every characteristic in every service that can notify or indicate is queued for its
            // CCCD write.
            Deque<BluetoothGattCharacteristic> queue = new ArrayDeque<>();
            for (BluetoothGattService service : gatt.getServices()) {
                for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                    if ((characteristic.getProperties() & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0) {
                        queue.add(characteristic);
                    }
                }
            }
            pendingNotifications.put(gatt.getDevice().getAddress(), queue);
            // the notifications are switched on after the MTU exchange, or at once if it can't start
            if (!gatt.requestMtu(mtu)) {
                enableNextNotification(gatt);
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            // A failed exchange is not reported, but setup still goes on.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                for (BleCallbackAdapter callback : callbacks) {
                    callback.onMtuChanged(gatt.getDevice(), mtu - 3);
                }
            }
            // Only during setup; an MTU change that setMtu asks for on a ready link only reaches
            // the listeners.
            if (pendingNotifications.containsKey(gatt.getDevice().getAddress())) {
                enableNextNotification(gatt);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // The status is ignored; any completion moves on to the next queued characteristic.
            enableNextNotification(gatt);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Any completion, successful or not, frees the slot for the next writeData.
            synchronized (writeLock) {
                writing = false;
                writeLock.notifyAll();
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            for (BleCallbackAdapter callback : callbacks) {
                callback.onCharacteristicRead(gatt, characteristic.getUuid(), status);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            for (BleCallbackAdapter callback : callbacks) {
                callback.onCharacteristicChanged(gatt.getDevice(), characteristic.getService().getUuid(), characteristic.getUuid(), value);
            }
        }

        // before Android 13 only this form is called
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Listeners get a copy, not the characteristic's own value array.
            onCharacteristicChanged(gatt, characteristic, characteristic.getValue().clone());
        }
    };

    public BleClient(Context context) {
        // The application context is kept, so the client does not hold an Activity.
        this.context = context.getApplicationContext();
    }

    /**
     * The adapter is looked up at each use, as BleController does, not kept from construction.
     */
    private BluetoothAdapter getAdapter() {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager == null ? null : manager.getAdapter();
    }

    /**
     * Starts LE discovery with the service filters set so far. A timeout above 0 stops it after
     * that many milliseconds; -1 lets it run until stopScan stops it.
     */
    public boolean startScan(long timeout) {
        BluetoothAdapter adapter = getAdapter();
        BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (scanner == null) {
            return false;
        }
        try {
            // The filters are copied, so later filter changes do not touch a running scan; an
            // empty list reports every device.
            scanner.startScan(new ArrayList<>(filters), new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), scanCallback);
        } catch (SecurityException e) {
            Logger.error(TAG, "startScan: " + e.getMessage());
            return false;
        }
        scanning = true;
        for (BleCallbackAdapter callback : callbacks) {
            callback.onScanStateChanged(true);
        }
        // A timeout of 0 or below posts no stop.
        if (timeout > 0) {
            handler.postDelayed(this::stopScan, timeout);
        }
        return true;
    }

    /**
     * Clears the service filters, before a new set is given to setServiceFilter.
     */
    public void clearServiceFilters() {
        filters.clear();
    }

    public boolean isConnected() {
        return !readyAddresses.isEmpty();
    }

    public ArrayList<String> getConnectedAddresses() {
        return new ArrayList<>(readyAddresses);
    }

    public boolean isScanning() {
        return scanning;
    }

    /**
     * Stops LE discovery; returns whether one was running.
     */
    public boolean stopScan() {
        BluetoothAdapter adapter = getAdapter();
        BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        // False while no scan is flagged, even if the scanner is there.
        if (!scanning || scanner == null) {
            return false;
        }
        try {
            scanner.stopScan(scanCallback);
        } catch (SecurityException e) {
            Logger.error(TAG, "stopScan: " + e.getMessage());
        }
        // Cleared and reported even when stopScan threw.
        scanning = false;
        for (BleCallbackAdapter callback : callbacks) {
            callback.onScanStateChanged(false);
        }
        return true;
    }

    /**
     * Adds one service to look for; a device that advertises any of them is reported.
     */
    public void setServiceFilter(ParcelUuid serviceFilter) {
        filters.add(new ScanFilter.Builder().setServiceUuid(serviceFilter).build());
    }

    public boolean disconnect(String deviceAddress) {
        BluetoothGatt gatt = gatts.get(deviceAddress);
        if (gatt == null) {
            return false;
        }
        // Only asks for the disconnect; the cleanup and the state report come in
        // onConnectionStateChange.
        gatt.disconnect();
        return true;
    }

    public void release() {
        stopScan();
        // Links are closed at once, so no state change is reported for them.
        for (BluetoothGatt gatt : gatts.values()) {
            gatt.disconnect();
            gatt.close();
        }
        gatts.clear();
        readyAddresses.clear();
        pendingNotifications.clear();
    }

    /**
     * Opens a link; its progress comes as onConnectionStateChanged. An address already connected
     * is reported connected again.
     */
    public boolean connect(String deviceAddress) {
        BluetoothAdapter adapter = getAdapter();
        if (adapter == null || !BluetoothAdapter.checkBluetoothAddress(deviceAddress)) {
            return false;
        }
        BluetoothDevice device = adapter.getRemoteDevice(deviceAddress);
        // A ready link is not reopened; state 0 is reported again.
        if (readyAddresses.contains(deviceAddress)) {
            notifyState(device, 0);
            return true;
        }
        // A link still in setup for this address is closed first; being out of the map, its late
        // callbacks cannot remove the new link.
        BluetoothGatt old = gatts.remove(deviceAddress);
        if (old != null) {
            old.close();
        }
        BluetoothGatt gatt;
        try {
            // autoConnect false makes a direct attempt, over LE only.
            gatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        } catch (SecurityException e) {
            Logger.error(TAG, "connect: " + e.getMessage());
            return false;
        }
        if (gatt == null) {
            return false;
        }
        gatts.put(deviceAddress, gatt);
        notifyState(device, 2);
        return true;
    }

    /**
     * Writes to a connected device, one write at a time: waits up to a second for the previous
     * write to be acknowledged.
     */
    public boolean writeData(String address, UUID service, UUID character, byte[] data) {
        // Unknown, not-ready, or missing service or characteristic returns false without touching
        // the writing flag.
        BluetoothGatt gatt = readyAddresses.contains(address) ? gatts.get(address) : null;
        BluetoothGattService gattService = gatt == null ? null : gatt.getService(service);
        BluetoothGattCharacteristic characteristic = gattService == null ? null : gattService.getCharacteristic(character);
        if (characteristic == null) {
            return false;
        }
        synchronized (writeLock) {
            // E.g. at time 0, end is 1000: the loop waits for the remainder of the time until the
            // flag clears or 1000 is reached; at least 1 ms, as wait(0) would wait without end.
            long end = System.currentTimeMillis() + WRITE_TIMEOUT;
            while (writing && System.currentTimeMillis() < end) {
                try {
                    writeLock.wait(Math.max(1, end - System.currentTimeMillis()));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
            // Set even when the wait timed out with the previous write unacknowledged.
            writing = true;
            characteristic.setValue(data);
            characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            boolean written = gatt.writeCharacteristic(characteristic);
            // A write that could not start frees the slot at once.
            if (!written) {
                writing = false;
            }
            return written;
        }
    }

    public boolean addCallback(BleCallbackAdapter bleCallback) {
        if (callbacks.contains(bleCallback)) {
            return false;
        }
        return callbacks.add(bleCallback);
    }

    public BluetoothGatt getGatt(String address) {
        return gatts.get(address);
    }

    /**
     * The MTU asked for on each new link, and now on the links that are up.
     */
    public void setMtu(int mtu) {
        // Kept for new links; ready links get a new request, whose result only reaches the
        // listeners through onMtuChanged.
        this.mtu = mtu;
        for (String address : readyAddresses) {
            BluetoothGatt gatt = gatts.get(address);
            if (gatt != null) {
                gatt.requestMtu(mtu);
            }
        }
    }

    private void enableNextNotification(BluetoothGatt gatt) {
        String address = gatt.getDevice().getAddress();
        Deque<BluetoothGattCharacteristic> queue = pendingNotifications.get(address);
        if (queue == null) {
            return;
        }
        BluetoothGattCharacteristic characteristic;
        // A characteristic without a CCCD, or whose descriptor write cannot start, gets only the
        // local enable, and the loop goes on to the next.
        while ((characteristic = queue.poll()) != null) {
            gatt.setCharacteristicNotification(characteristic, true);
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CCCD);
            if (descriptor != null) {
                // Notification is chosen over indication when both are offered.
                descriptor.setValue((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0
                        ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                if (gatt.writeDescriptor(descriptor)) {
                    // goes on in onDescriptorWrite
                    return;
                }
            }
        }
        // remove returns non-null only once, so state 0 is reported once per setup; a link lost
        // mid-setup has no entry and is not marked ready.
        if (pendingNotifications.remove(address) != null) {
            readyAddresses.add(address);
            notifyState(gatt.getDevice(), 0);
        }
    }

    private void notifyState(BluetoothDevice device, int state) {
        for (BleCallbackAdapter callback : callbacks) {
            callback.onConnectionStateChanged(device, state);
        }
    }
}
