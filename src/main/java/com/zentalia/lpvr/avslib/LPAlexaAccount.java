/*
 * Manages the Alexa account lifecycle for the device. It starts the browser-based login, or CBL
 * login through CBLAuthorizeManager, and it refreshes tokens through TokenManager. It keeps a
 * cached account state, and every change to that state is broadcast inside the app and passed to
 * LPAVSManager. The AVS profile, serial number, network status and location helper all come from
 * the shared LPAVSManager, so most methods read `avsManager.getAlexaProfile()` fresh on every call
 * rather than holding a copy. The class also builds the endpoint and capability descriptions used
 * for device discovery, both as beans and as a hand-written JSON event.
 */
package com.zentalia.lpvr.avslib;

import android.accounts.NetworkErrorException;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zentalia.lpvr.app.ApplicationInit;
import com.zentalia.lpvr.avslib.avsauthorize.activity.AlexaLoginActivity;
import com.zentalia.lpvr.avslib.avsauthorize.activity.AlexaSplashActivity;
import com.zentalia.lpvr.avslib.avsauthorize.cbl.CBLAuthorizeManager;
import com.zentalia.lpvr.avslib.connection.ClientUtil;
import com.zentalia.lpvr.lpvrbean.AlexaProfile;
import com.zentalia.lpvr.lpvrbean.interfaces.context.Capabilities;
import com.zentalia.lpvr.lpvrbean.interfaces.context.ContextPool;
import com.zentalia.lpvr.lpvrbean.interfaces.context.Endpoint;
import com.zentalia.lpvr.lpvrcallback.AuthorizationCallback;
import com.zentalia.lpvr.lpvrlistener.AmazonAlexaRequestListener;
import com.zentalia.lpvr.lpvrlistener.CBLAuthorizeListener;
import com.zentalia.lpvr.utils.AvsUtil;
import com.zentalia.lpvr.utils.ThreadPoolUtil;

import app.log.Logger;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class LPAlexaAccount {
    /**
     * Context passed to TokenManager, network checks, toasts and LocalBroadcastManager; it is set
     * once by the package-private constructor.
     */
    private Context context;
    /**
     * Last state this object broadcast, which is one of the LpAlexaAccountState codes. It starts
     * as not-logged-in and changes only through setAlexaAccountState, so it can lag behind the
     * stored tokens until checkLoginState or a login callback runs.
     */
    private int accountState = LpAlexaAccountState.LP_ALEXA_ACCOUNT_NOTLOGIN;
    private final LPAVSManager avsManager;
    /**
     * Once-per-login latch for GPS start. checkLoginState sets it to true on the first valid
     * check, and a successful refresh-token login resets it to false so the next valid check
     * starts GPS again.
     */
    private boolean accountRestart;
    /**
     * Intent action of the local broadcast sent on every state change; the receiver reads the int
     * extra under ACCOUNT_STATE.
     */
    public static final String ACTION_STATE_CHANGED = "com.zentalia.LPVSAccountStateChangeNotify";
    public static final String ACCOUNT_STATE = "com.zentalia.lpvr.avslib.ACCOUNT_STATE";
    /**
     * Redirect URI for the login URL. buildLoginUrl URL-decodes it before appending it. It is
     * public, static and not final, so other code can replace it before a login starts.
     */
    public static String DEFAULT_URL = "https://login.example/alexa.php";
    /**
     * System properties naming the hosts (scheme and host) of the login page and of the Alexa
     * setup splash page; unset, https://www.amazon.com and https://alexa-voice-service-setup.amazon.com.
     */
    public static final String LOGIN_PAGE_URL_PROPERTY = "lpvr.lwa.page.url";
    public static final String SPLASH_PAGE_URL_PROPERTY = "lpvr.avs.setup.url";
    /**
     * Callback of the most recent logIn/startLogin call. The shared requestListener reports
     * cancel, failure and token results to it, so a newer login replaces the receiver of an older
     * pending one.
     */
    private AuthorizationCallback authorizationCallback;

    /**
     * Package-private, so instances are created by code in this package, such as LPAVSManager. It
     * only stores its arguments, and the initial state stays not-logged-in until checked.
     */
    @SuppressLint("HardwareIds")
    LPAlexaAccount(Context context, LPAVSManager avsManager) {
        this.context = context;
        this.avsManager = avsManager;
    }


    /**
     * State codes that are shared with TokenManager. checkLoginState compares
     * TokenManager.checkTokenStatus results against these same values, so the numbers 0, 1 and 2
     * must stay in step with what TokenManager returns.
     */
    public class LpAlexaAccountState {
        public static final int LP_ALEXA_ACCOUNT_VALID = 0;
        public static final int LP_ALEXA_ACCOUNT_INVALID = 1;
        public static final int LP_ALEXA_ACCOUNT_NOTLOGIN = 2;
    }

    /**
     * Broadcasts on every call, even when the state is unchanged. For example, two NOTLOGIN checks
     * in a row send two broadcasts, and receivers must tolerate repeats.
     */
    public void setAlexaAccountState(int state) {
        accountState = state;
        broadcastAccountState();
    }

    /**
     * Registers the device capabilities with AVS, retrying every second until it succeeds.
     */
    private void setCapabilities() {
        // The network call runs on a cached pool thread, because a blocking `execute()` is not
        // allowed on the main thread.
        ThreadPoolUtil.getInstance().getCachedThread().execute(new Runnable() {
            @Override
            public void run() {
                // Stays false unless a 204 arrives; the finally block uses it to decide whether to
                // try again.
                boolean isSet = false;
                // A failed login check returns before the try, so the finally block with its retry
                // never runs and the loop stops. With no profile or no network, nothing is
                // retried.
                if (!checkLoginState(false)) return;
                Logger.info("LPAlexaAccount", "start setCapabilities...");
                ResponseBody body = null;
                Call call = null;
                try {
                    // The token is read at the moment of each attempt, so a retry after a token
                    // refresh uses the new token.
                    String authorization = "Bearer " + getAccessToken();
                    okhttp3.MediaType mediaType = okhttp3.MediaType.parse("application/json");
                    okhttp3.RequestBody requestBody = RequestBody.create(mediaType,
                            "{\"envelopeVersion\": \"20160207\"," +
                                    "\"capabilities\": [" +
                                    "{\"type\": \"AlexaInterface\",\"interface\": \"Navigation\",\"version\": \"1.2\"}, " +
                                    "{\"type\": \"AlexaInterface\",\"interface\": \"Speaker\",\"version\": \"1.0\"}, " +
                                    "{\"type\": \"AlexaInterface\",\"interface\": \"Alerts\",\"version\": \"1.1\"}, " +
                                    "{\"type\": \"AlexaInterface\",\"interface\": \"Notifications\",\"version\": \"1.0\"}, " +
                                    "{\"type\": \"AlexaInterface\",\"interface\": \"Settings\",\"version\": \"1.0\"}, " +
                                    "{  \"type\": \"AlexaInterface\",  \"interface\": \"SpeechRecognizer\",  \"version\": \"2.3\"," +
                                    "  \"configurations\": {    \"wakeWords\": [      {        \"scopes\": [\"DEFAULT\"]," +
                                    "        \"values\": [          [\"ALEXA\"]        ]      }    ]  }}, " +
                                    "{\"type\": \"AlexaInterface\",\"interface\": \"AudioPlayer\",\"version\": \"1.0\"}, " +
                                    "{\"type\": \"AlexaInterface\",\"interface\": \"PlaybackController\",\"version\": \"1.0\"}, " +
                                    "{\"type\": \"AlexaInterface\",\"interface\": \"SpeechSynthesizer\",\"version\": \"1.0\"}, " +
                                    "{\"type\": \"AlexaInterface\",\"interface\": \"System\",\"version\": \"1.2\"}, " +
                                    "{\"type\": \"AlexaInterface\",\"interface\": \"TemplateRuntime\",\"version\": \"1.0\"}, " +
                                    "{\"type\": \"AlexaInterface\",\"interface\": \"VisualActivityTracker\",\"version\": \"1.0\"}, " +
                                    "{\"type\": \"AlexaInterface\",\"interface\": \"AudioActivityTracker\",\"version\": \"1.0\"}, " +
                                    "{\"type\": \"AlexaInterface\",\"interface\": \"Alexa.DoNotDisturb\",\"version\": \"1.0\"}, " +
                                    "{\"type\": \"AlexaInterface\",\"interface\": \"InteractionModel\",\"version\": \"1.2\"}, " +
                                    "{\"type\": \"AlexaInterface\",\"interface\": \"Alexa.ApiGateway\",\"version\": \"1.0\"}]}");
                    okhttp3.Request request = new okhttp3.Request.Builder()
                            .url("https://api.amazonalexa.com/v1/devices/@self/capabilities")
                            .put(requestBody)
                            .addHeader("Content-Type", "application/json")
                            .addHeader("Authorization", authorization)
                            .build();
                    // `newBuilder().build()` derives a client from the shared one, keeping its
                    // settings, instead of creating one from scratch.
                    OkHttpClient client = ClientUtil.getInstance().getClient().newBuilder().build();
                    call = client.newCall(request);
                    Response response = call.execute();
                    if (response != null) {
                        body = response.body();
                        Logger.info("LPAlexaAccount", "setCapabilities code = " + response.code());
                        // Only 204 No Content counts as success. Any other code, such as 200 or
                        // 401, leaves isSet false and leads to a retry.
                        if (response.code() == 204) {
                            isSet = true;
                            Logger.info("LPAlexaAccount", "setCapabilities Success...");
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    Logger.error("LPAlexaAccount", "setCapabilities Failure : " + e.toString());
                } finally {
                    // The body is closed and the call cancelled on every path, so the connection
                    // is released before the next attempt starts.
                    if (body != null) body.close();
                    if (call != null) call.cancel();
                    // On failure the current pool thread sleeps one second and then submits a
                    // fresh task. The next attempt begins with a new login check, so retries
                    // continue at about one per second until a 204 arrives or the check fails.
                    if (!isSet) {
                        SystemClock.sleep(1000);
                        setCapabilities();
                    }
                }
            }
        });
    }

    /**
     * Builds the Amazon authorization URL for the given profile.
     */
    private String buildLoginUrl(AlexaProfile alexaProfile) {
        // Returns an empty string when either the client id or the product id is empty. startLogin
        // still passes that empty value to the activity as the authorize URL.
        if (!TextUtils.isEmpty(alexaProfile.getClientId()) && !TextUtils.isEmpty(alexaProfile.getProductId())) {
            StringBuilder alexaLoginBuilder = new StringBuilder();
            try {
                // The host comes from the system property, or from the default named in the field
                // comment. The client id and product id are trimmed, while the serial number comes
                // from LPAVSManager rather than from the profile, unlike buildEndpointId.
                alexaLoginBuilder.append(System.getProperty(LOGIN_PAGE_URL_PROPERTY, "https://www.amazon.com")).append("/ap/oa?")
                        .append("client_id=").append(alexaProfile.getClientId().trim())
                        .append("&scope=alexa%3Aall")
                        .append("&scope_data=%7B%22alexa%3Aall%22%3A%7B%22productID%22%3A%22")
                        .append(alexaProfile.getProductId().trim())
                        .append("%22,%22productInstanceAttributes%22%3A%7B%22deviceSerialNumber%22%3A%22")
                        .append(avsManager.getDeviceSerialNumber())
                        .append("%22%7D%7D%7D")
                        .append("&response_type=code&redirect_uri=")
                        .append(URLDecoder.decode(DEFAULT_URL, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return "";
            }
            return alexaLoginBuilder.toString();
        }
        return "";
    }

    /**
     * Follows the same rules as buildLoginUrl: it returns an empty string when the client id or
     * product id is empty, and it places the trimmed ids and LPAVSManager's serial number into
     * URL-encoded scope data on the splash host.
     */
    private String buildSplashUrl(AlexaProfile alexaProfile) {
        if (!TextUtils.isEmpty(alexaProfile.getClientId()) && !TextUtils.isEmpty(alexaProfile.getProductId())) {
            return System.getProperty(SPLASH_PAGE_URL_PROPERTY, "https://alexa-voice-service-setup.amazon.com") + "/splash-screen?client_id=" + alexaProfile.getClientId().trim() +
                    "&scope_data=%7B%22alexa:all%22:%7B%22productID%22%3A%22" +
                    alexaProfile.getProductId().trim() +
                    "%22,%22productInstanceAttributes%22%3A%7B%22deviceSerialNumber%22%3A%22" +
                    avsManager.getDeviceSerialNumber() +
                    "%22%7D%7D%7D";
        }
        return "";
    }

    /**
     * Requests tokens on a worker thread and reports the result to the callback.
     */
    public void login(String refreshToken, final String clientId, final AuthorizationCallback callback) {
        // Both callback methods run on the pool thread, not the main thread, so the caller must
        // switch threads before touching UI.
        ThreadPoolUtil.getInstance().getCachedThread().execute(new Runnable() {
            @Override
            public void run() {
                TokenManager.refreshTokenWithCallback(refreshToken, clientId, context,
                        new TokenManager.TokenCallback() {
                            @Override
                            public void onSuccess(String accessToken) {
                                // Resetting the GPS latch lets the next valid checkLoginState
                                // start GPS again for this fresh session.
                                setAccountRestart(false);
                                avsManager.setStartSipUserAgentBlock(false);
                                setAlexaAccountState(LpAlexaAccountState.LP_ALEXA_ACCOUNT_VALID);
                                // Context pool entries are reset only after the state broadcast,
                                // so listeners see VALID before cached context is rebuilt.
                                ContextPool.getInstance().resetAll();
                                callback.onSuccess();
                            }

                            @Override
                            public void onFailure(Exception exception) {
                                // Any refresh failure marks the account as not logged in, not
                                // invalid, and the error goes straight to the caller.
                                setAlexaAccountState(LpAlexaAccountState.LP_ALEXA_ACCOUNT_NOTLOGIN);
                                callback.onError(exception);
                            }
                        });
            }
        });
    }

    /**
     * Receives the result of the login or splash activity. It also works as a bridge: a code
     * passed to onSuccess is exchanged for tokens, and the outcome goes to whichever callback
     * startLogin stored last.
     */
    private AmazonAlexaRequestListener requestListener = new AmazonAlexaRequestListener() {
        @Override
        public void onCancel() {
            // Cancel and failure both reset to not logged in before notifying, so the broadcast
            // goes out even when no callback is set.
            setAlexaAccountState(LpAlexaAccountState.LP_ALEXA_ACCOUNT_NOTLOGIN);
            if (authorizationCallback != null) {
                authorizationCallback.onCancel();
            }
        }

        @Override
        public void onFailure(Exception e) {
            setAlexaAccountState(LpAlexaAccountState.LP_ALEXA_ACCOUNT_NOTLOGIN);
            if (authorizationCallback != null) {
                authorizationCallback.onError(e);
            }
        }

        @Override
        public void onSuccess(String code) {
            Log.i("webview", code);
            // If the profile was cleared while the login screen was open, the code is dropped
            // without any callback or state change.
            if (avsManager.getAlexaProfile() == null) {
                return;
            }
            // The authorization code is exchanged for tokens. On success the state becomes VALID
            // and the context pool is reset, in the same order as login().
            TokenManager.requestAccessToken(context, code, avsManager.getAlexaProfile(), new TokenManager.TokenResponseCallback() {
                @Override
                public void onSuccess(TokenManager.TokenResponse response) {
                    setAlexaAccountState(LpAlexaAccountState.LP_ALEXA_ACCOUNT_VALID);
                    ContextPool.getInstance().resetAll();
                    if (authorizationCallback != null) {
                        authorizationCallback.onSuccess();
                    }
                }

                @Override
                public void onFailure(Exception exception) {
                    setAlexaAccountState(LpAlexaAccountState.LP_ALEXA_ACCOUNT_NOTLOGIN);
                    if (authorizationCallback != null) {
                        authorizationCallback.onError(exception);
                    }
                }
            });
        }
    };

    /**
     * Opens the Alexa authorization screen for the current profile.
     */
    private void startLogin(Activity activity, AuthorizationCallback callback) {
        authorizationCallback = callback;
        // The callback is stored before these checks, so an early failure still replaces the
        // previous callback. The no-network case reports the error and also shows a toast.
        if (!AvsUtil.isNetworkAvalible(context)) {
            callback.onError(new NetworkErrorException("No Network Connect"));
            AvsUtil.showAuthToast(context, "Currently there is no Internet connection, please make sure that you have opened the network");
            return;
        }
        if (avsManager.getAlexaProfile() == null) {
            callback.onError(new NullPointerException("AlexaProfile is null"));
            return;
        }
        Intent intent;
        // Only API 22 (LOLLIPOP_MR1) opens the plain login activity, which receives just the
        // authorize URL. Every other level opens the splash activity, which gets both the splash
        // URL and the authorize URL.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1) {
            intent = new Intent(activity, AlexaLoginActivity.class);
        } else {
            intent = new Intent(activity, AlexaSplashActivity.class);
            String splashUrl = buildSplashUrl(avsManager.getAlexaProfile());
            intent.putExtra("alexa_splash_url", splashUrl);
        }
        String loginUrl = buildLoginUrl(avsManager.getAlexaProfile());
        intent.putExtra("authorize_url", loginUrl);
        // The result arrives later through requestListener, and this method returns as soon as the
        // activity is started.
        activity.startActivity(intent);
    }

    public void logIn(Activity activity, AuthorizationCallback callback) {
        // The profile is checked here and again in startLogin. This check gives callers a message
        // that points them to setAlexaProfile.
        if (avsManager.getAlexaProfile() == null) {
            callback.onError(new NullPointerException("Please setAlexaProfile()!"));
        } else {
            startLogin(activity, callback);
        }
    }

    public void logOut() {
        // Resources are released and tokens cleared for the current profile before the state drops
        // to not-logged-in, and the downchannel thread is closed last.
        avsManager.releaseResources();
        TokenManager.clearTokens(context, avsManager.getAlexaProfile());
        setAlexaAccountState(LpAlexaAccountState.LP_ALEXA_ACCOUNT_NOTLOGIN);
        avsManager.closeDownchannelThread();
    }

    /**
     * Returns TokenManager's access-token status directly, without updating or broadcasting the
     * cached state; checkLoginState does that.
     */
    public int getState() {
        return TokenManager.checkAccessToken(context, avsManager.getAlexaProfile());
    }

    /**
     * Synchronized, so the pool task in setCapabilities and other callers cannot interleave their
     * state updates. The local accountState shadows the field: the local value holds the fresh
     * token status, while `this.accountState` is the cached one.
     */
    public synchronized boolean checkLoginState(boolean startSip) {
        if (avsManager.getAlexaProfile() == null) {
            return false;
        }
        boolean isLogin = false;
        int accountState = TokenManager.checkTokenStatus(avsManager.getAlexaProfile(), context);
        if (accountState == LpAlexaAccountState.LP_ALEXA_ACCOUNT_VALID) {
            isLogin = true;
            // A VALID status broadcasts only when the cached state differs, while NOTLOGIN and
            // INVALID broadcast on every check. For example, repeated checks with valid tokens
            // send one broadcast, but repeated checks with expired tokens send one per call.
            if (this.accountState != LpAlexaAccountState.LP_ALEXA_ACCOUNT_VALID) {
                setAlexaAccountState(LpAlexaAccountState.LP_ALEXA_ACCOUNT_VALID);
            }
            // Runs on every valid check, but the latch lets GPS start only once per login session.
            startGpsIfNeeded();
        } else if (accountState == LpAlexaAccountState.LP_ALEXA_ACCOUNT_NOTLOGIN) {
            setAlexaAccountState(LpAlexaAccountState.LP_ALEXA_ACCOUNT_NOTLOGIN);
        } else if (accountState == LpAlexaAccountState.LP_ALEXA_ACCOUNT_INVALID) {
            setAlexaAccountState(LpAlexaAccountState.LP_ALEXA_ACCOUNT_INVALID);
            // an invalid token leaves the result to the caller's flag
            isLogin = startSip;
        }
        // The result is true only when the token check allowed it and the network is up, so a
        // valid token without a network still yields false.
        return isLogin && avsManager.isNetworkConnected();
    }

    /**
     * Always returns a list with exactly one endpoint. Without a profile, the endpoint has no id,
     * registration or friendly name, but it still carries the fixed manufacturer, description,
     * category and capabilities.
     */
    public List<Endpoint> getEndpoints() {
        List<Endpoint> endpoints = new ArrayList<>();
        Endpoint endpoint = new Endpoint();

        AlexaProfile profile = avsManager.getAlexaProfile();
        if (profile != null) {
            // The endpoint id joins the profile's client id, product id and serial number with
            // "::". For example, "c", "p" and "s" give "c::p::s".
            endpoint.setEndpointId(buildEndpointId(profile));
            Endpoint.RegistrationBean registration = new Endpoint.RegistrationBean();
            String deviceSerialNumber = profile.getDeviceSerialNumber();
            registration.setDeviceSerialNumber(deviceSerialNumber);
            String productId = profile.getProductId();
            registration.setProductId(productId);
            endpoint.setRegistration(registration);
            endpoint.setFriendlyName(profile.getProject());
        }
        endpoint.setManufacturerName("manufacturerName");
        endpoint.setDescription("Bluetooth Speaker");
        endpoint.setDisplayCategories(buildDisplayCategories());
        endpoint.setAdditionalAttributes(new Endpoint.AdditionalAttributesBean());
        endpoint.setCapabilities(buildCapabilities());
        endpoints.add(endpoint);
        return endpoints;
    }

    /**
     * Builds the AddOrUpdateReport discovery event by string concatenation. It needs a non-null
     * profile, since it calls getters on the profile directly. Inserted values are not
     * JSON-escaped, so a quote in the project name or version would end up in the output as-is.
     * Each call creates fresh UUIDs for the message id and correlation token.
     */
    public String getAddOrUpdateReportEventJson() {
        AlexaProfile profile = avsManager.getAlexaProfile();
        return "{\n" +
                "  \"event\": {\n" +
                "    \"header\": {\n" +
                "      \"namespace\": \"Alexa.Discovery\",\n" +
                "      \"name\": \"AddOrUpdateReport\",\n" +
                "      \"payloadVersion\": \"3\",\n" +
                "      \"messageId\": \"" + AvsUtil.getUuid() + "\",\n" +
                "      \"eventCorrelationToken\": \"" + AvsUtil.getUuid() + "\"\n" +
                "    },\n" +
                "    \"payload\": {\n" +
                "      \"scope\": {\n" +
                "        \"type\": \"BearerToken\",\n" +
                "        \"token\": \"" + getAccessToken() + "\"\n" +
                "      },\n" +
                "      \"endpoints\": [\n" +
                "        {\n" +
                "          \"endpointId\": \"" + buildEndpointId(profile) + "\",\n" +
                "          \"registration\": {\n" +
                "            \"productId\": \"" + profile.getProductId() + "\",\n" +
                "            \"deviceSerialNumber\": \"" + profile.getDeviceSerialNumber() + "\"\n" +
                "          },\n" +
                "          \"manufacturerName\": \"manufacturerName\",\n" +
                "          \"description\": \"Bluetooth Speaker\",\n" +
                "          \"friendlyName\": \"" + profile.getProject() + "\",\n" +
                "          \"displayCategories\": [\"SPEAKER\"],\n" +
                "          \"additionalAttributes\": {},\n" +
                "          \"capabilities\": [\n" +
                "            {\n" +
                "                \"type\": \"AlexaInterface\",\n" +
                "                \"interface\": \"Alexa.DoNotDisturb\",\n" +
                "                \"version\": \"1.1\"\n" +
                "            },\n" +
                "            {\n" +
                "                \"type\": \"AlexaInterface\",  \n" +
                "                \"interface\": \"Alerts\",\n" +
                "                \"version\": \"1.1\"\n" +
                "            },\n" +
                "            {\n" +
                "                \"type\": \"AlexaInterface\",\n" +
                "                \"interface\": \"AudioActivityTracker\",\n" +
                "                \"version\": \"1.0\"\n" +
                "            },\n" +
                "            {\n" +
                "                \"type\": \"AlexaInterface\",\n" +
                "                \"interface\": \"Notifications\",\n" +
                "                \"version\": \"1.0\"\n" +
                "            },\n" +
                "            {\n" +
                "                \"type\": \"AlexaInterface\",\n" +
                "                \"interface\": \"Settings\",\n" +
                "                \"version\": \"1.0\"\n" +
                "            },\n" +
                "            {\n" +
                "                \"type\": \"AlexaInterface\",\n" +
                "                \"interface\": \"Speaker\",\n" +
                "                \"version\": \"1.0\"\n" +
                "            },\n" +
                "            {\n" +
                "              \"type\": \"AlexaInterface\",\n" +
                "              \"interface\": \"SpeechRecognizer\",\n" +
                "              \"version\": \"2.3\",\n" +
                "              \"configurations\": {\n" +
                "                \"wakeWords\": [\n" +
                "                  {\n" +
                "                    \"scopes\": [\"DEFAULT\"],\n" +
                "                    \"values\": [\n" +
                "                      [\"ALEXA\"]\n" +
                "                    ]\n" +
                "                  }\n" +
                "                ]\n" +
                "              }\n" +
                "            },\n" +
                "            {\n" +
                "                \"type\": \"AlexaInterface\",\n" +
                "                \"interface\": \"Navigation\",\n" +
                "                \"version\": \"1.2\"\n" +
                "            },\n" +
                "            {\n" +
                "                \"type\": \"AlexaInterface\",\n" +
                "                \"interface\": \"AudioPlayer\",\n" +
                "                \"version\": \"1.0\"\n" +
                "            },\n" +
                "            {\n" +
                "                \"type\": \"AlexaInterface\",\n" +
                "                \"interface\": \"PlaybackController\",\n" +
                "                \"version\": \"1.1\"\n" +
                "            },\n" +
                "            {\n" +
                "                \"type\": \"AlexaInterface\",\n" +
                "                \"interface\": \"SpeechSynthesizer\",\n" +
                "                \"version\": \"1.0\"\n" +
                "            },\n" +
                "            {\n" +
                "                \"type\": \"AlexaInterface\",\n" +
                "                \"interface\": \"System\",\n" +
                "                \"version\": \"1.2\"\n" +
                "            },\n" +
                "            {\n" +
                "                \"type\": \"AlexaInterface\",\n" +
                "                \"interface\": \"TemplateRuntime\",\n" +
                "                \"version\": \"1.0\"\n" +
                "            },\n" +
                "            {\n" +
                "                \"type\": \"AlexaInterface\",\n" +
                "                \"interface\": \"VisualActivityTracker\",\n" +
                "                \"version\": \"1.0\"\n" +
                "            },\n" +
                "            {\n" +
                "                \"type\": \"AlexaInterface\",\n" +
                "                \"interface\": \"InteractionModel\",\n" +
                "                \"version\": \"1.2\"\n" +
                "            },\n" +
                "            {\n" +
                "                \"type\": \"AlexaInterface\",\n" +
                "                \"interface\": \"Alexa.ApiGateway\",\n" +
                "                \"version\": \"1.0\"\n" +
                "            },\n" +
                "            {\n" +
                "              \"type\": \"AlexaInterface\",\n" +
                "              \"interface\": \"Alexa.SoftwareComponentReporter\",\n" +
                "              \"version\": \"1.0\",\n" +
                "              \"configurations\": {\n" +
                "                \"softwareComponents\": [\n" +
                "                  {\n" +
                "                    \"name\": \"appversion\",\n" +
                "                    \"version\": \"" + ApplicationInit.getInstance().getVersion() + "\"" +
                "                  },\n" +
                "                  {\n" +
                "                    \"name\": \"fwversion\",\n" +
                "                    \"version\": \"1.0\"" +
                "                  }\n" +
                "                ]\n" +
                "              }\n" +
                "            }\n" +
                "          ]\n" +
                "        }\n" +
                "      ]\n" +
                "    }\n" +
                "  }\n" +
                "}";
    }

    /**
     * A single "SPEAKER" category, matching the hard-coded value in the JSON event.
     */
    private List<String> buildDisplayCategories() {
        List<String> list = new ArrayList<>();
        list.add("SPEAKER");
        return list;
    }

    public void setAccountRestart(boolean accountRestart) {
        this.accountRestart = accountRestart;
    }

    /**
     * The flag is set before GPS starts, so a second valid check while startGPS is running does
     * not start it again.
     */
    private void startGpsIfNeeded() {
        if (!accountRestart) {
            setAccountRestart(true);
            avsManager.getLocationUtil().startGPS();
        }
    }

    /**
     * Reads the stored token for the current profile through TokenManager. It does not check
     * validity or refresh the token.
     */
    public String getAccessToken() {
        return TokenManager.getAccessToken(context, avsManager.getAlexaProfile());
    }

    private void broadcastAccountState() {
        Logger.info("LPAlexaAccount", "AccountState === " + accountState);
        // LocalBroadcastManager delivers this intent only to receivers in the same process.
        // LPAVSManager is notified afterwards through sendAccountState.
        Intent intentAction = new Intent();
        intentAction.setAction(ACTION_STATE_CHANGED);
        intentAction.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intentAction.putExtra(ACCOUNT_STATE, accountState);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intentAction);
        avsManager.sendAccountState();
    }

    public void alexaCBLLogin(CBLAuthorizeListener listener) {
        // The listener is set before the device code is requested, so CBLAuthorizeManager has a
        // receiver when results arrive.
        CBLAuthorizeManager.getInstance().setListener(listener);
        CBLAuthorizeManager.getInstance().requestDeviceCode();
    }

    /**
     * Returns an empty string for a null profile. Null fields inside a profile become the text
     * "null", because of Java string concatenation.
     */
    private String buildEndpointId(AlexaProfile alexaProfile) {
        if (alexaProfile != null) {
            String clientId = alexaProfile.getClientId();
            String productId = alexaProfile.getProductId();
            String deviceSerialNumber = alexaProfile.getDeviceSerialNumber();
            return clientId + "::" + productId + "::" + deviceSerialNumber;
        }
        return "";
    }

    /**
     * Builds the capability beans for getEndpoints. The list comes out in the same order as the
     * interfaces in the JSON event: plain interfaces first, then SpeechRecognizer with its
     * wake-word configuration.
     */
    private List<Capabilities> buildCapabilities() {
        List<Capabilities> capabilities = new ArrayList<>();
        capabilities.add(new Capabilities("Alexa.DoNotDisturb", "AlexaInterface", "1.0"));
        capabilities.add(new Capabilities("Alerts", "AlexaInterface", "1.1"));
        capabilities.add(new Capabilities("AudioActivityTracker", "AlexaInterface", "1.0"));
        capabilities.add(new Capabilities("Notifications", "AlexaInterface", "1.0"));
        capabilities.add(new Capabilities("Settings", "AlexaInterface", "1.0"));
        capabilities.add(new Capabilities("Speaker", "AlexaInterface", "1.0"));
        Capabilities speechRecognizer = new Capabilities("SpeechRecognizer", "AlexaInterface", "2.3");
        Capabilities.ConfigurationsBean configurationsBean = new Capabilities.ConfigurationsBean();
        List<Capabilities.ConfigurationsBean.WakeWordsBean> wakeWords = new ArrayList<>();
        Capabilities.ConfigurationsBean.WakeWordsBean wakeWordsBean = new Capabilities.ConfigurationsBean.WakeWordsBean();
        List<String> scopes = new ArrayList<>();
        scopes.add("DEFAULT");
        wakeWordsBean.setScopes(scopes);
        // The wake-word values form a list of lists, so the single word "ALEXA" is wrapped in its
        // own inner list inside the outer one.
        List<List<String>> values = new ArrayList<>();
        List<String> wakeWord = new ArrayList<>();
        wakeWord.add("ALEXA");
        values.add(wakeWord);
        wakeWordsBean.setValues(values);
        wakeWords.add(wakeWordsBean);
        configurationsBean.setWakeWords(wakeWords);
        speechRecognizer.setConfigurations(configurationsBean);
        capabilities.add(speechRecognizer);
        capabilities.add(new Capabilities("Navigation", "AlexaInterface", "1.2"));
        capabilities.add(new Capabilities("AudioPlayer", "AlexaInterface", "1.0"));
        capabilities.add(new Capabilities("PlaybackController", "AlexaInterface", "1.0"));
        capabilities.add(new Capabilities("SpeechSynthesizer", "AlexaInterface", "1.0"));
        capabilities.add(new Capabilities("System", "AlexaInterface", "1.2"));
        capabilities.add(new Capabilities("TemplateRuntime", "AlexaInterface", "1.0"));
        capabilities.add(new Capabilities("VisualActivityTracker", "AlexaInterface", "1.0"));
        capabilities.add(new Capabilities("InteractionModel", "AlexaInterface", "1.2"));
        capabilities.add(new Capabilities("Alexa.ApiGateway", "AlexaInterface", "1.0"));
        //softwareComponentReporter
        Capabilities softwareComponentReporter = new Capabilities("Alexa.SoftwareComponentReporter", "AlexaInterface", "1.0");
        Capabilities.ConfigurationsBean reporterConfigurations = new Capabilities.ConfigurationsBean();
        List<Capabilities.ConfigurationsBean.SoftwareComponentBean> softwareComponentBeans = new ArrayList<>();
        // The app version is read from ApplicationInit on each call, while the firmware version is
        // fixed at "1.0".
        softwareComponentBeans.add(new Capabilities.ConfigurationsBean.SoftwareComponentBean("appversion", ApplicationInit.getInstance().getVersion()));
        softwareComponentBeans.add(new Capabilities.ConfigurationsBean.SoftwareComponentBean("fwversion", "1.0"));
        reporterConfigurations.setSoftwareComponents(softwareComponentBeans);
        softwareComponentReporter.setConfigurations(reporterConfigurations);
        capabilities.add(softwareComponentReporter);
        return capabilities;
    }

    /**
     * Reads the saved token expiry through TokenManager using only the context, with no profile
     * involved.
     */
    public long getExpiredTokenDate() {
        return TokenManager.getTokenExpiresFromPrefs(context);
    }

    /**
     * Returns the single listener instance created with this object, so every login screen reports
     * to the same handler and callback field.
     */
    public AmazonAlexaRequestListener getAmazonAlexaRequestListener() {
        return requestListener;
    }
}
