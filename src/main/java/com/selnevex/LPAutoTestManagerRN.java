/*
 * Bridges test and certification controls to JS. Two flags record which test run has been started.
 * It also reads and writes a test server address in the SDK's shared preferences, builds a device
 * id from build properties, and shows certification-failure dialogs. The constructor stores itself
 * in a static field, so getInstance returns the most recently built module, or null before one
 * exists. showCertFailAlert shows nothing unless startCertificate has set isShow to true.
 */
package com.selnevex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.zentalia.lpvr.utils.AvsUtil;

public class LPAutoTestManagerRN extends ReactContextBaseJavaModule {

    /**
     * Written by startCertificate and read by getCertificateState and showCertFailAlert.
     */
    private boolean isShow;
    private static LPAutoTestManagerRN mInstance;
    private final ReactApplicationContext reactContext;
    /**
     * Preference key shared by getIp, which reads it, and setMqttServerAddress, which writes it.
     */
    public static final String TEST_IP = "test_ip";
    private boolean OTAStart;
    private boolean AVSMusicCertificateStart;

    LPAutoTestManagerRN(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
        mInstance = this;
    }

    public static LPAutoTestManagerRN getInstance() {
        return mInstance;
    }

    @Override
    public String getName() {
        return "LPAutoTestManagerRN";
    }

    private String getIp() {
        SharedPreferences sp = AvsUtil.getPreferences(reactContext);
        // Uses the built-in address until setMqttServerAddress has stored one. An empty value is
        // never stored, because that method ignores empty input.
        return sp.contains(TEST_IP) ? sp.getString(TEST_IP, "") : "203.0.113.145";
    }

    @ReactMethod
    public void getRunServer(Callback callback) {
        if (callback != null) {
            // OTAStart is checked first, so it wins when both flags are set. The result is 1 for
            // OTA, 2 for the music certificate test, and 0 for neither.
            if (OTAStart) {
                callback.invoke(1);
            } else {
                if (AVSMusicCertificateStart) {
                    callback.invoke(2);
                } else {
                    callback.invoke(0);
                }
            }
        }
    }

    @ReactMethod
    public void startAVSMusicCertificateTest(Callback callback) {
        // Answers false when the AVS module or its cert-test object is not ready. The music flag
        // is set only after startCertLog has been called with the current server address.
        if (LPAVSManagerRN.getInstance() == null || LPAVSManagerRN.getInstance().getLpbtCertTest() == null) {
            if (callback != null) {
                callback.invoke(false);
            }
        } else {
            LPAVSManagerRN.getInstance().getLpbtCertTest().startCertLog(reactContext, getIp());
            AVSMusicCertificateStart = true;
            if (callback != null) {
                callback.invoke(true);
            }
        }
    }

    @ReactMethod
    public void startOTATest(Callback callback) {
        Toast.makeText(reactContext, "暂不支持", Toast.LENGTH_SHORT).show();
        // The OTA test is not started, so the callback always receives false.
        OTAStart = false;
        if (callback != null) {
            callback.invoke(OTAStart);
        }
    }

    @ReactMethod
    public void startCertificate(boolean isOTA) {
        LPAVSManagerRN.getInstance().getLpbtCertTest();
        // The argument only sets the flag that lets showCertFailAlert display dialogs.
        this.isShow = isOTA;
    }

    @ReactMethod
    public void getCertificateState(Callback callback) {
        callback.invoke(isShow);
    }

    @ReactMethod
    public void setMqttServerAddress(String address) {
        // Null and empty addresses are ignored. apply writes to disk later, but the in-memory
        // preferences change at once, so the next getMqttServerAddress already returns the new
        // address.
        if (!TextUtils.isEmpty(address)) {
            SharedPreferences preferences = AvsUtil.getPreferences(reactContext);
            SharedPreferences.Editor edit = preferences.edit();
            edit.putString(TEST_IP, address);
            edit.apply();
            Toast.makeText(reactContext, "地址改变： " + address, Toast.LENGTH_SHORT).show();
        }
    }

    @ReactMethod
    public void getMqttServerAddress(Callback callback) {
        if (callback != null) {
            callback.invoke(getIp());
        }
    }

    public static String getPhoneID() {
        //android平台
        // Build.DISPLAY followed by the last digit of each build field's length, appended as text
        String id = Build.DISPLAY;
        // The leading "" forces string concatenation. For a BOARD of 7 characters and a BRAND of
        // 12, this appends "72"; without the "", the two ints would be added and 9 appended.
        id += "" + Build.BOARD.length() % 10 + Build.BRAND.length() % 10;
        id += "" + Build.CPU_ABI.length() % 10 + Build.DEVICE.length() % 10;
        id += "" + Build.DISPLAY.length() % 10 + Build.HOST.length() % 10;
        id += "" + Build.ID.length() % 10 + Build.MANUFACTURER.length() % 10;
        id += "" + Build.MODEL.length() % 10 + Build.PRODUCT.length() % 10;
        id += "" + Build.TAGS.length() % 10 + Build.TYPE.length() % 10;
        id += Build.USER.length() % 10;
        // Thirteen single digits follow the display string, and then every space is removed.
        return id.replace(" ", "");
    }

    @ReactMethod
    public void getPhoneUUID(Callback callback) {
        if (callback != null) {
            callback.invoke(getPhoneID());
        }
    }

    /**
     * Called from Java rather than JS. The message is captured by the runnable and shown
     * unchanged.
     */
    public void showCertFailAlert(String message){
        if (!isShow) {
            return;
        }
        // Posted to the main looper so the dialog is built on the UI thread, whatever thread
        // reports the failure. Without a current activity there is no screen to show it on.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Activity activity = reactContext.getCurrentActivity();
                if (activity == null) {
                    return;
                }
                new AlertDialog.Builder(activity)
                        .setTitle("Cert Fail")
                        .setMessage(message)
                        .create().show();
            }
        });
    }
}
