/*
 * Wraps a platform Bluetooth device with a cached name and address, an alias, an LE flag and a
 * connection state. A state change is handed to the UI thread through ThreadPoolUtil. There the
 * previous and new states are recorded and reported to the manager given at construction, so a
 * state read on another thread may still show the old value.
 */
package com.zentalia.lpvr.lpvrbean;

import android.bluetooth.BluetoothDevice;

import com.zentalia.lpvr.blelib.manager.LPAVSBTManager;
import com.zentalia.lpvr.utils.ThreadPoolUtil;

public class BaseDevice {
    private static final String TAG = "BaseDevice";

    protected LPAVSBTManager mLPAVSBTManager;
    protected BluetoothDevice mBluetoothDevice;
    private String mAddress;
    private String mName;
    private String mAlias;
    private int mConnectionState = STATE_IDLE;
    private int mPreConnectionState = STATE_IDLE;
    /**
     * isConnected, isIdle and isConnecting test against these three distinct values; any other int
     * passed to setConnectionState makes all three return false.
     */
    public static final int STATE_IDLE = 2561;
    public static final int STATE_CONNECTING = 2562;
    public static final int STATE_CONNECTED = 2563;
    private boolean isLeDevice;

    /**
     * device must be non-null. Name and address are copied once here, so later setName or
     * setAddress calls change only this wrapper.
     */
    public BaseDevice(BluetoothDevice device,LPAVSBTManager lpBtManager,boolean isLeDevice) {
        mLPAVSBTManager = lpBtManager;
        mBluetoothDevice = device;
        mName = device.getName();
        mAddress = device.getAddress();
        this.isLeDevice = isLeDevice;
    }

    public void setName(String name) {
        mName = name;
    }

    public void setAddress(String address) {
        mAddress = address;
    }

    public String getName() {
        return mName;
    }

    public String getAddress() {
        return mAddress;
    }

    public void setAlias(String alias) {
        mAlias = alias;
    }

    public String getAlias() {
        return mAlias;
    }

    /**
     * Overloads rather than overrides Object.equals, so collections calling equals(Object) still
     * compare by identity. Matches by address ignoring case, so "aa:bb" equals "AA:BB"; an
     * argument whose address is null throws NullPointerException.
     */
    public boolean equals(BaseDevice device) {
        if (device != null) {
            return device.getAddress().equalsIgnoreCase(mAddress);
        }
        return false;
    }


    /**
     * The update is run through runOnUIThread, so getConnectionState called right after this may
     * still return the old state.
     */
    public void setConnectionState(int connectState) {
        ThreadPoolUtil.getInstance().runOnUIThread(() -> {
            applyConnectionState(connectState);
        });
    }

    /**
     * Saves the current state as previous before overwriting it, so the manager receives (old,
     * new). IDLE to CONNECTING reports (STATE_IDLE, STATE_CONNECTING), and setting the same state
     * twice reports (x, x). The report is skipped when no manager was supplied.
     */
    private void applyConnectionState(int newState) {
        mPreConnectionState = mConnectionState;
        mConnectionState = newState;
        if(mLPAVSBTManager != null)
            mLPAVSBTManager.onDeviceConnectStateChange(mPreConnectionState,newState);
    }

    public int getConnectionState() {
        return mConnectionState;
    }

    public boolean isConnected() {
        return mConnectionState == STATE_CONNECTED;
    }

    public boolean isIdle() {
        return mConnectionState == STATE_IDLE;
    }

    public boolean isConnecting() {
        return mConnectionState == STATE_CONNECTING;
    }

    public BluetoothDevice getBluetoothDevice() {
        return mBluetoothDevice;
    }

    public boolean isLeDevice() {
        return isLeDevice;
    }
}
