package com.zentalia.lpvr.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络状态工具.
 */
public class NetUtil {
    public static final int NETWORK_NONE = -1;
    public static final int NETWORK_MOBILE = 0;
    public static final int NETWORK_WIFI = 1;

    /**
     * NETWORK_MOBILE or NETWORK_WIFI for a connected network of that kind, else NETWORK_NONE.
     * Other connected kinds (ethernet, ...) count as wifi.
     */
    public static int getNetWorkState(Context context) {
        // A missing connectivity service is reported as no network, not as an error.
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) return NETWORK_NONE;
        NetworkInfo info = manager.getActiveNetworkInfo();
        // A network that is still connecting counts as NETWORK_NONE.
        if (info == null || !info.isConnected()) return NETWORK_NONE;
        return info.getType() == ConnectivityManager.TYPE_MOBILE ? NETWORK_MOBILE : NETWORK_WIFI;
    }
}
