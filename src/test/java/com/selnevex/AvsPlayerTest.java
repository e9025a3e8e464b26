/*
 * Tests the AVS audio path under Robolectric. A local AvsServer pushes AudioPlayer,
 * SpeechSynthesizer, Speaker, Alerts and template directives, and a MediaServer serves the WAV,
 * playlist and broken files the Play directives point at. The tests check the order of the events
 * the server records, the state lines on BridgeLog and what the LPAVSPlayerRN module's callbacks
 * return. setUp reuses AvsConnectionTest's startApp and login, waits for the downchannel, then
 * idles long enough for the audio to be handed back before any music starts. events() flattens
 * each event to "Name token", which lets a test filter by token and compare order with indexOf.
 */
package com.selnevex;

import android.content.Context;
import android.media.AudioManager;

import com.facebook.react.bridge.BridgeLog;
import com.facebook.react.bridge.Callback;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zentalia.lpvr.avslib.AvsServer;
import com.zentalia.lpvr.avslib.LPAVSManager;
import com.zentalia.lpvr.avslib.MediaServer;
import com.zentalia.lpvr.utils.AvsUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.function.Consumer;

import static com.selnevex.AvsConnectionTest.await;
import static com.selnevex.AvsConnectionTest.directive;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The AVS player against the AVS stand-in and the media stand-in: speech, music streams on
 * ExoPlayer, the queue and its directives, volume, alerts and the player module.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class AvsPlayerTest {
    private AvsServer avs;
    private MediaServer media;
    private MainActivity activity;
    private LPAVSPlayerRN module;

    @Before
    public void setUp() throws Exception {
        avs = new AvsServer().start();
        media = new MediaServer();
        media.start();
        // No permission is denied here, unlike the connection test.
        activity = AvsConnectionTest.startApp(avs);
        module = (LPAVSPlayerRN) activity.getReactContext().getNativeModule("LPAVSPlayerRN");
        // Speech and alert sounds play for 500 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        AvsConnectionTest.login("token-p");
        assertTrue(await(() -> avs.isDownchannelOpen() && avs.pings() > 0, 5000));
        // Online, the calling agent registers, and 500 ms later LPAVSCommsManager gives the audio
        // back (as after a call): that passes before the music starts.
        AppStart.idle(600);
    }

    @After
    public void tearDown() {
        LPAVSManager.getInstance().getAccount().logOut();
        avs.stop();
        media.stop();
    }

    /**
     * A Play of url with the token as its stream token, reporting progress after 300 ms and every 400 ms.
     */
    private static String play(String token, String behavior, String url) {
        // The audioItemId is "id-" plus the token, which is what RenderPlayerInfo uses to match
        // its metadata. For a 1000 ms stream this gives a delay report at 300 ms and interval
        // reports at 400 and 800 ms.
        return directive("AudioPlayer", "Play", "{\"playBehavior\":\"" + behavior + "\",\"audioItem\":{\"audioItemId\":\"id-"
                + token + "\",\"stream\":{\"url\":\"" + url + "\",\"token\":\"" + token + "\",\"offsetInMilliseconds\":0,"
                + "\"progressReport\":{\"progressReportDelayInMilliseconds\":300,\"progressReportIntervalInMilliseconds\":400}}}}");
    }

    private static String speak(String token) {
        // The cid URL names an audio part by the token; each push of this directive passes the WAV
        // bytes that part carries.
        return directive("SpeechSynthesizer", "Speak", "{\"url\":\"cid:" + token + "\",\"format\":\"AUDIO_MPEG\",\"token\":\"" + token + "\"}");
    }

    /**
     * AVS's events so far as "Name token" (the payload token, when there is one).
     */
    private List<String> events() {
        List<String> names = new ArrayList<>();
        for (AvsServer.Event event : avs.events()) {
            // getAsJsonObject returns null when there is no payload member, so events without a
            // payload keep their bare name.
            JsonObject payload = JsonParser.parseString(event.json).getAsJsonObject().getAsJsonObject("event").getAsJsonObject("payload");
            // For example "PlaybackStarted song-1", but "PlaybackQueueCleared" when the payload
            // has no token.
            names.add(payload != null && payload.has("token") ? event.name + " " + payload.get("token").getAsString() : event.name);
        }
        return names;
    }

    private boolean sent(String event) {
        // Polls up to 5 s for an exact "Name token" entry.
        return await(() -> events().contains(event), 5000);
    }

    private JsonObject payload(String name) {
        // Throws a NullPointerException if no event of that name was recorded.
        return JsonParser.parseString(avs.event(name).json).getAsJsonObject().getAsJsonObject("event").getAsJsonObject("payload");
    }

    /**
     * What a module method gives its callback.
     */
    private static Object answer(Consumer<Callback> method) {
        // A one-element array holds the arguments because a lambda cannot assign a local variable.
        Object[][] got = new Object[1][];
        method.accept(args -> got[0] = args);
        // Returns the callback's first argument; a method that answers later than its own return
        // leaves got[0] null and throws here.
        return got[0][0];
    }

    private boolean playing(String token) {
        // A PlaybackStarted event alone is not enough: the position must also move past 0, so the
        // stream is really playing.
        return sent("PlaybackStarted " + token) && await(() -> (int) answer(module::getCurrentTime) > 0, 5000);
    }

    @Test
    public void playDirectiveStartsReportsAndFinishesThenTheQueuedOne() {
        avs.push(play("song-1", "REPLACE_ALL", media.put("/song-1.wav", MediaServer.wav(1000))));
        assertTrue(playing("song-1"));
        // ENQUEUE puts song-2 behind the playing song instead of replacing it.
        avs.push(play("song-2", "ENQUEUE", media.put("/song-2.wav", MediaServer.wav(500))));
        assertTrue(events().toString(), sent("PlaybackFinished song-2"));
        List<String> song1 = new ArrayList<>(events());
        // Keeps only song-1's events so the events of song-2 cannot change the list compared
        // below.
        song1.removeIf(e -> !e.endsWith(" song-1"));
        // For 1000 ms of audio: one delay report at 300 ms and two interval reports at 400 and 800
        // ms, between start and finish.
        assertEquals(List.of("PlaybackStarted song-1", "PlaybackNearlyFinished song-1", "ProgressReportDelayElapsed song-1",
                "ProgressReportIntervalElapsed song-1", "ProgressReportIntervalElapsed song-1", "PlaybackFinished song-1"), song1);
        // The queued stream starts only after the first one finished.
        assertTrue(events().indexOf("PlaybackFinished song-1") < events().indexOf("PlaybackStarted song-2"));
        // JS heard the states.
        assertTrue(BridgeLog.lines().toString(), BridgeLog.lines().containsAll(List.of("event LPVSPlayerStateChangeNotify 1",
                "event LPVSPlayerStateChangeNotify 5")));
        // After the queue runs out the module reports state 5, the last state JS heard.
        assertEquals(5, answer(module::getState));
    }

    @Test
    public void speechPausesMusicAndReportsSpeech() {
        avs.push(play("song-1", "REPLACE_ALL", media.put("/song-1.wav", MediaServer.wav(3000))));
        assertTrue(playing("song-1"));
        // The second argument is the audio for the cid part, 500 ms of WAV.
        avs.push(speak("speech-1"), MediaServer.wav(500));
        assertTrue(events().toString(), sent("PlaybackResumed song-1"));
        // The slice runs from the song's start to its resume, both included.
        List<String> order = events().subList(events().indexOf("PlaybackStarted song-1"), events().indexOf("PlaybackResumed song-1") + 1);
        // Progress and nearly-finished reports depend on timing, so only the focus changes are
        // compared.
        order.removeIf(e -> e.startsWith("Progress") || e.startsWith("PlaybackNearly"));
        assertEquals(List.of("PlaybackStarted song-1", "PlaybackPaused song-1", "SpeechStarted speech-1",
                "SpeechFinished speech-1", "PlaybackResumed song-1"), order);
        assertEquals(1, answer(module::getState));
        assertEquals(true, answer(module::getIsPlaying));
    }

    @Test
    public void expectSpeechListensAfterSpeechWithItsInitiatorAndThePlayerContext() {
        // The user speaks for half a second, then is quiet; the microphone hears it in real time.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // A fixed seed gives the same noise on each run.
            private final Random random = new Random(5);
            private int heard;

            @Override
            public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                try {
                    // Sleeps one millisecond per 32 bytes, so a 3200-byte read takes 100 ms.
                    Thread.sleep(size / 32);
                } catch (InterruptedException e) {
                    // An interrupted read reports 0 bytes.
                    return 0;
                }
                for (int i = offset; i < offset + size; i++) {
                    // The first 16000 bytes are noise, about 500 ms at 32 bytes per ms; every
                    // later byte is 0, which is silence.
                    buffer[i] = heard++ < 16000 ? (byte) random.nextInt() : 0;
                }
                return size;
            }
        });
        avs.push(play("song-1", "REPLACE_ALL", media.put("/song-1.wav", MediaServer.wav(3000))));
        assertTrue(playing("song-1"));
        avs.push(speak("speech-1"), MediaServer.wav(500));
        avs.push(directive("SpeechRecognizer", "ExpectSpeech", "{\"timeoutInMilliseconds\":8000,\"initiator\":{\"type\":\"TAP\","
                + "\"payload\":{\"token\":\"expect-1\"}}}"));
        // 15 s leaves room for the speech, the listening and the end of the utterance.
        assertTrue(await(() -> avs.event("Recognize") != null, 15000));
        // Listening starts only after the speech finished.
        assertTrue(events().indexOf("SpeechFinished speech-1") < events().indexOf("Recognize"));
        String recognize = avs.event("Recognize").json;
        // The initiator from ExpectSpeech is sent back unchanged.
        assertTrue(recognize, recognize.contains("\"initiator\":{\"type\":\"TAP\",\"payload\":{\"token\":\"expect-1\"}}"));
        // The context tells AVS the song is paused for the request.
        assertTrue(recognize, recognize.contains("{\"playerActivity\":\"PAUSED\",\"token\":\"song-1\""));
    }

    @Test
    public void musicGoesOnAfterAVoiceRequestWithoutSpokenReply() {
        avs.push(play("song-1", "REPLACE_ALL", media.put("/song-1.wav", MediaServer.wav(3000))));
        assertTrue(playing("song-1"));
        // AVS can't be reached: the request ends without a reply.
        AvsUtil.getPreferences(activity).edit().putString(LPAVSManager.AVS_ENDPOINT, "http://avs.invalid").commit();
        ((LPAVSManagerRN) activity.getReactContext().getNativeModule("LPAVSManagerRN")).startRecognize();
        // State 3 is what JS hears while the request holds the audio.
        assertNotNull(BridgeLog.await("event LPVSPlayerStateChangeNotify 3", 2000, AppStart::idle));
        // Music must come back on its own within 3 s.
        assertTrue(await(() -> (boolean) answer(module::getIsPlaying), 3000));
        assertEquals(1, answer(module::getState));
    }

    @Test
    public void stopResumeAndClearQueue() {
        String url = media.put("/song-1.wav", MediaServer.wav(3000));
        avs.push(play("song-1", "REPLACE_ALL", url));
        assertTrue(playing("song-1"));
        avs.push(directive("AudioPlayer", "Stop", "{}"));
        assertTrue(sent("PlaybackStopped song-1"));
        // After a Stop the module reports state 2 and keeps its position, checked below.
        assertEquals(2, answer(module::getState));
        int stoppedAt = (int) answer(module::getCurrentTime);
        assertTrue(stoppedAt > 0);

        // A Play of the same stream goes on from where it stopped.
        avs.push(play("song-1", "REPLACE_ALL", url));
        // lastIndexOf finds a second PlaybackStarted that comes after the stop.
        assertTrue(await(() -> events().lastIndexOf("PlaybackStarted song-1") > events().indexOf("PlaybackStopped song-1"), 5000));
        // The resumed stream starts at or after the position where it stopped.
        assertTrue(payload("PlaybackStarted").get("offsetInMilliseconds").getAsLong() >= stoppedAt);
        assertEquals(1, answer(module::getState));

        avs.push(directive("AudioPlayer", "ClearQueue", "{\"clearBehavior\":\"CLEAR_ALL\"}"));
        assertTrue(sent("PlaybackQueueCleared"));
        // ClearQueue with CLEAR_ALL also stops the stream that is playing, after the queue is
        // cleared.
        assertTrue(await(() -> events().lastIndexOf("PlaybackStopped song-1") > events().indexOf("PlaybackQueueCleared"), 5000));
        assertEquals(false, answer(module::getIsPlaying));
    }

    private static long playbackThreads() {
        // Counts live threads named "ExoPlayer:Playback"; each ExoPlayer instance runs one until
        // it is released, so the count shows unreleased players.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("ExoPlayer:Playback")).count();
    }

    @Test
    public void failedUrlFallsBackToTheNextAndNoUrlLeftFails() {
        // Baseline taken before any player is made here.
        long players = playbackThreads();
        // Served as a WAV but holding plain text, so the player cannot decode it.
        String broken = media.put("/broken.wav", "no audio here".getBytes());
        avs.push(play("broken", "REPLACE_ALL", broken));
        assertTrue(events().toString(), sent("PlaybackFailed broken"));
        // The failure event carries an error object.
        assertTrue(payload("PlaybackFailed").toString(), payload("PlaybackFailed").has("error"));
        // The stream that never played stopped at 0, which the next failure reports as the state.
        avs.push(play("broken-2", "REPLACE_ALL", broken));
        assertTrue(events().toString(), sent("PlaybackFailed broken-2"));
        // The offset reported is the 0 at which the broken stream stopped.
        assertEquals(0, payload("PlaybackFailed").getAsJsonObject("currentPlaybackState").get("offsetInMilliseconds").getAsLong());

        // A playlist: its first stream fails, the next one plays; each player is released.
        String good = media.put("/song-1.wav", MediaServer.wav(500));
        // The playlist lists the broken URL first and the good WAV second, one per line.
        avs.push(play("song-1", "REPLACE_ALL", media.put("/list.m3u", (broken + "\n" + good + "\n").getBytes())));
        assertTrue(events().toString(), sent("PlaybackFinished song-1"));
        // A failed entry is not reported when a later entry of the playlist plays.
        assertFalse(events().contains("PlaybackFailed song-1"));
        // Every player made here must be released within 2 s, bringing the thread count back to
        // the baseline.
        assertTrue(await(() -> playbackThreads() <= players, 2000));
    }

    @Test
    public void volumeMuteAndAlertDirectives() {
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // SetVolume sets 30; AdjustVolume adds 20, for 50.
        avs.push(directive("Speaker", "SetVolume", "{\"volume\":30}"));
        avs.push(directive("Speaker", "AdjustVolume", "{\"volume\":20}"));
        // Waits for both changes, one per directive.
        assertTrue(await(() -> avs.events().stream().filter(e -> e.name.equals("VolumeChanged")).count() == 2, 5000));
        assertEquals(50, payload("VolumeChanged").get("volume").getAsInt());
        assertEquals(50, answer(module::getVolume));
        // The AVS volume is a percent of the stream's maximum, rounded; with a maximum of 15 that
        // would be round(7.5) = 8.
        assertEquals(Math.round(50 * max / 100f), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        avs.push(directive("Speaker", "SetMute", "{\"mute\":true}"));
        assertTrue(sent("MuteChanged"));
        assertTrue(payload("MuteChanged").get("muted").getAsBoolean());
        // Muting keeps the volume value of 50.
        assertEquals(50, payload("MuteChanged").get("volume").getAsInt());

        // Two seconds ahead, with the zone offset, in the format the directive's scheduledTime
        // takes.
        String in2s = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(new Date(System.currentTimeMillis() + 2000));
        avs.push(directive("Alerts", "SetAlert", "{\"token\":\"alarm-1\",\"type\":\"ALARM\",\"scheduledTime\":\"" + in2s + "\"}"));
        assertTrue(sent("SetAlertSucceeded alarm-1"));
        // The alert is stored, then goes off once its time comes.
        assertTrue(sent("AlertStarted alarm-1"));
        avs.push(directive("Alerts", "DeleteAlert", "{\"token\":\"alarm-1\"}"));
        assertTrue(sent("DeleteAlertSucceeded alarm-1"));
        // Deleting a sounding alert stops it before the delete succeeds.
        assertTrue(events().indexOf("AlertStopped alarm-1") < events().indexOf("DeleteAlertSucceeded alarm-1"));
        avs.push(directive("Alerts", "DeleteAlert", "{\"token\":\"alarm-1\"}"));
        // The token is already gone, so the second delete fails.
        assertTrue(sent("DeleteAlertFailed alarm-1"));
    }

    @Test
    public void playerModuleCallsActOnThePlayer() {
        // Sent before the Play and with the same audioItemId, so the module pairs this metadata
        // with song-1.
        avs.push(directive("TemplateRuntime", "RenderPlayerInfo", "{\"audioItemId\":\"id-song-1\",\"content\":{\"title\":\"Song One\","
                + "\"titleSubtext1\":\"Artist\",\"header\":\"Stand-in\",\"mediaLengthInMilliseconds\":3000,"
                + "\"art\":{\"sources\":[{\"url\":\"http://127.0.0.1/art.png\"}]},\"provider\":{\"name\":\"Stand-in\"}},"
                + "\"controls\":[{\"type\":\"BUTTON\",\"name\":\"NEXT\",\"enabled\":true,\"selected\":true}]}"));
        avs.push(play("song-1", "REPLACE_ALL", media.put("/song-1.wav", MediaServer.wav(3000))));
        assertTrue(playing("song-1"));
        assertEquals(true, answer(module::getIsPlaying));
        assertEquals(1, answer(module::getState));
        assertEquals(3000, answer(module::getDuration));
        // Takes seconds: 2 moves the position to at least 2000 ms.
        module.setCurrentTime(2);
        assertTrue((int) answer(module::getCurrentTime) >= 2000);

        module.pause();
        // A pause from the module is sent to AVS as a command event.
        assertTrue(sent("PauseCommandIssued"));
        assertEquals(3, answer(module::getState));
        assertEquals(false, answer(module::getIsPlaying));
        AppStart.idle(300);
        int pausedAt = (int) answer(module::getCurrentTime);
        AppStart.idle(300);
        // The position does not move while paused.
        assertEquals(pausedAt, answer(module::getCurrentTime));
        module.play();
        assertTrue(sent("PlayCommandIssued"));
        // Play sends its command and the stream resumes.
        assertTrue(sent("PlaybackResumed song-1"));
        assertEquals(1, answer(module::getState));
        module.next();
        module.previous();
        // Both commands reach AVS; nothing here checks a change of track.
        assertTrue(sent("NextCommandIssued") && sent("PreviousCommandIssued"));

        module.setVolume(40);
        assertTrue(sent("VolumeChanged"));
        // The module reports the volume it was given.
        assertEquals(40, answer(module::getVolume));

        String info = BridgeLog.json(answer(module::getCurrentMusicInfo));
        assertTrue(info, info.contains("\"title\":\"Song One\"") && info.contains("\"url\":\"http://127.0.0.1/art.png\"")
                && info.contains("\"nextEnabled\":true"));
        assertTrue(BridgeLog.lines().toString(), BridgeLog.lines().containsAll(List.of("event LPVSPlayerStateChangeNotify 1",
                "event LPVSPlayerStateChangeNotify 3")));
    }
}
