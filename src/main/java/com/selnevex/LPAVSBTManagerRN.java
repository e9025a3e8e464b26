/*
 * Bridges a Bluetooth device manager's connection state to JavaScript as a React Native module.
 * State reaches JS by two routes. A local broadcast carries an int state, which is forwarded as
 * "LPVSBTManagerStateChangeNotify". A DeviceListener's callbacks become "LPAVSMessageNoteNotify"
 * maps holding a type and a message. Until registeBTManagerListener has run, lpavsbtManager is
 * null, so getState reports 1 and getDeviceInformation reports "Unknow" placeholders. A connected
 * state (0) hands off to the OTA module so that module can attach its upgrade callback.
 */
package com.selnevex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.zentalia.lpvr.avslib.LPAVSManager;
import com.zentalia.lpvr.blelib.manager.LPAVSBTManager;
import com.zentalia.lpvr.lpvrbean.BaseDevice;
import com.zentalia.lpvr.lpvrbean.DeviceInformation;
import com.zentalia.lpvr.lpvrlistener.DeviceListener;
import com.selnevex.feedback.FeedBackRNManager;

import app.log.Logger;

import java.util.HashMap;
import java.util.Map;

public class LPAVSBTManagerRN extends ReactContextBaseJavaModule implements LifecycleEventListener {

    private static final String TAG = "LPAVSBTManagerRN";
    /**
     * Set by the constructor, so it holds the most recently built module and is null before any
     * module is built.
     */
    private static LPAVSBTManagerRN mInstance;
    private final LPAVSManager lpavsManager;
    private ReactApplicationContext mReactContext;
    /**
     * Null until registeBTManagerListener runs; getState, getDeviceInformation and onHostResume
     * each check for null before using it.
     */
    private LPAVSBTManager lpavsbtManager;
    /**
     * Bound to the main looper, so the delayed retries in registeOTAManagerListener run on the UI
     * thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    public LPAVSBTManagerRN(ReactApplicationContext reactContext) {
        super(reactContext);
        // 添加生命周期监听
        reactContext.addLifecycleEventListener(this);
        mReactContext = reactContext;
        this.lpavsManager = LPAVSManager.getInstance();
        mInstance = this;
    }

    public static LPAVSBTManagerRN getInstance() {
        return mInstance;
    }

    // Retries every 500 ms until the OTA module has been created.
    private void registeOTAManagerListener() {
        if (LPAVSOTAManagerRN.getInstance() == null) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    registeOTAManagerListener();
                }
            }, 500);
        } else {
            // Once the OTA module exists, it looks up the OTA manager through the Bluetooth
            // manager and sets itself as that manager's callback. Each later call, from a connect
            // broadcast or from getState, repeats the lookup.
            LPAVSOTAManagerRN.getInstance().registeOTAManagerListener();
        }
    }

    private void sendEvent(String eventName, int value) {
        // Emits only while a JS instance is active; events raised before startup or after teardown
        // are dropped, not queued.
        if (mReactContext != null && mReactContext.hasActiveCatalystInstance()) {
            Logger.info(TAG, "send BLE state ==== " + value);
            mReactContext
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(eventName, value);
        }
    }

    private void sendMessageNoteNotify(WritableNativeMap params) {
        if (mReactContext != null && mReactContext.hasActiveCatalystInstance()) {
            mReactContext
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("LPAVSMessageNoteNotify", params);
        }
    }

    @Override
    public String getName() {
        return TAG;
    }

    @Override
    public Map<String, Object> getConstants() {
        // Exposed to JS as lp_ble_state. In this class, 0 (connected) triggers OTA registration, 6
        // (timeout) triggers a feedback report, and 1 is what getState reports before the manager
        // is bound.
        Map<String, Object> constants = new HashMap<>();
        Map<String, Integer> map = new HashMap<>();
        map.put("lp_ble_state_connected", 0);
        map.put("lp_ble_state_not_connected", 1);
        map.put("lp_ble_state_connecting", 2);
        map.put("lp_ble_state_invalid", 3);
        map.put("lp_ble_state_nobt", 4);
        map.put("lp_ble_state_bt_unpower", 5);
        map.put("lp_ble_state_connect_timeout", 6);
        constants.put("lp_ble_state", map);
        return constants;
    }

    @Override
    public void onHostResume() {
        // Re-sends the present state on resume, so JS gets it even if a broadcast was dropped
        // while no JS instance was active.
        if (lpavsbtManager != null) {
            sendEvent("LPVSBTManagerStateChangeNotify", lpavsbtManager.getState());
        }
    }

    @Override
    public void onHostPause() {
    }

    @Override
    public void onHostDestroy() {
    }

    /**
     * Registered through LocalBroadcastManager, so only broadcasts sent within this app's process
     * reach it.
     */
    class BleStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.zentalia.LPVSBTManagerStateChangeNotify".equals(intent.getAction())) {
                // -1 is returned when the extra is missing, and such intents are ignored before
                // logging or forwarding.
                int state = intent.getIntExtra("com.zentalia.lpvr.blelib.manager.BT_STATE", -1);
                if (state == -1) return;
                Logger.info(TAG, "received BLE state ==== " + state);
                if (state == 0) {
                    //连接上则注册OTA回调监听
                    registeOTAManagerListener();
                } else if (state == 6) {
                    //连接超时
                    if (FeedBackRNManager.getInstance() != null) {
                        // The feedback report is sent only when the feedback module exists; the
                        // state event below is sent either way.
                        FeedBackRNManager.getInstance().sendFeedback("ble connect", "user@example.com", "connect timeout");
                    }
                }
                // Every state other than -1 is forwarded, including 0 and 6 after their side
                // effects have run.
                sendEvent("LPVSBTManagerStateChangeNotify", state);
            }
        }
    }

    @ReactMethod
    public void getDeviceInformation(Callback callback) {
        WritableNativeMap info = new WritableNativeMap();
        DeviceInformation deviceInformation = lpavsbtManager != null ? lpavsbtManager.getDeviceInformation() : null;
        // The placeholder branch writes no BT_MAC key, because only the else branch adds it, so JS
        // must handle that key being absent.
        if (lpavsbtManager == null || deviceInformation == null) {
            Logger.error(TAG, "getDeviceInformation null");
            info.putString("DeviceName", "Unknow");
            info.putString("MainVersion", "Unknow");
            info.putString("SubVersion", "Unknow");
            info.putString("Project", "Unknow");
            info.putString("dsp", "Unknow");
        } else {
            info.putString("DeviceName", TextUtils.isEmpty(deviceInformation.getDeviceName()) ? "Unknow" : deviceInformation.getDeviceName());
            info.putString("MainVersion", TextUtils.isEmpty(deviceInformation.getMainVersion()) ? "Unknow" : deviceInformation.getMainVersion());
            info.putString("SubVersion", TextUtils.isEmpty(deviceInformation.getSubVersion()) ? "Unknow" : deviceInformation.getSubVersion());
            info.putString("Project", TextUtils.isEmpty(deviceInformation.getProject()) ? "Unknow" : deviceInformation.getProject());
            info.putString("BT_MAC", TextUtils.isEmpty(deviceInformation.getMac()) ? "Unknow" : deviceInformation.getMac());
            // Here "0.0" counts as unknown, unlike the other fields, which test for empty; an
            // empty or null dsp is passed through unchanged.
            info.putString("dsp", "0.0".equals(deviceInformation.getDsp()) ? "Unknow" : deviceInformation.getDsp());
            Logger.info(TAG, "getDeviceInformation = " + deviceInformation.toString());
        }
        // The first argument is null and the map comes second, so the JS callback reads the info
        // from its second parameter.
        callback.invoke(null, info);
    }

    @ReactMethod
    public void getState(Callback callback) {
        if (lpavsbtManager == null) {
            // 1 is lp_ble_state_not_connected, reported while no manager is bound.
            callback.invoke(1);
        } else {
            Log.i("getLpBleState", "" + lpavsbtManager.getState());
            // Polling from JS also triggers OTA registration when the device is connected, so
            // registration still happens if the connect broadcast was missed.
            if (lpavsbtManager.getState() == 0) {
                registeOTAManagerListener();
            }
            callback.invoke(lpavsbtManager.getState());
        }
    }

    public void registeBTManagerListener() {
        // Each call registers another receiver and listener, so a second call would make every
        // state broadcast reach JS twice.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.zentalia.LPVSBTManagerStateChangeNotify");
        intentFilter.setPriority(Integer.MAX_VALUE);
        LocalBroadcastManager.getInstance(mReactContext).registerReceiver(new BleStateReceiver(), intentFilter);

        // From here on, getState and getDeviceInformation use this manager instead of their
        // fallbacks.
        lpavsbtManager = lpavsManager.getBtManager();
        lpavsbtManager.registerListener(mDeviceListener);
    }

    /**
     * Turns device callbacks into human-readable notes for JS. Each note is a map with type
     * "normal" or "warning" and a "[BLE] …" message.
     */
    private DeviceListener mDeviceListener = new DeviceListener() {
        @Override
        public void onStateChanged(BaseDevice baseDevice) {
            // A null device produces no note at all.
            if (baseDevice == null) {
                return;
            }
            if (baseDevice.isConnected()) {
                WritableNativeMap params = new WritableNativeMap();
                params.putString("type", "normal");
                params.putString("message", "[BLE] Connected");
                sendMessageNoteNotify(params);
            } else if (baseDevice.isConnecting()) {
                WritableNativeMap params = new WritableNativeMap();
                params.putString("type", "normal");
                params.putString("message", "[BLE] Connecting");
                sendMessageNoteNotify(params);
            } else {
                WritableNativeMap params = new WritableNativeMap();
                params.putString("type", "warning");
                params.putString("message", "[BLE] Connect Error");
                sendMessageNoteNotify(params);
            }
        }

        @Override
        public void onStartScan() {
            Log.i("bleState", "[BLE] StartScan");
            WritableNativeMap params = new WritableNativeMap();
            params.putString("type", "normal");
            params.putString("message", "[BLE] StartScan");
            sendMessageNoteNotify(params);
        }

        @Override
        public void onStopScan() {
            Log.i("bleState", "[BLE] StopScan");
            WritableNativeMap params = new WritableNativeMap();
            params.putString("type", "normal");
            params.putString("message", "[BLE] StopScan");
            sendMessageNoteNotify(params);
        }

        @Override
        public void onDeviceTest() {
            // Defers to the listener's default implementation, and no note is sent.
            super.onDeviceTest();
        }
    };
}
