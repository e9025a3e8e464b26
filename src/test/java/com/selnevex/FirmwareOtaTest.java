/*
 * Drives the speaker's firmware update through the JS bridge under Robolectric, against a
 * FirmwareServer that serves files from a temporary folder and a SpeakerDevice that records every
 * frame it receives. Each test publishes a release, starts the app with connect(), then plays JS
 * calls and waits for bridge log lines. Results are checked on the bytes the SpeakerOta assembled,
 * the counted 0xA1 frames, the server's request log and the progress events. The server, speaker
 * and check-URL system property are set up before each test and reset after it, and each test
 * passes its own project name to connect().
 */
package com.selnevex;

import android.Manifest;
import android.os.Looper;

import com.facebook.react.ScriptPlayer;
import com.facebook.react.bridge.BridgeLog;
import com.zentalia.lpvr.avslib.LPAVSManager;
import com.zentalia.lpvr.blelib.ota.FirmwareServer;
import com.zentalia.lpvr.blelib.ota.LPAVSOTAManager;
import com.zentalia.lpvr.blelib.spp.SpeakerDevice;
import com.zentalia.lpvr.blelib.spp.SpeakerOta;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The speaker's firmware update as JS drives it: the check when the speaker's information arrives,
 * the download from the firmware service stand-in, the DSP and main firmware (BES chip) written to
 * the speaker stand-in over SPP, and the error paths.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class FirmwareOtaTest {
    /**
     * Prefix of each progress event; progress() parses the integer after it, so a line ending in
     * "Notify 46" yields 46.
     */
    private static final String PROGRESS = "event LPAVSOTAUpdatingProgressNotify ";
    private static final String FAILED = "event LPAVSOTAUpdateFailedErrorNotify 2";
    private static final String SUCCESS = "event LPAVSOTAUpdateSuccessNotify true";
    private File folder;
    private FirmwareServer server;
    private SpeakerDevice speaker;
    /**
     * Default speaker-side handler. Tests that need another one reassign it before connect(),
     * which is where it is attached to the speaker; the 2048 in the refusal test is less than the
     * 3000-byte image.
     */
    private SpeakerOta ota = new SpeakerOta(64 * 1024, 512);
    private ScriptPlayer js;
    /**
     * Main firmware: the image and the 4 bytes after it that only go into the config.
     */
    private final byte[] firmware = random(3004, 1);

    @Before
    public void setUp() throws Exception {
        SpeakerDevice.forgetBtManager();
        folder = Files.createTempDirectory("firmware").toFile();
        server = new FirmwareServer(folder);
        server.start();
        // Set before connect() builds the activity, so the app's update check goes to this server;
        // it is cleared again in tearDown.
        System.setProperty("lpvr.ota.check.url", server.getCheckUrl());
        // The speaker reports dsp 1.0, and only the test that publishes dsp 1.1 expects a DSP
        // image to be written.
        speaker = new SpeakerDevice("Speaker", "00:11:22:33:44:55").put("dsp", "1.0");
    }

    @After
    public void tearDown() {
        speaker.switchOff();
        server.stop();
        System.clearProperty("lpvr.ota.check.url");
    }

    /**
     * Seeded, so the same size and seed always give the same bytes.
     */
    private static byte[] random(int size, long seed) {
        byte[] bytes = new byte[size];
        new Random(seed).nextBytes(bytes);
        return bytes;
    }

    private static String await(String prefix) {
        // Waits up to 5000 ms, idling the app between looks; on time-out the assertion message
        // lists every bridge line seen.
        String line = BridgeLog.await(prefix, 5000, AppStart::idle);
        assertNotNull(prefix + " in " + BridgeLog.lines(), line);
        return line;
    }

    private String url(String project, String file) {
        // Swaps the check path for the download path, so for project speaker and file fw.bin
        // ".../apiv1/bt/checkota" becomes ".../firmware/speaker/fw.bin".
        return server.getCheckUrl().replace("/apiv1/bt/checkota", "/firmware/" + project + "/" + file);
    }

    private static LPAVSOTAManager otaManager() {
        return LPAVSManager.getInstance().getBtManager().getLpavsotaManager();
    }

    /**
     * Publishes main version 1.1 (the speaker has 1.0) with these files and the DSP version, then
     * starts the app with the speaker (as project) connected and waits for the can-upgrade event.
     * Every test has its own project: the app keeps what it downloaded for the life of the process.
     */
    private String connect(String project, String dsp, Object... files) throws Exception {
        // Arguments come as name, bytes pairs, and the LinkedHashMap keeps them in the order
        // given.
        Map<String, byte[]> map = new LinkedHashMap<>();
        for (int i = 0; i < files.length; i += 2) {
            map.put((String) files[i], (byte[]) files[i + 1]);
        }
        server.publish(project, "1.1", "1.0", dsp, "Fixes", map);
        // The frame handler is attached here, so a test that replaced ota before calling connect()
        // gets its own instance on the speaker.
        speaker.put("Project", project).addFrameHandler(ota);
        speaker.switchOn();
        // Granted before the activity is built, so the permissions are already in place when the
        // app starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        js = new ScriptPlayer(Robolectric.buildActivity(MainActivity.class).setup().get().getReactContext(), AppStart::idle);
        // Cleared before the protocol is chosen, so the awaited line belongs to this start.
        BridgeLog.clear();
        js.play("LPAVSManagerRN.setProtocolType(\"spp\")");
        // Returns the whole event line, JSON included, for the caller to check.
        return await("event LPAVSOTAManagerCanUpgradeNotify");
    }

    private static List<Integer> progress() {
        List<Integer> values = new ArrayList<>();
        for (String line : BridgeLog.lines()) {
            if (line.startsWith(PROGRESS)) {
                // Values are kept in the order they were logged, which the non-decreasing check
                // depends on.
                values.add(Integer.parseInt(line.substring(PROGRESS.length())));
            }
        }
        return values;
    }

    private int besFrames() {
        int n = 0;
        for (byte[] frame : speaker.frames()) {
            // Counts only frames whose first byte is 0xA1; the error-path tests expect none.
            n += frame[0] == (byte) 0xA1 ? 1 : 0;
        }
        return n;
    }

    @Test
    public void theSignedCheckTellsJsOfTheNewFirmware() throws Exception {
        String line = connect("speaker", "1.0", "fw.bin", firmware);
        // The JSON is compared as one string, so key order matters as well as the values;
        // firmwareUrl is the download path that url() derives.
        assertEquals("event LPAVSOTAManagerCanUpgradeNotify {\"type\":\"bes\",\"mainVersion\":\"1.0\",\"subVersion\":\"1.0\","
                + "\"newMainVersion\":\"1.1\",\"newSubVersion\":\"1.0\",\"reboot\":false,\"firmwareUrl\":\"" + url("speaker", "fw.bin")
                + "\",\"releaseNote\":{\"zh-Hans\":\"Fixes\",\"en\":\"Fixes\"}}", line);
        // signed (the stand-in answers 403 otherwise), sent with the speaker's versions
        assertEquals("[GET /apiv1/bt/checkota/]", server.getRequests().toString());
    }

    @Test
    public void startDownloadsThenWritesTheDspAndThenTheMainFirmware() throws Exception {
        // 700 bytes from seed 2; publishing dsp 1.1 against the speaker's 1.0 brings this file
        // into the upgrade.
        byte[] dsp = random(700, 2);
        connect("speaker_full", "1.1", "fw.bin", firmware, "speaker_cxdish_pack.bin", dsp);
        js.play("LPAVSOTAManagerRN.start()");
        await(SUCCESS);
        assertArrayEquals(dsp, ota.dspImage());
        assertArrayEquals(Arrays.copyOf(firmware, 3000), ota.image());
        // 0-20 downloading both files, 20-46 the DSP, 46-100 the main firmware
        List<Integer> progress = progress();
        // 46 must appear before the last 100, so the main firmware phase is what ends the run.
        assertTrue(progress.toString(), progress.contains(10) && progress.contains(20) && progress.contains(46)
                && progress.indexOf(46) < progress.lastIndexOf(100));
        // Progress must never go back, even where the phase changes from downloading to writing.
        for (int i = 1; i < progress.size(); i++) {
            assertTrue(progress.toString(), progress.get(i) >= progress.get(i - 1));
        }
        js.play("LPAVSOTAManagerRN.getIsUpgrading()");
        await("LPAVSOTAManagerRN.getIsUpgrading -> [false]");
    }

    @Test
    public void aCutDownloadFailsAndStopsThenTheNextStartDownloadsAgainAndUpgrades() throws Exception {
        connect("speaker_resume", "1.0", "fw.bin", firmware);
        // Cuts the next download after 1000 of the 3004 bytes; a resumed request would ask for
        // bytes 1000 to 3003, and the check below asserts that range is absent.
        server.cutNextDownload(1000);
        js.play("LPAVSOTAManagerRN.start()");
        await(FAILED);
        // Gives any resumed request time to show up in the server log before the check.
        AppStart.idle(300);
        // the failed download is not taken up again behind the user's back
        assertFalse(server.getRequests().toString(), server.getRequests().contains("GET /firmware/speaker_resume/fw.bin bytes=1000-3003"));

        // Cleared so that the SUCCESS awaited next comes from the second start.
        BridgeLog.clear();
        js.play("LPAVSOTAManagerRN.start()");
        await(SUCCESS);
        assertArrayEquals(Arrays.copyOf(firmware, 3000), ota.image());
    }

    @Test
    public void aFileTheServiceNoLongerHasFailsTheDownload() throws Exception {
        connect("speaker_gone", "1.0", "fw.bin", firmware);
        // Removed after the check has already answered, so only the download finds the file gone.
        assertTrue(new File(folder, "speaker_gone/fw.bin").delete());
        js.play("LPAVSOTAManagerRN.start()");
        await(FAILED);
        // No frames starting with 0xA1 means nothing was written to the speaker.
        assertEquals(0, besFrames());
    }

    @Test
    public void aFileWhoseMd5IsNotInTheJsonIsDeletedAndTheUpgradeFails() throws Exception {
        connect("speaker_md5", "1.0", "fw.bin", firmware);
        // the service's file no longer matches its .json
        Files.write(new File(folder, "speaker_md5/fw.bin").toPath(), random(3004, 3));
        js.play("LPAVSOTAManagerRN.start()");
        await(FAILED);
        // The downloaded copy is removed, and the project's record is not marked as downloaded.
        assertFalse(new File(otaManager().getFilePath("speaker_md5", "fw.bin")).exists());
        assertFalse(otaManager().mOtaLocalNotepad.get("speaker_md5").isDownloadSuccess());
        assertEquals(0, besFrames());
    }

    @Test
    public void aMissingFirmwareFileFailsTheUpgradeAtOnce() throws Exception {
        connect("speaker_nofile", "1.0", "fw.bin", firmware);
        // Bypasses JS and calls the manager directly with a path that does not exist.
        otaManager().startOTA(new File(folder, "missing.bin").getPath());
        await(FAILED);
        assertEquals(0, besFrames());
    }

    @Test
    public void aSmallPacketPayloadSplitsTheConfigAndTheUpgradeGoesOn() throws Exception {
        // 50 bytes a packet: the 92-byte config goes in two packets
        ota = new SpeakerOta(64 * 1024, 50);
        // connect() attaches the 50-byte handler set just above.
        connect("speaker_split", "1.0", "fw.bin", firmware);
        js.play("LPAVSOTAManagerRN.start()");
        await(SUCCESS);
        assertArrayEquals(Arrays.copyOf(firmware, 3000), ota.image());
    }

    @Test
    public void aFwFileIsMainFirmwareAsABinFileIs() throws Exception {
        // A file with the .fw extension is taken as main firmware, and its image still leaves out
        // the last 4 bytes.
        connect("speaker_fw", "1.0", "fw.fw", firmware);
        js.play("LPAVSOTAManagerRN.start()");
        await(SUCCESS);
        assertArrayEquals(Arrays.copyOf(firmware, 3000), ota.image());
    }

    @Test
    public void theSpeakerRefusingTheImageFailsTheUpgrade() throws Exception {
        ota = new SpeakerOta(2048, 512);
        connect("speaker_small", "1.0", "fw.bin", firmware);
        js.play("LPAVSOTAManagerRN.start()");
        await(FAILED);
        assertNull(ota.image());
        // Checks that no SUCCESS line came along with the failure.
        assertNull(BridgeLog.await(SUCCESS, 0, AppStart::idle));
        js.play("LPAVSOTAManagerRN.getIsUpgrading()");
        await("LPAVSOTAManagerRN.getIsUpgrading -> [false]");
    }

    /**
     * The speaker keeps the third data packet unanswered, so the upgrade is under way when the test
     * acts.
     */
    private AtomicInteger holdThirdPacket() {
        AtomicInteger packets = new AtomicInteger();
        // The && order counts only frames with 0xA1 at byte 0 and 0x85 at byte 4; the handler
        // returns true for the third of these, which keeps that packet unanswered.
        speaker.addFrameHandler((s, frame) -> frame[0] == (byte) 0xA1 && frame[4] == (byte) 0x85 && packets.incrementAndGet() == 3);
        return packets;
    }

    private void startAndWaitForThePacketHeld(AtomicInteger packets) throws Exception {
        js.play("LPAVSOTAManagerRN.start()");
        // Idles in 10 ms steps, at most 300 of them (about 3 s), until the third matching packet
        // has been seen.
        for (int i = 0; i < 300 && packets.get() < 3; i++) {
            AppStart.idle(10);
        }
        js.play("LPAVSOTAManagerRN.getIsUpgrading()");
        await("LPAVSOTAManagerRN.getIsUpgrading -> [true]");
    }

    @Test
    public void losingTheLinkDuringTheUpgradeFailsIt() throws Exception {
        AtomicInteger packets = holdThirdPacket();
        connect("speaker_lost", "1.0", "fw.bin", firmware);
        startAndWaitForThePacketHeld(packets);
        // Dropped while the third packet is held, so the link goes down in the middle of the
        // transfer.
        speaker.dropLink();
        await(FAILED);
        js.play("LPAVSOTAManagerRN.getIsUpgrading()");
        await("LPAVSOTAManagerRN.getIsUpgrading -> [false]");
        // No image is assembled from the partial transfer.
        assertNull(ota.image());
    }

    @Test
    public void stopEndsTheUpgradeWithoutAResultAndSendsNoMore() throws Exception {
        AtomicInteger packets = holdThirdPacket();
        connect("speaker_stop", "1.0", "fw.bin", firmware);
        startAndWaitForThePacketHeld(packets);
        js.play("LPAVSOTAManagerRN.stop()");
        js.play("LPAVSOTAManagerRN.getIsUpgrading()");
        await("LPAVSOTAManagerRN.getIsUpgrading -> [false]");
        // Cleared after stop, so the event check below only sees lines logged later.
        BridgeLog.clear();
        // Frames sent so far; this count must not grow after stop.
        int sent = besFrames();
        // past the 10 s resend and the 30 s and 60 s time-outs
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        AppStart.idle(100);
        assertEquals(sent, besFrames());
        // This prefix matches the failure and success events but not the progress event, whose
        // name goes on with "Updating".
        assertNull(BridgeLog.await("event LPAVSOTAUpdate", 0, AppStart::idle));
        assertTrue(speaker.isLinked());
    }
}
