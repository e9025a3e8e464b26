/*
 * Answers or ends the device's phone call for the native comms callbacks in LPAVSCommsJNI. Each
 * action first asks the app's permissions manager for a permission and does the work only in the
 * granted callback, so it completes asynchronously or not at all. On newer API levels it uses
 * TelecomManager; on older ones it reaches the hidden ServiceManager by reflection and calls the
 * telephony binder directly. Failures and denials are only logged, never returned to the caller.
 */
package com.zentalia.comms;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.telecom.TelecomManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.zentalia.lpvr.app.ApplicationInit;
import com.zentalia.lpvr.avslib.LPAVSManager;
import com.zentalia.lpvr.lpvrcallback.RequestPermissionResultCallback;

import app.log.Logger;
import app.telephony.internal.phone.binder.TelephonyStub;

import java.lang.reflect.Method;

public class PhoneUtil {
    private static final String TAG = PhoneUtil.class.getSimpleName();

    /**
     * Returns immediately; the ringing call is answered later, if at all, inside the permission
     * callback.
     */
    public static void acceptCall() {
        Log.i(TAG, "acceptCall Build.VERSION.SDK_INT == " + Build.VERSION.SDK_INT);
        final Context context = ApplicationInit.getInstance().getApplicationContext();
        // TelecomManager.acceptRingingCall and the ANSWER_PHONE_CALLS permission exist from API
        // 26, so level 26 takes the Telecom path and level 25 takes the reflective path under
        // MODIFY_PHONE_STATE.
        if (Build.VERSION.SDK_INT >= 26) {
            //8.0+
            requestPermissions(Manifest.permission.ANSWER_PHONE_CALLS, new RequestPermissionResultCallback() {
                @Override
                public void onGranted() {
                    TelecomManager tm = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
                    if (tm == null) {
                        Log.e(TAG, "TelecomManager == null");
                        return;
                    }
                    // Permission is checked again inside onGranted before calling the
                    // permission-guarded Telecom method; if it is missing, the method returns
                    // without logging.
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.ANSWER_PHONE_CALLS) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                    tm.acceptRingingCall();
                }

                @Override
                public void onDeny() {
                    Logger.error(TAG, "没有权限： " + Manifest.permission.ANSWER_PHONE_CALLS);
                }
            });
        } else {
            requestPermissions(Manifest.permission.MODIFY_PHONE_STATE, new RequestPermissionResultCallback() {
                @Override
                public void onGranted() {
                    // ServiceManager is hidden, so it is reached by reflection
                    try {
                        // Any failure in the lookup, in the invoke or in the binder call lands in
                        // the catch below, which logs it, and the call stays unanswered.
                        Method method = Class.forName("android.os.ServiceManager")
                                .getMethod("getService", String.class);
                        method.setAccessible(true);
                        IBinder binder = (IBinder) method.invoke(null, Context.TELEPHONY_SERVICE);
                        TelephonyStub.asInterface(binder).answerRingingCall();

                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.d(TAG, String.valueOf(e.getMessage()));
                    }
                }

                @Override
                public void onDeny() {
                    Logger.error(TAG, "没有权限： " + Manifest.permission.MODIFY_PHONE_STATE);
                }
            });
        }
    }

    /**
     * Same permission-then-act flow as acceptCall, but with a different API cut-off and different
     * permissions.
     */
    public static void endCall() {
        Log.i(TAG, "endCall Build.VERSION.SDK_INT == " + Build.VERSION.SDK_INT);
        final Context context = ApplicationInit.getInstance().getApplicationContext();
        // TelecomManager.endCall exists from API 28, so for example level 27 falls to the else
        // branch even though it would answer through Telecom.
        if (Build.VERSION.SDK_INT >= 28) {
            //9.0+
            requestPermissions(Manifest.permission.ANSWER_PHONE_CALLS, new RequestPermissionResultCallback() {
                @Override
                public void onGranted() {
                    TelecomManager tm = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
                    if (tm == null) {
                        Logger.error(TAG, "TelecomManager == null");
                        return;
                    }
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.ANSWER_PHONE_CALLS) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                    tm.endCall();
                }

                @Override
                public void onDeny() {
                    Logger.error(TAG, "没有权限： " + Manifest.permission.ANSWER_PHONE_CALLS);
                }
            });
        } else {
            // The hang-up error prompt plays before the permission request, so it sounds whether
            // or not the reflective endCall below later succeeds.
            LPAVSManager.getInstance().playHangUpError();
            requestPermissions(Manifest.permission.CALL_PHONE, new RequestPermissionResultCallback() {
                @Override
                public void onGranted() {
                    try {
                        Method method = Class.forName("android.os.ServiceManager")
                                .getMethod("getService", String.class);
                        method.setAccessible(true);
                        IBinder binder = (IBinder) method.invoke(null, Context.TELEPHONY_SERVICE);
                        TelephonyStub.asInterface(binder).endCall();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Logger.error(TAG, e.getMessage());
                    }
                }

                @Override
                public void onDeny() {
                    Logger.error(TAG, "没有权限： " + Manifest.permission.CALL_PHONE);
                }
            });
        }
    }

    /**
     * If the permissions manager is null, the request is dropped and neither callback fires, so
     * the call is neither handled nor logged as denied.
     */
    private static void requestPermissions(String permission, RequestPermissionResultCallback callback) {
        if (LPAVSManager.getInstance().getLPAVSPermissionsManager() != null) {
            LPAVSManager.getInstance().getLPAVSPermissionsManager().requestPermission(permission, callback);
        }
    }
}
