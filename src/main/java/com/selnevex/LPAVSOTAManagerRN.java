/*
 * Exposes firmware upgrade (OTA) control and progress to JavaScript as a React Native module. It
 * holds no OTA manager until registeOTAManagerListener runs, which the Bluetooth module calls once
 * a device is connected. That method pulls the OTA manager from the Bluetooth manager and sets
 * this module as its callback. Library callbacks become JS events: an upgrade-available map, a
 * failure code, a success flag and a single 0–100 progress value. While no manager is set, start
 * and stop do nothing and getIsUpgrading reports false.
 */
package com.selnevex;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.zentalia.lpvr.avslib.LPAVSManager;
import com.zentalia.lpvr.blelib.manager.LPAVSBTManager;
import com.zentalia.lpvr.blelib.ota.LPAVSOTAManager;
import com.zentalia.lpvr.lpvrbean.OtaEntity;
import com.zentalia.lpvr.lpvrbean.OtaNotifyEntity;
import com.zentalia.lpvr.lpvrcallback.LPAVSOTAManagerCallback;

import app.log.Logger;

import java.util.HashMap;
import java.util.Map;

public class LPAVSOTAManagerRN extends ReactContextBaseJavaModule implements LPAVSOTAManagerCallback {
    private static final String TAG = "LPAVSOTAManagerRN";
    private final ReactApplicationContext mReactContext;
    /**
     * Null until registeOTAManagerListener finds both a Bluetooth manager and its OTA manager;
     * every use checks for null first.
     */
    private LPAVSOTAManager mLpavsotaManager;
    /**
     * The Bluetooth module polls this through getInstance and keeps retrying until it is non-null.
     */
    private static LPAVSOTAManagerRN mInstance;


    public LPAVSOTAManagerRN(ReactApplicationContext reactContext) {
        super(reactContext);
        mReactContext = reactContext;
        mInstance = this;
    }

    public static LPAVSOTAManagerRN getInstance() {
        return mInstance;
    }


    /**
     * The three overloads differ only in payload type. Each one drops its event when no JS
     * instance is active.
     */
    private void sendEvent(String eventName, int value) {
        if (mReactContext != null && mReactContext.hasActiveCatalystInstance()) {
            mReactContext
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(eventName, value);
        }
    }

    private void sendEvent(String eventName, boolean success) {
        if (mReactContext != null && mReactContext.hasActiveCatalystInstance()) {
            // Of the three overloads, only this one logs.
            Logger.info(TAG, "LPAVSOTAManagerRN OTA " + eventName + " Success == " + success);
            mReactContext
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(eventName, success);
        }
    }

    private void sendEvent(String eventName, WritableNativeMap params) {
        if (mReactContext != null && mReactContext.hasActiveCatalystInstance()) {
            mReactContext
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(eventName, params);
        }
    }

    @Override
    public String getName() {
        return TAG;
    }

    @Override
    public Map<String, Object> getConstants() {
        // The progress event sends a combined percentage rather than a stage number, so JS cannot
        // read the stage from that event.
        Map<String, Object> constants = new HashMap<>();
        Map<String, Integer> errorStates = new HashMap<>();
        errorStates.put("lp_avs_upgrading_error_connect_ble_timeout", 0);
        errorStates.put("lp_avs_upgrading_error_download_timeout", 1);
        errorStates.put("lp_avs_upgrading_error_upgrade", 2);
        errorStates.put("lp_avs_upgrading_error_reboot_timeout", 3);
        errorStates.put("lp_avs_upgrading_error_ble_disconnected", 4);
        constants.put("lp_avs_upgrading_error_state", errorStates);

        Map<String, Integer> progressStates = new HashMap<>();
        progressStates.put("lp_avs_upgrading_progress_downing", 0);
        progressStates.put("lp_avs_upgrading_progress_upgrading", 1);
        progressStates.put("lp_avs_upgrading_progress_rebooting", 2);
        constants.put("lp_avs_upgrading_progress_state", progressStates);

        return constants;
    }


    @ReactMethod
    public void getIsUpgrading(Callback callback) {
        // Before registration this answers false rather than reporting an error.
        if (mLpavsotaManager != null) {
            callback.invoke(mLpavsotaManager.isUpgrading());
        } else {
            callback.invoke(false);
        }
    }

    @Override
    public void lpavsOTAManagerCanUpgradeNotify(OtaNotifyEntity entity) {
        // A null entity sends nothing.
        if (entity == null) return;
        WritableNativeMap params = new WritableNativeMap();
        params.putString("type", entity.getType());
        params.putString("mainVersion", entity.getMainVersion());
        params.putString("subVersion", entity.getSubVersion());
        params.putString("newMainVersion", entity.getNewMainVersion());
        params.putString("newSubVersion", entity.getNewSubVersion());
        params.putBoolean("reboot", entity.isReboot());
        params.putString("firmwareUrl", entity.getFirmwareUrl());
        // releaseNote is always put into the map, left empty when the entity has none, so JS can
        // read the key without checking for its absence.
        WritableNativeMap releaseNote = new WritableNativeMap();
        OtaEntity.ReleaseNoteBean mReleaseNoteObj = entity.getReleaseNote();
        if (mReleaseNoteObj != null) {
            releaseNote.putString("zh-Hans", mReleaseNoteObj.getZhHans());
            releaseNote.putString("en", mReleaseNoteObj.getEn());
        }
        params.putMap("releaseNote", releaseNote);
        sendEvent("LPAVSOTAManagerCanUpgradeNotify", params);
    }

    @Override
    public void lpavsOTAUpgradeFailedError(int code) {
        // The library's code is passed to JS unchanged.
        sendEvent("LPAVSOTAUpdateFailedErrorNotify", code);
    }

    @Override
    public void lpavsOTAUpgradeSuccess() {
        // This event only ever carries true; failures go to LPAVSOTAUpdateFailedErrorNotify
        // instead.
        sendEvent("LPAVSOTAUpdateSuccessNotify", true);
    }

    @Override
    public void lpavsOTAUpgrading(int stage, float fraction) {
        // Downloading fills 0–20 and upgrading fills 20–100, so JS sees one bar across both
        // stages; fraction runs from 0 to 1. For fraction = 0.5 this gives 10 while downloading and 60
        // while upgrading. Any other stage value sends 0.
        int progress = 0;
        if (stage == LPAVSOTAManager.LPAVSUpgradingProgressState.LP_AVS_UPGRADING_PROGRESS_DOWNING) {//下载中
            // The int cast truncates, so fraction = 0.99 gives 19.
            progress = (int) (20 * fraction);
        } else if (stage == LPAVSOTAManager.LPAVSUpgradingProgressState.LP_AVS_UPGRADING_PROGRESS_UPGRADING) {//升级中
            // At fraction = 1.0 this reaches 20 + 80 = 100, the top of the combined bar.
            progress = 20 + (int) (80 * fraction);
        }
        sendEvent("LPAVSOTAUpdatingProgressNotify", progress);
    }


    public void registeOTAManagerListener() {
        // If no Bluetooth manager is found, mLpavsotaManager keeps its old value. If one is found
        // but it has no OTA manager, the field becomes null and no callback is set.
        LPAVSBTManager btManager = LPAVSManager.getInstance().getBtManager();
        if (btManager != null) {
            mLpavsotaManager = btManager.getLpavsotaManager();
            if (mLpavsotaManager != null) {
                // From here the library calls the lpavsOTA* methods above on this module.
                mLpavsotaManager.setLPAVSOTAManagerCallback(LPAVSOTAManagerRN.this);
            }
        }
    }


    @ReactMethod
    public void start() {
        // Before registration a JS start call is a silent no-op and returns no error.
        if (mLpavsotaManager != null) {
            Logger.info(TAG, "LPAVSOTAManagerRN OTA start...");
            mLpavsotaManager.start();
        }
    }

    @ReactMethod
    public void stop() {
        if (mLpavsotaManager != null) {
            // Like start, this is silently ignored before registration.
            mLpavsotaManager.stop();
        }
    }

}
