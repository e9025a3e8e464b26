/*
 * Keeps one master BleController and one SlaveBleManager in static fields. create(Context) must
 * run first, because get() and getSlaveBleManager() just return those fields, and they stay null
 * until create runs.
 */
package com.zentalia.oontz_component;

import android.annotation.SuppressLint;
import android.content.Context;

public class BleFactory {
    @SuppressLint("StaticFieldLeak")
    private static BleController sMasterBleManager;

    private static SlaveBleManager sSlaveBleManager;
    public static void create(Context context) {
        sMasterBleManager = BleController.getInstance(context);
        sSlaveBleManager  = SlaveBleManager.getInstance(context);
    }

    public static BleController get() {
        return sMasterBleManager;
    }

    public static SlaveBleManager getSlaveBleManager() {
        return sSlaveBleManager;
    }
}
