// Stand-in for Facebook's SoLoader: React Native's native libraries do not exist here, so nothing loads.
package com.facebook.soloader;

import android.content.Context;

public class SoLoader {
    public static void init(Context context, boolean nativeExopackage) {
    }
}
