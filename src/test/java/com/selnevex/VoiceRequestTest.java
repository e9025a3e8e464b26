/*
 * Runs voice requests end to end against an AvsServer started for each test, with the app started
 * by AvsConnectionTest.startApp and the LPAVSManagerRN native module called directly. setUp feeds
 * ShadowAudioRecord from a PhoneMicrophone and gives every media item a 300 ms length, so both
 * capture and reply playback run inside the Robolectric process. Each test calls startRecognize,
 * then polls BridgeLog for speech-state payloads and checks their exact order together with the
 * events the server recorded. tearDown logs the account out before stopping the server.
 */
package com.selnevex;

import com.facebook.react.bridge.BridgeLog;
import com.zentalia.lpvr.avslib.AvsServer;
import com.zentalia.lpvr.avslib.LPAVSManager;
import com.zentalia.lpvr.blelib.instruction.InstructionConstants;
import com.zentalia.lpvr.blelib.spp.SpeakerDevice;
import com.zentalia.lpvr.utils.AvsUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import static com.selnevex.AvsConnectionTest.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * A voice request against the AVS stand-in: capture, streaming, StopCapture, the spoken reply and
 * the speech states JS sees.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class VoiceRequestTest {
    private AvsServer avs;
    private MainActivity activity;
    private LPAVSManagerRN module;

    /**
     * Records what the phone's AudioRecord delivered, so a test can compare it with the streamed
     * audio or check that nothing was read.
     */
    private final PhoneMicrophone microphone = new PhoneMicrophone();

    @Before
    public void setUp() throws Exception {
        avs = new AvsServer().start();
        activity = AvsConnectionTest.startApp(avs);
        // Looked up by its bridge name, so the tests call the same instance JS would reach.
        module = (LPAVSManagerRN) activity.getReactContext().getNativeModule("LPAVSManagerRN");
        ShadowAudioRecord.setSource(microphone);
        // The spoken reply plays for 300 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
    }

    @After
    public void tearDown() {
        LPAVSManager.getInstance().getAccount().logOut();
        avs.stop();
    }

    /**
     * Collects the payloads of speech-state events in the order they were logged.
     */
    private static List<String> speechStates() {
        List<String> states = new ArrayList<>();
        for (String line : BridgeLog.lines()) {
            if (line.startsWith("event LPAVSRecordSpeechStateNotify ")) {
                // 35 is the length of "event LPAVSRecordSpeechStateNotify " including its trailing
                // space, so only the payload is kept, e.g. "0".
                states.add(line.substring(35));
            }
        }
        return states;
    }

    private void loginAndOpen() {
        AvsConnectionTest.login("token-v");
        // Waits up to 5 s for an open downchannel and at least one ping, so that startRecognize
        // runs on a live connection.
        assertTrue(await(() -> avs.isDownchannelOpen() && avs.pings() > 0, 5000));
    }

    @Test
    public void phoneAudioIsStreamedAndTheReplySpoken() {
        loginAndOpen();
        module.startRecognize();
        // Waits for the final "0", then checks the whole sequence, so a missing or extra state
        // fails the test.
        assertTrue(speechStates().toString(), await(() -> speechStates().contains("0"), 10000));
        assertEquals(List.of("1", "2", "3", "0"), speechStates());

        AvsServer.Event recognize = avs.event("Recognize");
        assertEquals("token-v", recognize.token);
        assertTrue(recognize.json, recognize.json.contains("\"profile\":\"NEAR_FIELD\"") && recognize.json.contains("\"format\":\"AUDIO_L16_RATE_16000_CHANNELS_1\""));
        // What was recorded up to StopCapture, byte for byte.
        assertTrue(recognize.audio.length >= 32000 + 16000);
        // Arrays.copyOf pads with zeros, so any audio past what the microphone returned must be
        // silence.
        assertArrayEquals(Arrays.copyOf(microphone.heard(), recognize.audio.length), recognize.audio);
        assertNotNull(BridgeLog.await("event LPAVSRecordStateNotify", 0, AppStart::idle));
        // AVS's StopCapture ended the capture (digital silence never ends it on the phone).
        assertNotNull(BridgeLog.await("event LPAVSMessageNoteNotify {\"type\":\"normal\",\"message\":\"Stop to Record\"}", 0, AppStart::idle));
        // The reply was played as speech.
        assertNotNull(avs.event("SpeechStarted"));
        assertTrue(await(() -> avs.event("SpeechFinished") != null, 2000));

        // The callback writes its arguments to BridgeLog, which is how the next line reads the
        // answer.
        module.getSpeechState(args -> BridgeLog.add("speechState " + BridgeLog.json(args)));
        assertNotNull(BridgeLog.await("speechState [0]", 0, AppStart::idle));
    }

    @Test
    public void deviceAudioIsStreamedAndTheReplySpoken() throws Exception {
        // Cleared before and after the test, so the SPP manager set up here does not carry over
        // into other tests.
        SpeakerDevice.forgetBtManager();
        SpeakerDevice device = new SpeakerDevice("Speaker", "00:11:22:33:44:55").switchOn();
        try {
            module.setProtocolType("spp");
            assertNotNull(BridgeLog.await("event LPVSBTManagerStateChangeNotify 0", 5000, AppStart::idle));
            loginAndOpen();
            byte[] speech = new byte[32000];
            // A fixed seed makes the speech bytes the same on every run.
            new Random(3).nextBytes(speech);
            device.speak(speech);
            module.startRecognize();
            assertTrue(speechStates().toString(), await(() -> speechStates().contains("0"), 10000));
            assertEquals(List.of("1", "2", "3", "0"), speechStates());
            // The device's microphone, up to StopCapture: the speech, then silence.
            byte[] audio = avs.event("Recognize").audio;
            // In L16 at 16 kHz mono, 32000 bytes are one second, so this is the whole speech plus
            // at least half a second more.
            assertTrue(audio.length >= 32000 + 16000);
            // The 32000 speech bytes are padded to the streamed length, e.g. 48000, so bytes 32000
            // to 47999 must be zero.
            assertArrayEquals(Arrays.copyOf(speech, audio.length), audio);
            List<String> commands = new ArrayList<>();
            for (byte[] frame : device.frames()) {
                commands.add(Arrays.toString(frame));
            }
            assertTrue(commands.indexOf(Arrays.toString(InstructionConstants.startStreamCommand))
                    < commands.indexOf(Arrays.toString(InstructionConstants.stopStreamCommand)));
            // Proves the audio came from the device's stream and not from the phone.
            assertEquals("the phone did not record", 0, microphone.size());
        } finally {
            device.switchOff();
            SpeakerDevice.forgetBtManager();
        }
    }

    @Test
    public void notLoggedInDoesNotListen() {
        // setUp did not log in, so no state, no capture and no Recognize event may follow.
        module.startRecognize();
        AppStart.idle(300);
        assertEquals(List.of(), speechStates());
        assertEquals(0, microphone.size());
        assertNull(avs.event("Recognize"));
    }

    @Test
    public void unknownHostStopsTheCapture() {
        loginAndOpen();
        // A name under .invalid never resolves, so the request fails after capture has begun.
        AvsUtil.getPreferences(activity).edit().putString(LPAVSManager.AVS_ENDPOINT, "http://avs.invalid").commit();
        module.startRecognize();
        assertTrue(await(() -> speechStates().contains("4"), 5000));
        // Only the first state and then "4"; the states for streaming and the reply never come.
        assertEquals(List.of("1", "4"), speechStates());
        AppStart.idle(300);
        // Two samples 300 ms apart: an equal size shows the microphone is no longer read.
        int recorded = microphone.size();
        AppStart.idle(300);
        assertEquals("capture stopped", recorded, microphone.size());
    }
}
