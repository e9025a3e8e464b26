package com.zentalia.lpvr.blelib.manager;

import android.Manifest;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zentalia.lpvr.avslib.LPAVSManager;
import com.zentalia.lpvr.blelib.instruction.InstructionConstants;
import com.zentalia.lpvr.blelib.ota.BESOtaManager;
import com.zentalia.lpvr.blelib.ota.BKOtaManager;
import com.zentalia.lpvr.blelib.ota.LPAVSOTAManager;
import com.zentalia.lpvr.lpvrbean.BaseDevice;
import com.zentalia.lpvr.lpvrbean.DeviceInformation;
import com.zentalia.lpvr.lpvrlistener.AVSDebugListener;
import com.zentalia.lpvr.lpvrlistener.DeviceListener;
import com.zentalia.lpvr.utils.GsonCore;

import app.log.Logger;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base of the Bluetooth transports. It keeps the link state (0 connected, 1 not connected,
 * 2 connecting, 3 invalid, 4 no Bluetooth, 5 Bluetooth off, 6 connect timeout) and sends each change
 * as the local broadcast ACTION_STATE_CHANGED with the extra BT_STATE. Incoming bytes are joined into
 * frames [cmd][0x80][len lo][len hi][payload] and handed to the OTA manager, the device information
 * and the device listeners.
 */
public abstract class LPAVSBTManager {
    public static final String ACTION_STATE_CHANGED = "com.zentalia.LPVSBTManagerStateChangeNotify";
    public static final String BT_STATE = "com.zentalia.lpvr.blelib.manager.BT_STATE";
    /**
     * Handler message of the connect timeout. SppManager.disconnect removes it too.
     */
    protected static final int MSG_CONNECT_TIMEOUT = 999;
    private static final long CONNECT_TIMEOUT = 15 * 1000;
    private static final long RECONNECT_DELAY = 2 * 1000;
    /**
     * Frame commands of the replies the device sends: 0xA1 carries BES/BK OTA replies (the wrapper
     * BESOtaManager and BKOtaManager send), 0x33 DSP OTA replies (the wrapper SA3OtaManager sends),
     * and a frame whose second byte is 0x10 instead of 0x80 is an MCU reply (the marker of the MCU
     * frames passed through by BLEPass). The device information reply answers readVersionCommand
     * with the same command and sub-command, followed by the information as JSON text.
     */
    private static final byte FRAME_OTA = (byte) 0xA1;
    private static final byte FRAME_DSP_OTA = 0x33;
    private static final byte FRAME_MCU_MARK = 0x10;

    protected final Context context;
    protected Handler handler;
    protected BluetoothAdapter bluetoothAdapter;
    protected BluetoothA2dp bluetoothA2dp;
    protected BaseDevice currentDevice;
    protected volatile boolean disconnectRequested;
    protected final List<DeviceListener> deviceListeners = new CopyOnWriteArrayList<>();
    protected final List<BaseDevice> scannedDevices = new CopyOnWriteArrayList<>();
    /**
     * Starts as 1 (not connected). The constructor may set 4 or 5 directly, with no broadcast.
     */
    private volatile int state = 1;
    private DeviceInformation deviceInformation;
    private LPAVSOTAManager lpavsotaManager;
    private final ByteArrayOutputStream frameBuffer = new ByteArrayOutputStream();

    private final Runnable reconnect = new Runnable() {
        @Override
        public void run() {
            // Checked again when it runs: in the 2 s delay, a disconnect may have been asked for
            // or another connect started.
            if (currentDevice != null && currentDevice.isIdle() && !disconnectRequested) {
                Logger.info("LPAVSBTManager", "reconnect " + currentDevice.getAddress());
                connect(currentDevice);
            }
        }
    };

    public LPAVSBTManager(Context context) {
        this.context = context;
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == MSG_CONNECT_TIMEOUT) {
                    // The timeout state stays until the next connect call resets it.
                    Logger.error("LPAVSBTManager", "connect timeout");
                    notifyState(6);
                    onDisconnect();
                }
                super.handleMessage(msg);
            }
        };
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            state = 4;
        } else if (!bluetoothAdapter.isEnabled()) {
            state = 5;
        }
        // BES is the default until the device information names the chip.
        lpavsotaManager = new BESOtaManager(context, this);
        if (bluetoothAdapter != null) {
            // The A2DP proxy lists the devices connected for audio. A scan starts once it is there,
            // posted so that the subclass is fully built first.
            bluetoothAdapter.getProfileProxy(context, new BluetoothProfile.ServiceListener() {
                @Override
                public void onServiceConnected(int profile, BluetoothProfile proxy) {
                    bluetoothA2dp = (BluetoothA2dp) proxy;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            startScan();
                        }
                    });
                }

                @Override
                public void onServiceDisconnected(int profile) {
                    bluetoothA2dp = null;
                }
            }, BluetoothProfile.A2DP);
        }
    }

    public abstract void connect(BaseDevice device);

    public abstract void disconnect();

    public abstract void sendData(byte[] data);

    public abstract void startScan();

    public abstract void stopScan();

    protected void onDisconnect() {
    }

    public int getState() {
        return state;
    }

    protected void notifyState(int state) {
        this.state = state;
        Logger.info("LPAVSBTManager", "notifyState " + state);
        Intent intent = new Intent(ACTION_STATE_CHANGED);
        intent.putExtra(BT_STATE, state);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public void registerListener(DeviceListener listener) {
        // A listener added twice still gets each event once.
        if (listener != null && !deviceListeners.contains(listener)) {
            deviceListeners.add(listener);
        }
    }

    /**
     * Registers the subclass's receiver for discovery results and headset events.
     */
    protected void registerScanReceiver(BroadcastReceiver receiver) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction("android.bluetooth.headset.action.VENDOR_SPECIFIC_HEADSET_EVENT");
        context.registerReceiver(receiver, filter);
    }

    /**
     * Called by BaseDevice on the UI thread with the device's previous and new state (2561 idle,
     * 2562 connecting, 2563 connected).
     */
    public void onDeviceConnectStateChange(int previousState, int currentState) {
        Logger.info("LPAVSBTManager", "onDeviceConnectStateChange " + previousState + " -> " + currentState);
        switch (currentState) {
            case BaseDevice.STATE_CONNECTING:
                // Any earlier timeout is removed first, so each connect attempt gets a fresh 15 s
                // and only one timeout is pending.
                handler.removeMessages(MSG_CONNECT_TIMEOUT);
                handler.sendEmptyMessageDelayed(MSG_CONNECT_TIMEOUT, CONNECT_TIMEOUT);
                notifyState(2);
                break;
            case BaseDevice.STATE_CONNECTED:
                handler.removeMessages(MSG_CONNECT_TIMEOUT);
                notifyState(0);
                onDeviceConnected();
                break;
            default:
                handler.removeMessages(MSG_CONNECT_TIMEOUT);
                // A timeout state set by the handler is not replaced by "not connected".
                if (state != 6) {
                    notifyState(1);
                }
                // Only a link that had been connected counts as lost. A failed attempt neither
                // tells LPAVSManager nor schedules a reconnect.
                if (previousState == BaseDevice.STATE_CONNECTED) {
                    onDeviceLost();
                }
                break;
        }
        for (DeviceListener listener : deviceListeners) {
            listener.onStateChanged(currentDevice);
        }
    }

    /**
     * Starts a new device information from the link and asks the device for the rest.
     */
    private void onDeviceConnected() {
        // Bytes left from before this connection must not be joined to its first frame.
        synchronized (frameBuffer) {
            frameBuffer.reset();
        }
        deviceInformation = new DeviceInformation();
        deviceInformation.setDeviceName(currentDevice.getName());
        deviceInformation.setMac(currentDevice.getAddress());
        // Asked once the connected state has gone out, so that the OTA callback, which is attached
        // on that state, is there when the information starts the OTA check.
        handler.post(() -> sendData(InstructionConstants.readVersionCommand));
        LPAVSManager.getInstance().deviceConnectSucceeded();
    }

    /**
     * The link dropped after being connected. Unless a disconnect was asked for, one reconnect is
     * tried.
     */
    private void onDeviceLost() {
        if (lpavsotaManager != null) {
            lpavsotaManager.deviceDisconnect();
        }
        LPAVSManager.getInstance().deviceDisconnect();
        if (!disconnectRequested && currentDevice != null) {
            // Removed first, so repeated losses leave one pending reconnect.
            handler.removeCallbacks(reconnect);
            handler.postDelayed(reconnect, RECONNECT_DELAY);
        }
    }

    protected void prepareDisconnect() {
        handler.removeMessages(MSG_CONNECT_TIMEOUT);
        handler.removeCallbacks(reconnect);
        synchronized (frameBuffer) {
            frameBuffer.reset();
        }
    }

    /**
     * Reports a found device to the listeners. A device that is connected for audio is the speaker
     * in use, so it is connected when no other device is busy.
     */
    protected void notifyDeviceFound(BaseDevice device) {
        for (DeviceListener listener : deviceListeners) {
            listener.onFound(device);
        }
        // On Android 12 and later, getConnectedDevices needs BLUETOOTH_CONNECT, so the permission
        // check comes before it.
        if (bluetoothA2dp != null && checkBluetoothPermission()
                && bluetoothA2dp.getConnectedDevices().contains(device.getBluetoothDevice())
                && (currentDevice == null || currentDevice.isIdle())) {
            connect(device);
        }
    }

    /**
     * Called by the transport with the bytes of one read: part of a frame or several frames.
     */
    protected void onDataReceived(byte[] data) {
        AVSDebugListener debugListener = LPAVSManager.getInstance().getAVSDebugListener();
        if (debugListener != null) {
            debugListener.receivedBleDataLength(data.length);
        }
        // Locked because onDeviceConnected and prepareDisconnect reset the same buffer.
        synchronized (frameBuffer) {
            frameBuffer.write(data, 0, data.length);
            byte[] buffer = frameBuffer.toByteArray();
            int offset = 0;
            // With fewer than 4 bytes left, the header is not complete yet.
            while (buffer.length - offset >= 4) {
                // The payload length is little-endian in bytes 2 and 3. For example, 0x05 0x01
                // gives 5 + 256 = 261, so the frame is 4 + 261 = 265 bytes.
                int length = (buffer[offset + 2] & 0xFF) | ((buffer[offset + 3] & 0xFF) << 8);
                // A frame that is not complete yet waits for the next read.
                if (buffer.length - offset < 4 + length) {
                    break;
                }
                onFrameReceived(Arrays.copyOfRange(buffer, offset, offset + 4 + length));
                offset += 4 + length;
            }
            // The unused tail is kept as the start of the next frame. When every byte was used,
            // nothing is kept.
            frameBuffer.reset();
            frameBuffer.write(buffer, offset, buffer.length - offset);
        }
    }

    private void onFrameReceived(byte[] frame) {
        if (lpavsotaManager != null) {
            // The command byte is checked first. A frame with command 0xA1 or 0x33 is never taken
            // as an MCU reply, even when its second byte is 0x10.
            if (frame[0] == FRAME_OTA) {
                lpavsotaManager.onReceive(frame);
            } else if (frame[0] == FRAME_DSP_OTA) {
                lpavsotaManager.onReceivedDspOtaData(frame);
            } else if (frame[1] == FRAME_MCU_MARK) {
                lpavsotaManager.onReceivedMCUOtaData(frame);
            }
        }
        // A length above 5 makes sure byte 4 exists and at least one byte of JSON follows.
        if (frame.length > 5 && frame[0] == InstructionConstants.readVersionCommand[0]
                && frame[4] == InstructionConstants.readVersionCommand[4]) {
            onDeviceInformationReceived(new String(frame, 5, frame.length - 5, StandardCharsets.UTF_8));
        }
        // Audio frames and every other reply go to the listeners.
        for (DeviceListener listener : deviceListeners) {
            listener.onDataReceived(frame);
        }
    }

    private void onDeviceInformationReceived(String json) {
        Logger.info("LPAVSBTManager", "device information = " + json);
        DeviceInformation information = GsonCore.fromJson(json, DeviceInformation.class);
        // If the JSON cannot be parsed, or the device has gone, the information built in
        // onDeviceConnected stays.
        if (information == null || currentDevice == null) {
            return;
        }
        // The JSON may leave out the name and MAC. The link supplies them.
        if (information.getDeviceName() == null) {
            information.setDeviceName(currentDevice.getName());
        }
        if (information.getMac() == null) {
            information.setMac(currentDevice.getAddress());
        }
        deviceInformation = information;
        chooseOtaManager(information);
        lpavsotaManager.deviceinfoReceived(information);
    }

    /**
     * The device names its chip in Hardware: a BK chip gets BKOtaManager, any other BESOtaManager.
     * A manager that is upgrading is kept, and a new one takes over the callback.
     */
    private void chooseOtaManager(DeviceInformation information) {
        boolean bk = information.getHardware() != null && information.getHardware().toLowerCase().contains("bk");
        // A manager of the right kind is kept. A manager that is upgrading is never swapped
        // mid-upgrade, even for the other chip.
        if (lpavsotaManager.isUpgrading() || bk == (lpavsotaManager instanceof BKOtaManager)) {
            return;
        }
        LPAVSOTAManager otaManager = bk ? new BKOtaManager(context, this) : new BESOtaManager(context, this);
        // The callback is carried over, so whoever follows OTA events keeps getting them from the
        // new manager.
        otaManager.setLPAVSOTAManagerCallback(lpavsotaManager.getLPAVSOTAManagerCallback());
        lpavsotaManager = otaManager;
    }

    public DeviceInformation getDeviceInformation() {
        return deviceInformation;
    }

    public LPAVSOTAManager getLpavsotaManager() {
        return lpavsotaManager;
    }

    public BaseDevice getValidDevice() {
        return currentDevice;
    }

    /**
     * Passes MCU frames through the link unchanged.
     */
    public void BLEPass(byte[] data) {
        sendData(data);
    }

    public boolean checkGPSIsOpen() {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return lm != null && lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    protected boolean checkBluetoothPermission() {
        // Below Android 12 these runtime permissions do not exist, so nothing is asked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED;
        }
        return true;
    }

    protected boolean isBleEnable() {
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }
}
