/*
 * Robolectric tests of the IoT side of the app: the React module LPIoTActionsManagerRN,
 * LPAWSIOTManager and its account, map launching, the account HTTP calls and the MQTT device
 * shadow. A local IOTAccountServer and a moquette broker are started once per class. A paho client
 * named "cloud" plays the service's side of the shadow: it publishes desired states to the thing's
 * update/accepted topic and collects the phone's reports from the update topic into replies.
 * Account and location calls report through one shared IotCloudCallback into results; call()
 * clears that list, runs a request and waits for its first outcome. setUp resets the
 * LPAWSIOTManager singleton for each test, so every test starts with a new manager on its own
 * application.
 */
package com.zentalia.lpvr.iotlib;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.webkit.WebView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.react.bridge.ReactApplicationContext;
import com.selnevex.LPIoTActionsManagerRN;
import com.selnevex.MainApplication;
import com.zentalia.lpvr.avslib.LPAVSManager;
import com.zentalia.lpvr.iotlib.enableskill.EnableSkillActivety;
import com.zentalia.lpvr.iotlib.iot.action.IOTAccountRequestManager;
import com.zentalia.lpvr.iotlib.iot.action.IOTAccountServer;
import com.zentalia.lpvr.iotlib.iot.action.MqttHelper;
import com.zentalia.lpvr.iotlib.iot.model.ContactBean;
import com.zentalia.lpvr.iotlib.iot.model.NovemberBean;
import com.zentalia.lpvr.iotlib.iot.model.callback.IotSubscribeCallback;
import com.zentalia.lpvr.iotlib.iot.model.upload.DefaultLocationUpload;
import com.zentalia.lpvr.lpvrbean.ResponseEntity;
import com.zentalia.lpvr.lpvrbean.event.LPAVSEvent;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.DestinationBean;
import com.zentalia.lpvr.lpvrcallback.IotCloudCallback;
import com.zentalia.lpvr.utils.AvsUtil;

import com.sun.net.httpserver.HttpServer;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The IoT jobs as the app runs them: the IoT module and LPAWSIOTManager against the IoT account
 * stand-in and a real MQTT broker (moquette) on loopback, with the cloud's side of the shadow
 * played by an MQTT client here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class LPAWSIOTTest {
    /**
     * setUp sets this as the device's ANDROID_ID. The tests expect the phone to register under
     * this name, use it in its shadow topics and report it as deviceUid.
     */
    private static final String THING = "phone1";
    private static Server broker;
    private static IOTAccountServer server;
    private static MqttClient cloud;
    /** What the phone publishes to its shadow. */
    private static final BlockingQueue<String> replies = new LinkedBlockingQueue<>();

    private Application app;
    private LPIoTActionsManagerRN module;
    private LPAWSIOTAccount account;
    /**
     * Synchronized because account callbacks may arrive on other threads while await polls it.
     */
    private final List<String> results = Collections.synchronizedList(new ArrayList<>());
    /**
     * Account states from the local state-change broadcasts, in order. A broadcast without the
     * extra is recorded as -1.
     */
    private final List<Integer> states = new ArrayList<>();
    private final List<String> heard = new ArrayList<>();

    @BeforeClass
    public static void startServers() throws Exception {
        // Binds port 0 to get a free port, then closes the socket so the broker can take that
        // port.
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Properties config = new Properties();
        config.setProperty("host", "127.0.0.1");
        config.setProperty("port", String.valueOf(port));
        // No websocket listener, anonymous clients allowed and no persistence: clients connect
        // without credentials and no state carries over between runs.
        config.setProperty("websocket_port", "disabled");
        config.setProperty("allow_anonymous", "true");
        config.setProperty("persistence_enabled", "false");
        broker = new Server();
        broker.startServer(new MemoryConfig(config));
        // The account server is given the broker's address. That is the broker the phone later
        // connects to, once the service names it at registration.
        server = new IOTAccountServer("tcp://127.0.0.1:" + port);
        server.start();
        // Points IOTAccountRequestManager at the local server. This has to be set before any
        // module is created.
        System.setProperty(IOTAccountRequestManager.BASE_URL_PROPERTY, server.getBaseUrl());
        cloud = new MqttClient("tcp://127.0.0.1:" + port, "cloud", new MemoryPersistence());
        cloud.connect();
        // The phone publishes its shadow reports to this topic; every message is queued as a UTF-8
        // string.
        cloud.subscribe("$aws/things/" + THING + "/shadow/update", (topic, message) -> replies.add(new String(message.getPayload(), "UTF-8")));
    }

    @AfterClass
    public static void stopServers() throws Exception {
        // Disconnects the shared MQTT helper before the broker stops, then shuts down the cloud
        // client, the server and the broker, and clears the base URL property.
        MqttHelper.getInstance(null).disconnect();
        cloud.disconnect();
        cloud.close();
        server.stop();
        broker.stopServer();
        System.clearProperty(IOTAccountRequestManager.BASE_URL_PROPERTY);
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, THING);
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.READ_CONTACTS,
                Manifest.permission.ACCESS_FINE_LOCATION);
        // Records the state carried by every account state broadcast, including those sent during
        // startModule.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getIntExtra(LPAWSIOTAccount.ACCOUNT_STATE, -1));
            }
        }, new IntentFilter(LPAWSIOTAccount.ACTION_STATE_CHANGED));
        startModule();
    }

    /**
     * The app's start as far as IoT goes: the module is made and with it LPAWSIOTManager (the one an
     * earlier test made, on that test's application, is dropped first).
     */
    private void startModule() throws Exception {
        // Drops the previous MQTT connection, then nulls LPAWSIOTManager's static instance field
        // by reflection. Without that, getInstance(app) would return the manager made on an
        // earlier test's application.
        MqttHelper.getInstance(app).disconnect();
        Field instance = LPAWSIOTManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        module = new LPIoTActionsManagerRN(new ReactApplicationContext(app));
        account = LPAWSIOTManager.getInstance(app).getLPAWSIOTAccount();
    }

    @Test
    public void mapsAreCheckedAndOpenedAndTheDestinationGoesToAlexa() throws Exception {
        List<Object> answers = new ArrayList<>();
        // Each checkMap answer is appended in order. The assertion below expects [0, 1, 0]: map 1
        // gives 0, map 2 before its app is installed gives 1, and map 2 afterwards gives 0.
        module.checkMap(1, args -> answers.add(args[0]));
        module.checkMap(2, args -> answers.add(args[0]));
        // With map 1, the address is form-encoded into a driving-directions URL, spaces becoming
        // '+'.
        module.navigation(1, "1 Main St", 0.0, 0.0);
        assertEquals("https://www.google.com/maps/dir/?api=1&destination=1+Main+St&travelmode=driving", nextStarted().getDataString());
        // Map 2 with its app missing opens the app's store page instead of navigating.
        module.navigation(2, null, 47.6, -122.3);
        assertEquals("https://play.google.com/store/apps/details?id=com.waze", nextStarted().getDataString());
        // Waze installed
        ComponentName waze = new ComponentName("com.waze", "com.waze.FreeMapAppActivity");
        // Registers a launcher activity for the package, so the package manager reports map 2's
        // app as installed.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(waze);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(waze, launcher);
        module.checkMap(2, args -> answers.add(args[0]));
        assertEquals(List.of(0, 1, 0), answers);
        module.navigation(2, null, 47.6, -122.3);
        // The regex allows trailing zeros, so 47.6 formatted as 47.600000 still matches.
        assertTrue(nextStarted().getDataString().matches("https://waze.com/ul\\?ll=47.60*,-122.30*&navigate=yes"));
        // a phone set to a language that writes decimal commas
        Locale locale = Locale.getDefault();
        // The German locale writes decimal commas. The assertion below still expects dots, so
        // coordinates must be formatted independently of the locale. The default locale is
        // restored in finally so later tests are unaffected.
        Locale.setDefault(Locale.GERMANY);
        try {
            module.navigation(2, null, 47.6, -122.3);
        } finally {
            Locale.setDefault(locale);
        }
        assertTrue(nextStarted().getDataString().matches("https://waze.com/ul\\?ll=47\\.60*,-122\\.30*&navigate=yes"));

        // The stored destination must appear in the next event LPAVSEvent builds, as a Geolocation
        // context carrying these coordinates. It is reset to 0, 0 in finally.
        module.setDestination("47.6", "-122.3");
        try {
            LPAVSManager.getInstance().getPlayer().updateState();
            String event = LPAVSEvent.getPlaybackControllerNextCommandIssued().getEvent();
            assertTrue(event, event.contains("\"namespace\":\"Geolocation\""));
            assertTrue(event, event.contains("\"longitudeInDegrees\":-122.3,\"latitudeInDegrees\":47.6"));
        } finally {
            module.setDestination("0", "0");
        }
    }

    /**
     * Signed in before, with the token since expired: the start refreshes it, connects to the
     * broker the service named at registration, and answers the shadow.
     */
    @Test
    public void startUpRefreshesTheTokenConnectsAndAnswersTheShadow() throws Exception {
        signIn("start@x.example");
        // Registration with the account server happens asynchronously after sign-in, so the test
        // waits for the device entry to appear.
        await(() -> server.getDevices("start@x.example").containsKey(THING));
        assertTrue(server.getDevices("start@x.example").get(THING).toString()
                .matches(".*\"deviceGroupName\":\"DEVICE\".*\"deviceTypeId\":\"SPEAKER\".*"));
        // An expiry of 1 ms after the epoch is long past, so the next start must refresh the token
        // before connecting.
        AvsUtil.getPreferences(app).edit().putLong("iot_token_expires", 1).commit();
        String expired = AvsUtil.getPreferences(app).getString("iot_access_token", null);

        // Restarting builds a new manager, which reads the expired token from preferences.
        startModule();
        awaitShadow();
        assertNotEquals(expired, AvsUtil.getPreferences(app).getString("iot_access_token", null));
        assertTrue(AvsUtil.getPreferences(app).getLong("iot_token_expires", 0) > System.currentTimeMillis());
        // The report echoes the command with result "success" and an empty contactList; the number
        // is then dialled with ACTION_CALL.
        assertEquals("{\"state\":{\"desired\":null,\"reported\":{\"origin\":\"alexa\",\"result\":\"success\",\"simpleCard\":\"Call\",\"resultObj\":{\"contactList\":[]}}}}",
                command("{\"simpleCard\":\"Call\",\"contactPhoneNumber\":\"5550123\",\"origin\":\"alexa\"}"));
        Intent call = nextStarted();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:5550123", call.getDataString());
    }

    @Test
    public void shadowCommandsCallPageAndNavigate() throws Exception {
        // Registers the Contacts provider below under the contacts authority, so name lookups by
        // shadow commands read its two rows.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        LPAWSIOTManager.getInstance(app).setIotSubscribeCallback(new IotSubscribeCallback() {
            @Override
            public void onLPAVSSetDestinationNotify(DestinationBean noticeBean) {
            }

            @Override
            public void onSelected(String type) {
                heard.add("page " + type);
            }

            @Override
            public void onNovemberListMessageCome(NovemberBean bean) {
                heard.add("places " + bean.getNavigateValue() + " " + bean.getPlaceList().size());
            }

            @Override
            public void onContactsListMessageCome(List<ContactBean> contactsList) {
                heard.add("contacts " + contactsList.size());
            }
        });
        signIn("shadow@x.example");
        awaitShadow();

        // one contact of that name: called, and reported
        assertTrue(command("{\"simpleCard\":\"Call\",\"contactName\":\"jane\"}")
                .contains("\"contactList\":[{\"contactName\":\"Jane Doe\",\"contactPhoneNumber\":\"5550100\"}]"));
        assertEquals("tel:5550100", nextStarted().getDataString());
        // two contacts: the list goes to the listener; none: an empty list, and nobody is called
        assertTrue(command("{\"simpleCard\":\"Call\",\"contactName\":\"j\"}").contains("\"contactName\":\"John Smith\""));
        assertTrue(command("{\"simpleCard\":\"Call\",\"contactName\":\"nobody\"}").contains("\"contactList\":[]"));
        assertNull(shadowOf(app).getNextStartedActivity());

        // A Page command with ordinal 2 reaches onSelected as "page 2".
        command("{\"simpleCard\":\"Page\",\"ordinalNumber\":\"2\"}");
        // A single place opens a driving-directions URL carrying that place's id.
        assertTrue(command("{\"simpleCard\":\"Navigate\",\"navigateValue\":\"coffee\",\"placeList\":[{\"placeId\":\"p1\",\"placeName\":\"Cafe\"}]}")
                .contains("\"simpleCard\":\"Navigate\""));
        assertEquals("https://www.google.com/maps/dir/?api=1&destination=coffee&destination_place_id=p1&travelmode=driving",
                nextStarted().getDataString());
        // Two places go to onNovemberListMessageCome instead of being opened.
        command("{\"simpleCard\":\"Navigate\",\"navigateValue\":\"coffee\",\"placeList\":[{\"placeId\":\"p1\"},{\"placeId\":\"p2\"}]}");
        assertEquals(List.of("contacts 2", "contacts 0", "page 2", "places coffee 2"), heard);

        // the service's echo of our own report is not answered (the next reply is the Page's)
        publish("null,\"reported\":{\"simpleCard\":\"Call\"}");
        assertTrue(command("{\"simpleCard\":\"Page\",\"ordinalNumber\":\"1\"}").contains("\"simpleCard\":\"Page\""));
    }

    @Test
    public void accountCallsSignUpInOutAndKeepLocations() throws Exception {
        String user = "new@x.example";
        // onSuccess codes here: 0 for accepted, 1 for a sign-in refused by the server.
        assertEquals("ok 0", call(cb -> account.iotSignUp(user, "pw1", "client", cb)));
        // not confirmed yet: refused
        assertEquals("ok 1", call(cb -> account.iotSignIn(user, "pw1", cb)));
        // A wrong confirmation code fails through onFailure with the server's message.
        assertEquals("fail Invalid verification code provided", call(cb -> account.iotConfirmSignup(user, "000000", cb)));
        assertEquals("ok 0", call(cb -> account.iotResendConfirmCode(user, cb)));
        // The server records the code it issues, so the test can confirm with it.
        assertEquals("ok 0", call(cb -> account.iotConfirmSignup(user, server.getCode(user), cb)));
        assertEquals("ok 0", call(cb -> account.iotLookupMember(user, "client", cb)));
        assertEquals("ok 0", call(cb -> account.iotForgetPassword(user, cb)));
        assertEquals("ok 0", call(cb -> account.iotConfirmForgetPassword(user, server.getCode(user), "pw2", cb)));
        // the old password is refused
        assertEquals("ok 1", call(cb -> account.iotSignIn(user, "pw1", cb)));
        // A refused sign-in leaves the account in state 2; a successful one moves it to 0.
        assertEquals(2, account.getAccountState());
        assertEquals("ok 0", call(cb -> account.iotSignIn(user, "pw2", cb)));
        assertEquals(0, account.getAccountState());
        await(() -> server.getDevices(user).containsKey(THING));

        LPAWSIOTManager manager = LPAWSIOTManager.getInstance(app);
        // Before any upload, the HOME location lookup fails with the server's "No location".
        assertEquals("fail No location", call(cb -> manager.iotGetDefaultLocation("HOME", cb)));
        assertEquals("ok 0", call(cb -> manager.iotUploadDefaultLocation(new DefaultLocationUpload("pid", 1.5, 2.5, "Home", "1 Main St", "HOME"), cb)));
        assertEquals("ok 0", call(cb -> manager.iotGetDefaultLocation("HOME", cb)));
        // The live location upload is asynchronous; the server must record it under the device's
        // ANDROID_ID.
        manager.iotUploadLocation();
        await(() -> server.getLiveLocation(user) != null);
        assertEquals(THING, server.getLiveLocation(user).get("deviceUid").getAsString());

        assertEquals("ok 0", call(account::iotSignout));
        // Once signed out, account calls fail locally with "not login.." and location calls with
        // "not login".
        assertEquals("fail not login..", call(account::iotSignout));
        assertEquals("fail not login", call(cb -> manager.iotGetDefaultLocation("HOME", cb)));
        assertEquals(2, account.getAccountState());
        // The broadcast states in order: 2, 2, 0, 2, the last one from the sign-out.
        assertEquals(List.of(2, 2, 0, 2), states);
    }

    @Test
    public void tokenRefreshRefusedTenTimesFailsTheCallAndReportsState1() throws Exception {
        signIn("refresh@x.example");
        // Combines an expired token with a refresh token the server will reject, so every call
        // must first try a refresh.
        AvsUtil.getPreferences(app).edit().putLong("iot_token_expires", 1).putString("iot_refresh_token", "forged").commit();
        String refused = "fail {\"code\":\"1\",\"message\":\"Invalid Refresh Token\"}";
        // The refresh's failure is passed to the call's callback, and account state 1 is
        // broadcast.
        assertEquals(refused, call(account::iotSignout));
        await(() -> states.contains(1));
        LPAWSIOTManager manager = LPAWSIOTManager.getInstance(app);
        assertEquals(refused, call(cb -> manager.iotGetDefaultLocation("HOME", cb)));
        assertEquals(refused, call(cb -> manager.iotUploadDefaultLocation(new DefaultLocationUpload("pid", 1.5, 2.5, "Home", "1 Main St", "HOME"), cb)));
    }

    /**
     * The service answers with an empty body: each account and location call fails.
     */
    @Test
    public void anEmptyReplyFailsTheCall() throws Exception {
        // Answers every request with status 200 and length -1, which the HTTP server sends as no
        // body.
        HttpServer empty = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        empty.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        empty.start();
        // The property is set before setEnvironment; finally restores the local server's URL and
        // calls setEnvironment again in the same order.
        System.setProperty(IOTAccountRequestManager.BASE_URL_PROPERTY, "http://127.0.0.1:" + empty.getAddress().getPort() + "/");
        IOTAccountRequestManager.setEnvironment(false);
        try {
            // A token with a Long.MAX_VALUE expiry counts as unexpired, so each call goes straight
            // to the empty server.
            AvsUtil.getPreferences(app).edit().putString("iot_access_token", "t").putLong("iot_token_expires", Long.MAX_VALUE).commit();
            String none = "fail null response body";
            assertEquals(none, call(cb -> account.iotSignIn("u@x.example", "pw", cb)));
            assertEquals(none, call(cb -> account.iotSignUp("u@x.example", "pw", "client", cb)));
            assertEquals(none, call(cb -> account.iotConfirmSignup("u@x.example", "123456", cb)));
            assertEquals(none, call(cb -> account.iotResendConfirmCode("u@x.example", cb)));
            // With no body, member lookup and the two location calls fail with different messages
            // from the other account calls.
            assertEquals("fail null response message", call(cb -> account.iotLookupMember("u@x.example", "client", cb)));
            assertEquals(none, call(cb -> account.iotForgetPassword("u@x.example", cb)));
            assertEquals(none, call(cb -> account.iotConfirmForgetPassword("u@x.example", "123456", "pw2", cb)));
            assertEquals(none, call(cb -> account.iotEnabledSkill(true, cb)));
            assertEquals(none, call(account::iotSignout));
            LPAWSIOTManager manager = LPAWSIOTManager.getInstance(app);
            assertEquals("fail null", call(cb -> manager.iotGetDefaultLocation("HOME", cb)));
            assertEquals("fail null", call(cb -> manager.iotUploadDefaultLocation(new DefaultLocationUpload("pid", 1.5, 2.5, "Home", "1 Main St", "HOME"), cb)));
        } finally {
            System.setProperty(IOTAccountRequestManager.BASE_URL_PROPERTY, server.getBaseUrl());
            IOTAccountRequestManager.setEnvironment(false);
            empty.stop(0);
        }
    }

    @Test
    public void enableSkillLinksThroughTheSkillPage() throws Exception {
        signIn("skill@x.example");
        // Enabling with true before any linking fails with "getState..".
        assertEquals("fail getState..", call(cb -> account.iotEnabledSkill(true, cb)));
        // leaving the page without an answer is a cancel
        assertEquals("fail cancel...", call(cb -> {
            account.iotEnabledSkill(false, cb);
            skillPage().pause().stop().destroy();
        }));

        results.clear();
        // The shared callback is used directly here because the page has to be driven before the
        // result is awaited.
        account.iotEnabledSkill(false, callback);
        ActivityController<EnableSkillActivety> controller = skillPage();
        WebView webView = controller.get().findViewById(com.zentalia.lpvr.R.id.id_webView);
        // the page grants the link and redirects with a code, which the web view client takes
        HttpURLConnection connection = (HttpURLConnection) new URL(shadowOf(webView).getLastLoadedUrl()).openConnection();
        connection.setInstanceFollowRedirects(false);
        assertEquals(302, connection.getResponseCode());
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, connection.getHeaderField("Location"));
        // Taking the code finishes the page, reports onSuccess with a null entity ("ok null"), and
        // from then on enabling succeeds.
        assertTrue(controller.get().isFinishing());
        controller.destroy();
        assertEquals(List.of("ok null"), results);
        assertEquals("ok 0", call(cb -> account.iotEnabledSkill(true, cb)));
    }

    /**
     * The skill-linking page the account started.
     */
    private ActivityController<EnableSkillActivety> skillPage() {
        // Waits for the EnableSkillActivety intent the account started, then builds the activity
        // from it so it sees the account's extras.
        Intent[] page = new Intent[1];
        await(() -> (page[0] = nextStarted(EnableSkillActivety.class)) != null);
        return Robolectric.buildActivity(EnableSkillActivety.class, page[0]).setup();
    }

    // ------------------------------------------------------------------ helpers

    /**
     * The phone's contacts: Jane Doe 555-0100 and John Smith 555 0199.
     */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // The contacts URI returns two contacts with ids 1 and 2. Any other query returns one
            // phone number: the dashed one when the selection is "contact_id=1", the spaced one
            // otherwise.
            if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
                MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME});
                cursor.addRow(new Object[]{1, "Jane Doe"});
                cursor.addRow(new Object[]{2, "John Smith"});
                return cursor;
            }
            MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER});
            cursor.addRow(new Object[]{"contact_id=1".equals(selection) ? "555-0100" : "555 0199"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    private void result(String line) {
        results.add(line);
    }

    /**
     * Turns each outcome into a string: "ok <code>", or "ok null" for a null entity, and "fail
     * <message>" for either failure form.
     */
    private final IotCloudCallback callback = new IotCloudCallback() {
        @Override
        public void onSuccess(ResponseEntity entity) {
            result("ok " + (entity == null ? null : entity.getCode()));
        }

        @Override
        public void onFailure(Exception e) {
            result("fail " + e.getMessage());
        }

        @Override
        public void onFailure(String message) {
            result("fail " + message);
        }
    };

    /**
     * Runs one account call and returns what its callback got.
     */
    private String call(Consumer<IotCloudCallback> request) throws Exception {
        // Only the first outcome is returned. Later ones stay in results until the next call
        // clears it.
        results.clear();
        request.accept(callback);
        await(() -> !results.isEmpty());
        return results.get(0);
    }

    private void signIn(String user) throws Exception {
        // Creates the account on the server with password "pw", then signs in and expects code 0.
        server.addAccount(user, "pw");
        assertEquals("ok 0", call(cb -> account.iotSignIn(user, "pw", cb)));
    }

    /**
     * Waits until the phone answers its shadow (connected and subscribed), and for the answers to
     * the pings sent till then.
     */
    private void awaitShadow() {
        // Pings until any reply arrives, which shows the phone is connected and subscribed. Then
        // it sends a last ping and drains replies up to that ping's answer, so the next command()
        // reads its own report.
        await(() -> {
            publish("{\"origin\":\"ping\"}");
            return replies.poll() != null;
        });
        publish("{\"origin\":\"last ping\"}");
        // The loop body is empty: each nextReply call consumes one earlier ping's answer.
        while (!nextReply().contains("\"origin\":\"last ping\"")) {
            // an earlier ping's
        }
    }

    /**
     * The cloud sets the desired state; the phone's report comes back.
     */
    private String command(String desired) {
        // Publishes the desired state and returns the next queued report, which is why awaitShadow
        // must first drain the ping answers.
        publish(desired);
        return nextReply();
    }

    private static void publish(String desired) {
        try {
            // Wraps the text as the desired part of a state document and publishes it with QoS 1,
            // not retained.
            cloud.publish("$aws/things/" + THING + "/shadow/update/accepted",
                    ("{\"state\":{\"desired\":" + desired + "}}").getBytes("UTF-8"), 1, false);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static String nextReply() {
        String[] reply = new String[1];
        // Polls the queue inside await, so it fails after about 5 s with no reply.
        await(() -> (reply[0] = replies.poll()) != null);
        return reply[0];
    }

    private Intent nextStarted() {
        // Consumes the intent, so each started activity is returned only once.
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * The next started activity of that class, skipping others.
     */
    private Intent nextStarted(Class<?> activity) {
        // Skips intents without a component or of another class; the skipped ones are consumed.
        for (Intent intent; (intent = nextStarted()) != null; ) {
            if (intent.getComponent() != null && activity.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    private static void idle(long ms) {
        // Runs posted main-looper tasks, sleeps real time so background threads can work, then
        // runs whatever they posted meanwhile.
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void await(BooleanSupplier condition) {
        // Up to 100 checks, 50 ms apart, about 5 s in all, before "timed out".
        for (int i = 0; i < 100; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            idle(50);
        }
        throw new AssertionError("timed out");
    }
}
