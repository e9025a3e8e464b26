/*
 * Exercises the account bridge, through JS calls and direct LPAlexaAccount calls, against a
 * LoginServer and an AvsServer that are both started for each test. Sign-in goes through
 * AppStart.signIn, which answers the login page or returns its WebView. Results are read from
 * bridge log lines: callbacks as "name -> [error,code]" and state events as "event
 * LPVSAccountStateChangeNotify n". They are also read from the stored preferences. setUp and
 * tearDown both log out, so tokens held in memory do not carry from one test into the next. In
 * these tests state 0 follows a login, and 2 follows a logout or a refusal.
 */
package com.selnevex;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.WebView;

import com.facebook.react.ScriptPlayer;
import com.facebook.react.bridge.BridgeLog;
import com.google.gson.JsonParser;
import com.zentalia.lpvr.avslib.AvsServer;
import com.zentalia.lpvr.avslib.LPAVSManager;
import com.zentalia.lpvr.avslib.LPAlexaAccount;
import com.zentalia.lpvr.avslib.LoginServer;
import com.zentalia.lpvr.avslib.TokenManager;
import com.zentalia.lpvr.lpvrbean.cbl.CBLAuthorization;
import com.zentalia.lpvr.lpvrlistener.CBLAuthorizeListener;
import com.zentalia.lpvr.utils.AvsUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Alexa account jobs from LPAlexaAccountRN through LPAlexaAccount, its sign-in screens and
 * TokenManager to the Login with Amazon stand-in, and code-based linking.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class LPAlexaAccountRNTest {
    private LoginServer server;
    private AvsServer avs;
    private ScriptPlayer player;
    private LPAlexaAccount account;

    @Before
    public void setUp() throws Exception {
        server = AppStart.startLoginServer();
        // a login reopens the downchannel, through the connection service an earlier test may have left
        avs = new AvsServer().start();
        // Points the app at this AvsServer before the activity is built below.
        AvsUtil.getPreferences(RuntimeEnvironment.getApplication()).edit().putString(LPAVSManager.AVS_ENDPOINT, avs.url()).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        player = new ScriptPlayer(activity.getReactContext(), AppStart::idle);
        account = LPAVSManager.getInstance().getAccount();
        // TokenManager keeps the tokens of earlier tests in memory
        account.logOut();
        // Lets the logout's work finish before the log is cleared, so its state event does not
        // leak into the test.
        AppStart.idle(50);
        BridgeLog.clear();
    }

    @After
    public void tearDown() {
        // logged out, a downchannel loop left running ends before the next test's app starts
        account.logOut();
        server.stop();
        avs.stop();
    }

    private String call(String line, String tag) throws Exception {
        player.play(line);
        // Returns null if no line with the tag arrives within 5000 ms.
        return BridgeLog.await(tag, 5000, AppStart::idle);
    }

    private void login() throws Exception {
        player.play("LPAlexaAccountRN.login()");
        // login() is played first so that the page exists when signIn answers it.
        AppStart.signIn("allow");
        assertEquals("LPAlexaAccountRN.login -> [null,0]", BridgeLog.await("LPAlexaAccountRN.login", 5000, AppStart::idle));
    }

    @Test
    public void loginReachesLoggedInStateWithEventAndCallback() throws Exception {
        login();
        assertNotNull(BridgeLog.await("event LPVSAccountStateChangeNotify 0", 1000, AppStart::idle));
        assertEquals("LPAlexaAccountRN.getState -> [0]", call("LPAlexaAccountRN.getState()", "LPAlexaAccountRN.getState"));
    }

    @Test
    public void logoutClearsTheTokensAndTheState() throws Exception {
        login();
        BridgeLog.clear();
        assertEquals("LPAlexaAccountRN.logout -> [null,0]", call("LPAlexaAccountRN.logout()", "LPAlexaAccountRN.logout"));
        assertNotNull(BridgeLog.await("event LPVSAccountStateChangeNotify 2", 1000, AppStart::idle));
        assertEquals("LPAlexaAccountRN.getState -> [2]", call("LPAlexaAccountRN.getState()", "LPAlexaAccountRN.getState"));
        // checkLoginState(false) returns false once the tokens are gone.
        assertFalse(account.checkLoginState(false));
    }

    /**
     * A denied sign-in is a cancel; a code the server never issued is refused once and fails.
     */
    @Test
    public void deniedLoginCancelsAndARefusedCodeFails() throws Exception {
        player.play("LPAlexaAccountRN.login()");
        AppStart.signIn("deny");
        // A deny gives code 2, the cancel code, not the failure code 1.
        assertEquals("LPAlexaAccountRN.login -> [null,2]", BridgeLog.await("LPAlexaAccountRN.login", 5000, AppStart::idle));
        BridgeLog.clear();
        player.play("LPAlexaAccountRN.login()");
        // signIn(null) opens the page without answering it, so the test can feed the redirect
        // itself.
        WebView page = AppStart.signIn(null);
        // Hands the page's client a redirect to DEFAULT_URL carrying a code the server never
        // issued.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, LPAlexaAccount.DEFAULT_URL + "?code=unissued&scope=alexa%3Aall");
        assertEquals("LPAlexaAccountRN.login -> [null,1]", BridgeLog.await("LPAlexaAccountRN.login", 5000, AppStart::idle));
        assertEquals(2, account.getState());
    }

    /**
     * Tokens issued with no lifetime left are stored as long expired, so the next check refreshes
     * at once; a refresh token the server does not know logs the account out.
     */
    @Test
    public void refreshesAnExpiredTokenAndLogsOutWhenTheRefreshIsRefused() throws Exception {
        // With expiry 0, the first token is already expired when it is stored.
        server.setExpiresIn(0);
        login();
        String token = account.getAccessToken();
        // The refresh then gets a token valid for 3600 s, so the check succeeds with a new access
        // token.
        server.setExpiresIn(3600);
        assertTrue(account.checkLoginState(false));
        assertNotEquals(token, account.getAccessToken());
        server.setExpiresIn(0);
        BridgeLog.clear();
        // A second login with expiry 0 leaves an expired token, which forces a refresh on the next
        // check.
        login();
        server.stop();
        // The restarted server does not know the refresh token issued earlier, so that refresh is
        // refused.
        server = AppStart.startLoginServer();
        BridgeLog.clear();
        assertFalse(account.checkLoginState(false));
        assertEquals(2, account.getState());
        assertNotNull(BridgeLog.await("event LPVSAccountStateChangeNotify 2", 1000, AppStart::idle));
    }

    /**
     * The background refresh of the single legacy token (TokenManager's, without a callback)
     * stores the token the server gives while that token is stored, and drops it once logged out.
     */
    @Test
    public void backgroundRefreshOfTheLegacyTokenIsSaved() throws Exception {
        login();
        Context app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = AvsUtil.getPreferences(app);
        // The refresh token is read from the project_token JSON, under the device serial number.
        String refreshToken = JsonParser.parseString(prefs.getString("project_token", "")).getAsJsonObject()
                .getAsJsonObject(LPAVSManager.getInstance().getAlexaProfile().getDeviceSerialNumber()).get("refresh_token").getAsString();
        String clientId = LPAVSManager.getInstance().getAlexaProfile().getClientId();
        // Fills the single-token keys, with "legacy" as the access token, so any change shows that
        // the refresh saved.
        prefs.edit().putString("access_token_112017", "legacy").putString("refresh_token_112017", refreshToken)
                .putString("client_id_112017", clientId).commit();
        // The method is private, hence the reflection; invoking it with a null receiver works
        // because it is static, and the null callback is the background case.
        Method refresh = TokenManager.class.getDeclaredMethod("refreshTokenWithCallback", String.class, String.class,
                Context.class, TokenManager.TokenCallback.class);
        refresh.setAccessible(true);
        // 0 is expected while the legacy keys are stored.
        assertEquals(0, refresh.invoke(null, refreshToken, clientId, app, null));
        String refreshed = prefs.getString("access_token_112017", "");
        assertNotEquals("legacy", refreshed);
        account.logOut();
        // After logOut the same refresh token gets 2, and the stored access token is cleared
        // rather than rewritten.
        assertEquals(2, refresh.invoke(null, refreshToken, clientId, app, null));
        assertEquals("", prefs.getString("access_token_112017", ""));
    }

    /**
     * Links with the user code shown; the user allows, cancels, or never answers.
     */
    private List<String> link(String decision) {
        // A thread-safe list, since the listener may add entries while the loop below reads them.
        List<String> heard = new CopyOnWriteArrayList<>();
        account.alexaCBLLogin(new CBLAuthorizeListener() {
            @Override
            public void onShowAuthorizeMsg(CBLAuthorization code) {
                heard.add("code");
                if (decision != null) {
                    // Sends the decision with the user code to the verification URI and blocks
                    // until the server answers; a null decision sends nothing, so the code runs
                    // out.
                    Request request = new Request.Builder().url(code.getVerification_uri() + "?cbl-code=" + code.getUser_code()
                            + "&decision=" + decision).build();
                    try {
                        new OkHttpClient().newCall(request).execute().close();
                    } catch (Exception e) {
                        // A failed request is recorded as its text, which makes the result list
                        // differ from the expected one.
                        heard.add(e.toString());
                    }
                }
            }

            @Override
            public void onLoginSuccess() {
                heard.add("success");
            }

            @Override
            public void onFailure(Exception e) {
                heard.add("failure");
            }

            @Override
            public void onAuthorizeExpired() {
                heard.add("expired");
            }
        });
        // Waits in 10 ms steps up to 5000 ms, stopping at two entries or at a failure, which comes
        // alone when no code is issued.
        for (int waited = 0; heard.size() < 2 && !heard.contains("failure") && waited < 5000; waited += 10) {
            AppStart.idle(10);
        }
        return heard;
    }

    @Test
    public void codeBasedLinkingGetsATokenForTheUserCode() throws Exception {
        assertEquals("[code, success]", link("allow").toString());
        assertEquals(0, account.getState());
        assertEquals("[code, failure]", link("deny").toString());
        // An unanswered code ends in expiry, not failure.
        assertEquals("[code, expired]", link(null).toString());
        // With the service out of reach no code pair comes: that fails too.
        server.stop();
        assertEquals("[failure]", link("allow").toString());
        // Restarted so that tearDown has a running server to stop.
        server = AppStart.startLoginServer();
    }
}
