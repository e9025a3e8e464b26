/*
 * Tests the certification auto-test module through script calls, with the test acting as the rig
 * over an MqttLoopback broker. The rig ties the phone to a user, publishes requests on that user's
 * request topic, and checks the JSON response the module publishes back. The tests share state
 * through singletons: LPAVSManagerRN's certification controller and LPAVSManager's listener.
 * stopCertClient and tearDown undo what one test leaves before the next one runs.
 */
package com.selnevex;

import android.app.AlertDialog;
import android.os.HandlerThread;

import com.facebook.react.ScriptPlayer;
import com.facebook.react.bridge.BridgeLog;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zentalia.lpvr.avslib.LPAVSManager;
import com.zentalia.lpvr.lpvrlistener.AVSCertLogListener;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The certification auto-test module (LPAutoTestManagerRN) from the JS calls, with a real broker
 * on loopback; the test plays the rig (the global message, the requests, reading the responses).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class AutoTestManagerTest {

    private ScriptPlayer start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The MQTT service is bound before any call is played. BridgeLog is cleared after the
        // activity's own start-up, so a test's log lines start at index zero.
        MqttLoopback.bindMqttService(activity.getApplication());
        BridgeLog.clear();
        return new ScriptPlayer(activity.getReactContext(), AppStart::idle);
    }

    /**
     * Ends the certification client (its thread ends, disconnects and unregisters), before the
     * broker stops, so that it neither reconnects nor hears the broadcasts of a later test's client
     * with the same id.
     */
    private static void stopCertClient() throws Exception {
        // The thread is read by reflection from the controller that LPAVSManagerRN holds; null
        // means no certification client was started.
        Field field = CertTestController.class.getDeclaredField("certLogThread");
        field.setAccessible(true);
        HandlerThread thread = (HandlerThread) field.get(LPAVSManagerRN.getInstance().getLpbtCertTest());
        if (thread != null) {
            thread.quit();
            // The join is capped at 2000 ms so that a client that does not stop cannot hang the
            // test.
            thread.join(2000);
        }
    }

    /**
     * Takes the certification listener off the SDK singleton: it stays there for the process's
     * life once a test is started, and would check (and on a failure pause) a later test's music.
     */
    @After
    public void tearDown() {
        LPAVSManager.getInstance().setAVSCertLogListener(null);
    }

    private static void assertResponse(String json, int tid, String description, int state) {
        // A response must echo the request's tid and carry this phone's ID as cid. Its data must
        // hold the item's description, its state (0 when passed, -1 when failed, as the tests
        // below expect), a duration key and a positive time.
        assertNotNull("no response", json);
        JsonObject response = JsonParser.parseString(json).getAsJsonObject();
        assertEquals(tid, response.get("tid").getAsInt());
        assertEquals(LPAutoTestManagerRN.getPhoneID(), response.get("cid").getAsString());
        JsonObject data = response.getAsJsonObject("data");
        assertEquals(description, data.get("description").getAsString());
        assertEquals(state, data.get("state").getAsInt());
        assertTrue(data.has("duration") && data.get("time").getAsLong() > 0);
    }

    @Test
    public void theModuleStoresTheBrokerAddressAndAnswersItsQuestions() throws Exception {
        ScriptPlayer player = start();
        player.play("LPAutoTestManagerRN.setMqttServerAddress(\"127.0.0.1\")");
        // An empty address after a valid one leaves the stored address as it was, so the later
        // getter still answers 127.0.0.1.
        player.play("LPAutoTestManagerRN.setMqttServerAddress(\"\")");
        player.play("LPAutoTestManagerRN.getMqttServerAddress()");
        player.play("LPAutoTestManagerRN.getPhoneUUID()");
        // getCertificateState answers false before startCertificate(true) and true after it;
        // setMqttServerAddress and startCertificate log no callback line.
        player.play("LPAutoTestManagerRN.getCertificateState()");
        player.play("LPAutoTestManagerRN.startCertificate(true)");
        player.play("LPAutoTestManagerRN.getCertificateState()");
        // getRunServer answers 0 when no music certification test has been started; the next test
        // sees 2 after one has.
        player.play("LPAutoTestManagerRN.getRunServer()");
        player.play("LPAutoTestManagerRN.startOTATest()");
        assertEquals("[LPAutoTestManagerRN.getMqttServerAddress -> [\"127.0.0.1\"], "
                + "LPAutoTestManagerRN.getPhoneUUID -> [\"" + LPAutoTestManagerRN.getPhoneID() + "\"], "
                + "LPAutoTestManagerRN.getCertificateState -> [false], LPAutoTestManagerRN.getCertificateState -> [true], "
                + "LPAutoTestManagerRN.getRunServer -> [0], LPAutoTestManagerRN.startOTATest -> [false]]", BridgeLog.lines().toString());
        // startOTATest answers false and also shows a toast, whose text is checked here.
        assertEquals("暂不支持", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void eachRequestOfTheRigRunsItsTestAndItsResultComesBack() throws Exception {
        // The broker runs before the module connects and stops only in finally, after
        // stopCertClient, so the client never outlives it.
        MqttLoopback broker = new MqttLoopback().start();
        try {
            ScriptPlayer player = start();
            player.play("LPAutoTestManagerRN.setMqttServerAddress(\"127.0.0.1\")");
            player.play("LPAutoTestManagerRN.startAVSMusicCertificateTest()");
            player.play("LPAutoTestManagerRN.startCertificate(true)");
            player.play("LPAutoTestManagerRN.getRunServer()");
            assertEquals("[LPAutoTestManagerRN.startAVSMusicCertificateTest -> [true], LPAutoTestManagerRN.getRunServer -> [2]]",
                    BridgeLog.lines().toString());
            // The rig's global message ties this phone ID to user u1; the requests below go to
            // that user's request topic.
            assertTrue(broker.announce(LPAutoTestManagerRN.getPhoneID(), "u1", AppStart::idle));

            // an "End" item only reports back
            broker.publish("u1/request", "{\"name\":\"testEnd\",\"tid\":1}");
            // testEnd runs no test and reports straight back with tid 1 and state 0.
            assertResponse(broker.awaitResponse(5000, AppStart::idle), 1, "testEnd", 0);

            // a test item: playback starts in time, and after the first param's seconds it passes
            AVSCertLogListener sdk = LPAVSManager.getInstance().getAVSCertLogListener();
            broker.publish("u1/request", "{\"name\":\"testTuneInOne\",\"param\":{\"all\":[\"1\"]},\"tid\":2}");
            // 300 ms let the request arrive and the item start before the playback callbacks are
            // fed.
            AppStart.idle(300);
            long now = System.currentTimeMillis();
            sdk.onPlayPrepareAsync(now);
            // PlaybackStarted 800 ms after the prepare is within 5 s, and after the param's one
            // second the item passes with state 0.
            sdk.onStartSendEvent("PlaybackStarted", now + 800, 0);
            assertResponse(broker.awaitResponse(5000, AppStart::idle), 2, "testTuneInOne", 0);

            // playback starting more than 5 s after the prepare fails the item, with the alert
            broker.publish("u1/request", "{\"name\":\"testTuneInTwo\",\"param\":{\"all\":[\"1\"]},\"tid\":3}");
            AppStart.idle(300);
            sdk.onPlayPrepareAsync(now);
            // Here PlaybackStarted comes 6000 ms after the prepare, more than the 5 s limit. The
            // item fails with state -1 and the failure text as its description, and the same text
            // appears in an alert.
            sdk.onStartSendEvent("PlaybackStarted", now + 6000, 0);
            assertResponse(broker.awaitResponse(5000, AppStart::idle), 3, "playbackstart delay > 5s", -1);
            AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("playbackstart delay > 5s", shadowOf(alert).getMessage().toString());
        } finally {
            stopCertClient();
            broker.stop();
        }
    }

    @Test
    public void aFailureWithoutACurrentActivityShowsNoAlert() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        new ScriptPlayer(activity.getReactContext(), AppStart::idle).play("LPAutoTestManagerRN.startCertificate(true)");
        // Destroying the host leaves no current activity, so the alert has nowhere to show; 100 ms
        // of idling let any posted dialog code run before the check.
        activity.getReactContext().onHostDestroy();
        LPAutoTestManagerRN.getInstance().showCertFailAlert("playbackstart delay > 5s");
        AppStart.idle(100);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void anUnreachableBrokerIsReported() throws Exception {
        ScriptPlayer player = start();
        player.play("LPAutoTestManagerRN.setMqttServerAddress(\"127.0.0.1\")");
        try {
            // No broker is running here, so the connection fails; the loop idles in 10 ms steps,
            // at most 500 times (5 s), until the failure toast shows.
            player.play("LPAutoTestManagerRN.startAVSMusicCertificateTest()");
            for (int i = 0; i < 500 && !"MQTT 连接失败, 请稍后再试".equals(ShadowToast.getTextOfLatestToast()); i++) {
                AppStart.idle(10);
            }
            assertEquals("MQTT 连接失败, 请稍后再试", ShadowToast.getTextOfLatestToast());
        } finally {
            // The client is stopped even here so that its thread does not carry into later tests.
            stopCertClient();
        }
    }
}
