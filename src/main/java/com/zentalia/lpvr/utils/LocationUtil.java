/*
 * Keeps one shared LPLocation filled with the device position. startGPS hops to the UI thread and
 * registers GPS and network listeners, seeding the value from the last known fix. If fine-location
 * permission or the location service is not yet available, it re-posts itself every second
 * instead. stopGPS cancels that retry, removes both listeners and zeroes the position. Every
 * listener funnels into updateLocation, which overwrites the shared object in place and records
 * whether a real fix arrived, so the IP-lookup path stops writing. A preference flag stores
 * whether the user switched location off, and skipGoogleMap builds a driving-directions view
 * intent.
 */
package com.zentalia.lpvr.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.zentalia.lpvr.avslib.connection.ClientUtil;
import com.zentalia.lpvr.lpvrbean.IPEntity;
import com.zentalia.lpvr.lpvrbean.LPLocation;

import app.log.Logger;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

@NotProguard
public class LocationUtil {
    private static final String TAG = "LocationUtil";
    private static final String GEO_LOCATION_CLOSED = "geo_location_closed";
    /**
     * Main-looper handler that carries only the one-second permission retry, so stopGPS can drop
     * it with removeCallbacksAndMessages(null).
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private LocationManager mLocationManager;
    private Context mContext;
    /**
     * Single instance handed out by getLpLocation and mutated in place by updateLocation,
     * networkGetLocation and stopGPS, so callers holding it see later updates and the zeroing on
     * stop.
     */
    private LPLocation mLpLocation = new LPLocation();
    /**
     * Set once listeners are registered; while it is false, stopGPS skips listener removal and
     * zeroing.
     */
    private boolean isGPSOpened;
    /**
     * True when the last platform fix had a non-zero sum of altitude, accuracy, latitude and
     * longitude; once true, IP-lookup responses are ignored and that polling ends.
     */
    @SuppressLint("StaticFieldLeak")
    private boolean mApiGetLocation;

    public LocationUtil(Context context) {
        mContext = context;
    }

    /**
     * Runs on the UI thread via startGPS. The last GPS fix is preferred, with the network fix as
     * fallback, so the shared location is filled before the first callback; if both are null,
     * updateLocation logs and keeps the old value.
     */
    private void registerLocationListeners() {
        mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        if (checkPermission(mContext) && mLocationManager != null) {
            Location location = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location == null) {
                location = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            updateLocation(location);
            try {
                // Asks for updates at most every 300000 ms (5 * 60 * 1000) with no minimum
                // distance. Each provider is requested in its own try, so a missing or failing GPS
                // provider does not stop the network one from being registered.
                mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5 * 60 * 1000, 0, gpsListener);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            try {
                mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5 * 60 * 1000, 0, networkListener);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            // Set even if both requests threw, so stopGPS will still try to remove both listeners.
            isGPSOpened = true;
            Logger.info(TAG, "开启定位...");
        } else {
            // Retry until the permission is granted and the location service is available
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startGPS();
                }
            }, 1000);
        }
    }

    private boolean checkPermission(Context context) {
        // Below API 23 location permission is granted at install time, so no runtime check is
        // needed; from 23 on only ACCESS_FINE_LOCATION is checked.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        return ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns the stored closed flag, false when it was never saved or preferences are
     * unavailable, so location counts as switched on by default.
     */
    private boolean getGeoLocationStatus() {
        SharedPreferences preferences = AvsUtil.getPreferences(mContext.getApplicationContext());
        return preferences != null && preferences.getBoolean(GEO_LOCATION_CLOSED, false);
    }

    /**
     * Fills latitude and longitude from an IP-geolocation lookup while no platform fix with
     * altitude is held. A non-zero altitude only comes from updateLocation, so any such fix skips
     * the request.
     */
    private void networkGetLocation() {
        if (mLpLocation.getAltitude() != 0) {
            return;
        }
        Request request = new Request.Builder()
                .addHeader("Content-Type", "application/json")
                .url("http://pro.ip-api.com/json/?key=YOUR_API_KEY")
                .get()
                .build();
        Call call = ClientUtil.getInstance().getHttp1Client().newCall(request);
        // Callbacks run on OkHttp's background thread, not the main thread. A failure, a non-2xx
        // response, an empty body or an unparsable payload issues the request again at once; a
        // parsed result re-polls after 300000 ms.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                Logger.error(TAG, "networkGetLocation error = " + e.getMessage());
                networkGetLocation();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    ResponseBody body = response.body();
                    if (body != null) {
                        String json = body.string();
                        Logger.info(TAG, "networkGetLocation = " + json);
                        body.close();
                        // A platform fix has been recorded, so the IP result is dropped rather
                        // than overwriting that position, and no further poll is scheduled.
                        if (mApiGetLocation) {
                            return;
                        }
                        IPEntity ipEntity = GsonCore.fromJson(json, IPEntity.class);
                        if (ipEntity != null) {
                            // Only latitude and longitude are written; altitude stays 0, so the
                            // next scheduled call passes the altitude check and polls again.
                            mLpLocation.setLatitude(ipEntity.getLat());
                            mLpLocation.setLongitude(ipEntity.getLon());

                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    networkGetLocation();
                                }
                            }, 5 * 60 * 1000L);
                        } else {
                            networkGetLocation();
                        }
                    } else {
                        networkGetLocation();
                    }
                } else {
                    networkGetLocation();
                }
            }
        });
    }

    /**
     * Stores the inverse of the user's switch: closed = true means location is off.
     */
    private void saveGeoLocationStatus(boolean status) {
        Logger.info(TAG, "saveGeoLocationStatus = " + status);
        SharedPreferences preferences = AvsUtil.getPreferences(mContext.getApplicationContext());
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(GEO_LOCATION_CLOSED, status);
        editor.apply();
    }

    public boolean getGeolocation() {
        return !getGeoLocationStatus();
    }

    public LPLocation getLpLocation() {
        return mLpLocation;
    }

    /**
     * A null location leaves both the shared object and mApiGetLocation unchanged.
     */
    private void updateLocation(Location location) {
        if (location != null) {
            // A plain sum decides this: latitude 0, longitude 0, altitude 0 and accuracy 0 give
            // false, and so do latitude 10 and longitude -10 with zero altitude and accuracy,
            // because the terms cancel.
            mApiGetLocation = (location.getAltitude() + location.getAccuracy() + location.getLatitude() + location.getLongitude()) != 0;

            mLpLocation.setAltitude(location.getAltitude());
            mLpLocation.setAccuracy(location.getAccuracy());
            mLpLocation.setLatitude(location.getLatitude());
            mLpLocation.setLongitude(location.getLongitude());

            String query = "Altitude = " + location.getAltitude()
                    + "\nLatitude = " + location.getLatitude()
                    + "\nLongitude = " + location.getLongitude();
            Log.i(TAG, query);
        } else {
            Log.e(TAG, "位置为空");
        }
    }

    /**
     * Both listeners feed the same updateLocation, so whichever provider reports last sets the
     * shared position.
     */
    private LocationListener networkListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            updateLocation(location);
            Log.i(TAG, "NETWORK LocationListener  onLocationChanged");
        }

        @Override
        public void onProviderDisabled(String provider) {
            Log.i(TAG, "NETWORK LocationListener  onProviderDisabled");
        }

        @Override
        public void onProviderEnabled(String provider) {
            Log.i(TAG, "NETWORK LocationListener  onProviderEnabled");
            // On re-enable, the provider's cached fix is read at once instead of waiting up to
            // five minutes for the next update. mLocationManager is already set, because
            // registration assigns it before adding listeners.
            if (mContext != null && checkPermission(mContext)) {
                updateLocation(mLocationManager.getLastKnownLocation(provider));
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extra) {
            Log.i(TAG, "NETWORK LocationListener  onStatusChanged");
        }
    };

    private LocationListener gpsListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            Log.i(TAG, "LocationListener  onLocationChanged");
            updateLocation(location);
        }

        @Override
        public void onProviderDisabled(String provider) {
            Log.i(TAG, "LocationListener  onProviderDisabled");
        }

        @Override
        public void onProviderEnabled(String provider) {
            Log.i(TAG, "LocationListener  onProviderEnabled");
            if (mContext != null && checkPermission(mContext)) {
                updateLocation(mLocationManager.getLastKnownLocation(provider));
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extra) {
            Log.i(TAG, "LocationListener  onStatusChanged");
        }
    };

    /**
     * Opens driving directions to a place in whatever app handles the view intent.
     */
    public void skipGoogleMap(Context context, String placeId, String placeName) {
        String encodeName = null;
        String encodeId = null;
        try {
            encodeName = URLEncoder.encode(placeName, "utf-8");
            encodeId = URLEncoder.encode(placeId, "utf-8");
        } catch (UnsupportedEncodingException exception) {
            exception.printStackTrace();
            // On encoding failure both parts become the text "null", which routes to the branch
            // without a place id.
            encodeId = "null";
            encodeName = "null";
        }

        String url;
        // A place id that is empty or equals "null" in any case is left out, so the directions use
        // the name alone; placeId "" with placeName "Town Hall" gives
        // ...&destination=Town+Hall&travelmode=driving.
        if (!TextUtils.isEmpty(encodeId) && !"null".equalsIgnoreCase(encodeId)) {
            url = "https://www.google.com/maps/dir/?api=1" +
                    "&destination=" + encodeName +
                    "&destination_place_id=" + encodeId +
                    "&travelmode=driving";
        } else {
            url = "https://www.google.com/maps/dir/?api=1" +
                    "&destination=" + encodeName +
                    "&travelmode=driving";
        }
        Logger.info(TAG, "skipGoogleMapUrl = " + url);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Needed when context is not an Activity, since starting an activity from another context
        // requires a new task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * The lock covers only posting the work; registerLocationListeners itself runs later on the UI
     * thread.
     */
    public synchronized void startGPS() {
        ThreadPoolUtil.getInstance().runOnUIThread(() -> {
            registerLocationListeners();
        });
    }

    /**
     * One-shot listener: the first non-null location is passed to onSuccess and the listener then
     * unregisters itself. A null location reports onFail but stays registered.
     */
    @NotProguard
    private class MyLocationListener implements LocationListener {
        private LocationManager mLocationManager;
        private LocationCallBack mLocationCallBack;

        public MyLocationListener(LocationManager locationManager, LocationCallBack locationCallBack) {
            this.mLocationManager = locationManager;
            this.mLocationCallBack = locationCallBack;
        }

        @Override
        public void onLocationChanged(Location location) {
            if (location != null) {
                System.out.println("location.getLongitude = " + location.getLongitude() + ",location.getLatitude = " + location.getLatitude());
                if (mLocationCallBack != null) {
                    Logger.info(TAG, "原生定位成功...");
                    mLocationCallBack.onSuccess(location);
                }

                if (mLocationManager != null) {
                    mLocationManager.removeUpdates(this);
                }
            } else {
                if (mLocationCallBack != null) {
                    mLocationCallBack.onFail("location == null");
                }
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    }

    /**
     * Result contract for MyLocationListener: onSuccess with the fix, or onFail with a message.
     */
    @NotProguard
    public interface LocationCallBack {
        void onSuccess(Location location);

        void onFail(String error);
    }

    public synchronized void stopGPS() {
        Logger.info(TAG, "关闭定位...");
        // A permission retry still pending would start location again.
        mHandler.removeCallbacksAndMessages(null);
        // Nothing was registered, but the handler was already cleared above, so a pending retry is
        // still cancelled.
        if (!isGPSOpened) {
            Logger.info(TAG, "GPS已关闭...");
            return;
        }
        if (mLocationManager != null) {
            mLocationManager.removeUpdates(networkListener);
            mLocationManager.removeUpdates(gpsListener);
        }

        // Zeroing altitude lets networkGetLocation pass its altitude check again.
        mLpLocation.setAccuracy(0);
        mLpLocation.setAltitude(0);
        mLpLocation.setLatitude(0);
        mLpLocation.setLongitude(0);

        isGPSOpened = false;
    }

    /**
     * isOpen true saves closed = false and starts location; false saves closed = true and stops
     * it.
     */
    public void switchGeoLocation(boolean isOpen) {
        saveGeoLocationStatus(!isOpen);
        if (isOpen) {
            startGPS();
        } else {
            stopGPS();
        }
    }
}
