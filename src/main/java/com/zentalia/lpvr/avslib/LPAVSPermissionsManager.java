/*
 * Routes Android permission requests: a permission already held is reported granted at once, and
 * otherwise the request goes to a listener registered through setRequestPermissionsListener. The
 * overlay path forwards only when the app is in the background on Android 10 or later without
 * overlay rights. With no listener set, the error is logged and the callback is never invoked.
 */
package com.zentalia.lpvr.avslib;

import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import com.zentalia.lpvr.app.ApplicationInit;
import com.zentalia.lpvr.lpvrcallback.RequestPermissionResultCallback;
import com.zentalia.lpvr.lpvrlistener.RequestPermissionsListener;

import app.log.Logger;

public class LPAVSPermissionsManager {
    private RequestPermissionsListener requestPermissionsListener;
    /**
     * Package-private, so instances can only be created from within this package.
     */
    LPAVSPermissionsManager() {

    }
    public void requestPermission(String permission , RequestPermissionResultCallback requestPermissionResultCallback)
    {
        boolean isHasPermission = ContextCompat.checkSelfPermission(ApplicationInit.getInstance().getApplicationContext(), permission) == PackageManager.PERMISSION_GRANTED;

        if (isHasPermission)
        {
            requestPermissionResultCallback.onGranted();
            return;
        }
        // The listener then owns completing the callback; this class does not call it again.
        if (null != requestPermissionsListener)
        {
            requestPermissionsListener.onRequestPermission(permission , requestPermissionResultCallback);
        }else{
            Logger.error("LPAVSPermissionsManager","requestPermission error : RequestPermissionsListener is null");
        }
    }

    /**
     * 仅处理悬浮窗权限：应用在后台、Android 10 及以上且未授权时才通过监听器申请，否则直接回调已授权。
     */
    public void requestSettingPermission(String permission , RequestPermissionResultCallback requestPermissionResultCallback)
    {
        // The match ignores case; any other permission string does nothing and never invokes the
        // callback.
        if ((Settings.ACTION_MANAGE_OVERLAY_PERMISSION).equalsIgnoreCase(permission)) {
            if (ApplicationInit.getInstance().isAppBackground()
                    && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    && !Settings.canDrawOverlays(ApplicationInit.getInstance().getApplicationContext())) {
                if (null != requestPermissionsListener)
                {
                    requestPermissionsListener.onRequestPermission(permission , requestPermissionResultCallback);
                }else{
                    Logger.error("LPAVSPermissionsManager","requestPermission error : RequestPermissionsListener is null");
                }
            }else{
                // Reached when the app is in the foreground, the SDK is below Q, or overlays are
                // already allowed.
                requestPermissionResultCallback.onGranted();
            }
        }
    }

    public void setRequestPermissionsListener(RequestPermissionsListener requestPermissionsListener) {
        // Replaces any earlier listener; passing null turns forwarding back into logged errors.
        this.requestPermissionsListener = requestPermissionsListener;
    }
}
