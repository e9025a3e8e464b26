/*
 * Bridges a native voice-service manager to React Native JavaScript. Methods marked @ReactMethod
 * let JS start recognition, change locale, choose the transport protocol and open app or store
 * screens. Listener objects registered in the constructor turn manager callbacks into device
 * events. updateUI flattens render messages into nested WritableNativeMaps, while debug callbacks
 * become short notes carrying a "type" and a "message". A main-looper Handler groups received byte
 * counts into one-second reports and retries setup steps every 500 ms until other singletons
 * exist. Certification callbacks reach a CertTestController only after getLpbtCertTest has created
 * it and installed the cert log listener.
 */
package com.selnevex;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.gson.Gson;
import com.zentalia.lpvr.avslib.LPAVSManager;
import com.zentalia.lpvr.lpvrbean.LPAVSDirective;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.DestinationBean;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.LPAVSBodyTemplate1;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.LPAVSBodyTemplate2;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.LPAVSListTemplate1;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.LPAVSLocalSearchListTemplate1;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.LPAVSMessage;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.LPAVSRenderPlayerInfo;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.LPAVSWeatherForecast;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.LPAVSWeatherTemplate;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.ListItemsBean;
import com.zentalia.lpvr.lpvrcallback.AvsSendEventCallback;
import com.zentalia.lpvr.lpvrlistener.AVSCertLogListener;
import com.zentalia.lpvr.lpvrlistener.AVSDebugListener;
import com.zentalia.lpvr.lpvrlistener.AVSListener;

import app.log.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps one manager reference for its whole lifetime. Every event bound for JS passes through the
 * three sendEvent overloads, which silently drop the event while no JS instance is active.
 */
public class LPAVSManagerRN extends ReactContextBaseJavaModule {
    private final ReactApplicationContext mReactContext;
    private final LPAVSManager lpavsManager;
    private final Gson mGson;
    private static final String TAG = "LPAVSManagerRN";
    /**
     * Each construction overwrites this field, so getInstance returns the most recently built
     * module. It returns null before the first construction, and callers must handle that.
     */
    private static LPAVSManagerRN mInstance;
    private static boolean isBackground = false;
    /**
     * Stays null until getLpbtCertTest or setCertTestType("tunein") runs. Every cert callback
     * checks it for null, so callbacks that arrive earlier are ignored.
     */
    private CertTestController mLpbtCertTest;
    /**
     * Gate for the one-second byte window. receivedBleDataLength clears it when a window opens,
     * and the handler sets it again when message 333 fires, so at most one delayed report is
     * pending at a time.
     */
    private boolean canStart = true;
    /**
     * Running byte total for the current window. It is reset to 0 when a window opens, before that
     * chunk's length is added.
     */
    private int mCountLen = 0;
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Reports the number of BLE bytes received during the last second
            if (msg.what == 333) {
                String str = "BLE TransPort speed is " + mCountLen + " bytes";
                String type = "warning";
                // The threshold is 1500 bytes. For example, 1600 bytes counted in the window
                // produces type "time", while 1500 or fewer produces "warning".
                if (mCountLen > (1024 + 476)) {
                    type = "time";
                }
                WritableNativeMap map = new WritableNativeMap();
                map.putString("type", type);
                map.putString("message", str);
                sendMessageNoteNotify(map);
                // Reopening the gate lets the next chunk start a fresh window. If no data arrives,
                // no further report is sent.
                canStart = true;
            }
        }
    };
    /**
     * Epoch milliseconds from System.currentTimeMillis. start() sets mStartTime and StopRecord
     * sets mStopedTime. Both stay 0 until their callbacks run, so an earlier playBegin prints raw
     * current times instead of durations.
     */
    private long mStartTime;
    private long mStopedTime;

    /**
     * Registers the speech and debug listeners at once, so manager callbacks can arrive before JS
     * has loaded; sendEvent drops those. The cert log listener is not registered here;
     * getLpbtCertTest does that.
     */
    public LPAVSManagerRN(ReactApplicationContext reactContext) {
        super(reactContext);
        mInstance = this;
        mReactContext = reactContext;
        lpavsManager = LPAVSManager.getInstance();
        mGson = new Gson();
        lpavsManager.registerAVSListener(mAVSListener);
        lpavsManager.setAVSDebugListener(mAVSDebugListener);
    }


    @Override
    public String getName() {
        // JS looks the module up by this exact string.
        return "LPAVSManagerRN";
    }

    public static LPAVSManagerRN getInstance() {
        return mInstance;
    }

    @Override
    public Map<String, Object> getConstants() {
        final Map<String, Object> constants = new HashMap<>();
        Map<String, Object> speechState = new HashMap<>();
        speechState.put("lp_speech_state_idle", 0);
        speechState.put("lp_speech_state_listening", 1);
        speechState.put("lp_speech_state_processing", 2);
        speechState.put("lp_speech_state_speaking", 3);
        speechState.put("lp_speech_state_error", 4);

        Map<String, Object> settingState = new HashMap<>();
        settingState.put("lp_avs_settings_en_US", 0);
        settingState.put("lp_avs_settings_en_CA", 1);
        settingState.put("lp_avs_settings_en_GB", 2);
        settingState.put("lp_avs_settings_en_IN", 3);
        settingState.put("lp_avs_settings_de_DE", 4);

        settingState.put("lp_avs_settings_ja_JP", 5);
        settingState.put("lp_avs_settings_fr_FR", 6);
        settingState.put("lp_avs_settings_es_MX", 7);
        settingState.put("lp_avs_settings_es_ES", 8);
        settingState.put("lp_avs_settings_en_AU", 9);

        constants.put("lp_speech_state", speechState);
        constants.put("lp_avs_settings_local", settingState);
        return constants;
    }

    //----------------------------------------------------------------------------------------------------//
    //          Private
    //----------------------------------------------------------------------------------------------------//

    private boolean hasInstalledAlexa(boolean startApp) {
        // A launch intent exists only when the package is installed and has a launcher activity,
        // so this lookup serves as the install check. With startApp set, the same intent is
        // started from the application context.
        Intent mainIntent = mReactContext.getApplicationContext().getPackageManager().getLaunchIntentForPackage("com.amazon.dee.app");
        if (mainIntent != null) {
            if (startApp) {
                mReactContext.getApplicationContext().startActivity(mainIntent);
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the application
     * context, not from an activity.
     */
    private void showDownload() {
        Intent download_intent = new Intent();
        download_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        download_intent.setAction("android.intent.action.VIEW");
        Uri content_url = Uri.parse("https://play.google.com/store/apps/details?id=com.amazon.dee.app");
        download_intent.setData(content_url);
        mReactContext.getApplicationContext().startActivity(download_intent);
    }

    private void registeBTManagerListener() {
        // Retries until the BT manager module has been created
        if (LPAVSBTManagerRN.getInstance() == null) {
            // The retry has no limit and no cancellation; it reposts every 500 ms until the module
            // exists. Each setProtocolType call starts its own chain, so two calls made before the
            // module exists lead to two registrations.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    registeBTManagerListener();
                }
            }, 500);
        } else {
            LPAVSBTManagerRN.getInstance().registeBTManagerListener();
        }
    }

    private void requestPermission() {
        // Retries until the main activity is available
        if (MainActivity.getInstance() == null) {
            // Same unbounded 500 ms retry as the Bluetooth registration. Each chain ends by
            // calling requestRequiredPermissions once.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    requestPermission();
                }
            }, 500);
        } else {
            MainActivity.getInstance().requestRequiredPermissions();
        }
    }

    /**
     * Only "tunein", compared case-insensitively, creates a controller, and each such call
     * replaces the previous one along with its state. Any other name leaves the current controller
     * as it is. System.gc only requests a collection.
     */
    private void setCertTestType(String type) {
        if ("tunein".equalsIgnoreCase(type)) {
            mLpbtCertTest = new CertTestController();
        } else if ("PrimeMusic".equalsIgnoreCase(type)) {
        } else if ("iHeart".equalsIgnoreCase(type)) {
        }
        System.gc();
    }


    /**
     * The first call creates the controller and later calls return the same one, so a running
     * test keeps its callbacks. It also registers the cert log listener on the manager.
     */
    public CertTestController getLpbtCertTest() {
        // The listener is set again on every call, not only on the first one.
        if (mLpbtCertTest == null) setCertTestType("tunein");
        lpavsManager.setAVSCertLogListener(mAVSCertLogListener);
        return mLpbtCertTest;
    }

    //----------------------------------------------------------------------------------------------------//
    //          APIs
    //----------------------------------------------------------------------------------------------------//

    @ReactMethod
    public void hasInstalledAlexa(Callback callback) {
        // Passes JS a single boolean and never launches anything.
        callback.invoke(hasInstalledAlexa(false));
    }

    @ReactMethod
    public void skipAlexaApp() {
        // When the app is installed, the lookup runs twice: once to check and once to launch.
        if (hasInstalledAlexa(false)) {
            hasInstalledAlexa(true);
        } else {
            showDownload();
        }
    }

    @ReactMethod
    public void setProtocolType(String type) {
        System.out.println("protocolType === " + type);
        if (lpavsManager != null) {
            // "SPP" in any letter case maps to 3, and every other string, including empty, maps to
            // 0. A null type throws from toLowerCase before the manager is touched.
            if (type.toLowerCase().equals("spp")) {
                lpavsManager.setProtocolType(3);
            } else {
                lpavsManager.setProtocolType(0);
            }
            // Both steps run after the protocol is set, and each retries every 500 ms until its
            // singleton exists.
            registeBTManagerListener();
            requestPermission();
        }
    }

    @ReactMethod
    public void changeLocal(int lpavsLocal, Callback callback) {
        // failure reports (null, -1) and success reports (null, 0). The status is discarded, so
        // success(5) still reports 0. complete does not invoke the callback.
        lpavsManager.updateLPAVSLocal(lpavsLocal, new AvsSendEventCallback() {
            @Override
            public void complete() {
            }

            @Override
            public void failure() {
                callback.invoke(null, -1);
            }

            @Override
            public void success(int status) {
                callback.invoke(null, 0);
            }
        });
    }


    @ReactMethod
    public void startRecognize() {
        lpavsManager.startRecognize();
    }

    @ReactMethod
    public void getVersion(Callback callback) {
        // JS receives "Unknown" if the package lookup throws.
        String versionName = "Unknown";
        try {
            versionName = mReactContext.getPackageManager().getPackageInfo(mReactContext.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        callback.invoke(versionName);
    }


    @ReactMethod
    public void getSpeechState(Callback callback) {
        // Returns the manager's raw int, which JS can compare against the lp_speech_state
        // constants.
        callback.invoke(lpavsManager.getSpeechState());
    }

    @ReactMethod
    public void switchDebug() {
        // Flips the current flag, so two calls restore the original setting.
        lpavsManager.setSwitchDebug(!lpavsManager.isSwitchDebug());
    }

    @ReactMethod
    public void log(String message) {
        // JS messages go to the app's Logger under the tag "JS".
        Logger.info("JS", message);
    }

    @ReactMethod
    public void openAppSetting() {
        // Opens the system app-details screen for this package. NEW_TASK is set because the start
        // comes from the React context rather than an activity.
        Intent intent = new Intent();
        intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.parse("package:" + mReactContext.getPackageName()));
        mReactContext.startActivity(intent);
    }

    //----------------------------------------------------------------------------------------------------//
    //          AVS Listener
    //----------------------------------------------------------------------------------------------------//

    AVSListener mAVSListener = new AVSListener() {
        // The state arrives in JS as a bare int on LPAVSRecordSpeechStateNotify.
        @Override
        public void zentaLiaAVSSpeechStateChange(int speechState) {
            sendEvent("LPAVSRecordSpeechStateNotify", speechState);
        }

        // Every render message goes through updateUI, which drops null.
        @Override
        public void zentaLiaAVSMessageCome(LPAVSMessage lpAVSMessage) {
            updateUI(lpAVSMessage);
        }

        // Sent as {coordinate:{longitudeInDegrees, latitudeInDegrees}, singleLineDisplayAddress},
        // the same coordinate shape updateUI builds for local-search destinations.
        @Override
        public void lpAVSSetDestinationNotify(DestinationBean destinationBean) {
            WritableNativeMap writableNativeMap = new WritableNativeMap();
            DestinationBean.CoordinateBean coordinate = destinationBean.getCoordinate();
            double latitudeInDegrees = coordinate.getLatitudeInDegrees();
            double longitudeInDegrees = coordinate.getLongitudeInDegrees();

            WritableNativeMap coordinateNativeMap = new WritableNativeMap();
            coordinateNativeMap.putDouble("longitudeInDegrees", longitudeInDegrees);
            coordinateNativeMap.putDouble("latitudeInDegrees", latitudeInDegrees);
            writableNativeMap.putMap("coordinate", coordinateNativeMap);
            writableNativeMap.putString("singleLineDisplayAddress", destinationBean.getSingleLineDisplayAddress());
            sendEvent("LPAVSSetDestinationNotify", writableNativeMap);
        }

        // This event name starts in lower case, unlike the others, so JS must subscribe with that
        // exact spelling.
        @Override
        public void lpAVSCommsCallNotify(int phoneCallDirectiveEnum, String phoneNumbers) {
            WritableNativeMap writableNativeMap = new WritableNativeMap();
            writableNativeMap.putInt("phoneCallDirectiveEnum", phoneCallDirectiveEnum);
            writableNativeMap.putString("phoneNumbers", phoneNumbers);
            sendEvent("lpAVSCommsCallNotify", writableNativeMap);
        }

        // The recorder mode callbacks send nothing to JS.
        @Override
        public void lpAvsRecorderModeRecord() {
        }

        @Override
        public void lpAvsRecorderModePlayback() {
        }

        @Override
        public void recordMeterLevel(float average) {
            // Float.toString of NaN is "NaN", so NaN levels are dropped. Infinite and negative
            // levels still reach JS.
            if (TextUtils.equals("NaN", "" + average)) {
                return;
            }
            sendEvent("LPAVSRecordStateNotify", average);
        }

    };

    private void computingDeviation() {
    }

    //----------------------------------------------------------------------------------------------------//
    //          AVS Debug Listener
    //----------------------------------------------------------------------------------------------------//
    AVSDebugListener mAVSDebugListener = new AVSDebugListener() {
        // Upload and decode counts are not reported.
        @Override
        public void upLoaded(long bytes) {

        }

        @Override
        public void decodeData(int data) {

        }

        // Recognition start and completion both become notes of type "normal".
        @Override
        public void recognizeAVS() {
            WritableNativeMap map = new WritableNativeMap();
            map.putString("type", "normal");
            map.putString("message", "Start AVS Recognize");
            sendMessageNoteNotify(map);
        }

        @Override
        public void complete() {
            WritableNativeMap map = new WritableNativeMap();
            map.putString("type", "normal");
            map.putString("message", "Complete");
            sendMessageNoteNotify(map);
        }

        @Override
        public void start() {
            // mStartTime set here is the base for the capture delay in StopRecord and the total in
            // playBegin.
            mStartTime = System.currentTimeMillis();
            WritableNativeMap map = new WritableNativeMap();
            map.putString("type", "time");
            map.putString("message", "Start to send stream to VAD");
            sendMessageNoteNotify(map);
        }

        @Override
        public void receivedBleDataLength(int length) {
            // Example: chunks of 600, 500 and 500 bytes within one second. The first chunk resets
            // the count and schedules message 333, and the total of 1600 is then reported as
            // "time".
            if (canStart) {
                mCountLen = 0;
                canStart = false;
                mHandler.sendEmptyMessageDelayed(333, 1000);
            }
            mCountLen += length;
        }

        @Override
        public void playbackStoped() {
            // Resends the player info last stored by updateUI, if any, so JS gets the music UI
            // again after playback stops.
            if (MainApplication.instance.getPlayerInfoMap() != null) {
                sendEvent("LPAVSMessageMusicUIUpdate", MainApplication.instance.getPlayerInfoMap());
            }
        }

        @Override
        public void playBegin() {
            // Example: start at 1000, StopRecord at 3000 and playBegin at 4500 give "Begin play ,
            // 3500 , after vad : 1500".
            long current = System.currentTimeMillis();
            long totally = current - mStartTime;
            long vad = current - mStopedTime;
            String message = "Begin play , " + totally + " , after vad : " + vad;
            WritableNativeMap map = new WritableNativeMap();
            map.putString("type", "time");
            map.putString("message", message);
            sendMessageNoteNotify(map);
        }

        @Override
        public void StopRecord(int len) {
            // mStopedTime is stamped first so playBegin can measure from it. The three notes go
            // out in order: capture delay, stop, recorded length.
            mStopedTime = System.currentTimeMillis();
            String captureMessage = "Receive Stop Capture : " + (mStopedTime - mStartTime);
            String lengthMessage = "Recorded Data : " + len;
            WritableNativeMap map1 = new WritableNativeMap();
            WritableNativeMap map2 = new WritableNativeMap();
            WritableNativeMap map3 = new WritableNativeMap();
            map1.putString("type", "time");
            map1.putString("message", captureMessage);
            map2.putString("type", "normal");
            map2.putString("message", "Stop to Record");
            map3.putString("type", "normal");
            map3.putString("message", lengthMessage);
            sendMessageNoteNotify(map1);
            sendMessageNoteNotify(map2);
            sendMessageNoteNotify(map3);
        }

    };

    //----------------------------------------------------------------------------------------------------//
    //          Send Message To JS
    //----------------------------------------------------------------------------------------------------//

    private void updateUI(LPAVSMessage lpAVSMessage) {
        // Emits nothing for null.
        if (lpAVSMessage == null) {
            return;
        }
        // The player info is stored on MainApplication before sending, so playbackStoped can
        // resend it. The event carries that stored map, not the message itself.
        if (lpAVSMessage instanceof LPAVSRenderPlayerInfo) {
            MainApplication.instance.setPlayerInfo(lpAVSMessage);
            sendEvent("LPAVSMessageMusicUIUpdate", MainApplication.instance.getPlayerInfoMap());
        } else {
            WritableNativeMap writableNativeMap = new WritableNativeMap();
            WritableNativeMap payloadNativeMap = new WritableNativeMap();
            // All parsing for this template is inside the try block. Any exception is logged, and
            // the event still goes out with the partial payload built so far. The type is set
            // first, so it survives, but listItems is missing if the loop fails.
            if (lpAVSMessage instanceof LPAVSLocalSearchListTemplate1) {
                try {
                    LPAVSLocalSearchListTemplate1 lpavsLocalSearchListTemplate1 = (LPAVSLocalSearchListTemplate1) lpAVSMessage;
                    List<ListItemsBean> listItems = lpavsLocalSearchListTemplate1.getListItems();
                    writableNativeMap.putString("type", "LPAVSLocalSearchListTemplate1");
                    payloadNativeMap.putString("mainTitle", lpavsLocalSearchListTemplate1.getTitle().getMainTitle());
                    WritableNativeArray listItemsArray = new WritableNativeArray();
                    for (int i = 0; i < listItems.size(); i++) {
                        ListItemsBean listItemsBean = listItems.get(i);
                        String leftTextField = listItemsBean.getLeftTextField();
                        List<ListItemsBean.OnClickActionBean> onClickBean = listItemsBean.getOnClickAction();
                        // Only the first onClickAction of each item is used. An empty list throws,
                        // is caught below and ends the whole item list.
                        ListItemsBean.OnClickActionBean onClickActionBean = onClickBean.get(0);
                        LPAVSDirective directive = onClickActionBean.getDirective();
                        WritableNativeMap listItemsNativeMap = new WritableNativeMap();
                        LPAVSDirective.Payload listItemsPayload = directive.getPayload();
                        WritableNativeMap listItemsPayloadNativeMap = new WritableNativeMap();
                        // Each item becomes {leftTextField,
                        // onClickAction:[{directive:{payload:{destination:{name, coordinate,
                        // singleLineDisplayAddress, multipleLineDisplayAddress}}}}]}.
                        DestinationBean destination = listItemsPayload.getDestination();
                        WritableNativeMap destinationNativeMap = new WritableNativeMap();
                        String name = destination.getName();
                        String singleLineDisplayAddress = destination.getSingleLineDisplayAddress();
                        String multipleLineDisplayAddress = destination.getMultipleLineDisplayAddress();
                        DestinationBean.CoordinateBean coordinate = destination.getCoordinate();
                        WritableNativeMap coordinateNativeMap = new WritableNativeMap();
                        double latitudeInDegrees = coordinate.getLatitudeInDegrees();
                        double longitudeInDegrees = coordinate.getLongitudeInDegrees();
                        coordinateNativeMap.putDouble("longitudeInDegrees", longitudeInDegrees);
                        coordinateNativeMap.putDouble("latitudeInDegrees", latitudeInDegrees);
                        destinationNativeMap.putString("name", name);
                        destinationNativeMap.putMap("coordinate", coordinateNativeMap);
                        destinationNativeMap.putString("singleLineDisplayAddress", singleLineDisplayAddress);
                        destinationNativeMap.putString("multipleLineDisplayAddress", multipleLineDisplayAddress);
                        listItemsPayloadNativeMap.putMap("destination", destinationNativeMap);
                        listItemsNativeMap.putMap("payload", listItemsPayloadNativeMap);
                        WritableNativeMap directiveNativeMap = new WritableNativeMap();
                        directiveNativeMap.putMap("directive", listItemsNativeMap);
                        WritableNativeArray onClickArray = new WritableNativeArray();
                        onClickArray.pushMap(directiveNativeMap);
                        WritableNativeMap listItemsBeanNativeMap = new WritableNativeMap();
                        listItemsBeanNativeMap.putArray("onClickAction", onClickArray);
                        listItemsBeanNativeMap.putString("leftTextField", leftTextField);
                        listItemsArray.pushMap(listItemsBeanNativeMap);
                    }
                    payloadNativeMap.putArray("listItems", listItemsArray);
                    Log.w(TAG, "LPAVSLocalSearchListTemplate1  success");
                } catch (Exception e) {
                    Log.w(TAG, "LPAVSLocalSearchListTemplate1  error");
                    e.printStackTrace();
                }
            } else if (lpAVSMessage instanceof LPAVSWeatherTemplate) {
                // The weather branch has no try block, so an exception here propagates out of
                // updateUI and no event is sent.
                LPAVSWeatherTemplate lpavsWeatherTemplate = (LPAVSWeatherTemplate) lpAVSMessage;
                writableNativeMap.putString("type", "LPAVSWeatherTemplate");
                payloadNativeMap.putString("mainTitle", lpavsWeatherTemplate.getMainTitle());
                payloadNativeMap.putString("subTitle", lpavsWeatherTemplate.getSubTitle());
                payloadNativeMap.putString("currentWeather", lpavsWeatherTemplate.getCurrentWeather());
                payloadNativeMap.putString("currentWeatherDesc", lpavsWeatherTemplate.getCurrentWeatherDesc());
                payloadNativeMap.putString("highTemperature", lpavsWeatherTemplate.getHighTemperature());
                payloadNativeMap.putString("lowTemperature", lpavsWeatherTemplate.getLowTemperature());
                WritableNativeMap currentWeatherIconMap = new WritableNativeMap();
                currentWeatherIconMap.putString("url", lpavsWeatherTemplate.getCurrentWeatherIcon().getUrl());
                currentWeatherIconMap.putInt("width", lpavsWeatherTemplate.getCurrentWeatherIcon().getWidth());
                currentWeatherIconMap.putInt("height", lpavsWeatherTemplate.getCurrentWeatherIcon().getHeight());
                payloadNativeMap.putMap("currentWeatherIcon", currentWeatherIconMap);
                WritableNativeArray forecastArray = new WritableNativeArray();
                // Each forecast becomes {date, day, highTemperature, lowTemperature, image:{url,
                // width, height}}, kept in the source order.
                for (LPAVSWeatherForecast lpavsWeatherForecast : lpavsWeatherTemplate.getForecastArray()) {
                    WritableNativeMap lpavsWeatherForecastMap = new WritableNativeMap();
                    lpavsWeatherForecastMap.putString("date", lpavsWeatherForecast.getDate());
                    lpavsWeatherForecastMap.putString("day", lpavsWeatherForecast.getDay());
                    lpavsWeatherForecastMap.putString("highTemperature", lpavsWeatherForecast.getHighTemperature());
                    lpavsWeatherForecastMap.putString("lowTemperature", lpavsWeatherForecast.getLowTemperature());
                    WritableNativeMap imageNativeMap = new WritableNativeMap();
                    imageNativeMap.putString("url", lpavsWeatherForecast.getImage().getUrl());
                    imageNativeMap.putInt("width", lpavsWeatherForecast.getImage().getWidth());
                    imageNativeMap.putInt("height", lpavsWeatherForecast.getImage().getHeight());
                    lpavsWeatherForecastMap.putMap("image", imageNativeMap);
                    forecastArray.pushMap(lpavsWeatherForecastMap);

                }
                payloadNativeMap.putArray("forecastArray", forecastArray);
            } else if (lpAVSMessage instanceof LPAVSListTemplate1) {
                LPAVSListTemplate1 lpavsListTemplate1 = (LPAVSListTemplate1) lpAVSMessage;
                writableNativeMap.putString("type", "LPAVSListTemplate1");
                payloadNativeMap.putString("mainTitle", lpavsListTemplate1.getMainTitle());
                payloadNativeMap.putString("subTitle", lpavsListTemplate1.getSubTitle());
                WritableNativeArray listItemsArrayNative = new WritableNativeArray();
                List<ListItemsBean> listItems = lpavsListTemplate1.getListItems();
                // Plain list items carry only their left and right text fields and no click
                // actions.
                for (ListItemsBean listItemsBean : listItems) {
                    WritableNativeMap listItemsBeanNative = new WritableNativeMap();
                    listItemsBeanNative.putString("leftTextField", listItemsBean.getLeftTextField());
                    listItemsBeanNative.putString("rightTextField", listItemsBean.getRightTextField());
                    listItemsArrayNative.pushMap(listItemsBeanNative);
                }
                payloadNativeMap.putArray("listItems", listItemsArrayNative);
            } else if (lpAVSMessage instanceof LPAVSBodyTemplate1) {
                // Body templates share mainTitle, subTitle and textField. Template 2 also adds an
                // image map shaped like the weather icons.
                LPAVSBodyTemplate1 lpavsBodyTemplate1 = (LPAVSBodyTemplate1) lpAVSMessage;
                writableNativeMap.putString("type", "LPAVSBodyTemplate1");
                payloadNativeMap.putString("mainTitle", lpavsBodyTemplate1.getMainTitle());
                payloadNativeMap.putString("subTitle", lpavsBodyTemplate1.getSubTitle());
                payloadNativeMap.putString("textField", lpavsBodyTemplate1.getTextField());

            } else if (lpAVSMessage instanceof LPAVSBodyTemplate2) {
                LPAVSBodyTemplate2 lpavsBodyTemplate2 = (LPAVSBodyTemplate2) lpAVSMessage;
                writableNativeMap.putString("type", "LPAVSBodyTemplate2");
                payloadNativeMap.putString("mainTitle", lpavsBodyTemplate2.getMainTitle());
                payloadNativeMap.putString("subTitle", lpavsBodyTemplate2.getSubTitle());
                payloadNativeMap.putString("textField", lpavsBodyTemplate2.getTextField());

                WritableNativeMap bodyTemplate2 = new WritableNativeMap();
                bodyTemplate2.putString("url", lpavsBodyTemplate2.getImage().getUrl());
                bodyTemplate2.putInt("width", lpavsBodyTemplate2.getImage().getWidth());
                bodyTemplate2.putInt("height", lpavsBodyTemplate2.getImage().getHeight());
                payloadNativeMap.putMap("image", bodyTemplate2);

            }

            // For any other message type no fields are filled, so JS receives {payload:{}} with no
            // type key.
            writableNativeMap.putMap("payload", payloadNativeMap);
            sendEvent("LPAVSMessageUIUpdate", writableNativeMap);
        }
    }

    /**
     * Notes carry a "type" of "normal", "time" or "warning" together with a "message" string.
     */
    private void sendMessageNoteNotify(WritableNativeMap map) {
        sendEvent("LPAVSMessageNoteNotify", map);
    }

    /**
     * Events sent while JS is not loaded or is reloading are dropped, not queued. The three
     * overloads differ only in the payload type passed to emit.
     */
    private void sendEvent(String eventName, WritableNativeMap params) {
        ReactContext reactContext = mReactContext;
        if (reactContext != null && reactContext.hasActiveCatalystInstance()) {
            mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(eventName, params);
        }
    }

    private void sendEvent(String eventName, float params) {
        ReactContext reactContext = mReactContext;
        if (reactContext != null && reactContext.hasActiveCatalystInstance()) {
            mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(eventName, params);
        }
    }

    private void sendEvent(String eventName, int params) {
        ReactContext reactContext = mReactContext;
        if (reactContext != null && reactContext.hasActiveCatalystInstance()) {
            mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(eventName, params);
        }
    }

    //----------------------------------------------------------------------------------------------------//
    //          Test
    //----------------------------------------------------------------------------------------------------//
    private AVSCertLogListener mAVSCertLogListener = new AVSCertLogListener() {
        @Override
        public void onStartAudioRequest(long startTime) {
            // Each cert callback calls super first and forwards to the controller only when one
            // exists.
            super.onStartAudioRequest(startTime);
            Log.e(TAG, "开始录音");
            if (mLpbtCertTest != null) {
                mLpbtCertTest.onTick(startTime);
            }
        }

        @Override
        public void onReceivedStopCapture(long stopCaptureTime) {
            super.onReceivedStopCapture(stopCaptureTime);
            Log.e(TAG, "收到StopCapture");
            if (mLpbtCertTest != null) {
                mLpbtCertTest.setReceivedStopCaptureTime(stopCaptureTime);
            }
        }

        @Override
        public void onAudioRequestComplete(long completeTime) {
            super.onAudioRequestComplete(completeTime);
            Log.e(TAG, "交互完成...");
            if (mLpbtCertTest != null) {
                mLpbtCertTest.checkAudioRequestDelay(completeTime);
            }
        }

        @Override
        public void onPlayPrepareAsync(long playTime) {
            super.onPlayPrepareAsync(playTime);
            Log.e(TAG, "设置播放资源, 开始播放...");
            if (mLpbtCertTest != null) {
                mLpbtCertTest.setBaseTime(playTime);
            }
        }

        // The stop-directive time is checked by checkStopCaptureDelay on the controller.
        @Override
        public void onReceivedStopDirective(long stopDirectiveTime) {
            super.onReceivedStopCapture(stopDirectiveTime);
            if (mLpbtCertTest != null) {
                mLpbtCertTest.checkStopCaptureDelay(stopDirectiveTime);
            }
        }

        // The error type string is forwarded unchanged.
        @Override
        public void onError(String errorType) {
            super.onError(errorType);
            if (mLpbtCertTest != null) {
                mLpbtCertTest.onTestError(errorType);
            }
        }

        // Event names are matched case-insensitively. Six names reach the controller, and
        // PlaybackNearlyFinished, PlaybackPaused and PlaybackResumed are only logged. Any other
        // name is ignored apart from the log line.
        @Override
        public void onStartSendEvent(String headName, long startTime, long offsetTime) {
            super.onStartSendEvent(headName, startTime, offsetTime);
            Log.e(TAG, "event开始发送 : headName = " + headName + " offset = " + offsetTime);
            if ("PlaybackStarted".equalsIgnoreCase(headName)) {
                if (mLpbtCertTest != null) {
                    mLpbtCertTest.onPlaybackStarted(startTime, offsetTime);
                }
            } else if ("ProgressReportDelayElapsed".equalsIgnoreCase(headName)) {
                if (mLpbtCertTest != null) {
                    mLpbtCertTest.checkProgressReportDelay(startTime, offsetTime);
                }
            } else if ("ProgressReportIntervalElapsed".equalsIgnoreCase(headName)) {
                if (mLpbtCertTest != null) {
                    mLpbtCertTest.checkProgressIntervalDelay(startTime, offsetTime);
                }
            } else if ("PlaybackNearlyFinished".equalsIgnoreCase(headName)) {
            } else if ("PlaybackFinished".equalsIgnoreCase(headName)) {
                if (mLpbtCertTest != null) {
                    mLpbtCertTest.checkPlaybackFinished(startTime, offsetTime);
                }
            } else if ("PlaybackStopped".equalsIgnoreCase(headName)) {
                if (mLpbtCertTest != null) {
                    mLpbtCertTest.checkPlaybackStopped(startTime, offsetTime);
                }
            } else if ("PlaybackPaused".equalsIgnoreCase(headName)) {
            } else if ("PlaybackResumed".equalsIgnoreCase(headName)) {
            } else if ("PlaybackFailed".equalsIgnoreCase(headName)) {
                if (mLpbtCertTest != null) {
                    mLpbtCertTest.onPlaybackFailed(startTime, offsetTime);
                }
            }
        }

        // Completion of a sent event is only logged and never reaches the controller.
        @Override
        public void onSendEventComplete(String headName, long completeTime, long offsetTime) {
            super.onSendEventComplete(headName, completeTime, offsetTime);
            Log.e(TAG, "event发送结束 : headName = " + headName + " offset = " + offsetTime);
        }
    };
}
