package com.selnevex;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;

import com.facebook.react.ScriptPlayer;
import com.facebook.react.bridge.BridgeLog;
import com.musiclabs.OontZAngle3Shower.R;
import com.selnevex.feedback.FeedbackServer;
import com.zentalia.lpvr.avslib.LPAVSManager;
import com.zentalia.lpvr.blelib.instruction.InstructionConstants;
import com.zentalia.lpvr.blelib.manager.LPAVSBTManager;
import com.zentalia.lpvr.blelib.spp.SppManager;
import com.zentalia.lpvr.blelib.spp.SpeakerDevice;
import com.zentalia.lpvr.utils.AvsUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Bluetooth speaker over SPP, from the JS calls: setProtocolType("spp") with the permissions and
 * the GPS dialog, the speaker found and connected with its state sent to JS, its information read
 * from the link, and the error paths (connect timeout, link lost, reconnect).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class SpeakerLinkTest {
    private static final String STATE = "event LPVSBTManagerStateChangeNotify ";
    private SpeakerDevice speaker;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        SpeakerDevice.forgetBtManager();
    }

    @After
    public void tearDown() {
        if (speaker != null) {
            speaker.switchOff();
        }
    }

    private void start(boolean granted) {
        if (granted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        }
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        BridgeLog.clear();
    }

    private void play(String line) throws Exception {
        new ScriptPlayer(activity.getReactContext(), AppStart::idle).play(line);
    }

    private static String await(String prefix) {
        String line = BridgeLog.await(prefix, 5000, AppStart::idle);
        assertNotNull(prefix, line);
        return line;
    }

    /**
     * Moves the main looper's clock on by ms at once.
     */
    private static void later(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static LPAVSBTManager btManager() {
        return LPAVSManager.getInstance().getBtManager();
    }

    /**
     * Connects the speaker (a plain one unless the test made its own) as the start does and waits
     * until its information has been read.
     */
    private void connect() throws Exception {
        if (speaker == null) {
            speaker = new SpeakerDevice("Speaker", "00:11:22:33:44:55");
        }
        speaker.switchOn();
        start(true);
        play("LPAVSManagerRN.setProtocolType(\"spp\")");
        await(STATE + "0");
        for (int i = 0; i < 100 && btManager().getDeviceInformation().getProject() == null; i++) {
            AppStart.idle(10);
        }
    }

    private static int count(byte[] frame, SpeakerDevice speaker) {
        int n = 0;
        for (byte[] sent : speaker.frames()) {
            n += Arrays.equals(sent, frame) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void setProtocolTypeAsksThePermissionsThenShowsTheGpsDialogUntilLocationIsOn() throws Exception {
        LocationManager location = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        speaker = new SpeakerDevice("Speaker", "00:11:22:33:44:55").switchOn();
        start(false);
        play("LPAVSManagerRN.setProtocolType(\"spp\")");
        assertEquals(3, LPAVSManager.getInstance().getProtocolType());
        assertTrue(btManager() instanceof SppManager);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // no microphone for the speaker's protocol
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN}, request.requestedPermissions);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        AppStart.idle(10);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.notifyTitle), shadowOf(dialog).getTitle().toString());
        assertEquals(activity.getString(R.string.gpsNotifyMsg), shadowOf(dialog).getMessage().toString());
        assertEquals(activity.getString(R.string.cancel), dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        assertEquals(activity.getString(R.string.setting), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());

        // the system reports the change of the location providers
        activity.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        AppStart.idle(10);
        assertTrue(dialog.isShowing());
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        activity.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        AppStart.idle(10);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void theSpeakerIsFoundConnectedOverRfcommAndItsStateReachesJs() throws Exception {
        connect();
        int connecting = BridgeLog.lines().indexOf(STATE + "2");
        assertTrue(connecting >= 0 && connecting < BridgeLog.lines().indexOf(STATE + "0"));
        await("event LPAVSMessageNoteNotify {\"type\":\"normal\",\"message\":\"[BLE] Connected\"}");
        assertEquals("00:11:22:33:44:55", btManager().getValidDevice().getAddress());
        assertTrue(btManager().getValidDevice().isConnected());
        assertEquals(1, count(InstructionConstants.readVersionCommand, speaker));
        play("LPAVSBTManagerRN.getState()");
        await("LPAVSBTManagerRN.getState -> [0]");

        // a scan while connected (after the first one has surely ended): the discovery receiver
        // reports it to JS
        btManager().stopScan();
        AppStart.idle(50);
        BridgeLog.clear();
        btManager().startScan();
        await("event LPAVSMessageNoteNotify {\"type\":\"normal\",\"message\":\"[BLE] StartScan\"}");
        btManager().stopScan();
        await("event LPAVSMessageNoteNotify {\"type\":\"normal\",\"message\":\"[BLE] StopScan\"}");
        assertTrue(btManager().getValidDevice().isConnected());
    }

    @Test
    public void theDeviceInformationReachesJsFromTheLinkAndFramesAreJoinedAcrossReads() throws Exception {
        speaker = new SpeakerDevice("Speaker", "00:11:22:33:44:55").put("MainVersion", "2.4").put("SubVersion", "7")
                .put("Project", "speaker").put("dsp", "0.0");
        connect();
        play("LPAVSBTManagerRN.getDeviceInformation()");
        assertEquals("LPAVSBTManagerRN.getDeviceInformation -> [null,{\"DeviceName\":\"Speaker\",\"MainVersion\":\"2.4\","
                        + "\"SubVersion\":\"7\",\"Project\":\"speaker\",\"BT_MAC\":\"00:11:22:33:44:55\",\"dsp\":\"Unknow\"}]",
                await("LPAVSBTManagerRN.getDeviceInformation"));

        // a reply split over two reads, the second joined with the start of a third frame
        byte[] reply = SpeakerDevice.frame((byte) 0x04, ("\u0002{\"MainVersion\":\"2.5\"}").getBytes());
        byte[] audio = SpeakerDevice.frame(SpeakerDevice.AUDIO_COMMAND, new byte[6]);
        speaker.send(Arrays.copyOfRange(reply, 0, 3));
        AppStart.idle(50);
        byte[] rest = new byte[reply.length - 3 + 5];
        System.arraycopy(reply, 3, rest, 0, reply.length - 3);
        System.arraycopy(audio, 0, rest, reply.length - 3, 5);
        speaker.send(rest);
        for (int i = 0; i < 100 && !"2.5".equals(btManager().getDeviceInformation().getMainVersion()); i++) {
            AppStart.idle(10);
        }
        assertEquals("2.5", btManager().getDeviceInformation().getMainVersion());
        // the link still delivers the frames that follow
        speaker.send(Arrays.copyOfRange(audio, 5, audio.length));
        speaker.send(SpeakerDevice.frame((byte) 0x04, ("\u0002{\"MainVersion\":\"2.6\"}").getBytes()));
        for (int i = 0; i < 100 && !"2.6".equals(btManager().getDeviceInformation().getMainVersion()); i++) {
            AppStart.idle(10);
        }
        assertEquals("2.6", btManager().getDeviceInformation().getMainVersion());
    }

    private static String forms(FeedbackServer server) {
        synchronized (server) {
            return server.forms.toString();
        }
    }

    @Test
    public void aConnectTimeoutGivesState6AndSendsItsFeedback() throws Exception {
        FeedbackServer server = new FeedbackServer();
        AvsUtil.getPreferences(RuntimeEnvironment.getApplication()).edit().putString("feedback_url", server.start()).commit();
        try {
            speaker = new SpeakerDevice("Speaker", "00:11:22:33:44:55").switchOn();
            speaker.setAnswering(false);
            AppStart.idle(50);
            start(true);
            play("LPAVSManagerRN.setProtocolType(\"spp\")");
            await(STATE + "2");
            later(15000);
            await(STATE + "6");
            await("event LPAVSMessageNoteNotify {\"type\":\"warning\",\"message\":\"[BLE] Connect Error\"}");
            assertEquals(6, btManager().getState());
            // the upload zips the logs first
            for (int i = 0; i < 1000 && !forms(server).contains("Subject: ble connect"); i++) {
                AppStart.idle(10);
            }
            assertTrue(forms(server), forms(server).contains("Subject: ble connect\\nEmail: user@example.com\\nComment: connect timeout"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void aLostLinkIsReconnectedOnceButNotAfterADisconnectOrWhenTheSpeakerIsGone() throws Exception {
        connect();
        speaker.dropLink();
        await(STATE + "1");
        BridgeLog.clear();
        later(2100);
        await(STATE + "0");
        for (int i = 0; i < 100 && count(InstructionConstants.readVersionCommand, speaker) < 2; i++) {
            AppStart.idle(10);
        }
        assertEquals(2, count(InstructionConstants.readVersionCommand, speaker));

        // asked for: no reconnect
        btManager().disconnect();
        await(STATE + "1");
        BridgeLog.clear();
        later(2500);
        AppStart.idle(100);
        assertFalse(BridgeLog.lines().toString(), BridgeLog.lines().contains(STATE + "2"));
        assertFalse(speaker.isLinked());

        // the speaker goes away while connected: the one reconnect fails
        btManager().connect(btManager().getValidDevice());
        await(STATE + "0");
        speaker.goAway();
        await(STATE + "1");
        BridgeLog.clear();
        later(2100);
        await(STATE + "2");
        await(STATE + "1");
        AppStart.idle(200);
        assertEquals(1, btManager().getState());
    }
}
