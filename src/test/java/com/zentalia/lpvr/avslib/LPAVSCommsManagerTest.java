/*
 * Robolectric tests of LPAVSCommsManager, the calling side of the AVS client. Each test starts
 * from the same point: setUp logs in against a local AvsServer and waits until the SIP agent
 * (ShadowLPAVSCommsJNI) is IDLE and knows AVS is connected. Tests then push SipUserAgent
 * directives down the downchannel, or drive the agent's callbacks directly. They check the outcome
 * in four places: the AVS listener's `heard` list, the agent's recorded state and directives, the
 * logged tones, and the Telecom shadow's `asked` list. Every wait goes through await/idle, which
 * advance the main looper and real time together so that both posted tasks and background threads
 * make progress.
 */
package com.zentalia.lpvr.avslib;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;

import com.facebook.react.bridge.BridgeLog;
import com.selnevex.MainActivity;
import com.selnevex.MainApplication;
import com.zentalia.comms.LPAVSCommsJNI;
import com.zentalia.comms.ShadowLPAVSCommsJNI;
import com.zentalia.lpvr.avslib.LPAVSCommsManager.SipUserAgentState;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.DestinationBean;
import com.zentalia.lpvr.lpvrlistener.AVSListener;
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
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTelecomManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Alexa calling and phone call control as the app runs them: logged in against the AVS stand-in,
 * SipUserAgent directives come down the downchannel to the SIP user agent (the libzentalia_comms
 * stand-in, ShadowLPAVSCommsJNI), whose callbacks drive LPAVSCommsManager.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class, shadows = LPAVSCommsManagerTest.Telecom.class)
public class LPAVSCommsManagerTest {
    /**
     * An inbound A2A Invite payload. Its caller name is what the listener later reports in the
     * "call 0 <name>" line; three tests reuse it.
     */
    private static final String INBOUND = "{\"deprecated\":{\"state\":{\"callProvider\":\"A2A\",\"side\":\"inbound\",\"caller\":{\"name\":\"Mom\"}}}}";

    private Application app;
    private AvsServer avs;
    private MainActivity activity;
    private LPAVSCommsManager comms;
    /** What the AVS listener heard. */
    private final List<String> heard = Collections.synchronizedList(new ArrayList<>());

    /**
     * The phone's telecom service, which records what it is asked to do.
     */
    @Implements(TelecomManager.class)
    public static class Telecom extends ShadowTelecomManager {
        /**
         * Static because Robolectric creates the shadow instance itself and the tests read the
         * list through the class. setUp clears it, and one test asserts the order of its entries.
         */
        static final List<String> asked = Collections.synchronizedList(new ArrayList<>());

        /**
         * Records an "accept" request instead of answering a call.
         */
        @Implementation
        @Override
        protected void acceptRingingCall() {
            asked.add("accept");
        }

        /**
         * Records an "end" request and reports success by returning true.
         */
        @Implementation
        @Override
        public boolean endCall() {
            asked.add("end");
            return true;
        }
    }

    /**
     * The order matters here. The JNI shadow and the Telecom record are reset before anything can
     * reach them, and the endpoint is stored before the manager connects. Permissions are granted
     * before the activity is built, and listeners are registered before the login starts.
     */
    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowLPAVSCommsJNI.reset();
        Telecom.asked.clear();
        // Gives every media source a 1000 ms duration and no preparation delay, so ringtones and
        // tones can be prepared and played.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        avs = new AvsServer().start();
        // commit rather than apply, so the local server's URL is written before anything reads the
        // endpoint.
        AvsUtil.getPreferences(app).edit().putString(LPAVSManager.AVS_ENDPOINT, avs.url()).commit();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CALL_PHONE);
        LPAVSManager manager = LPAVSManager.getInstance();
        // LPAVSManager is a singleton that outlives each test, so listeners registered by earlier
        // tests are dropped here; otherwise they would keep appending.
        manager.getAVSListeners().clear();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        manager.registerAVSListener(new AVSListener() {
            @Override
            public void lpAVSCommsCallNotify(int direction, String name) {
                heard.add("call " + direction + " " + name);
            }

            @Override
            public void lpAVSSetDestinationNotify(DestinationBean destination) {
                heard.add("destination " + destination.getSingleLineDisplayAddress());
            }

            @Override
            public void lpAvsRecorderModeRecord() {
                heard.add("sco on");
            }

            @Override
            public void lpAvsRecorderModePlayback() {
                heard.add("sco off");
            }
        });
        // This is null when LPAVSCommsJNI cannot be loaded, as in the NoCommsLibrary test; the
        // await below allows for that.
        comms = manager.getCommsManager();
        // the connection service the app started, then a login: the downchannel opens, AVS is online
        Robolectric.buildService(ZentaLiaAVSConnectionService.class).create().startCommand(0, 1);
        // expires_in is the current time in milliseconds plus 3 600 000, so the saved token does
        // not count as expired. Saving it starts the login.
        TokenManager.saveToken(app, GsonCore.fromJson("{\"access_token\":\"token-c\",\"refresh_token\":\"r\",\"token_type\":\"bearer\",\"expires_in\":"
                + (System.currentTimeMillis() + 3600 * 1000L) + "}", TokenManager.TokenResponse.class), manager.getAlexaProfile());
        // Without the comms library, only the downchannel can be waited on. With it, the agent
        // must also reach IDLE and report AVS as connected.
        await(() -> comms == null ? avs.isDownchannelOpen()
                : ShadowLPAVSCommsJNI.getState() == SipUserAgentState.IDLE && ShadowLPAVSCommsJNI.isAvsConnected());
        // an agent come to idle closes SCO after 500 ms
        idle(600);
        heard.clear();
    }

    @After
    public void tearDown() {
        // Each test logs out so that the next setUp's login starts fresh; the server is stopped
        // afterwards.
        LPAVSManager.getInstance().getAccount().logOut();
        avs.stop();
    }

    @Test
    public void agentStartsAtLoginHearsConnectivityAndDirectivesAndStopsAtLogout() {
        assertTrue(LPAVSCommsJNI.get().isInitialized());
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // Clears the active network and calls onLost on every registered callback, so the agent
        // sees the connection drop.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onLost(connectivity.getActiveNetwork());
        }
        await(() -> !ShadowLPAVSCommsJNI.isNetworkConnected());
        // the events reach the agent each on a thread of its own (and earlier tests' connection
        // services hear the network too): the lost ones are let finish first
        idle(300);
        // Restores the network saved earlier, then reports it available to the same callbacks.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onAvailable(connectivity.getActiveNetwork());
        }
        await(ShadowLPAVSCommsJNI::isNetworkConnected);

        // Only the directive's arrival in the agent's list is checked. The ringtone URL is never
        // fetched here.
        push("SetRingTone", "{\"ringToneUrl\":\"http://127.0.0.1/tone.mp3\"}");
        await(() -> ShadowLPAVSCommsJNI.getDirectives().contains("SetRingTone"));
        // Logging out must take the agent from IDLE to UNREGISTERED.
        LPAVSManager.getInstance().getAccount().logOut();
        await(() -> ShadowLPAVSCommsJNI.getState() == SipUserAgentState.UNREGISTERED);
    }

    @Test
    public void incomingCallRingsIsAnsweredMutedAndEnded() {
        // Invite, then Ring. push waits 100 ms after each, so they reach the agent in this order.
        push("Invite", INBOUND);
        push("Ring", "{\"ringToneUrl\":\"http://127.0.0.1/ring.mp3\"}");
        // Across these tests the direction codes are: 0 for an inbound call ringing, 1 for an
        // outbound call, and 2 once a call is answered.
        await(() -> heard.contains("call 0 Mom"));
        assertTrue(avs.events().stream().anyMatch(e -> e.name.equals("InviteReceived")));
        // SCO is turned on while the call rings; this matches the leading "sco on" in the list
        // asserted below.
        assertTrue(app.getSystemService(AudioManager.class).isBluetoothScoOn());

        comms.acceptCall();
        await(() -> heard.contains("call 2 Mom"));
        comms.muteSelf();
        comms.muteOther();
        await(() -> ShadowLPAVSCommsJNI.isSelfMuted() && ShadowLPAVSCommsJNI.isOtherMuted());
        assertTrue(comms.getSelfMuted());
        comms.unmuteSelf();
        comms.unmuteOther();
        await(() -> !ShadowLPAVSCommsJNI.isSelfMuted() && !ShadowLPAVSCommsJNI.isOtherMuted());
        assertFalse(comms.getSelfMuted());
        comms.stopCall();
        await(() -> heard.contains("sco off"));
        // Exact order: SCO comes on before the first call notification and goes off only after the
        // call is stopped.
        assertEquals(List.of("sco on", "call 0 Mom", "call 2 Mom", "sco off"), heard);
        // The same notification also crosses the React bridge, with the direction in
        // phoneCallDirectiveEnum and the caller in phoneNumbers.
        assertTrue(BridgeLog.lines().contains("event lpAVSCommsCallNotify {\"phoneCallDirectiveEnum\":0,\"phoneNumbers\":\"Mom\"}"));
        // The Ring directive's URL plays first. Named tones follow on connect and disconnect.
        assertEquals(List.of("http://127.0.0.1/ring.mp3", "CallConnected", "CallDisconnected"), tones());
        // A log line starting with "playContenterror" would mean a tone failed to play.
        assertTrue(ShadowLog.getLogsForTag("LPAVSCommsManager").stream().noneMatch(log -> log.msg.startsWith("playContenterror")));
        assertFalse(app.getSystemService(AudioManager.class).isBluetoothScoOn());
    }

    @Test
    public void callsRefusedByTheUserTheCalleeOrTheMicrophone() throws Exception {
        // the user declines the ringing call
        push("Invite", INBOUND);
        push("Ring", "{\"ringToneUrl\":\"http://127.0.0.1/ring.mp3\"}");
        await(() -> heard.contains("call 0 Mom"));
        // Stopping a call that is still ringing declines it, so SCO goes off without any "call 2"
        // notification.
        comms.stopCall();
        await(() -> heard.contains("sco off"));
        // the callee declines this phone's call
        push("Invite", "{\"deprecated\":{\"state\":{\"callProvider\":\"A2A\",\"side\":\"outbound\",\"callee\":{\"name\":\"Bob\"}}}}");
        await(() -> heard.contains("call 1 Bob"));
        ShadowLPAVSCommsJNI.hangUpByFarEnd();
        // Each call adds three entries (sco on, call, sco off), so six entries means the second
        // call has also ended.
        await(() -> heard.size() == 6);
        assertEquals(List.of("sco on", "call 0 Mom", "sco off", "sco on", "call 1 Bob", "sco off"), heard);
        // The outbound call plays OutboundRingtone instead of a URL, and each ended call plays
        // CallDisconnected.
        assertEquals(List.of("http://127.0.0.1/ring.mp3", "CallDisconnected", "OutboundRingtone", "CallDisconnected"), tones());
        assertTrue(avs.events().stream().anyMatch(e -> e.name.equals("InviteSent")));

        // no microphone: the ring stays with the app, which goes back to idle
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        push("Invite", INBOUND);
        push("Ring", "{\"ringToneUrl\":\"http://127.0.0.1/ring.mp3\"}");
        // With RECORD_AUDIO denied, the ringing call makes the activity ask for it; the request is
        // then answered with a denial.
        ShadowActivity.PermissionsRequest request = awaitPermissionRequest(Manifest.permission.RECORD_AUDIO);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        await(() -> !comms.isInCall());
        // The agent received both calls' directives and the third Invite, but not the third Ring:
        // that Ring stays with the app.
        assertEquals(List.of("Invite", "Ring", "Invite", "Invite"), ShadowLPAVSCommsJNI.getDirectives());
    }

    @Test
    public void phoneCallsAreAnsweredDialledAndEndedThroughTelecom() {
        // an incoming phone call, answered through Alexa: the answer permission is asked first
        shadowOf(app).denyPermissions(Manifest.permission.ANSWER_PHONE_CALLS);
        // Reports a phone call ringing natively, which the agent must reflect as INBOUND_RINGING.
        LPAVSCommsJNI.get().notifyCommsNativeCallRinging(0, "+15559876");
        await(() -> ShadowLPAVSCommsJNI.getState() == SipUserAgentState.INBOUND_RINGING);
        comms.acceptCall();
        ShadowActivity.PermissionsRequest request = awaitPermissionRequest(Manifest.permission.ANSWER_PHONE_CALLS);
        shadowOf(app).grantPermissions(Manifest.permission.ANSWER_PHONE_CALLS);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        await(() -> Telecom.asked.contains("accept"));
        // The native call ending returns the agent to IDLE.
        LPAVSCommsJNI.get().notifyCommsNativeCallTerminated();
        await(() -> ShadowLPAVSCommsJNI.getState() == SipUserAgentState.IDLE);

        // Alexa dials a number without a SIM: the call is over after 2 s
        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        // With no SIM, a tel: callee cannot be dialled. The agent goes through TRYING back to
        // IDLE, and no ACTION_CALL intent is started.
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        String dial = "{\"deprecated\":{\"state\":{\"callProvider\":\"Bell\",\"side\":\"outbound\",\"callee\":{\"name\":\"Bob\",\"uri\":\"tel:+15551234\"}}}}";
        push("Invite", dial);
        await(() -> ShadowLPAVSCommsJNI.getState() == SipUserAgentState.TRYING);
        await(() -> ShadowLPAVSCommsJNI.getState() == SipUserAgentState.IDLE);
        assertNull(nextCall());
        // with a SIM the dialler calls it; hung up through Alexa, the phone ends it
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
        // OFFHOOK makes the phone report a call in progress. stopCall then has to end it through
        // TelecomManager.endCall.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        push("Invite", dial);
        // A one-element array, because the lambda passed to await can only capture effectively
        // final variables.
        Intent[] call = new Intent[1];
        await(() -> (call[0] = nextCall()) != null);
        assertEquals("tel:+15551234", call[0].getDataString());
        comms.stopCall();
        await(() -> Telecom.asked.contains("end"));
        // Returning the call state to idle is what lets the agent go back to IDLE.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        await(() -> ShadowLPAVSCommsJNI.getState() == SipUserAgentState.IDLE);
        // One accept from the first call and one end from the last, in that order.
        assertEquals(List.of("accept", "end"), Telecom.asked);
    }

    /**
     * Without libzentalia_comms the app has no calling; SipUserAgent directives are dropped and the
     * rest of Alexa goes on.
     */
    @Test
    @Config(shadows = NoCommsLibrary.class)
    public void withoutTheCommsLibraryCallsAreDroppedAndAlexaGoesOn() {
        // get() throws under NoCommsLibrary, so the manager never creates a comms manager.
        assertNull(comms);
        // The Invite must be dropped without breaking the downchannel: the Navigation directive
        // after it is still handled.
        push("Invite", INBOUND);
        assertTrue(avs.push("{\"directive\":{\"header\":{\"namespace\":\"Navigation\",\"name\":\"SetDestination\",\"messageId\":\"m2\"},"
                + "\"payload\":{\"destination\":{\"coordinate\":{\"latitudeInDegrees\":47.6,\"longitudeInDegrees\":-122.3},\"singleLineDisplayAddress\":\"1 Main St\"}}}}"));
        await(() -> heard.contains("destination 1 Main St"));
        // Sending the connection state must add nothing to heard, so the list still holds only the
        // destination.
        LPAVSManager.getInstance().sendConnectionState();
        assertEquals(List.of("destination 1 Main St"), heard);
    }

    /**
     * libzentalia_comms missing: LPAVSCommsJNI can't be loaded.
     */
    @Implements(value = LPAVSCommsJNI.class, isInAndroidSdk = false)
    public static class NoCommsLibrary {
        @Implementation
        protected static LPAVSCommsJNI get() {
            // Throws the same error a failed native library load raises, so every caller of get()
            // sees the library as missing.
            throw new UnsatisfiedLinkError("no zentalia_comms in java.library.path");
        }
    }

    // ------------------------------------------------------------------ helpers

    /**
     * AVS sends a SipUserAgent directive down the downchannel.
     */
    private void push(String name, String payload) {
        // Wraps the payload in a SipUserAgent directive whose messageId is "m-" plus the name. It
        // asserts the server accepted the push, then waits 100 ms so the directive is handled
        // before the next step.
        assertTrue(avs.push("{\"directive\":{\"header\":{\"namespace\":\"SipUserAgent\",\"name\":\"" + name
                + "\",\"messageId\":\"m-" + name + "\"},\"payload\":" + payload + "}}"));
        idle(100);
    }

    /**
     * The tones played, in order, as the comms manager logs them.
     */
    private static List<String> tones() {
        // Keeps LPAVSCommsManager log lines starting with "playComms = " and strips that
        // 12-character prefix. For example, "playComms = CallConnected" becomes "CallConnected".
        return ShadowLog.getLogsForTag("LPAVSCommsManager").stream().map(log -> log.msg)
                .filter(msg -> msg.startsWith("playComms = ")).map(msg -> msg.substring(12)).collect(Collectors.toList());
    }

    /**
     * The next call the dialler was asked to make, other activities skipped.
     */
    private Intent nextCall() {
        // Drains started activities until one is ACTION_CALL. The skipped intents are consumed and
        // lost, and the method returns null once the queue is empty.
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (Intent.ACTION_CALL.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    private ShadowActivity.PermissionsRequest awaitPermissionRequest(String permission) {
        ShadowActivity.PermissionsRequest[] request = new ShadowActivity.PermissionsRequest[1];
        // Polls the activity's last permission request until it includes the given permission,
        // then returns it for onRequestPermissionsResult.
        await(() -> (request[0] = shadowOf(activity).getLastRequestedPermission()) != null
                && List.of(request[0].requestedPermissions).contains(permission));
        return request[0];
    }

    /**
     * Advances the main looper clock and sleeps real time in 10 ms steps. Delayed main-thread
     * tasks and background threads therefore move forward together; idle(600) is 60 such steps. An
     * interrupt fails the test.
     */
    private static void idle(long ms) {
        for (long done = 0; done < ms; done += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * The condition is checked before each 10 ms idle, so one that is already true returns at
     * once. After 500 tries, about 5 s, the test fails with "timed out".
     */
    private static void await(BooleanSupplier condition) {
        for (int i = 0; i < 500; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            idle(10);
        }
        throw new AssertionError("timed out");
    }
}
