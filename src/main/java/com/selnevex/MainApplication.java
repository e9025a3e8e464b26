/*
 * Application entry point that sets up the React Native host and the native device library.
 * onCreate stores the singleton, initialises LPAVSManager with the device list and client id from
 * string resources, loads SoLoader, and then calls a BLE factory by reflection if one is present.
 * The host's package list combines autolinked packages, MeasureTextPackage, AlexaNativePackage
 * and, when its class loads, an optional package created by reflection. setPlayerInfo caches the
 * latest player message so that getPlayerInfoMap can turn it into a map for JavaScript.
 */
package com.selnevex;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.facebook.react.PackageList;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.soloader.SoLoader;
import com.google.gson.reflect.TypeToken;
import com.zentalia.lpvr.avslib.LPAVSManager;
import com.zentalia.lpvr.lpvrbean.LPDeviceConfiguration;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.LPAVSMessage;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.LPAVSRenderPlayerInfo;
import com.zentalia.lpvr.utils.GsonCore;
import com.musiclabs.OontZAngle3Shower.R;

import java.lang.reflect.Method;
import java.util.List;

public class MainApplication extends Application implements ReactApplication {
    private LPAVSMessage lastMessage;
    /**
     * Set in onCreate, and null before the application has been created.
     */
    public static MainApplication instance;
    private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
        @Override
        public boolean getUseDeveloperSupport() {
            // With developer support off, the host loads the packaged JavaScript bundle instead of
            // a development server.
            return false;
        }

        // Loads the package by class name, so the app runs without it. Any failure, such as a
        // missing class or no public no-argument constructor, is printed and returns null, which
        // getPackages skips.
        private ReactPackage createOontZPackage() {
            try {
                Class<?> clazz = Class.forName("com.zentalia.oontz_component.OontZReactPackage");
                return (ReactPackage) clazz.getConstructor().newInstance();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected List<ReactPackage> getPackages() {
            @SuppressWarnings("UnnecessaryLocalVariable")
            List<ReactPackage> packages = new PackageList(this).getPackages();
            packages.add(new MeasureTextPackage());
            packages.add(new AlexaNativePackage());
            ReactPackage oontZPackage = createOontZPackage();
            if (oontZPackage != null) {
                Log.i("MainApplication", "添加 OontZReactPackage");
                packages.add(oontZPackage);
            }
            return packages;
        }

        @Override
        protected String getJSMainModuleName() {
            return "index";
        }
    };

    /**
     * Calls a static create(Context) method by reflection. If the class or method is missing, the
     * exception is printed and startup continues.
     */
    private void initBleFactory(Context ctx) {
        Log.i("MainApplication", "invoke  com.zentalia.oontz_component.BleFactory.create()");
        try {
            Class<?> clazz = Class.forName("com.zentalia.oontz_component.BleFactory");
            Method createMethod = clazz.getMethod("create", Context.class);
            createMethod.invoke(null, ctx);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Gets the version name of the app.
     *
     * @return A string of the version name
     */
    public String getVersionName() {
        // Returned unchanged if the package lookup throws.
        String result = "No Version Name";
        try {
            PackageManager packageManager = this.getPackageManager();
            String packageName = this.getPackageName();
            PackageInfo info = packageManager.getPackageInfo(packageName, 0);
            result = info.versionName;
        } catch (Exception ignored) {
        }
        return result;
    }

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        LPAVSManager manager = LPAVSManager.getInstance();
        manager.init(this);
        // The device_list string resource holds a JSON array, which is parsed into configurations
        // and passed to the manager together with client_id.
        List<LPDeviceConfiguration> data = GsonCore.fromModelJson(getString(R.string.device_list), new TypeToken<List<LPDeviceConfiguration>>() {
        });
        String clientId = getString(R.string.client_id);
        manager.setLPDeviceConfiguration(data, clientId);
        SoLoader.init(this, /* native exopackage */ false);
        // 初始化 BleFactory
        initBleFactory(getApplicationContext());
    }

    public void setPlayerInfo(LPAVSMessage lastMessage) {
        this.lastMessage = lastMessage;
    }

    /**
     * Returns null until setPlayerInfo has stored a message. Otherwise it builds a map typed
     * LPAVSRenderPlayerInfo, whose payload holds the text fields, duration, art and button states.
     */
    public WritableNativeMap getPlayerInfoMap() {
        if (lastMessage == null) {
            return null;
        }
        // The stored message must be an LPAVSRenderPlayerInfo, or this cast throws
        // ClassCastException.
        LPAVSRenderPlayerInfo payload = (LPAVSRenderPlayerInfo) lastMessage;

        WritableNativeMap lastMessageObj = new WritableNativeMap();
        WritableNativeMap pay = new WritableNativeMap();

        lastMessageObj.putString("type", "LPAVSRenderPlayerInfo");

        pay.putString("header", payload.getHeader());
        pay.putString("headerSubtext1", payload.getHeaderSubtext1());
        pay.putString("title", payload.getTitle());
        pay.putString("subTitle1", payload.getSubTitle1());
        pay.putString("subTitle2", payload.getSubTitle2());
        pay.putString("provider", payload.getProvider());
        pay.putDouble("duration", payload.getDuration());

        WritableNativeMap art = new WritableNativeMap();
        art.putString("url", payload.getArt().getUrl());
        art.putInt("width", payload.getArt().getWidth());
        art.putInt("height", payload.getArt().getHeight());
        pay.putMap("art", art);

        pay.putBoolean("previousEnabled", payload.isPreviousEnabled());
        pay.putBoolean("playPauseEnabled", payload.isPlayPauseEnabled());
        pay.putBoolean("nextEnabled", payload.isNextEnabled());
        pay.putBoolean("previousSelected", payload.isPreviousSelected());
        pay.putBoolean("playSelected", payload.isPlaySelected());
        pay.putBoolean("nextSelected", payload.isNextSelected());

        lastMessageObj.putMap("payload", pay);

        System.out.println(lastMessageObj.toString());

        return lastMessageObj;
    }
}
