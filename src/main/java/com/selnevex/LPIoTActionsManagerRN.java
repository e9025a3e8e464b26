/*
 * Gives JS map navigation and an IoT destination setter. checkMap reports whether a map type can
 * be used. navigation opens a Google Maps directions link by place name for type 1, or a Waze link
 * by coordinates for type 2. setDestination parses its coordinates and passes them to the
 * LPAWSIOTManager obtained in the constructor. Activities are started from the application
 * context, which is why every intent carries FLAG_ACTIVITY_NEW_TASK.
 */
package com.selnevex;

import android.content.Intent;
import android.net.Uri;

import app.log.Logger;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.zentalia.lpvr.iotlib.LPAWSIOTManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

public class LPIoTActionsManagerRN extends ReactContextBaseJavaModule {

    private ReactApplicationContext mReactContext;
    private static final String TAG = "LPIoTActionsManagerRN";
    private LPAWSIOTManager mLPAWSIOTManager;

    public LPIoTActionsManagerRN(ReactApplicationContext reactContext) {
        super(reactContext);
        this.mReactContext = reactContext;
        mLPAWSIOTManager = LPAWSIOTManager.getInstance(mReactContext);
    }

    @Override
    public String getName() {
        return "LPIoTActionsManagerRN";
    }

    private void navigateToCoordinates(double latitude, double longitude) {
        // The launch-intent lookup serves as the install check: a null result means Waze is not
        // installed.
        boolean installed = mReactContext.getApplicationContext().getPackageManager().getLaunchIntentForPackage("com.waze") != null;

        if (installed) {
            // Locale.US keeps a dot as the decimal separator, and %f prints six decimals, so
            // 48.8566, 2.3522 becomes ll=48.856600,2.352200.
            String url = String.format(Locale.US, "https://waze.com/ul?ll=%f,%f&navigate=yes", latitude, longitude);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mReactContext.getApplicationContext().startActivity(intent);
        } else {
            // Without Waze the store page opens instead, and no navigation starts.
            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.waze"));
            mReactContext.getApplicationContext().startActivity(intent);
        }
    }

    private void navigationPlace(String name) {
        String url = null;
        try {
            // Encoding keeps spaces and ampersands from breaking the query, so "Main St & 5th"
            // becomes Main+St+%26+5th.
            url = "https://www.google.com/maps/dir/?api=1&destination=" +
                    URLEncoder.encode(name, "utf-8") + "&travelmode=driving";
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mReactContext.getApplicationContext().startActivity(intent);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            Logger.error(TAG, "navigationPlace  fail.");
        }
    }

    @ReactMethod
    public void checkMap(int type, Callback result) {
        // 0 means the map can be used and 1 means it is not installed.
        int resultCode;
        // type 1 (Google Maps) is always reported as available
        if (type == 1) {
            resultCode = 0;
        } else {
            //判断waze是否安装
            boolean installed = mReactContext.getApplicationContext().getPackageManager().getLaunchIntentForPackage("com.waze") != null;
            if (installed) {
                resultCode = 0;
            } else {
                resultCode = 1;
            }
        }
        result.invoke(resultCode);
    }

    @ReactMethod
    public void navigation(int mapType, String destinationAddress, Double latitude, Double longitude) {
        // Other types are ignored. The coordinates are unboxed only for type 2, so JS may pass
        // null for them with type 1.
        switch (mapType) {
            case 1:
                navigationPlace(destinationAddress);
                break;
            case 2:
                navigateToCoordinates(latitude, longitude);
                break;
            default:
                break;
        }
    }

    @ReactMethod
    public void setDestination(String latitude, String longitude) {
        if (mLPAWSIOTManager != null) {
            // Non-numeric strings throw NumberFormatException here.
            mLPAWSIOTManager.setDestination(Double.parseDouble(latitude), Double.parseDouble(longitude));
        }
    }
}
