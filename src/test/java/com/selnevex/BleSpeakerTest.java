/*
 * Drives BLE speaker control the way JS would: ScriptPlayer runs call strings on the React
 * context's native modules, BleSpeaker objects answer at fixed addresses, and each step waits on
 * BridgeLog for the event or callback line the call should produce. The master module has the
 * empty JS name, so its calls start with a bare dot, while MultipleBleManagerRN calls carry its
 * name. Firmware tests publish releases on a FirmwareServer in a temporary folder, point a system
 * property at its check URL, then follow the event_ota lines and the images the speaker received.
 * BridgeLog.clear() between steps keeps an await from matching an earlier line.
 */
package com.selnevex;

import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.facebook.react.ScriptPlayer;
import com.facebook.react.bridge.BridgeLog;
import com.zentalia.bluetooth_utils2.BleSpeaker;
import com.zentalia.lpvr.blelib.ota.ActionOtaManager;
import com.zentalia.lpvr.blelib.ota.FirmwareServer;
import com.zentalia.lpvr.blelib.ota.actions.utils.ActionsOTADataUtil;
import com.zentalia.lpvr.lpvrbean.OtaNotifyEntity;
import com.zentalia.lpvr.lpvrcallback.LPAVSOTAManagerCallback;
import com.zentalia.oontz_component.BleFactory;
import com.zentalia.oontz_component.api.CommandCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Speaker control over BLE as JS does it: the master module (JS name "") and MultipleBleManagerRN,
 * registered at start through the package com.zentalia.oontz_component.OontZReactPackage, with the BLE speaker
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class BleSpeakerTest {
    /**
     * A, B and C differ only in their last character, which multiple() reads.
     */
    private static final String A = "A0:B1:C2:D3:E4:01";
    private static final String B = "A0:B1:C2:D3:E4:02";
    private static final String C = "A0:B1:C2:D3:E4:03";
    /**
     * The master module's device JSON up to its state; the address sits under the empty key, and
     * tests append the state they expect, such as 0 once connected and 1 after disconnect.
     */
    private static final String DEVICE_A = "{\"name\":\"Speaker 1\",\"\":\"" + A + "\",\"BT_MAC\":\"A0B1C2D3E401\",\"state\":";
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();
    private ScriptPlayer js;
    private FirmwareServer server;
    /**
     * Speakers start powered off; a test powers on those it needs.
     */
    private final BleSpeaker speaker = new BleSpeaker(A, "Speaker 1");
    private final BleSpeaker speakerB = new BleSpeaker(B, "Speaker 2");

    @Before
    public void start() throws Exception {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        // Every requested permission is granted so scanning and connecting are not refused.
        shadowOf(app).grantPermissions(info.requestedPermissions);
        // An enabled adapter is needed before either module can scan.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The idle function lets the player run the main looper while it waits.
        js = new ScriptPlayer(Robolectric.buildActivity(MainActivity.class).setup().get().getReactContext(), AppStart::idle);
        // Drops the start-up lines so awaits see only this test's output.
        BridgeLog.clear();
    }

    @After
    public void stop() throws Exception {
        // Stops scans and links on both modules even when the test used only one, so no speaker
        // stays linked into the next test.
        js.play(".stopScan()");
        js.play(".disconnect(\"" + A + "\")");
        js.play("MultipleBleManagerRN.stopScan()");
        js.play("MultipleBleManagerRN.disconnectAll()");
        speaker.powerOff();
        speakerB.powerOff();
        // Gives the disconnects time to run before the next test.
        AppStart.idle(100);
        // The server exists only when checkOta has run.
        if (server != null) {
            server.stop();
        }
    }

    private String await(String prefix) {
        // Returns the first line starting with prefix within 5 s, or null.
        return BridgeLog.await(prefix, 5000, AppStart::idle);
    }

    private void connect() throws Exception {
        speaker.powerOn();
        js.play(".startScan()");
        // The scan must report the speaker before a connect is tried.
        assertNotNull(await("event event_found_device " + DEVICE_A));
        js.play(".stopScan()");
        js.play(".connect(\"" + A + "\")");
        // State 0 is awaited as the connected state.
        assertNotNull(await("event event_device_state_change " + DEVICE_A + "0"));
        // Later awaits see only lines from after the connect.
        BridgeLog.clear();
    }

    @Test
    public void scanFindsAndConnectsTheSpeaker() throws Exception {
        speaker.powerOn();
        js.play(".startScan()");
        // The whole line is matched, including the advertised customerId, device type, flags and
        // an RSSI of -50.
        assertEquals("event event_found_device " + DEVICE_A + "1,\"customerId\":30,\"deviceType\":1,\"flag1\":0,\"flag2\":0,\"rssi\":-50}",
                await("event event_found_device"));
        js.play(".stopScan()");
        js.play(".connect(\"" + A + "\")");
        // State 2 comes first, before state 0.
        assertNotNull(await("event event_device_state_change " + DEVICE_A + "2"));
        assertNotNull(await("event event_device_state_change " + DEVICE_A + "0"));
        js.play(".btIsConnectedByAddress(\"" + A + "\")");
        // Callback answers appear as ".method -> [arguments]".
        assertEquals(".btIsConnectedByAddress -> [true]", await(".btIsConnectedByAddress"));
        BridgeLog.clear();
        js.play(".disconnect(\"" + A + "\")");
        assertNotNull(await("event event_device_state_change " + DEVICE_A + "1"));
        js.play(".btIsConnectedByAddress(\"" + A + "\")");
        assertEquals(".btIsConnectedByAddress -> [false]", await(".btIsConnectedByAddress"));
        // disconnect forgets the address: no reconnect
        AppStart.idle(1500);
        assertEquals(1, speaker.links);
    }

    @Test
    public void lostLinkIsTakenUpAgainUntilTheSpeakerSaysItLeaves() throws Exception {
        connect();
        // The link is cut from the speaker's side, not by a disconnect call.
        speaker.dropLink();
        assertNotNull(await("event event_device_state_change " + DEVICE_A + "1"));
        assertNotNull(await("event event_device_state_change " + DEVICE_A + "0"));
        // The module linked again on its own, for two links in all.
        assertEquals(2, speaker.links);
        BridgeLog.clear();
        // link command 0x800C with 1: the address is cleared, the reply lets the speaker go
        speaker.leave();
        assertNotNull(await("event event_device_state_change " + DEVICE_A + "1"));
        AppStart.idle(1500);
        // No further link after the speaker left.
        assertEquals(2, speaker.links);
    }

    @Test
    public void connectFailureIsReported() throws Exception {
        // speaker C is off
        new BleSpeaker(C, "Speaker 3");
        js.play(".connect(\"" + C + "\")");
        // Failure is state 6, and BT_MAC is null because the speaker was never seen.
        assertNotNull(await("event event_device_state_change {\"name\":\"Speaker 3\",\"\":\"" + C + "\",\"BT_MAC\":null,\"state\":6"));
    }

    @Test
    public void speakerSettingsGoBothWays() throws Exception {
        connect();
        String a = "(\"" + A + "\"";
        // Each step pairs a call with the line it must produce, or null for setters that give
        // none; each getter checks the setter before it.
        String[][] steps = {
                {"getDeviceFeature" + a + ")", "event event_get_device_feature {\"isSupportEQ\":true,"},
                {"setEq" + a + ", 3, 7, 2)", null},
                {"getEq" + a + ")", "event event_get_eq {\"Bass\":3,\"Treble\":7,\"EQMode\":2}"},
                {"setEq" + a + ", 4, 8, -1)", null},
                {"getEq" + a + ")", "event event_get_eq {\"Bass\":4,\"Treble\":8,\"EQMode\":2}"},
                {"setVolume" + a + ", 0, 11, 12)", null},
                {"getVolume" + a + ")", "event event_get_volume {\"Sync\":0,\"Left\":11,\"Right\":12}"},
                {"setSoundMode" + a + ", 2, 1)", null},
                {"getSoundMode" + a + ")", "event event_get_sound_mode {\"soundMode\":2,\"soundModeDevice1\":1,\"soundModeDevice2\":0}"},
                {"setAudioSource" + a + ", 3, 1)", null},
                {"getAudioSource" + a + ")", "event event_get_audio_source {\"audioSource\":3,\"MIX\":1}"},
                {"setSurroundMode" + a + ", 2)", null},
                {"getSurroundMode" + a + ")", "event event_notify_get_surround_mode {\"sourceMode\":1,\"role\":1,\"commend\":2}"},
                {"powerOnOff" + a + ", 0)", null},
                {"getPowerOnOffState" + a + ")", "event event_get_power_on_off 0"},
                {"getBatter" + a + ")", "event event_notify_get_battery {\"battery\":80,\"mode\":0}"},
                {"setRFPower" + a + ", 8)", null},
                {"getRFPower" + a + ")", "event event_notify_get_rf_power {\"maxPower\":10,\"\":8}"},
                {"getDeviceInfo" + a + ")", ".getDeviceInfo -> [{\"DeviceName\":\"Speaker 1\",\"MainVersion\":\"1.0.0\",\"SubVersion\":\"1.0.0\",\"Project\":\"P1\"}]"},
        };
        for (String[] step : steps) {
            js.play("." + step[0]);
            if (step[1] != null) {
                assertNotNull(step[1], await(step[1]));
                // Cleared after each match so the next getter cannot match an older line.
                BridgeLog.clear();
            }
        }
    }

    @Test
    public void aCommandTheSpeakerRefusesReachesTheListenersWithItsError() throws Exception {
        connect();
        // Synchronized because the listener may be called on another thread than the test's.
        List<String> packets = Collections.synchronizedList(new ArrayList<>());
        CommandCallback listener = new CommandCallback() {
            @Override
            public void onPacket(int errorCode, int command, int length, byte[] data) {
                packets.add(errorCode + " " + Integer.toHexString(command));
            }
        };
        BleFactory.get().addListener(listener);
        try {
            // command 0x09, which the speaker does not know: error 1
            BleFactory.get().sendData(A, new byte[]{0x00, 0x70, 0x09, (byte) 0x80, 0x00, 0x00});
            // Polls up to 500 times 10 ms for the reply.
            for (int i = 0; i < 500 && packets.isEmpty(); i++) {
                AppStart.idle(10);
            }
            // The reply carries the command with 0x8000 added, so 0x09 comes back as 8009, with
            // error 1.
            assertEquals(Collections.singletonList("1 8009"), packets);
        } finally {
            // Removed in finally so the shared factory does not keep the listener for later tests.
            BleFactory.get().removeListener(listener);
        }
    }

    /** A device as MultipleBleManagerRN's events give it, up to its state. */
    private static String multiple(String address) {
        // Index 16 is the last character of a 17-character address, e.g. '1' for A, giving
        // "Speaker 1" and a BT_MAC ending in E401; the address sits under BLE_UUID here.
        char n = address.charAt(16);
        return "{\"name\":\"Speaker " + n + "\",\"BLE_UUID\":\"" + address + "\",\"BT_MAC\":\"A0B1C2D3E40" + n + "\",\"state\":";
    }

    @Test
    public void multipleSpeakersConnectTogether() throws Exception {
        speaker.powerOn();
        speakerB.powerOn();
        String m = "MultipleBleManagerRN.";
        js.play(m + "startScan()");
        for (String address : new String[]{A, B}) {
            assertNotNull(await("event multiple_event_found_device_multiple " + multiple(address)));
        }
        js.play(m + "stopScan()");
        js.play(m + "connect(\"" + A + "\")");
        js.play(m + "connect(\"" + B + "\")");
        // on connect: battery and surround asked for, then surround command 1
        for (String address : new String[]{A, B}) {
            assertNotNull(await("event multiple_event_device_state_change_multiple " + multiple(address) + "0"));
            assertNotNull(await("event event_notify_get_battery_multiple {\"address\":\"" + address + "\",\"battery\":80,\"mode\":0}"));
            // Right after connecting, each speaker reports commend 0.
            assertNotNull(await("event event_notify_get_surround_mode_multiple {\"address\":\"" + address + "\",\"sourceMode\":1,\"role\":1,\"commend\":0}"));
        }
        js.play(m + "setSurroundMode(\"" + B + "\", 2)");
        js.play(m + "getSurroundMode(\"" + A + "\")");
        js.play(m + "getSurroundMode(\"" + B + "\")");
        // A reports 1, the command sent on connect; B reports the 2 set just before.
        assertNotNull(await("event event_notify_get_surround_mode_multiple {\"address\":\"" + A + "\",\"sourceMode\":1,\"role\":1,\"commend\":1}"));
        assertNotNull(await("event event_notify_get_surround_mode_multiple {\"address\":\"" + B + "\",\"sourceMode\":1,\"role\":1,\"commend\":2}"));
        js.play(m + "getConnectedDevice()");
        String devices = await(m + "getConnectedDevice");
        // Splitting around each BLE_UUID yields one more part than there are devices, so two
        // devices give three parts.
        assertEquals(devices, 2, devices.split("BLE_UUID").length - 1);
        BridgeLog.clear();
        js.play(m + "disconnect(\"" + A + "\")");
        assertNotNull(await("event multiple_event_device_state_change_multiple " + multiple(A) + "1"));
        js.play(m + "disconnectAll()");
        assertNotNull(await("event multiple_event_device_state_change_multiple " + multiple(B) + "1"));
        js.play(m + "getConnectedDevice()");
        // With no device left, the callback gives an empty list.
        assertEquals(m + "getConnectedDevice -> [[]]", await(m + "getConnectedDevice"));
    }

    /**
     * Publishes a release of project on the firmware stand-in, has JS check the speaker's versions
     * 1.0.0 against it and returns the check's answer.
     */
    private String checkOta(String project, String mainVersion, String subVersion, Map<String, byte[]> files) throws Exception {
        // The server is made once per test and then reused by later checks.
        if (server == null) {
            server = new FirmwareServer(folder.newFolder());
            server.start();
            // The check URL comes from this system property; changing it moves later checks.
            System.setProperty("oontz.ota.check.url", server.getCheckUrl());
        }
        // The DSP version is 1.0.0 with the notes "fixes"; the files are served as the release.
        server.publish(project, mainVersion, subVersion, "1.0.0", "fixes", files);
        BridgeLog.clear();
        // The speaker's main, sub and DSP versions are all 1.0.0 here.
        js.play(".checkOta(\"" + A + "\", \"1.0.0\", \"1.0.0\", \"1.0.0\", \"" + project + "\")");
        return await(".checkOta");
    }

    private String startOta() throws Exception {
        BridgeLog.clear();
        js.play(".startOta(\"" + A + "\")");
        // The callback gives 0 when the update starts and 2 when there is nothing to start.
        return await(".startOta");
    }

    /**
     * The OTA events so far, progress values left out and repeats merged.
     */
    private static List<String> otaEvents() {
        List<String> events = new ArrayList<>();
        for (String line : BridgeLog.lines()) {
            // Cuts the progress field up to the closing brace, so progress lines of one phase
            // become equal.
            String event = line.replaceAll(",\"progress\":[^}]*", "");
            // Keeps only event_ota lines and skips a line equal to the one just kept, so e.g. many
            // {"state":0,"type":1,"progress":…} lines become one.
            if (line.startsWith("event event_ota") && (events.isEmpty() || !events.get(events.size() - 1).equals(event))) {
                events.add(event);
            }
        }
        return events;
    }

    private static byte[] bytes(int length) {
        byte[] data = new byte[length];
        // Seeded by the length, so bytes(701) gives the same data each time it is called.
        new Random(length).nextBytes(data);
        return data;
    }

    /** An Actions .OTA file: the module name in a 16-byte header, then the image. */
    private static byte[] otaFile(String module, byte[] image) {
        // copyOf pads the name with zeros to 16 bytes; a name longer than 16 bytes would be cut by
        // the image.
        byte[] file = Arrays.copyOf(module.getBytes(), 16 + image.length);
        System.arraycopy(image, 0, file, 16, image.length);
        return file;
    }

    @Test
    public void firmwareGoesToTheActionsThenTheJieLiChip() throws Exception {
        connect();
        byte[] image = bytes(700);
        byte[] bfu = bytes(1000);
        Map<String, byte[]> files = new LinkedHashMap<>();
        files.put("speaker.OTA", otaFile(BleSpeaker.MODULE, image));
        files.put("speaker.bfu", bfu);
        // Main and sub versions 1.0.1 are newer than the speaker's 1.0.0.
        assertEquals(".checkOta -> [{\"hasUpdate\":true,\"remoteMainVersion\":\"1.0.1\",\"remoteSubVersion\":\"1.0.1\",\"remoteDspVersion\":\"1.0.0\"}]",
                checkOta("P-AJ", "1.0.1", "1.0.1", files));
        assertEquals(".startOta -> [0]", startOta());
        assertNotNull(await("event event_ota {\"state\":1}"));
        // The first chip gets its transfer (type 1) and finishes (chipType 1), then the second
        // chip the same with 2, then the whole update ends with state 1.
        assertEquals(Arrays.asList("event event_ota {\"state\":0,\"type\":1}", "event event_ota {\"state\":3,\"chipType\":1}",
                "event event_ota {\"state\":0,\"type\":2}", "event event_ota {\"state\":3,\"chipType\":2}", "event event_ota {\"state\":1}"), otaEvents());
        AppStart.idle(200);
        // The speaker got the .OTA image without its 16-byte header, then the .bfu file as it was.
        assertEquals(2, speaker.firmware.size());
        assertArrayEquals(image, speaker.firmware.get(0));
        assertArrayEquals(bfu, speaker.firmware.get(1));
    }

    /** Publishes an Actions release of project P-NEW with this image and has JS update the speaker to it. */
    private void updateTo(String mainVersion, byte[] image) throws Exception {
        Map<String, byte[]> files = new LinkedHashMap<>();
        files.put("speaker.OTA", otaFile(BleSpeaker.MODULE, image));
        // Only the main version changes; the sub version stays 1.0.0.
        checkOta("P-NEW", mainVersion, "1.0.0", files);
        assertEquals(".startOta -> [0]", startOta());
        assertNotNull(await("event event_ota {\"state\":1}"));
    }

    @Test
    public void aNewerReleaseIsDownloadedOverTheFirmwareKept() throws Exception {
        connect();
        updateTo("1.0.9", bytes(700));
        // newer as numbers, older as text
        updateTo("1.0.10", bytes(701));
        AppStart.idle(200);
        // Two images in all: 1.0.10 counted as newer and was sent.
        assertEquals(2, speaker.firmware.size());
        // The 701-byte image from the second release.
        assertArrayEquals(bytes(701), speaker.firmware.get(1));
    }

    @Test
    public void anActionsReplyCutShortFailsTheUpdate() throws Exception {
        File file = folder.newFile("cut.OTA");
        Files.write(file.toPath(), otaFile(BleSpeaker.MODULE, bytes(700)));
        // The manager is driven directly, with no speaker behind it.
        ActionOtaManager manager = new ActionOtaManager(RuntimeEnvironment.getApplication());
        manager.setActionOtaListener(data -> true);
        AtomicInteger failures = new AtomicInteger();
        manager.setLPAVSOTAManagerCallback(new LPAVSOTAManagerCallback() {
            public void lpavsOTAManagerCanUpgradeNotify(OtaNotifyEntity entity) {}
            // Counts failures so the test can check for exactly one.
            public void lpavsOTAUpgradeFailedError(int statusCode) { failures.incrementAndGet(); }
            public void lpavsOTAUpgradeSuccess() {}
            public void lpavsOTAUpgrading(int currentProgress, float speed) {}
        });
        manager.startOTA(file.getPath());
        // the version answer (16 bytes) of which the first 4 arrived
        manager.onReceive(Arrays.copyOf(ActionsOTADataUtil.encodePacket(0x0570, 0, 0, new byte[16]), 20));
        // The short reply must end in a failure within 600 ms.
        AppStart.idle(600);
        assertEquals(1, failures.get());
    }

    /** A BA2 .bin file: the version at 12, the header at 56 starting with the image size. */
    private static byte[] binFile() {
        // Seeded like bytes(), so binFile() always gives the same file.
        byte[] bin = bytes(5000);
        System.arraycopy("1001".getBytes(), 0, bin, 12, 4);
        // The image size in little-endian bytes: 5000 is 0x1388, stored as 0x88, 0x13, 0, 0.
        bin[56] = (byte) bin.length;
        bin[57] = (byte) (bin.length >> 8);
        bin[58] = bin[59] = 0;
        return bin;
    }

    @Test
    public void binFirmwareGoesOverBa2() throws Exception {
        connect();
        byte[] bin = binFile();
        Map<String, byte[]> files = new LinkedHashMap<>();
        files.put("speaker.bin", bin);
        checkOta("P-BA2", "1.0.1", "1.0.0", files);
        assertEquals(".startOta -> [0]", startOta());
        assertNotNull(await("event event_ota {\"state\":1}"));
        // A .bin goes over one transfer on chip type 1.
        assertEquals(Arrays.asList("event event_ota {\"state\":0,\"type\":1}", "event event_ota {\"state\":3,\"chipType\":1}",
                "event event_ota {\"state\":1}"), otaEvents());
        // The speaker got the .bin file unchanged.
        assertArrayEquals(bin, speaker.firmware.get(0));
    }

    @Test
    public void binFirmwareForBothVersionsGoesOverBa2Twice() throws Exception {
        connect();
        byte[] bin = binFile();
        Map<String, byte[]> files = new LinkedHashMap<>();
        files.put("speaker.bin", bin);
        // Both the main and the sub version are newer.
        checkOta("P-BA2-2", "1.0.1", "1.0.1", files);
        assertEquals(".startOta -> [0]", startOta());
        // Two transfers take longer, so the wait is 10 s.
        assertNotNull(BridgeLog.await("event event_ota {\"state\":1}", 10000, AppStart::idle));
        // Two rounds on chip type 1, then the end of the update.
        assertEquals(Arrays.asList("event event_ota {\"state\":0,\"type\":1}", "event event_ota {\"state\":3,\"chipType\":1}",
                "event event_ota {\"state\":0,\"type\":1}", "event event_ota {\"state\":3,\"chipType\":1}",
                "event event_ota {\"state\":1}"), otaEvents());
        assertEquals(2, speaker.firmware.size());
        // The second transfer sent the same file.
        assertArrayEquals(bin, speaker.firmware.get(1));
    }

    @Test
    public void firmwareErrorsAreReported() throws Exception {
        connect();
        Map<String, byte[]> files = new LinkedHashMap<>();
        // The image names a module other than the speaker's.
        files.put("speaker.OTA", otaFile("OTHER", bytes(700)));
        // nothing newer: nothing to start
        assertEquals(".checkOta -> [{\"hasUpdate\":false}]", checkOta("P-ERR", "1.0.0", "1.0.0", files));
        // With no update found, start answers 2.
        assertEquals(".startOta -> [2]", startOta());
        // firmware for another module: the speaker's answer stops the update
        checkOta("P-ERR", "1.0.1", "1.0.0", files);
        assertEquals(".startOta -> [0]", startOta());
        assertNotNull(await("event event_ota {\"state\":2}"));
        // The speaker kept no firmware.
        assertEquals(0, speaker.firmware.size());
        // a check answered with something else than the check's JSON (here a firmware file)
        System.setProperty("oontz.ota.check.url", server.getCheckUrl().replace("apiv1/bt/checkota", "firmware/P-ERR/speaker.OTA"));
        BridgeLog.clear();
        js.play(".checkOta(\"" + A + "\", \"1.0.0\", \"1.0.0\", \"1.0.0\", \"P-ERR\")");
        // An answer that is not check JSON is taken as no update.
        assertEquals(".checkOta -> [{\"hasUpdate\":false}]", await(".checkOta"));
    }
}
