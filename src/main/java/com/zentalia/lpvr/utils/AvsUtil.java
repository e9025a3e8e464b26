/*
 * Static helpers for the SDK: random UUID strings, the one private preferences store, a
 * connectivity check, toasts posted to the UI thread, and chunked logging of long messages. The
 * methods keep no state of their own. The toasts go through the ThreadPoolUtil main-thread
 * handler, so they can be called from any thread.
 */
package com.zentalia.lpvr.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import app.log.Logger;

import java.util.UUID;

/**
 * AVS 相关的公共方法.
 */
public class AvsUtil {
    /**
     * The one private preferences file that holds every key of the SDK.
     */
    private static final String PREFERENCES_NAME = "lpvr_avs";
    /**
     * Longest piece logged at once; logcat cuts longer lines.
     */
    private static final int LOG_CHUNK = 4000;

    public static String getUuid() {
        return UUID.randomUUID().toString();
    }

    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static boolean isNetworkAvalible(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no connectivity service the check reports offline instead of throwing.
        if (manager == null) return false;
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void showAuthToast(final Context context, final String msg) {
        // The toast is posted, not shown at once, so it appears later even when called on the UI
        // thread, and the context is held until then.
        ThreadPoolUtil.getInstance().runOnUIThread(() -> Toast.makeText(context, msg, Toast.LENGTH_SHORT).show());
    }

    public static void showLongToast(final Context context, final String msg) {
        ThreadPoolUtil.getInstance().runOnUIThread(() -> Toast.makeText(context, msg, Toast.LENGTH_LONG).show());
    }

    /**
     * Logs a long message in pieces of LOG_CHUNK characters.
     */
    public static void printLongLog(String tag, String msg) {
        if (msg == null) {
            Logger.info(tag, "null");
            return;
        }
        // Each piece covers start up to start + LOG_CHUNK. A 9000-character message logs as 4000,
        // 4000 and 1000 characters, and an empty message logs nothing.
        for (int start = 0; start < msg.length(); start += LOG_CHUNK) {
            Logger.info(tag, msg.substring(start, Math.min(msg.length(), start + LOG_CHUNK)));
        }
    }
}
