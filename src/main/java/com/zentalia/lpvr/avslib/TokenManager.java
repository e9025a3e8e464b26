/*
 * Keeps Login with Amazon OAuth tokens for Alexa profiles. requestAccessToken exchanges an
 * authorization code asynchronously, refreshToken refreshes synchronously and retries until
 * refreshFailures reaches ten, and ensureValidToken, reached through checkTokenStatus, uses the
 * stored expiry to choose between doing nothing, refreshing in the background or blocking on a
 * refresh. Tokens live in a map keyed by device serial number. That map is loaded lazily into
 * tokenCache from the "project_token" JSON preference and written back whole on every save, and
 * each save also restarts the LPAVSManager downchannel thread. refreshTokenWithCallback and
 * saveTokensToPrefs form a separate path over flat preference keys, and clearTokens and
 * TokenManager$3 use those keys too. The static fields refreshing, tokenCache and refreshFailures
 * are shared by all callers.
 */
package com.zentalia.lpvr.avslib;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.zentalia.lpvr.avslib.connection.ClientUtil;
import com.zentalia.lpvr.lpvrbean.AlexaProfile;
import com.zentalia.lpvr.lpvrbean.interfaces.RefresTokenError;
import com.zentalia.lpvr.utils.AvsUtil;
import com.zentalia.lpvr.utils.GsonCore;
import com.zentalia.lpvr.utils.ThreadPoolUtil;

import app.log.Logger;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class TokenManager {
    /**
     * System property naming the Login with Amazon API host (scheme and host) that the token and
     * code-pair requests go to; unset, https://api.amazon.com.
     */
    public static final String LWA_URL_PROPERTY = "lpvr.lwa.url";
    /**
     * True while a background refresh started here or by TokenManager$3 is running, so further
     * calls do not queue another; the task clears it when the refresh returns.
     */
    static boolean refreshing;
    /**
     * Per-device tokens keyed by device serial number, filled by loadProjectTokens on first use
     * and persisted whole by saveProjectTokens; stays null if loading throws.
     */
    private static HashMap<String, TokenResponse> tokenCache;
    /**
     * Consecutive failed refresh attempts, counted across recursive refreshToken calls; reset to 0
     * on a successful refresh or when it reaches 10.
     */
    private static int refreshFailures;

    /**
     * Returns 2 when there is no profile or no stored entry for its device, 0 when the token is
     * usable or a background refresh was just started, otherwise the blocking refreshToken result.
     * With now = T: an expiry after T gives 0 at once; T minus one minute starts a background
     * refresh and still returns 0; T minus ten minutes blocks on the refresh.
     */
    private static int ensureValidToken(final AlexaProfile profile, final Context context) {
        if(profile == null) return 2;
        SharedPreferences preferences = AvsUtil.getPreferences(context.getApplicationContext());
        // Both checks are needed because the preference key can exist while this device has no
        // entry in the map.
        if (!preferences.contains("project_token") || !loadProjectTokens(context).containsKey(profile.getDeviceSerialNumber())) {
            return 2;
        }

        // The stored expires_in is an absolute epoch time in milliseconds, because it is converted
        // before each save.
        long tokenExpires = getTokenExpiry(context, profile);
        long now = System.currentTimeMillis();
        // 过期时间必须要大于当前时间减去5分钟
        if (tokenExpires > (now - (1000 * 60 * 5))) {
            // 到期时间小于当前时间，说明需要刷新token
            if (tokenExpires <= now && !refreshing) {
                // Set before submitting the task so a call made before the task starts sees it and
                // does not start a second refresh.
                refreshing = true;
                ThreadPoolUtil.getInstance().getCachedThread().execute(new Runnable() {
                    @Override
                    public void run() {
                        refreshToken(profile, context, getRefreshToken(context, profile));
                        refreshing = false;
                    }
                });
            }
        } else {
            // More than five minutes past expiry the caller waits for the network round trip and
            // gets refreshToken's 0, 1 or 2.
            return refreshToken(profile, context, getRefreshToken(context, profile));
        }
        return 0;
    }

    /**
     * 检查AccessToken是否存在
     *
     * @return 0 if an access token exists, otherwise 2
     */
    static int checkAccessToken(Context context, AlexaProfile profile) {
        // A null profile or a missing entry gives an empty token and so 2.
        if (TextUtils.isEmpty(getAccessToken(context, profile))) {
            return 2;
        }
        return 0;
    }

    /**
     * Returns the refresh token stored for the profile's device, or an empty string when there is
     * no profile or no entry.
     */
    private static String getRefreshToken(Context context, AlexaProfile profile) {
        if (profile == null) return "";
        TokenResponse tokenResponse = loadProjectTokens(context).get(profile.getDeviceSerialNumber());

        if (tokenResponse != null) {
            return tokenResponse.refresh_token;
        }
        return "";
    }

    /**
     * Returns 0 when nothing is stored, which ensureValidToken treats as long expired and answers
     * with a blocking refresh.
     */
    private static long getTokenExpiry(Context context, AlexaProfile profile) {
        if(profile == null) return 0;
        final TokenResponse tokenResponse = loadProjectTokens(context).get(profile.getDeviceSerialNumber());

        if (tokenResponse != null) {
            return tokenResponse.expires_in;
        }

        return 0;
    }

    /**
     * Clears the authorization & refreshToken data saved and stored in SharedPreference.
     */
    static void clearTokens(Context context, AlexaProfile profile) {
        // A single apply() covers all four removals of the flat keys.
        SharedPreferences preferences = AvsUtil.getPreferences(context.getApplicationContext());
        // When a legacy client id is present, the legacy keys are removed too; the per-device
        // entry is removed in every case.
        if (preferences != null && preferences.contains("client_id_112017")) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.remove("access_token_112017");
            editor.remove("refresh_token_112017");
            editor.remove("client_id_112017");
            editor.remove("token_expires_112017");
            editor.apply();
        }
            // Runs only once the map is in tokenCache; the map without this device is then
            // rewritten to "project_token".
            if (tokenCache != null && profile != null) {
                tokenCache.remove(profile.getDeviceSerialNumber());
                saveProjectTokens(context);
            }
    }

    /**
     * Serializes the whole map, not just one device, and apply() writes it to disk asynchronously.
     */
    private static void saveProjectTokens(Context context) {
        String saveProjectTokenNotepad = GsonCore.toJson(loadProjectTokens(context));
        Logger.info("TokenManager", "saveProjectTokenNotepad");

        SharedPreferences.Editor editor = AvsUtil.getPreferences(context.getApplicationContext()).edit();
        editor.putString("project_token", saveProjectTokenNotepad);
        editor.apply();
    }

    /**
     * Callbacks run on OkHttp's background thread, because requestAccessToken enqueues its call.
     */
    public interface TokenResponseCallback {
        void onSuccess(TokenResponse tokenResponse);

        void onFailure(Exception error);
    }

    /**
     * Field names match the token endpoint's JSON keys for Gson. expires_in arrives as a lifetime
     * in seconds and is replaced by an absolute expiry in milliseconds before storing.
     */
    public class TokenResponse {
        public String refresh_token;
        public String token_type;
        public long expires_in;
        public String access_token;
    }

    /**
     * Using the authorization code retrieved, a token exchange with Login With Amazon occurs. The
     * response is returned asynchronously in the callback method.
     *
     * @param authCode - Authorization Code provided by Amazon
     */
    static void requestAccessToken(final Context context, final String authCode,
                                   final AlexaProfile profile, final TokenResponseCallback callback) {
        // Values are appended as they are; only redirect_uri goes through URLDecoder.decode first.
        StringBuilder sb = new StringBuilder();
        try {
            sb.append("grant_type=authorization_code&code=").append(authCode).append("&"
            ).append("client_id=").append(profile.getClientId()).append("&").append(
                    "client_secret=").append(profile.getClientSecret()).append("&").append(
                    "redirect_uri=").append(URLDecoder.decode(LPAlexaAccount.DEFAULT_URL, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported in Java, so this catch is not reached in practice.
            e.printStackTrace();
        }
        MediaType mediaType = MediaType.parse("application/x-www-form-urlencoded");
        RequestBody requestBody = RequestBody.create(mediaType, sb.toString());

        // The host comes from LWA_URL_PROPERTY, but the Host header stays api.amazon.com whatever
        // the property holds.
        Request request = new Request.Builder().url(System.getProperty(LWA_URL_PROPERTY, "https://api.amazon.com") + "/auth/O2/token").post(requestBody)
                .addHeader("Host", "api.amazon.com")
                .addHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8")
                .addHeader("Cache-Control", "no-cache")
                .build();

        // enqueue returns at once, so requestAccessToken gives its result only through the
        // callback.
        ClientUtil.getInstance().getHttp1Client().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                if (callback != null) {
                    callback.onFailure(e);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ResponseBody body = response.body();
                if (response.isSuccessful() && body != null) {
                    String json = body.string();
                    Logger.info("TokenManager", "getAccessToken : " + response.code());
                    TokenResponse tokenResponse = GsonCore.fromJson(json, TokenResponse.class);
                    // A body Gson cannot map to a token is reported as a failure, and nothing is
                    // saved.
                    if (tokenResponse == null) {
                        if (callback != null) {
                            callback.onFailure(new Exception("tokenResponse is null"));
                        }
                        return;
                    }
                    // Stores expiry ten minutes early: an expires_in of 3600 becomes now + (3600 −
                    // 600) × 1000 = now + 3,000,000 ms, fifty minutes from now.
                    tokenResponse.expires_in = System.currentTimeMillis() + (tokenResponse.expires_in - 600) * 1000;
                    // The account restart flag and the SIP user agent block are cleared before
                    // saveToken restarts the downchannel.
                    if (LPAVSManager.getInstance().getAccount() != null) {
                        LPAVSManager.getInstance().getAccount().setAccountRestart(false);
                    }
                    LPAVSManager.getInstance().setStartSipUserAgentBlock(false);
                    // The save happens before onSuccess, so the callback already finds the new
                    // token stored.
                    saveToken(context, tokenResponse, profile);
                    if (callback != null) {
                        callback.onSuccess(tokenResponse);
                    }
                } else {
                    // A non-successful response (the code was refused) is a failure: the
                    // single-use code is not sent again.
                    if (callback != null) {
                        callback.onFailure(new IllegalStateException("token request failed : " + response.code()));
                    }
                }
                // Closes the body that the failure branch never read.
                if (body != null) {
                    body.close();
                }
            }
        });
    }

    /**
     * @param refreshToken
     * @param Context
     * @return 0 刷新成功；2 退出登录；1 联网失败操作
     */
    private static int refreshToken(AlexaProfile profile, Context Context, String refreshToken) {
        // Blocks on the network, so callers must be off Android's main thread. Each failure
        // increments refreshFailures and recurses at once with the same refresh token. Starting
        // from 0, the tenth failed request makes it 10, resets it and returns 1, so at most ten
        // requests go out.
        String clientId = profile.getClientId();
        String clientSecret = profile.getClientSecret();
        // Builds the form by concatenation, so values are sent unencoded, unlike the FormBody used
        // by refreshTokenWithCallback.
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"),
                "grant_type=refresh_token" + '&' +
                        "refresh_token=" + refreshToken + '&' +
                        "client_id=" + clientId + '&' +
                        "client_secret=" + clientSecret);

        Request request = new Request.Builder().url(System.getProperty(LWA_URL_PROPERTY, "https://api.amazon.com") + "/auth/O2/token").post(requestBody)
                .addHeader("Host", "api.amazon.com")
                .addHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8")
                .addHeader("Cache-Control", "no-cache")
                .build();

        try {
            Response response = ClientUtil.getInstance().getHttp1Client().newCall(request).execute();

            String json = "";

            ResponseBody body = response.body();
            if (body != null) {
                json = body.string();
                body.close();
            }

            // Checked after the request, so a logout that removed this device's token while the
            // call ran makes the result be discarded and 2 returned.
            if (checkAccessToken(Context, profile) == 2) {
                Logger.info("TokenManager", "refreshToken error by not login");
                return 2;
            }

            Logger.info("TokenManager", "getRefreshToken = " + response.code());

            // Success needs both a 2xx status and a non-empty body.
            if (response.isSuccessful() && !TextUtils.isEmpty(json)) {
                TokenResponse tokenResponse = GsonCore.fromJson(json, TokenResponse.class);
                if (tokenResponse != null) {
                    refreshFailures = 0;
                    // Same conversion as in requestAccessToken: stored expiry is ten minutes
                    // before the real one.
                    tokenResponse.expires_in = System.currentTimeMillis() + (tokenResponse.expires_in - 600) * 1000;
                    saveToken(Context, tokenResponse, profile);
                    return 0;
                } else {
                    refreshFailures++;
                    if (refreshFailures >= 10) {
                        refreshFailures = 0;
                        Logger.info("TokenManager", "token刷新十次失败...");
                        return 1;
                    }

                    // A 2xx body Gson cannot parse counts as a failure and is retried.
                    return refreshToken(profile, Context, refreshToken);
                }
            } else {
                // A non-2xx body is read as an error object. These three error codes log the
                // account out and return 2 without counting a failure.
                RefresTokenError refresTokenError = GsonCore.fromJson(json, RefresTokenError.class);
                if (refresTokenError != null && !TextUtils.isEmpty(refresTokenError.getError())) {
                    if (refresTokenError.getError().equalsIgnoreCase("invalid_grant") ||
                            refresTokenError.getError().equalsIgnoreCase("unauthorized_client") ||
                            refresTokenError.getError().equalsIgnoreCase("invalid_request")) {
                        LPAVSManager.getInstance().getAccount().logOut();
                        return 2;
                    }
                }
                // Any other error, or an unparseable error body, counts as a failure and is
                // retried.
                refreshFailures++;
                if (refreshFailures >= 10) {
                    refreshFailures = 0;
                    Logger.info("TokenManager", "token刷新十次失败...");
                    return 1;
                }
                return refreshToken(profile, Context, refreshToken);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error("TokenManager", "exception ::: " + e.toString() + "\n" + Arrays.toString(e.getStackTrace()).replace(",", "\n"));
            // Exceptions from the network call or from parsing count as failures and are retried
            // like error responses.
            refreshFailures++;
            if (refreshFailures >= 10) {
                refreshFailures = 0;
                return 1;
            }
            return refreshToken(profile, Context, refreshToken);
        }
    }

    /**
     * Package-level entry point to ensureValidToken, with the same 0/1/2 results.
     */
    static int checkTokenStatus(AlexaProfile profile, Context Context) {
        return ensureValidToken(profile, Context);
    }

    /**
     * Synchronous refresh over the flat preference keys, sending client_id but no secret. It
     * returns 0 on success and 1 on any failure, with no retry, and 2 for a logged-out state only
     * when no callback is given. With a callback, exactly one of onSuccess or onFailure is called
     * before it returns.
     */
    static int refreshTokenWithCallback(String refreshToken, String clientId, final Context context, TokenCallback callback) {
        FormBody.Builder formBuild = new FormBody.Builder().add("grant_type", "refresh_token")
                .add("refresh_token", refreshToken);
        // FormBody.Builder.add rejects null, so a null refresh token or client id throws here,
        // before the try.
        formBuild.add("client_id", clientId);
        Request request = new Request.Builder().url(System.getProperty(LWA_URL_PROPERTY, "https://api.amazon.com") + "/auth/O2/token").post(formBuild.build()).build();

        try {
            Response response = ClientUtil.getInstance().getHttp1Client().newCall(request).execute();

            String json = "";

            ResponseBody body = response.body();
            if (body != null) {
                json = body.string();
                body.close();
            }

            // check login: the legacy access token is still stored (logout removes it)
            if (callback == null && TextUtils.isEmpty(AvsUtil.getPreferences(context.getApplicationContext()).getString("access_token_112017", ""))) {
                Logger.error("TokenManager", "refreshToken error by not login");
                return 2;
            }

            Logger.info("TokenManager", "getRefreshToken = " + response.code());

            if (response.isSuccessful() && !TextUtils.isEmpty(json)) {
                TokenResponse tokenResponse = GsonCore.fromJson(json, TokenResponse.class);
                if (tokenResponse != null) {
                    // refresh success
                    saveTokensToPrefs(context, tokenResponse, clientId);
                    if (callback != null) {
                        callback.onSuccess(tokenResponse.access_token);
                    }
                    // The downchannel restarts only after the callback has run, so it picks up the
                    // saved token.
                    LPAVSManager.getInstance().closeDownchannelThread();
                    LPAVSManager.getInstance().openDownchannelThread();
                    return 0;
                } else {
                    if (callback != null) {
                        // The failure carries the response body text as its message.
                        callback.onFailure(new Exception(json));
                    }
                    return 1;
                }
            } else {
                if (callback != null) {
                    callback.onFailure(new IllegalStateException(json));
                }
                return 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onFailure(e);
            }
            return 1;
        }

    }

    /**
     * Receives only the new access token string, not the whole response.
     */
    public interface TokenCallback {
        void onSuccess(String newToken);

        void onFailure(Exception error);
    }

    /**
     * Example: expires_in 3600 stores now + 3,000,000 ms as token_expires_112017. An empty
     * clientId leaves any earlier stored client id in place.
     */
    private static void saveTokensToPrefs(Context context, TokenResponse response, String clientId) {
        SharedPreferences.Editor editor = AvsUtil.getPreferences(context.getApplicationContext()).edit();
        editor.putString("access_token_112017", response.access_token);
        editor.putString("refresh_token_112017", response.refresh_token);
        editor.putLong("token_expires_112017", System.currentTimeMillis() + (response.expires_in - 600) * 1000);
        if (!TextUtils.isEmpty(clientId)) {
            editor.putString("client_id_112017", clientId);
        }
        editor.apply();
    }

    /**
     * Returns 0 when the preferences or the key are missing.
     */
    static long getTokenExpiresFromPrefs(Context context) {
        SharedPreferences preferences = AvsUtil.getPreferences(context.getApplicationContext());
        return preferences != null ? preferences.getLong("token_expires_112017", 0) : 0;
    }

    /**
     * Replaces any earlier entry for the device, rewrites the whole map, then restarts the
     * downchannel so it picks up the new token; profile must not be null.
     */
    public static void saveToken(Context context, TokenResponse tokenResponse, AlexaProfile profile) {
        loadProjectTokens(context).put(profile.getDeviceSerialNumber(), tokenResponse);
        saveProjectTokens(context);
        LPAVSManager.getInstance().closeDownchannelThread();
        LPAVSManager.getInstance().openDownchannelThread();
    }

    /**
     * Returns an empty string when there is no profile or no entry for its device.
     */
    static String getAccessToken(Context context, AlexaProfile profile) {
        if(profile == null) return "";
        TokenResponse tokenResponse = loadProjectTokens(context).get(profile.getDeviceSerialNumber());
        if (tokenResponse != null) {
            return tokenResponse.access_token;
        }
        return "";
    }

    /**
     * Loads at most once: later calls return the cached map without rereading the preferences. A
     * missing key or an empty string gives a new empty map. If parsing throws, tokenCache stays
     * null, null is returned and the next call tries again.
     */
    private static HashMap<String, TokenResponse> loadProjectTokens(Context context) {
        try {
            if (tokenCache == null) {
                SharedPreferences preferences = AvsUtil.getPreferences(context.getApplicationContext());

                if (preferences.contains("project_token")) {
                    String tokenResponseJson = preferences.getString("project_token", null);
                    Logger.info("TokenManager", "getProjectTokenNotepad, empty = " + TextUtils.isEmpty(tokenResponseJson));
                    if (!TextUtils.isEmpty(tokenResponseJson)) {
                        tokenCache = GsonCore.fromModelJson(tokenResponseJson, new TypeToken<HashMap<String, TokenResponse>>() {
                        });
                    } else {
                        tokenCache = new HashMap();
                    }
                } else {
                    tokenCache = new HashMap();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error("TokenManager", "getProjectTokenNotepad error = " + e.getMessage());
        }
        return tokenCache;
    }
}
