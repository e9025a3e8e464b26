/*
 * Hosts the React Native app and runs the permission and GPS prompts that the AVS SDK needs. Each
 * permission request goes through requestPermissionsWithCallback. It files the callback under a
 * fresh request code and runs it on the UI thread once the result is known, either at once or from
 * onRequestPermissionsResult. requestRequiredPermissions must be called first, because it sets
 * btManager. Once its permissions are granted, it either starts hands-free setup or moves to the
 * location step, which shows a GPS dialog while GPS is off. The activity keeps a static reference
 * to itself and ends the process when it is destroyed.
 */
package com.selnevex;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.KeyEvent;

import app.log.Logger;

import com.facebook.react.ReactActivity;
import com.zentalia.lpvr.avslib.LPAVSManager;
import com.zentalia.lpvr.avslib.ZentaLiaAVSConnectionService;
import com.zentalia.lpvr.blelib.manager.LPAVSBTManager;
import com.zentalia.lpvr.lpvrcallback.RequestPermissionResultCallback;
import com.zentalia.lpvr.lpvrlistener.RequestPermissionsListener;
import com.musiclabs.OontZAngle3Shower.R;

import org.devio.rn.splashscreen.SplashScreen;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MainActivity extends ReactActivity {

    /**
     * Set at the end of onCreate and read through getInstance.
     */
    private static MainActivity instance;
    private AlertDialog gpsDialog;
    /**
     * Stops requestLocationPermission from showing the GPS dialog twice. It is cleared when the
     * settings screen returns.
     */
    private boolean locationRequested;
    private LPAVSManager avsManager;
    private LPAVSBTManager btManager;
    private List<String> pendingPermissions = new ArrayList<>();
    /**
     * Codes start at 16 and grow by one per request. Each code keys its callback in
     * pendingCallbacks.
     */
    private int nextRequestCode = 16;
    private SparseArray<PermissionCallback> pendingCallbacks = new SparseArray<>();

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 1 is the location-settings screen opened from showGpsDialog. The flag is reset so
        // that, if GPS is still off on return, the dialog can be shown again.
        if (requestCode == 1) {
            locationRequested = false;
            if (!btManager.checkGPSIsOpen()) {
                requestLocationPermission();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebroadcasts the new configuration app-wide under the action onConfigurationChanged.
        Intent intent = new Intent("onConfigurationChanged");
        intent.putExtra("newConfig", newConfig);
        sendBroadcast(intent);
    }

    @Override
    protected String getMainComponentName() {
        return "MyReactNativeApp";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The splash is shown before super.onCreate builds the React view.
        SplashScreen.show(this, true);
        super.onCreate(savedInstanceState);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
        intentFilter.setPriority(Integer.MAX_VALUE);
        // Watches GPS provider changes so an open GPS dialog closes once GPS is switched on.
        registerReceiver(new GpsStateReceiver(), intentFilter);
        avsManager = LPAVSManager.getInstance();
        // SDK permission requests that are not granted yet are asked through this activity.
        avsManager.getLPAVSPermissionsManager().setRequestPermissionsListener(new RequestPermissionsListener() {
            @Override
            public void onRequestPermission(String permissionName, final RequestPermissionResultCallback permissionResultCallback) {
                // Each SDK request carries a single permission, and the boolean result is mapped
                // to onGranted or onDeny.
                requestPermissionsWithCallback(Collections.singletonList(permissionName), new PermissionCallback() {
                    @Override
                    public void onResult(boolean granted) {
                        if (granted) {
                            permissionResultCallback.onGranted();
                        } else {
                            permissionResultCallback.onDeny();
                        }
                    }
                });
            }
        });
        instance = this;
    }

    @Override
    protected void onDestroy() {
        Logger.flush();
        // Logs are flushed and the connection service is stopped before System.exit ends the
        // process.
        stopService(new Intent(this, ZentaLiaAVSConnectionService.class));
        super.onDestroy();
        System.exit(0);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back key moves the app to the background by opening the home screen
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent home = new Intent(Intent.ACTION_MAIN);
            home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            home.addCategory(Intent.CATEGORY_HOME);
            startActivity(home);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @SuppressLint("Override")
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A result with an unknown request code is ignored. Only grantResults[0] decides granted,
        // and an empty array, as from an interrupted request, leaves it false.
        PermissionCallback pcb = pendingCallbacks.get(requestCode);
        if (pcb == null) {
            return;
        }
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            pcb.granted = true;
        }
        runOnUiThread(pcb);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private boolean isGpsEnabled() {
        // Below API 23, GPS is treated as enabled. A missing LocationManager counts as off.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        } else {
            LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (lm == null) {
                return false;
            }
            return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }
    }

    /**
     * Synchronized together with locationRequested so only one caller shows the dialog. On API 23
     * and later, nothing happens unless fine location is already granted.
     */
    private synchronized void requestLocationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                if (locationRequested) {
                    return;
                }
                locationRequested = true;
                showGpsDialog();
            }
        }
    }

    public static MainActivity getInstance() {
        return instance;
    }

    private void showGpsDialog() {
        // Nothing is shown when GPS is already on. Cancel finishes the activity, and Settings
        // opens the location screen with code 1 for onActivityResult. Because the dialog is not
        // cancelable, the user must pick one of the two.
        if (!btManager.checkGPSIsOpen()) {
            gpsDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.notifyTitle)
                    .setMessage(R.string.gpsNotifyMsg)
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .setPositiveButton(R.string.setting, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivityForResult(intent, 1);
                        }
                    })
                    .setCancelable(false)
                    .show();
        }
    }

    public void requestRequiredPermissions() {
        // btManager is first assigned here. onActivityResult and showGpsDialog use it, so this
        // must run before them.
        btManager = avsManager.getBtManager();
        // The microphone is requested for every protocol type except 0 and 3.
        if (avsManager.getProtocolType() != 0 &&
                avsManager.getProtocolType() != 3) {
            pendingPermissions.add(android.Manifest.permission.RECORD_AUDIO);
        }
        pendingPermissions.add(android.Manifest.permission.ACCESS_FINE_LOCATION);

        // Android 12 and later need runtime Bluetooth connect and scan permissions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingPermissions.add(android.Manifest.permission.BLUETOOTH_CONNECT);
            pendingPermissions.add(android.Manifest.permission.BLUETOOTH_SCAN);
        }
        requestPermissionsWithCallback(pendingPermissions, new PermissionCallback() {
            @Override
            public void onResult(boolean granted) {
                if (granted) {
                    // Protocol type 4 starts hands-free setup instead of the GPS step.
                    if (avsManager.getProtocolType() == 4) {
                        avsManager.initTrulyHandsfree();
                    } else {
                        requestLocationPermission();
                    }
                }
            }
        });
    }

    public void requestPermissionsWithCallback(List<String> permissions, PermissionCallback callback) {
        // A null callback ends the call without any request.
        if (callback == null) {
            return;
        }
        // Reset so that a callback object reused from an earlier request starts as not granted.
        callback.granted = false;
        // Below API 23, or when there is nothing to ask, the callback runs at once as granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || permissions == null || permissions.size() == 0) {
            callback.granted = true;
            runOnUiThread(callback);
            return;
        }
        final int requestCode = nextRequestCode++;
        pendingCallbacks.put(requestCode, callback);
        boolean permissionsGranted = true;
        for (String permission : permissions) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Every permission must be granted. With RECORD_AUDIO granted and
                // ACCESS_FINE_LOCATION not, the result is false and the whole list is requested.
                permissionsGranted = permissionsGranted && checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
            }
        }
        if (permissionsGranted) {
            callback.granted = true;
            runOnUiThread(callback);
            return;
        }

        boolean shouldShow = true;
        for (String permission : permissions) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                shouldShow = shouldShow && !shouldShowRequestPermissionRationale(permission);
            }
        }
        // requestPermissions takes an array, so the list is copied in the same order.
        final String[] requestList = new String[permissions.size()];
        if (!permissions.isEmpty()) {
            for (int i = 0; i < permissions.size(); i++) {
                requestList[i] = permissions.get(i);
            }
        }
        if (shouldShow) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The answer arrives in onRequestPermissionsResult under requestCode.
                requestPermissions(requestList, requestCode);
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(requestList, requestCode);
            }
        }
    }

    private class GpsStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String mAction = intent.getAction();
            if (TextUtils.isEmpty(mAction)) {
                return;
            }
            Logger.error("MainActivity", "GPSReceiver action = " + mAction + " GPS开关状态 = " + isGpsEnabled());
            // Dismisses the dialog only once GPS reports as enabled.
            if (gpsDialog != null && isGpsEnabled()) {
                gpsDialog.dismiss();
            }
        }
    }

    /**
     * A Runnable, so the result can be posted with runOnUiThread. MainActivity sets granted before
     * posting, and run passes it to onResult.
     */
    public static abstract class PermissionCallback implements Runnable {
        private boolean granted;

        @Override
        public void run() {
            onResult(granted);
        }

        public abstract void onResult(boolean granted);
    }
}
