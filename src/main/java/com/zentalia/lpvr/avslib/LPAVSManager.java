package com.zentalia.lpvr.avslib;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zentalia.comms.LPAVSCommsJNI;
import com.zentalia.lpvr.app.ApplicationInit;
import com.zentalia.lpvr.avslib.avsauthorize.cbl.CBLAuthorizeManager;
import com.zentalia.lpvr.avslib.connection.GenericSendEvent;
import com.zentalia.lpvr.avslib.connection.SpeechSendAudio;
import com.zentalia.lpvr.avslib.requestbody.DataRequestBody;
import com.zentalia.lpvr.blelib.instruction.InstructionConstants;
import com.zentalia.lpvr.blelib.manager.LPAVSBTManager;
import com.zentalia.lpvr.blelib.spp.SppManager;
import com.zentalia.lpvr.lpvrbean.AlexaProfile;
import com.zentalia.lpvr.lpvrbean.BaseDevice;
import com.zentalia.lpvr.lpvrbean.EventQueueEntity;
import com.zentalia.lpvr.lpvrbean.LPDeviceConfiguration;
import com.zentalia.lpvr.lpvrbean.event.LPAVSEvent;
import com.zentalia.lpvr.lpvrbean.interfaces.context.ContextPool;
import com.zentalia.lpvr.lpvrbean.interfaces.context.Setting;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.LPAVSBodyTemplate1;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.LPAVSBodyTemplate2;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.LPAVSListTemplate1;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.LPAVSLocalSearchListTemplate1;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.LPAVSMessage;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.LPAVSRenderPlayerInfo;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.LPAVSWeatherTemplate;
import com.zentalia.lpvr.lpvrcallback.AvsSendEventCallback;
import com.zentalia.lpvr.lpvrlistener.AVSCertLogListener;
import com.zentalia.lpvr.lpvrlistener.AVSDebugListener;
import com.zentalia.lpvr.lpvrlistener.AVSListener;
import com.zentalia.lpvr.lpvrlistener.DeviceListener;
import com.zentalia.lpvr.utils.AvsUtil;
import com.zentalia.lpvr.utils.LocationUtil;
import com.zentalia.lpvr.utils.NetworkUtils;
import com.zentalia.lpvr.utils.ThreadPoolUtil;
import com.zentalia.lpvr.utils.VolumeWaveUtil;

import app.log.LogConfig;
import app.log.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The SDK facade: one per process. init builds the account, player, recorder and AVS connection;
 * events go out one at a time through a queue; a voice request streams the capture of the phone
 * microphone or of the speaker to AVS while it is recorded.
 */
public class LPAVSManager {
    private static final String TAG = "LPAVSManager";
    /**
     * Preferences key of the AVS endpoint base URL. SetEndpoint and SetGateway write it; a test
     * can point it at a local server.
     */
    public static final String AVS_ENDPOINT = "avs_endpoint";
    private static final String DEFAULT_AVS_ENDPOINT = "https://alexa.na.gateway.devices.a2z.com";
    /**
     * Locales of changeLocal, by the index of lp_avs_settings_local.
     */
    private static final String[] LOCALES = {"en-US", "en-CA", "en-GB", "en-IN", "de-DE", "ja-JP", "fr-FR", "es-MX", "es-ES", "en-AU"};
    private static final String SPEECH_PROFILE = "NEAR_FIELD";
    private static final String SPEECH_FORMAT = "AUDIO_L16_RATE_16000_CHANNELS_1";
    /**
     * A pause is taken as the end of speech only after 1 s of audio, and the capture ends after
     * 10 s of audio or 10 s of time at most (16 kHz 16-bit mono is 32000 bytes a second).
     */
    private static final long MIN_SPEECH_BYTES = 32000;
    /**
     * 320000 bytes, which is 10 s of 16 kHz 16-bit mono audio.
     */
    private static final long MAX_SPEECH_BYTES = 10 * 32000;
    /**
     * In milliseconds.
     */
    private static final long MAX_SPEECH_TIME = 10 * 1000;

    private static final int SPEECH_STATE_IDLE = 0;
    private static final int SPEECH_STATE_LISTENING = 1;
    private static final int SPEECH_STATE_PROCESSING = 2;
    private static final int SPEECH_STATE_ERROR = 4;

    /**
     * volatile, so the double-checked locking in getInstance never hands out a half-built
     * instance.
     */
    private static volatile LPAVSManager instance;

    private Context context;
    private LPAlexaAccount account;
    private LPAVSPlayer player;
    private LPAVSPermissionsManager permissionsManager;
    private LPAVSDoNotDisturbManager doNotDisturbManager;
    private LPAVSCommsManager commsManager;
    private LocationUtil locationUtil;
    private AndroidSystemHandler systemHandler;
    private GenericSendEvent genericSendEvent;
    private SpeechSendAudio speechSendAudio;
    private AudioRecorder audioRecorder;
    private ZentaLiaAVSConnectionService connectionService;
    private LPAVSBTManager btManager;
    private int protocolType;
    private AlexaProfile alexaProfile;

    private final List<AVSListener> avsListeners = new CopyOnWriteArrayList<>();
    private AVSDebugListener avsDebugListener;
    private AVSCertLogListener avsCertLogListener;

    /**
     * One worker sends the queued events in order.
     */
    private final ThreadPoolExecutor eventQueue = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
    /**
     * Counts the ends of downchannel attempts, see openDownchannelThread.
     */
    private volatile int downchannelEnds;
    /**
     * True once the comms user agent has been started. It is cleared by a new token or by logout.
     */
    private boolean startSipUserAgentBlock;
    private boolean switchDebug;
    private long lastUserActivity = System.currentTimeMillis();

    private volatile int speechState = SPEECH_STATE_IDLE;
    /**
     * The body of the current request. A newer request replaces it, which is how the send thread
     * of an older one knows it is stale.
     */
    private volatile DataRequestBody dataRequestBody;
    private volatile boolean capturing;
    /**
     * True only while the speaker streams. capturing covers both sources.
     */
    private volatile boolean deviceCapturing;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable captureTimeout = new Runnable() {
        @Override
        public void run() {
            Logger.info(TAG, "capture time out");
            stopCapture(true);
        }
    };

    /**
     * Device audio arrives in frames of [cmd][0x80][len lo][len hi][payload]. While the device
     * streams, the payload of every frame but the stream command replies is the capture.
     */
    private final DeviceListener deviceAudioListener = new DeviceListener() {
        @Override
        public void onDataReceived(byte[] data) {
            DataRequestBody body = dataRequestBody;
            // A frame of 4 bytes or fewer has only a header and no audio.
            if (!deviceCapturing || body == null || data == null || data.length <= 4) {
                return;
            }
            // Only the command byte is compared, to drop the replies to the stream commands.
            if (data[0] == InstructionConstants.startStreamCommand[0] || data[0] == InstructionConstants.stopStreamCommand[0]) {
                return;
            }
            // Strips the 4-byte header, e.g. a 324-byte frame gives 320 bytes of audio. The length
            // bytes are not read; the rest of the frame is taken.
            byte[] audio = Arrays.copyOfRange(data, 4, data.length);
            body.write(audio, 0, audio.length);
            onAudioCaptured(audio, audio.length);
        }
    };

    private LPAVSManager() {
    }

    public static LPAVSManager getInstance() {
        if (instance == null) {
            synchronized (LPAVSManager.class) {
                if (instance == null) {
                    instance = new LPAVSManager();
                }
            }
        }
        return instance;
    }

    /**
     * Call once from Application.onCreate, on the main thread. Logging writes under the app's
     * files directory.
     */
    public void init(Context context) {
        this.context = context.getApplicationContext();
        // The application context is set first, then logging, so the managers built below can log.
        ApplicationInit.init(this.context);
        LogConfig logConfig = LogConfig.getInstance();
        // The root directory must be set before Logger.init reads the configuration.
        logConfig.setRootDir(this.context.getFilesDir().getAbsolutePath());
        logConfig.setFileLogEnabled(true);
        Logger.init(this.context, logConfig);
        Logger.info(TAG, "init...");

        account = new LPAlexaAccount(this.context, this);
        player = new LPAVSPlayer(this.context, this);
        permissionsManager = new LPAVSPermissionsManager();
        doNotDisturbManager = new LPAVSDoNotDisturbManager(this.context, this);
        locationUtil = new LocationUtil(this.context);
        // The comms manager needs the native comms library; without it there is no calling.
        try {
            commsManager = new LPAVSCommsManager(this.context, this);
            commsManager.player = player;
        } catch (Throwable e) {
            commsManager = null;
            Logger.error(TAG, "comms not available : " + e.toString());
        }
        // The system handler keeps the player it finds here.
        systemHandler = new AndroidSystemHandler(this);
        genericSendEvent = new GenericSendEvent(this, systemHandler);
        speechSendAudio = new SpeechSendAudio(this, systemHandler);
        audioRecorder = new AudioRecorder(this.context, this);
        // Started last, because the service calls setConnectionService, whose listener uses the
        // do-not-disturb and comms managers built above.
        startConnectionService();
    }

    private void startConnectionService() {
        Intent intent = new Intent(context, ZentaLiaAVSConnectionService.class);
        try {
            // From Android 8 a service started from the background must go through
            // startForegroundService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        } catch (Exception e) {
            // connectionService then stays null, and openDownchannelThread tries to start the
            // service again.
            Logger.error(TAG, "start connection service error : " + e.toString());
        }
    }

    /**
     * Takes the configuration whose client id is clientId, or the first one.
     */
    public void setLPDeviceConfiguration(List<LPDeviceConfiguration> configurations, String clientId) {
        if (configurations == null || configurations.isEmpty()) {
            Logger.error(TAG, "setLPDeviceConfiguration : no configuration");
            return;
        }
        // The first configuration is the fallback. A null clientId matches a configuration whose
        // client id is also null.
        LPDeviceConfiguration configuration = configurations.get(0);
        for (LPDeviceConfiguration item : configurations) {
            if (TextUtils.equals(item.getClientid(), clientId)) {
                configuration = item;
                break;
            }
        }
        alexaProfile = new AlexaProfile(configuration.getDevicename(), configuration.getClientid(), configuration.getProductid(),
                configuration.getClientsecret(), configuration.getAmazonid(), configuration.getCommsVersion(), getAndroidId());
        CBLAuthorizeManager.getInstance().init(context, configuration);
    }

    private String getAndroidId() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public AlexaProfile getAlexaProfile() {
        return alexaProfile;
    }

    /**
     * The serial the tokens are kept under, so the login names the same device.
     */
    public String getDeviceSerialNumber() {
        if (alexaProfile != null) {
            return alexaProfile.getDeviceSerialNumber();
        }
        return getAndroidId();
    }

    String getCommsVersion() {
        return alexaProfile != null ? alexaProfile.getCommsVersion() : null;
    }

    // ------------------------------------------------------------------ listeners

    public void registerAVSListener(AVSListener listener) {
        // Duplicates are not checked, so a listener added twice gets every event twice.
        avsListeners.add(listener);
    }

    public List<AVSListener> getAVSListeners() {
        return avsListeners;
    }

    public void setAVSDebugListener(AVSDebugListener listener) {
        avsDebugListener = listener;
    }

    public AVSDebugListener getAVSDebugListener() {
        return avsDebugListener;
    }

    public void setAVSCertLogListener(AVSCertLogListener listener) {
        avsCertLogListener = listener;
    }

    public AVSCertLogListener getAVSCertLogListener() {
        return avsCertLogListener;
    }

    // ------------------------------------------------------------------ Bluetooth device

    /**
     * 3 is SPP device audio, 0 BLE device audio, 4 the phone microphone with a wake word, others
     * the phone microphone. The device manager is made at once, the first time, and kept.
     */
    public void setProtocolType(int protocolType) {
        this.protocolType = protocolType;
        if (btManager == null) {
            btManager = new SppManager(context);
            btManager.registerListener(deviceAudioListener);
        }
    }

    public int getProtocolType() {
        return protocolType;
    }

    public LPAVSBTManager getBtManager() {
        return btManager;
    }

    public void initTrulyHandsfree() {
        Logger.info(TAG, "initTrulyHandsfree : no wake word engine");
    }

    private boolean isDeviceConnected() {
        if (btManager == null) {
            return false;
        }
        BaseDevice device = btManager.getValidDevice();
        return device != null && device.isConnected();
    }

    /**
     * The device is busy (OTA) or gone: its audio is no longer taken.
     */
    public void deviceDisconnect() {
        Logger.info(TAG, "deviceDisconnect");
        if (deviceCapturing) {
            // false: the state does not move to processing for audio cut off by the device.
            stopCapture(false);
        }
    }

    public void deviceConnectSucceeded() {
        Logger.info(TAG, "deviceConnectSucceeded");
        if (btManager != null && btManager.getValidDevice() != null && doNotDisturbManager != null) {
            doNotDisturbManager.selectDevice(btManager.getValidDevice().getAddress());
        }
        sendAccountState();
        sendCommsState();
    }

    // ------------------------------------------------------------------ sub-managers

    public LPAVSPlayer getPlayer() {
        return player;
    }

    public LPAlexaAccount getAccount() {
        return account;
    }

    public LPAVSPermissionsManager getLPAVSPermissionsManager() {
        return permissionsManager;
    }

    public LocationUtil getLocationUtil() {
        return locationUtil;
    }

    LPAVSDoNotDisturbManager getDoNotDisturbManager() {
        return doNotDisturbManager;
    }

    LPAVSCommsManager getCommsManager() {
        return commsManager;
    }

    AudioRecorder getAudioRecorder() {
        return audioRecorder;
    }

    public SpeechSendAudio getSpeechSendAudio() {
        return speechSendAudio;
    }

    public boolean checkLocationPermission() {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    // ------------------------------------------------------------------ AVS connection

    /**
     * Called by the service when it is created or started. Downchannel state goes on to
     * do-not-disturb and comms; online also starts the comms user agent once per login.
     */
    void setConnectionService(ZentaLiaAVSConnectionService service) {
        connectionService = service;
        service.setStateChangeListener(new ZentaLiaAVSConnectionService.DownChannelStateChangeListener() {
            @Override
            public void onOnline() {
                doNotDisturbManager.onOnline();
                if (commsManager != null) {
                    startSipUserAgent();
                    LPAVSCommsJNI.get().handleCommsAvsConnectivityEvent(true);
                }
            }

            @Override
            public void onOffline() {
                // Counted before anything else, so a check queued by openDownchannelThread sees
                // this end.
                downchannelEnds++;
                doNotDisturbManager.onOffline();
                if (commsManager != null) {
                    LPAVSCommsJNI.get().handleCommsAvsConnectivityEvent(false);
                }
            }
        });
    }

    private void startSipUserAgent() {
        if (startSipUserAgentBlock || alexaProfile == null) {
            return;
        }
        // Set before the thread starts, so a second onOnline can't start the agent twice.
        startSipUserAgentBlock = true;
        final String ipAddress = NetworkUtils.getIPAddress(context);
        final String certsPath = context.getFilesDir().getAbsolutePath();
        final String deviceTypeId = alexaProfile.getAmazonId();
        // initComms and startComms each run on a thread of their own, so the start could come
        // before the agent is initialised: here both run on one thread, in order.
        ThreadPoolUtil.getInstance().getCachedThread().execute(new Runnable() {
            @Override
            public void run() {
                LPAVSCommsJNI.get().initSipUserAgent(certsPath, deviceTypeId, ipAddress);
                LPAVSCommsJNI.get().startSipUserAgent(ipAddress);
            }
        });
    }

    /**
     * The service reopens the downchannel by itself after it ends, as long as the account is
     * logged in. When the loop has stopped (not logged in before), this starts it again; when it
     * is alive, its own reopen is enough. The check runs on the downchannel thread: a living loop
     * ends its attempt (counted in onOffline) before the check runs, a stopped one does not.
     */
    public void openDownchannelThread() {
        if (connectionService == null) {
            if (context != null) {
                startConnectionService();
            }
            return;
        }
        // For example, ends is 5 here. A living loop ends its attempt and raises the counter to 6
        // before the check, so no second open happens. A stopped loop leaves 5, and the check
        // reopens it.
        final int ends = downchannelEnds;
        // The check is queued on the downchannel thread behind the running loop, which is what
        // orders it after that loop's end.
        ThreadPoolUtil.getInstance().getDownchannelThread().execute(new Runnable() {
            @Override
            public void run() {
                if (ends == downchannelEnds && connectionService != null) {
                    connectionService.openDownchannel();
                }
            }
        });
    }

    public void closeDownchannelThread() {
        if (connectionService != null) {
            connectionService.cancelDownchannel();
        }
    }

    /**
     * True when the network is up.
     */
    public boolean isNetworkConnected() {
        return context != null && AvsUtil.isNetworkAvalible(context);
    }

    private String getEndpointUrl() {
        if (context == null) {
            return DEFAULT_AVS_ENDPOINT;
        }
        return AvsUtil.getPreferences(context).getString(AVS_ENDPOINT, DEFAULT_AVS_ENDPOINT);
    }

    public String getPingUrl() {
        return getEndpointUrl() + "/ping";
    }

    public String getDirectivesUrl() {
        return getEndpointUrl() + "/v20160207/directives";
    }

    String getEventsUrl() {
        return getEndpointUrl() + "/v20160207/events";
    }

    /**
     * A new endpoint is kept and the downchannel reconnects to it.
     */
    void setEndpointUrl(String url) {
        // The same URL changes nothing and does not drop the downchannel.
        if (TextUtils.equals(url, getEndpointUrl())) {
            return;
        }
        Logger.info(TAG, "endpoint = " + url);
        SharedPreferences.Editor editor = AvsUtil.getPreferences(context).edit();
        editor.putString(AVS_ENDPOINT, url);
        // apply writes in the background, but later reads of these preferences already see the new
        // value.
        editor.apply();
        // Cancelling makes the service reopen the downchannel, now to the new URL.
        closeDownchannelThread();
    }

    /**
     * Queues the event. An empty accessToken sends with the account's token at the time of
     * sending. The entity gets the callback and, unless it has one, the token of its payload,
     * which GenericSendEvent compares between playback events.
     */
    public void sendEvent(final EventQueueEntity entity, final String accessToken, AvsSendEventCallback callback) {
        if (entity == null) {
            return;
        }
        if (callback != null) {
            entity.setCallback(callback);
        }
        if (entity.getToken() == null) {
            // The result is "" when the payload has no token, so a later call does not parse the
            // event again.
            entity.setToken(getPayloadToken(entity.getEvent()));
        }
        eventQueue.execute(new Runnable() {
            @Override
            public void run() {
                // The token is resolved on the worker when the event's turn comes, so events
                // queued before a token refresh use the current token. It is kept for all resends
                // of this event.
                String token = TextUtils.isEmpty(accessToken) && account != null ? account.getAccessToken() : accessToken;
                // GenericSendEvent answers true while the event should go again.
                while (genericSendEvent != null && genericSendEvent.sendEvent(getEventsUrl(), token, entity)) {
                    Logger.info(TAG, "resend event : " + entity.getHeadName());
                }
            }
        });
    }

    private static String getPayloadToken(String event) {
        try {
            // Invalid JSON or a missing "event" object throws and yields "". A numeric token comes
            // back as its text.
            JsonObject payload = JsonParser.parseString(event).getAsJsonObject().getAsJsonObject("event").getAsJsonObject("payload");
            JsonElement token = payload == null ? null : payload.get("token");
            if (token != null && token.isJsonPrimitive()) {
                return token.getAsString();
            }
        } catch (Exception e) {
            Logger.error(TAG, "event token : " + e.toString());
        }
        return "";
    }

    /**
     * Sends Settings.SettingsUpdated with the locale of index localeIndex (lp_avs_settings_local).
     */
    public void updateLPAVSLocal(int localeIndex, AvsSendEventCallback callback) {
        // An index outside 0..9 fails the callback without sending anything.
        if (localeIndex < 0 || localeIndex >= LOCALES.length) {
            if (callback != null) {
                callback.failure();
            }
            return;
        }
        List<Setting> settings = new ArrayList<>();
        settings.add(new Setting("locale", LOCALES[localeIndex]));
        sendEvent(LPAVSEvent.getSettingsUpdated(settings), "", callback);
    }

    // ------------------------------------------------------------------ voice request

    /**
     * Starts a Recognize: speech state 1, capture from the speaker (protocol 0 and 3 with a
     * connected device) or the phone microphone, streamed to AVS while it is recorded. The
     * capture ends with StopCapture, a pause after speech, or the time limit.
     */
    public void startRecognize() {
        if (capturing) {
            Logger.info(TAG, "startRecognize : already listening");
            return;
        }
        // This token is used for the whole request, even if it is refreshed during it.
        final String token = account != null ? account.getAccessToken() : "";
        if (TextUtils.isEmpty(token)) {
            Logger.error(TAG, "startRecognize : not logged in");
            playNoLogin();
            return;
        }
        resetInactivityTimer();
        VolumeWaveUtil.resetAllData();
        final DataRequestBody body = new DataRequestBody();
        // The body is set before any audio source starts, so the first buffers already find it.
        dataRequestBody = body;
        capturing = true;
        setSpeechState(SPEECH_STATE_LISTENING);
        if (avsDebugListener != null) {
            avsDebugListener.recognizeAVS();
        }
        // Protocols 0 and 3 without a connected device fall back to the phone microphone.
        if ((protocolType == 0 || protocolType == 3) && isDeviceConnected()) {
            deviceCapturing = true;
            btManager.sendData(InstructionConstants.startStreamCommand);
        } else {
            audioRecorder.startRecord(body);
        }
        // On expiry, captureTimeout stops with processing, which moves the state to 2.
        handler.postDelayed(captureTimeout, MAX_SPEECH_TIME);
        final String dialogRequestId = AvsUtil.getUuid();
        ThreadPoolUtil.getInstance().getCachedThread().execute(new Runnable() {
            @Override
            public void run() {
                // Returns when the request is over. What follows runs only if no newer request has
                // replaced body.
                speechSendAudio.sendAudio(getEventsUrl(), token, SPEECH_PROFILE, body, dialogRequestId, SPEECH_FORMAT);
                if (dataRequestBody != body) {
                    return;
                }
                // An ExpectSpeech initiator belongs to this one request.
                speechSendAudio.setInitiator(null);
                // The request may end before the capture does (an error, no network).
                stopCapture(false);
                if (avsDebugListener != null) {
                    avsDebugListener.complete();
                }
                if (avsCertLogListener != null) {
                    avsCertLogListener.onAudioRequestComplete(System.currentTimeMillis());
                }
                // A Speak in the reply moves the state on once it plays; otherwise the request is over.
                if ((speechState == SPEECH_STATE_LISTENING || speechState == SPEECH_STATE_PROCESSING) && !player.isSpeaking()) {
                    // No audio reached the body, e.g. the microphone failed to open, so the
                    // request ends in error.
                    setSpeechState(body.isWritten() ? SPEECH_STATE_IDLE : SPEECH_STATE_ERROR);
                    // Nothing to say: music paused for the request goes on.
                    player.resumePlayback();
                }
            }
        });
    }

    /**
     * From the recorder or the device: meter level to the listeners, and the end of the capture at
     * a pause after speech or at the length limit.
     */
    void onAudioCaptured(byte[] buffer, int length) {
        DataRequestBody body = dataRequestBody;
        if (body == null) {
            return;
        }
        // VolumeWaveUtil reads whole 16-bit samples, so an odd last byte is left out.
        boolean pausing = VolumeWaveUtil.isPausing(length - length % 2, buffer, getAVSListeners());
        // A pause at 20000 bytes (0.625 s) is ignored; one at 32000 bytes or more ends the
        // capture. 320000 bytes ends it regardless of pauses.
        if ((pausing && body.getLength() >= MIN_SPEECH_BYTES) || body.getLength() >= MAX_SPEECH_BYTES) {
            stopCapture(true);
        }
    }

    /**
     * Ends the capture and the audio body. With processing the speech state goes to 2. Does
     * nothing when nothing is being captured.
     */
    private synchronized void stopCapture(boolean processing) {
        if (!capturing) {
            return;
        }
        capturing = false;
        handler.removeCallbacks(captureTimeout);
        if (deviceCapturing) {
            deviceCapturing = false;
            if (btManager != null) {
                btManager.sendData(InstructionConstants.stopStreamCommand);
            }
        }
        audioRecorder.stopRecord();
        // capturing was true, so the current request's body is set. Finishing it lets sendAudio
        // end its upload.
        dataRequestBody.finish();
        if (processing) {
            setSpeechState(SPEECH_STATE_PROCESSING);
        }
    }

    void handleStopCapture(String dialogRequestId) {
        Logger.info(TAG, "StopCapture : " + dialogRequestId);
        // The capture is stopped first, so the length reported below is final.
        stopCapture(true);
        DataRequestBody body = dataRequestBody;
        if (avsDebugListener != null) {
            avsDebugListener.StopRecord(body == null ? 0 : (int) body.getLength());
        }
        if (avsCertLogListener != null) {
            avsCertLogListener.onReceivedStopCapture(System.currentTimeMillis());
        }
    }

    /**
     * The speech request could not reach AVS: the device stops streaming.
     */
    public void sendStopDeviceRecordData() {
        Logger.info(TAG, "sendStopDeviceRecordData");
        stopCapture(false);
    }

    public int getSpeechState() {
        return speechState;
    }

    /**
     * 0 idle, 1 listening, 2 processing, 3 speaking, 4 error; every change goes to the listeners.
     */
    public void setSpeechState(int state) {
        // Repeats are dropped, so listeners see only real changes.
        if (speechState == state) {
            return;
        }
        speechState = state;
        Logger.info(TAG, "speech state = " + state);
        for (AVSListener listener : avsListeners) {
            listener.zentaLiaAVSSpeechStateChange(state);
        }
    }

    void resetInactivityTimer() {
        lastUserActivity = System.currentTimeMillis();
    }

    // ------------------------------------------------------------------ templates

    private void notifyMessage(LPAVSMessage message) {
        for (AVSListener listener : avsListeners) {
            listener.zentaLiaAVSMessageCome(message);
        }
    }

    void renderPlayerInfo(LPAVSRenderPlayerInfo playerInfo) {
        notifyMessage(playerInfo);
    }

    void renderPlayerInfoForKindle(LPAVSRenderPlayerInfo playerInfo) {
        Logger.info(TAG, "renderPlayerInfoForKindle");
    }

    void renderPlayerInfoForAudible(LPAVSRenderPlayerInfo playerInfo) {
        Logger.info(TAG, "renderPlayerInfoForAudible");
    }

    void renderWeatherTemplate(LPAVSWeatherTemplate weatherTemplate) {
        notifyMessage(weatherTemplate);
    }

    void renderListTemplate1(LPAVSListTemplate1 listTemplate1) {
        notifyMessage(listTemplate1);
    }

    void renderLocalSearchList(LPAVSLocalSearchListTemplate1 localSearchListTemplate1) {
        notifyMessage(localSearchListTemplate1);
    }

    void renderBodyTemplate1(LPAVSBodyTemplate1 bodyTemplate1) {
        notifyMessage(bodyTemplate1);
    }

    void renderBodyTemplate2(LPAVSBodyTemplate2 bodyTemplate2) {
        notifyMessage(bodyTemplate2);
    }

    // ------------------------------------------------------------------ account

    /**
     * false after a new token, so the comms user agent starts again when online.
     */
    public void setStartSipUserAgentBlock(boolean block) {
        startSipUserAgentBlock = block;
    }

    /**
     * On logout: capture, request, playback and queued events stop, and the context is reset.
     */
    public void releaseResources() {
        Logger.info(TAG, "releaseResources");
        stopCapture(false);
        if (speechSendAudio != null) {
            speechSendAudio.cancelRequest();
        }
        if (player != null) {
            player.handleClearBehavior("CLEAR_ALL");
        }
        // Only waiting events are dropped; one already being sent runs to its end.
        eventQueue.getQueue().clear();
        ContextPool.getInstance().resetAll();
        // The block being set means the agent was started. Clearing it lets the next login start
        // the agent again.
        if (commsManager != null && startSipUserAgentBlock) {
            LPAVSCommsJNI.get().stopComms();
            startSipUserAgentBlock = false;
        }
        // stopCapture(false) leaves the state unchanged, so it is reset here.
        setSpeechState(SPEECH_STATE_IDLE);
    }

    /**
     * Network state goes to comms; the device is not told (its command is not known).
     */
    public void sendConnectionState() {
        boolean connected = isNetworkConnected();
        Logger.info(TAG, "sendConnectionState : " + connected);
        if (commsManager != null) {
            LPAVSCommsJNI.get().handleCommsNetworkConnectivityEvent(connected, NetworkUtils.getIPAddress(context));
        }
    }

    // The device commands for these states are not known, so they are only logged.

    public void sendAccountState() {
        Logger.info(TAG, "sendAccountState : " + (account != null ? account.getState() : -1));
    }

    void syncFwMuteState() {
        Logger.info(TAG, "syncFwMuteState");
    }

    void sendCommsState() {
        Logger.info(TAG, "sendCommsState : " + (commsManager != null ? commsManager.getCommsState() : -1));
    }

    void sendDoNotDisturbState() {
        Logger.info(TAG, "sendDoNotDisturbState : " + (doNotDisturbManager != null ? doNotDisturbManager.getDoNotDisturbState() : -1));
    }

    // No prompt sounds are in the app, so these are only logged.

    public void playNoLogin() {
        Logger.info(TAG, "playNoLogin");
    }

    public void playLostConnect() {
        Logger.info(TAG, "playLostConnect");
    }

    public void playHangUpError() {
        Logger.info(TAG, "playHangUpError");
    }

    /**
     * The QA flag of the OTA check.
     */
    public boolean isSwitchDebug() {
        return switchDebug;
    }

    public void setSwitchDebug(boolean switchDebug) {
        this.switchDebug = switchDebug;
    }
}
