package com.zentalia.lpvr.iotlib.iot.action;

import android.content.Context;
import android.content.SharedPreferences;

import com.zentalia.lpvr.utils.AvsUtil;

/**
 * IOT本地存储: what the IoT part keeps between starts (the device's certificate, key and broker
 * endpoint, see MqttHelper), in the SDK's preferences file. init must run before any other call.
 */
public class IOTLocalPreference {
    private static SharedPreferences preferences;

    public static void init(Context context) {
        // The application context is used so that the static field never holds an Activity.
        preferences = AvsUtil.getPreferences(context.getApplicationContext());
    }

    /**
     * null when the key was never written.
     */
    public static String getString(String key) {
        return preferences.getString(key, null);
    }

    public static void putString(String key, String value) {
        // apply writes to disk in the background. A read in this process sees the new value at
        // once.
        preferences.edit().putString(key, value).apply();
    }
}
