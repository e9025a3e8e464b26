/*
 * Runs the app's AVS connection end to end under Robolectric against a local AvsServer. Each test
 * starts the app through startApp and logs in, because saving a token opens the downchannel. It
 * then pushes directives, drops or revokes the stream, or changes the network, and checks the
 * events the server recorded and the lines BridgeLog captured on the JS bridge. LPAVSManager is a
 * singleton that outlives each test, so startApp clears its listeners and tearDown logs out to end
 * the downchannel loop before the server stops. AvsPlayerTest reuses the static helpers startApp,
 * login, await and directive.
 */
package com.selnevex;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.facebook.react.bridge.BridgeLog;
import com.zentalia.lpvr.avslib.AvsServer;
import com.zentalia.lpvr.avslib.LPAVSManager;
import com.zentalia.lpvr.avslib.TokenManager;
import com.zentalia.lpvr.avslib.ZentaLiaAVSConnectionService;
import com.zentalia.lpvr.lpvrcallback.RequestPermissionResultCallback;
import com.zentalia.lpvr.utils.AvsUtil;
import com.zentalia.lpvr.utils.GsonCore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The AVS connection against the AVS stand-in: downchannel, events, directives to JS, endpoint,
 * and the permission bridge.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class AvsConnectionTest {
    private AvsServer avs;
    private MainActivity activity;
    private LPAVSManagerRN module;
    /**
     * Callback outputs in arrival order; the tests read them by index, so the first answer is
     * always results.get(0).
     */
    private final List<String> results = new ArrayList<>();
    /** The connection service the app started last. */
    static ServiceController<ZentaLiaAVSConnectionService> service;

    /**
     * Starts the AVS stand-in and points the endpoint at it, then the app as AppStart does (all
     * permissions but those given in denied granted), and the connection service the app started.
     */
    static MainActivity startApp(AvsServer avs, String... denied) throws Exception {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        // The manager outlives each test's app; the modules of earlier tests must not hear it.
        LPAVSManager.getInstance().getAVSListeners().clear();
        // Clears lines left by earlier tests, so a BridgeLog.await in this test can only match
        // output of this app start.
        BridgeLog.clear();
        // commit writes synchronously, so the endpoint already points at the local server when the
        // activity and the connection service read it.
        AvsUtil.getPreferences(app).edit().putString(LPAVSManager.AVS_ENDPOINT, avs.url()).commit();
        List<String> permissions = new ArrayList<>();
        // Grants every permission the manifest requests except those passed in denied; setUp
        // passes CALL_PHONE, so the permission test still sees a real request.
        for (String permission : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions) {
            if (!List.of(denied).contains(permission)) {
                permissions.add(permission);
            }
        }
        shadowOf(app).grantPermissions(permissions.toArray(new String[0]));
        // setup() drives the activity through create, start and resume; starting it is expected to
        // queue the connection service's intent.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Robolectric only records started services and does not run them, so the test takes the
        // queued intent and builds the service itself below.
        Intent started = shadowOf(app).getNextStartedService();
        // Fails early if the first service the app started is not the connection service.
        assertEquals(ZentaLiaAVSConnectionService.class.getName(), started.getComponent().getClassName());
        // Start id 1 and flags 0 stand for a first, plain start; the controller is kept so a test
        // can destroy the service later.
        service = Robolectric.buildService(ZentaLiaAVSConnectionService.class, started).create().startCommand(0, 1);
        return activity;
    }

    /**
     * Logs in as a login does: the token is saved, which (re)opens the downchannel.
     */
    static void login(String accessToken) {
        // The JSON is built by hand, so accessToken must not contain quotes; the refresh token is
        // "r-" plus the access token, and expires_in is the current time in milliseconds plus 24
        // hours.
        TokenManager.TokenResponse token = GsonCore.fromJson("{\"access_token\":\"" + accessToken
                + "\",\"refresh_token\":\"r-" + accessToken + "\",\"token_type\":\"bearer\",\"expires_in\":"
                + (System.currentTimeMillis() + 24 * 3600 * 1000L) + "}", TokenManager.TokenResponse.class);
        // Saving under the current Alexa profile is the step that (re)opens the downchannel.
        TokenManager.saveToken(RuntimeEnvironment.getApplication(), token, LPAVSManager.getInstance().getAlexaProfile());
    }

    /**
     * Polls the condition, idling the main looper 10 ms between checks, and returns true as soon
     * as it holds. With timeoutMs 5000 the condition is checked at 0, 10, …, 5000 ms of idle time,
     * 501 checks at most. waited counts idle time, not wall time.
     */
    static boolean await(BooleanSupplier condition, long timeoutMs) {
        for (long waited = 0; !condition.getAsBoolean(); waited += 10) {
            if (waited >= timeoutMs) {
                return false;
            }
            AppStart.idle(10);
        }
        return true;
    }

    static int count(AvsServer avs, String name) {
        // Counts recorded events whose name matches exactly; with e.g. "SynchronizeState", each
        // reopened downchannel adds one.
        return (int) avs.events().stream().filter(e -> e.name.equals(name)).count();
    }

    /**
     * payload is inserted raw and must already be valid JSON; the messageId is "m-" plus the name,
     * so two pushes of the same name share a messageId.
     */
    static String directive(String namespace, String name, String payload) {
        return "{\"directive\":{\"header\":{\"namespace\":\"" + namespace + "\",\"name\":\"" + name
                + "\",\"messageId\":\"m-" + name + "\"},\"payload\":" + payload + "}}";
    }

    @Before
    public void setUp() throws Exception {
        avs = new AvsServer().start();
        activity = startApp(avs, Manifest.permission.CALL_PHONE);
        // Looks the module up by its registered JS name; the cast fails if another module answers
        // to it.
        module = (LPAVSManagerRN) activity.getReactContext().getNativeModule("LPAVSManagerRN");
    }

    @After
    public void tearDown() {
        // Logged out, the downchannel loop ends for good.
        LPAVSManager.getInstance().getAccount().logOut();
        avs.stop();
    }

    private void loginAndOpen() {
        login("token-a");
        // An open stream alone is not enough: at least one ping must have arrived before the
        // connection counts as up.
        assertTrue("downchannel open and online", await(() -> avs.isDownchannelOpen() && avs.pings() > 0, 5000));
    }

    @Test
    public void downchannelOpensSendsStartUpEventsPingsAndReopens() {
        // Logged in while the network is down: no downchannel until the network comes up.
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        // Kept so the same network can be restored after the offline phase.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // No active network means offline, so the saved token must not open a stream yet.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        login("token-a");
        // Gives 300 ms in which a wrong open would show up as a downchannel.
        AppStart.idle(300);
        assertEquals(0, avs.downchannels());
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // Robolectric does not call registered callbacks when the network changes, so the test
        // tells each one the network is available.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onAvailable(connectivity.getActiveNetwork());
        }
        assertTrue(await(() -> avs.isDownchannelOpen() && avs.pings() > 0, 5000));
        List<String> startUp = new ArrayList<>();
        avs.events().forEach(e -> startUp.add(e.toString()));
        // The first stream's start-up events, exactly these three in this order and nothing before
        // them.
        assertEquals(List.of("Alexa.ApiGateway.VerifyGateway", "Alexa.Discovery.AddOrUpdateReport", "System.SynchronizeState"), startUp);
        assertEquals("token-a", avs.event("SynchronizeState").token);

        // A dropped stream is reopened, with its start-up events again.
        avs.drop();
        // A second stream and a second SynchronizeState show that the start-up events are sent
        // again on reopen.
        assertTrue(await(() -> avs.downchannels() == 2 && count(avs, "SynchronizeState") == 2, 5000));

        // After 50 minutes the stream is recycled.
        AppStart.idle(200);
        // Moves the main looper clock 50 minutes ahead and runs every task due by then, so the
        // recycle timer fires without real waiting.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMinutes(50));
        assertTrue(await(() -> avs.downchannels() == 3, 5000));
    }

    @Test
    public void destroyedServiceLetsNetworkAndDownchannelGo() {
        loginAndOpen();
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        service.destroy();
        // Destroying the service must unregister its network callbacks.
        assertTrue(shadowOf(connectivity).getNetworkCallbacks().isEmpty());
        // Passes only if await times out, so it waits the full 2000 ms and fails if a second
        // stream opens.
        assertFalse("no reopen after destroy", await(() -> avs.downchannels() > 1, 2000));
    }

    @Test
    public void unauthorizedDownchannelLogsOut() {
        loginAndOpen();
        // The revoked token makes the server refuse the reopen that the drop below starts.
        avs.revoke("token-a");
        avs.drop();
        // State 2 is what the account reports once logged out.
        assertTrue("logged out", await(() -> LPAVSManager.getInstance().getAccount().getState() == 2, 5000));
        assertNotNull(BridgeLog.await("event LPVSAccountStateChangeNotify 2", 1000, AppStart::idle));
        AppStart.idle(500);
        // Exactly one stream was ever opened: the refused reopen is not counted and no further
        // attempt follows.
        assertEquals("no reopen once logged out", 1, avs.downchannels());
    }

    @Test
    public void changeLocalSendsSettingsUpdated() {
        loginAndOpen();
        // The callback arguments are turned into JSON; "[null,0]" is the success answer.
        module.changeLocal(2, args -> results.add(BridgeLog.json(args)));
        assertTrue(await(() -> !results.isEmpty(), 5000));
        assertEquals("[null,0]", results.get(0));
        // Index 2 selects the locale en-GB, sent in the settings event.
        assertTrue(avs.event("SettingsUpdated").json.contains("{\"key\":\"locale\",\"value\":\"en-GB\"}"));

        // No answer from AVS is a failure.
        avs.stop();
        module.changeLocal(0, args -> results.add(BridgeLog.json(args)));
        assertTrue(await(() -> results.size() == 2, 5000));
        assertEquals("[null,-1]", results.get(1));
    }

    @Test
    public void templatesAndNavigationReachJs() {
        loginAndOpen();
        assertTrue(avs.push(directive("TemplateRuntime", "RenderTemplate",
                "{\"type\":\"BodyTemplate1\",\"title\":{\"mainTitle\":\"Who is\",\"subTitle\":\"Wiki\"},\"textField\":\"An answer\"}")));
        assertTrue(avs.push(directive("TemplateRuntime", "RenderPlayerInfo", "{\"audioItemId\":\"a1\",\"content\":{\"title\":\"Song\","
                + "\"titleSubtext1\":\"Artist\",\"art\":{\"sources\":[{\"url\":\"http://127.0.0.1/art.png\"}]},\"provider\":{\"name\":\"Radio\"}},"
                + "\"controls\":[{\"name\":\"NEXT\",\"enabled\":true,\"selected\":true}]}")));
        assertTrue(avs.push(directive("Navigation", "SetDestination", "{\"destination\":{\"coordinate\":{\"latitudeInDegrees\":47.6,"
                + "\"longitudeInDegrees\":-122.3},\"singleLineDisplayAddress\":\"1 Main St\"}}")));
        String ui = BridgeLog.await("event LPAVSMessageUIUpdate", 5000, AppStart::idle);
        // The template type comes out with an "LPAVS" prefix and the title fields flattened into
        // one payload.
        assertEquals("event LPAVSMessageUIUpdate {\"type\":\"LPAVSBodyTemplate1\",\"payload\":{\"mainTitle\":\"Who is\",\"subTitle\":\"Wiki\",\"textField\":\"An answer\"}}", ui);
        String music = BridgeLog.await("event LPAVSMessageMusicUIUpdate", 5000, AppStart::idle);
        // Only title and art URL are checked, so other music fields may change freely.
        assertTrue(music, music.contains("\"title\":\"Song\"") && music.contains("http://127.0.0.1/art.png"));
        String destination = BridgeLog.await("event LPAVSSetDestinationNotify", 5000, AppStart::idle);
        // Longitude comes before latitude here, the reverse of the directive, so the exact match
        // fixes the app's key order.
        assertEquals("event LPAVSSetDestinationNotify {\"coordinate\":{\"longitudeInDegrees\":-122.3,\"latitudeInDegrees\":47.6},\"singleLineDisplayAddress\":\"1 Main St\"}", destination);
    }

    @Test
    public void systemDirectivesAnswerWithTheirEvents() {
        loginAndOpen();
        assertTrue(avs.push(directive("System", "ReportSoftwareInfo", "{}")));
        assertTrue(avs.push(directive("AudioPlayer", "ClearQueue", "{\"clearBehavior\":\"CLEAR_ALL\"}")));
        assertTrue(avs.push(directive("Alexa.DoNotDisturb", "SetDoNotDisturb", "{\"enabled\":true}")));
        // Waits only for the answer to the last push, then expects the other two answers to be
        // recorded already.
        assertTrue(await(() -> avs.event("ReportDoNotDisturb") != null, 5000));
        assertNotNull(avs.event("SoftwareInfo"));
        assertNotNull(avs.event("PlaybackQueueCleared"));
        assertTrue(avs.event("ReportDoNotDisturb").json.contains("\"enabled\":true"));
    }

    @Test
    public void setEndpointMovesTheConnection() throws Exception {
        loginAndOpen();
        AvsServer other = new AvsServer().start();
        try {
            assertTrue(avs.push(directive("System", "SetEndpoint", "{\"endpoint\":\"" + other.url() + "\"}")));
            assertTrue(await(() -> other.isDownchannelOpen() && other.event("SynchronizeState") != null, 5000));
            // The first server saw only its original stream: nothing reopened there after the
            // move.
            assertEquals(1, avs.downchannels());
            // The new endpoint is saved, so later starts connect to it.
            assertEquals(other.url(), AvsUtil.getPreferences(activity).getString(LPAVSManager.AVS_ENDPOINT, null));
        } finally {
            // Logs out before stopping the second server so its downchannel loop ends first.
            LPAVSManager.getInstance().getAccount().logOut();
            other.stop();
        }
    }

    @Test
    public void permissionRequestIsAnsweredThroughTheActivity() {
        // The request goes through the manager's permission bridge, not through the activity
        // directly.
        LPAVSManager.getInstance().getLPAVSPermissionsManager().requestPermission(Manifest.permission.CALL_PHONE, new RequestPermissionResultCallback() {
            @Override
            public void onGranted() {
                results.add("granted");
            }

            @Override
            public void onDeny() {
                results.add("denied");
            }
        });
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Only CALL_PHONE is requested, the one permission setUp left ungranted.
        assertEquals(List.of(Manifest.permission.CALL_PHONE), List.of(request.requestedPermissions));
        // No callback may have run before the user answers.
        assertNull(results.isEmpty() ? null : results.get(0));
        // The user taps Allow.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        // Robolectric does not show a dialog, so the test delivers the result to the activity
        // itself.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // Lets callbacks posted to the main looper run before the result is read.
        AppStart.idle(50);
        assertEquals(List.of("granted"), results);
    }
}
