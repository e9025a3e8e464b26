/*
 * Runs a device-code sign-in: requestDeviceCode posts a code-pair request, keeps the returned
 * authorization, shows it to the listener and starts pollForToken. pollForToken posts token
 * requests from a pool thread, waiting retryDelay between tries, until sign-in completes, the code
 * expires or a request fails. A main-looper handler holds one delayed expiry message, set from the
 * code's lifetime and removed when the attempt ends. The polling flag is shared by the network
 * callback, the poll thread and that handler. init must run before requestDeviceCode, as it
 * supplies the ids, serial number and profile that the requests and token saving use.
 */
package com.zentalia.lpvr.avslib.avsauthorize.cbl;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;

import com.zentalia.lpvr.avslib.LPAVSManager;
import com.zentalia.lpvr.avslib.LPAlexaAccount;
import com.zentalia.lpvr.avslib.TokenManager;
import com.zentalia.lpvr.avslib.connection.ClientUtil;
import com.zentalia.lpvr.lpvrbean.AlexaProfile;
import com.zentalia.lpvr.lpvrbean.LPDeviceConfiguration;
import com.zentalia.lpvr.lpvrbean.cbl.CBLAuthorization;
import com.zentalia.lpvr.lpvrbean.cbl.CBLDeviceTokenError;
import com.zentalia.lpvr.lpvrbean.interfaces.context.ContextPool;
import com.zentalia.lpvr.lpvrlistener.CBLAuthorizeListener;
import com.zentalia.lpvr.utils.GsonCore;
import com.zentalia.lpvr.utils.ThreadPoolUtil;

import app.log.Logger;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class CBLAuthorizeManager {
    /**
     * The singleton keeps the Context given to init; volatile so the double-checked locking in
     * getInstance publishes a fully built instance.
     */
    @SuppressLint("StaticFieldLeak")
    private static volatile CBLAuthorizeManager instance = null;
    private Context context;
    private CBLAuthorizeListener listener;
    /**
     * Runs on the main looper: when the delayed expiry message scheduled after a code pair fires,
     * it ends the attempt through handleExpired.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == pollMessageWhat) {
                handleExpired();
            }
        }
    };
    private String clientId, productId, deviceSerialNumber;
    /**
     * Default wait between token polls, in milliseconds (10 seconds); requestDeviceCode restores
     * it at the start of each attempt.
     */
    private static long defaultPollInterval = 10 * 1000;
    /**
     * Message code of the single pending expiry message on handler.
     */
    private static int pollMessageWhat = 0x45;
    /**
     * Current wait in milliseconds before the next token poll; a slow_down reply replaces it with
     * the server's interval.
     */
    private long retryDelay;
    /**
     * Code pair from the last successful code-pair response; pollForToken sends its device and
     * user codes.
     */
    private CBLAuthorization deviceAuthorization;
    /**
     * True while an attempt runs. It keeps the poll chain rescheduling, and handleFailure and
     * handleExpired act only while it is set and then clear it, so between them they report at
     * most once until the next requestDeviceCode.
     */
    private boolean polling;
    private AlexaProfile profile;

    public AlexaProfile getProfile() {
        return profile;
    }

    /**
     * The unsynchronized check skips the lock once the instance exists; the second check under the
     * lock stops two racing threads from each creating one.
     */
    public static CBLAuthorizeManager getInstance() {
        if (instance == null) {
            synchronized (CBLAuthorizeManager.class) {
                if (instance == null) {
                    instance = new CBLAuthorizeManager();
                }
            }
        }
        return instance;
    }

    public void setListener(CBLAuthorizeListener listener) {
        this.listener = listener;
    }

    /**
     * Must run before requestDeviceCode: the client id, product id and Android ID serial number
     * set here go into the code-pair request, and the profile is what TokenManager.saveToken
     * receives on success.
     */
    public void init(Context context, LPDeviceConfiguration configuration) {
        this.context = context;
        deviceSerialNumber = Settings.Secure.getString(this.context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        this.clientId = configuration.getClientid();
        this.productId = configuration.getProductid();
        this.profile = new AlexaProfile(configuration.getDevicename(), configuration.getClientid(), configuration.getProductid(), configuration.getClientsecret(), configuration.getAmazonid(), configuration.getCommsVersion(), deviceSerialNumber);
    }

    /**
     * Starts an attempt asynchronously. Results arrive through the listener: onShowAuthorizeMsg
     * once a code pair arrives, then one of onLoginSuccess, onAuthorizeExpired or onFailure.
     * Synchronized with handleExpired and handleFailure, so resetting retryDelay and polling does
     * not interleave with them.
     */
    public synchronized void requestDeviceCode() {
        // Reset so that a slow_down interval from an earlier attempt does not carry over.
        retryDelay = defaultPollInterval;
        // The attempt is under way from here, so a failed code-pair request is reported too.
        polling = true;
        StringBuilder sb = new StringBuilder();
        sb.append("response_type=")
                .append("device_code")
                .append("&client_id=")
                .append(clientId)
                .append("&scope=")
                .append("alexa:all")
                .append("&scope_data=")
                .append(buildScopeData());

        // The body has no media type, so the Content-Type header added below is what marks it as
        // form data.
        RequestBody requestBody = RequestBody.create(null, sb.toString());
        System.out.println(sb.toString());
        // Base URL comes from the system property named by TokenManager.LWA_URL_PROPERTY, falling
        // back to the default host when that property is unset.
        Request request = new Request.Builder().url(System.getProperty(TokenManager.LWA_URL_PROPERTY, "https://api.amazon.com") + "/auth/O2/create/codepair")
                .post(requestBody)//传递请求体
                .addHeader("Content-Type", "application/x-www-form-urlencoded")
                .build();
        // Asynchronous: the callbacks run on an OkHttp thread after this method has returned and
        // released its lock.
        ClientUtil.getInstance().getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                handleFailure(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ResponseBody responseBody = response.body();
                String result = "";
                if (responseBody != null) {
                    // string() reads the whole body; closing it right after releases the
                    // connection before the result is handled.
                    result = responseBody.string();
                    responseBody.close();
                    Logger.info("CBLAuthorizeManager", "code = " + response.code() + " deviceAuthorization : " + result);
                    if (response.isSuccessful()) {
                        // A 2xx reply can still carry an error result, so both a null parse and
                        // isErrorResult fall through to handleFailure.
                        CBLAuthorization deviceAuthorization = GsonCore.fromJson(result, CBLAuthorization.class);
                        if (deviceAuthorization != null && !deviceAuthorization.isErrorResult()) {
                            CBLAuthorizeManager.this.deviceAuthorization = deviceAuthorization;
                            // Drops an expiry timer left from an earlier code pair, so only the
                            // newest code's lifetime is tracked.
                            if (handler.hasMessages(pollMessageWhat)) {
                                handler.removeMessages(pollMessageWhat);
                            }
                            //如果expires_in 减去一分钟
                            long expires_in = (deviceAuthorization.getExpires_in() - 60L) * 1000L;
                            if (expires_in <= 0) {
                                expires_in = 500 * 1000;
                            }
                            handler.sendEmptyMessageDelayed(pollMessageWhat, expires_in);
                            if (listener != null) {
                                listener.onShowAuthorizeMsg(CBLAuthorizeManager.this.deviceAuthorization);
                            }
                            // Set again right before polling starts, because pollForToken returns
                            // at once when it is false.
                            polling = true;
                            pollForToken();
                            return;
                        }
                    }
                }
                // This is reached on an empty body, an HTTP error, unparsable JSON or an error
                // result. handleFailure acts while polling is true, as it is since
                // requestDeviceCode.
                handleFailure(new Exception("deviceAuthorization error = " + result));
            }
        });
    }

    /**
     * Each run posts one token request on the speak thread pool. While polling stays true, its
     * finally block sleeps retryDelay on that thread and queues the next run, so the runs form a
     * chain paced by retryDelay.
     */
    private void pollForToken() {
        ThreadPoolUtil.getInstance().getSpeakThread().execute(new Runnable() {
            @Override
            public void run() {
                // Ends the chain when the attempt has finished or no code pair is held.
                if (deviceAuthorization == null || !polling) {
                    return;
                }
                try {
                    StringBuilder sb = new StringBuilder();
                    sb.append("grant_type=")
                            .append("device_code")
                            .append("&device_code=")
                            .append(deviceAuthorization.getDevice_code())
                            .append("&user_code=")
                            .append(deviceAuthorization.getUser_code());

                    RequestBody requestBody = RequestBody.create(null, sb.toString());
                    System.out.println(sb.toString());
                    Request request = new Request.Builder().url(System.getProperty(TokenManager.LWA_URL_PROPERTY, "https://api.amazon.com") + "/auth/O2/token")
                            .post(requestBody)//传递请求体
                            .addHeader("Content-Type", "application/x-www-form-urlencoded")
                            .build();
                    // A blocking call, since this already runs on a pool thread.
                    Response response = ClientUtil.getInstance().getClient().newCall(request).execute();

                    ResponseBody responseBody = response.body();
                    if (responseBody != null) {
                        String result = responseBody.string();
                        // 成功时响应体含有令牌，不写入日志
                        Logger.info("CBLAuthorizeManager", "code = " + response.code() + " deviceTokenRequest : " + (response.isSuccessful() ? "" : result));
                        responseBody.close();
                        // A non-2xx reply carries an error code. authorization_pending leaves
                        // everything unchanged and polling goes on; the other codes are handled
                        // below. If the body does not parse, nothing changes either and polling
                        // continues.
                        if (!response.isSuccessful()) {
                            CBLDeviceTokenError cblDeviceTokenError = GsonCore.fromJson(result, CBLDeviceTokenError.class);
                            if (cblDeviceTokenError != null) {
                                if ("authorization_pending".equalsIgnoreCase(cblDeviceTokenError.getError())) {
                                    //用户尚未完成认证，继续轮询
                                } else if ("slow_down".equalsIgnoreCase(cblDeviceTokenError.getError())) {
                                    // The interval is in seconds: an interval of 5 sets a 5000 ms
                                    // wait before each later poll.
                                    retryDelay = deviceAuthorization.getInterval() * 1000L;
                                } else if ("expired_token".equalsIgnoreCase(cblDeviceTokenError.getError())) {
                                    //登录过期
                                    handleExpired();
                                } else {
                                    handleFailure(new Exception(result));
                                }
                            }
                            // The finally block still runs, so polling resumes unless a branch
                            // above has cleared the flag.
                            return;
                        }
                        // Cleared before anything else so the finally block does not queue another
                        // poll.
                        polling = false;
                        // Sign-in is done, so no expiry message stays queued.
                        if (handler.hasMessages(pollMessageWhat)) {
                            handler.removeMessages(pollMessageWhat);
                        }
                        TokenManager.TokenResponse deviceTokenAuthorization = GsonCore.fromJson(result, TokenManager.TokenResponse.class);
                        if (deviceTokenAuthorization != null) {

                            // Turns the relative lifetime into an absolute epoch time in
                            // milliseconds, ten minutes early: expires_in 3600 becomes now + (3600
                            // - 600) * 1000, that is, now + 3000000 ms.
                            deviceTokenAuthorization.expires_in = System.currentTimeMillis() + (deviceTokenAuthorization.expires_in - 600L) * 1000L;
                            // Account flags are reset and the token is saved before the account is
                            // marked valid and the listener is told.
                            LPAVSManager.getInstance().getAccount().setAccountRestart(false);
                            LPAVSManager.getInstance().setStartSipUserAgentBlock(false);
                            TokenManager.saveToken(context, deviceTokenAuthorization, profile);
                            LPAVSManager.getInstance().getAccount().setAlexaAccountState(LPAlexaAccount.LpAlexaAccountState.LP_ALEXA_ACCOUNT_VALID);
                            ContextPool.getInstance().resetAll();
                            if (listener != null) {
                                listener.onLoginSuccess();
                            }
                        } else {
                            handleFailure(new Exception(result));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    //仍在轮询时，延迟后再次请求
                    if (polling) {
                        // Sleeps on the pool thread itself, so that thread is held for the whole
                        // wait.
                        SystemClock.sleep(retryDelay);
                        pollForToken();
                    }
                }
            }
        });
    }

    /**
     * Called from the main-looper handler when the code's lifetime runs out, and from the poll
     * thread on an expired_token reply. It is synchronized, so the two paths cannot both report
     * the same attempt.
     */
    private synchronized void handleExpired() {
        if (!polling) {
            return;
        }
        if (handler.hasMessages(pollMessageWhat)) {
            handler.removeMessages(pollMessageWhat);
        }
        LPAVSManager.getInstance().getAccount().setAlexaAccountState(LPAlexaAccount.LpAlexaAccountState.LP_ALEXA_ACCOUNT_NOTLOGIN);
        polling = false;
        if (listener != null) {
            listener.onAuthorizeExpired();
        }
    }

    /**
     * Reports a failed attempt once: it marks the account not logged in, clears polling so the
     * poll chain stops, and passes the exception to the listener.
     */
    private synchronized void handleFailure(Exception e) {
        if (!polling) {
            return;
        }
        if (handler.hasMessages(pollMessageWhat)) {
            handler.removeMessages(pollMessageWhat);
        }
        LPAVSManager.getInstance().getAccount().setAlexaAccountState(LPAlexaAccount.LpAlexaAccountState.LP_ALEXA_ACCOUNT_NOTLOGIN);
        polling = false;
        if (listener != null) {
            listener.onFailure(e);
        }
    }

    /**
     * Builds the scope JSON by concatenation: productId P1 and serial S1 give
     * {"alexa:all":{"productID":"P1","productInstanceAttributes":{"deviceSerialNumber":"S1"}}}.
     */
    private String buildScopeData() {
        return "{\"alexa:all\":{\"productID\":\"" + productId + "\",\"productInstanceAttributes\":{\"deviceSerialNumber\":\"" + deviceSerialNumber + "\"}}}";

    }
}
