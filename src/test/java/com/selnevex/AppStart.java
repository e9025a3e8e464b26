package com.selnevex;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.WebView;

import com.facebook.react.ScriptPlayer;
import com.facebook.react.bridge.BridgeLog;
import com.selnevex.feedback.FeedbackServer;
import com.zentalia.bluetooth_utils2.BleSpeaker;
import com.zentalia.lpvr.avslib.AvsServer;
import com.zentalia.lpvr.avslib.LPAVSManager;
import com.zentalia.lpvr.avslib.LPAlexaAccount;
import com.zentalia.lpvr.avslib.LoginServer;
import com.zentalia.lpvr.avslib.MediaServer;
import com.zentalia.lpvr.avslib.TokenManager;
import com.zentalia.lpvr.avslib.ZentaLiaAVSConnectionService;
import com.zentalia.lpvr.avslib.avsauthorize.activity.AlexaLoginActivity;
import com.zentalia.lpvr.avslib.avsauthorize.activity.AlexaSplashActivity;
import com.zentalia.lpvr.blelib.ota.FirmwareServer;
import com.zentalia.lpvr.blelib.spp.SpeakerDevice;
import com.zentalia.lpvr.blelib.spp.SpeakerOta;
import com.zentalia.lpvr.iotlib.iot.action.IOTAccountRequestManager;
import com.zentalia.lpvr.iotlib.iot.action.IOTAccountServer;
import com.zentalia.lpvr.utils.AvsUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start, not a test. Run it as
 * <pre>mvn -q test -Dtest=AppStart -Dscript=scripts/example.txt</pre>
 * Robolectric starts MainApplication; the permissions that the manifest requests are granted as a
 * user tapping Allow would; MainActivity starts, and with it every native module; then the script
 * given by -Dscript (none: nothing is played) plays the JS bundle's part, one module call a line
 * (see ScriptPlayer). Each callback prints as {@code Module.method -> [args]}, each event as
 * {@code event NAME payload}. The Login with Amazon stand-in runs on loopback, and when the app
 * opens its Alexa sign-in screens the user signs in (see signIn).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class AppStart {

    /**
     * Lets the app run for ms milliseconds: the main looper's clock moves on in 10 ms steps while
     * the other threads get the same time for real.
     */
    static void idle(long ms) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Time passes in whole 10 ms steps, rounded up. For example, ms 25 runs three steps, which
        // is 30 ms of clock.
        for (long done = 0; done < ms; done += 10) {
            looper.idleFor(Duration.ofMillis(10));
            try {
                // The real sleep lets work on other threads keep pace with the main looper's moved
                // clock.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // The interrupt flag is restored and the wait ends early, without the final idle.
                Thread.currentThread().interrupt();
                return;
            }
        }
        // Runs what is due now, including tasks posted during the last sleep.
        looper.idle();
    }

    /**
     * Starts the Login with Amazon stand-in on loopback and points the app's login hosts at it.
     */
    static LoginServer startLoginServer() throws IOException {
        LoginServer server = new LoginServer();
        server.start();
        // All three login hosts get the same base URL. Only reads made after this call see it.
        for (String property : new String[]{TokenManager.LWA_URL_PROPERTY, LPAlexaAccount.LOGIN_PAGE_URL_PROPERTY,
                LPAlexaAccount.SPLASH_PAGE_URL_PROPERTY}) {
            System.setProperty(property, server.getBaseUrl());
        }
        return server;
    }

    /**
     * Acts as the user at the Alexa sign-in screens that the app has opened (Robolectric's WebView
     * loads no page): taps "Set up Alexa" on the splash page, then submits the sign-in page with
     * decision "allow" or "deny" and hands its redirect to the login screen's WebViewClient, as the
     * WebView would. With decision null the page is left open. Returns the login screen's WebView,
     * or null when no sign-in screen was opened.
     */
    static WebView signIn(String decision) throws IOException {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent intent = app.peekNextStartedActivity();
        // The splash screen is handled only when it is the next started activity. Otherwise the
        // login screen may come next directly.
        if (intent != null && new ComponentName(RuntimeEnvironment.getApplication(), AlexaSplashActivity.class).equals(intent.getComponent())) {
            // Taking the intent off the queue lets the next peek see what the splash screen itself
            // starts.
            app.getNextStartedActivity();
            WebView splash = Robolectric.buildActivity(AlexaSplashActivity.class, intent).setup().get()
                    .findViewById(com.zentalia.lpvr.R.id.splash_webView);
            ((AlexaSplashActivity.WebAppInterface) shadowOf(splash).getJavascriptInterface("AlexaSplashScreen")).setUpAlexa("{}");
            intent = app.peekNextStartedActivity();
        }
        // Any other next activity is left queued and no sign-in takes place.
        if (intent == null || !new ComponentName(RuntimeEnvironment.getApplication(), AlexaLoginActivity.class).equals(intent.getComponent())) {
            return null;
        }
        app.getNextStartedActivity();
        WebView page = Robolectric.buildActivity(AlexaLoginActivity.class, intent).setup().get()
                .findViewById(com.zentalia.lpvr.R.id.id_webView);
        if (decision != null) {
            // The decision is appended with &, so the last loaded URL must already carry a query
            // string.
            Request submit = new Request.Builder().url(shadowOf(page).getLastLoadedUrl() + "&decision=" + decision).build();
            // Redirects are not followed, so the Location header can be handed to the
            // WebViewClient as the WebView would hand it.
            try (Response response = new OkHttpClient.Builder().followRedirects(false).build().newCall(submit).execute()) {
                shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, response.header("Location"));
            }
        }
        return page;
    }

    /**
     * Starts the firmware service stand-in on loopback with version 1.1 of the project "speaker"
     * (main firmware 1.1, DSP 1.1: made up here) and points the app's OTA check at it.
     */
    static FirmwareServer startFirmwareServer() throws IOException {
        FirmwareServer server = new FirmwareServer(Files.createTempDirectory("firmware").toFile());
        server.start();
        Map<String, byte[]> files = new LinkedHashMap<>();
        files.put("speaker_fw.bin", new byte[20004]);
        files.put("speaker_cxdish_pack.bin", new byte[4096]);
        // Seeding with the file's length gives each file the same bytes on every run.
        for (byte[] file : files.values()) {
            new Random(file.length).nextBytes(file);
        }
        server.publish("speaker", "1.1", "1.0", "1.1", "Version 1.1", files);
        System.setProperty("lpvr.ota.check.url", server.getCheckUrl());
        return server;
    }

    /**
     * Puts version 1.0.1 of the BLE speaker's project "P1" on the firmware service (made up here: an
     * Actions .OTA file for the speaker's module and a JieLi .bfu file) and points the check at it.
     */
    static void publishBleFirmware(FirmwareServer server) throws IOException {
        // 16 header bytes plus 1000 body bytes, 1016 in all.
        byte[] ota = new byte[16 + 1000];
        byte[] bfu = new byte[400];
        new Random(ota.length).nextBytes(ota);
        new Random(bfu.length).nextBytes(bfu);
        // The header holds the module name, padded with zero bytes or cut to 16 bytes.
        System.arraycopy(Arrays.copyOf(BleSpeaker.MODULE.getBytes(), 16), 0, ota, 0, 16);
        Map<String, byte[]> files = new LinkedHashMap<>();
        files.put("speaker.OTA", ota);
        files.put("speaker.bfu", bfu);
        server.publish("P1", "1.0.1", "1.0.1", "1.0.0", "Version 1.0.1", files);
        System.setProperty("oontz.ota.check.url", server.getCheckUrl());
    }

    @Test
    public void start() throws Exception {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        // requestedPermissions is null when the manifest requests none.
        if (info.requestedPermissions != null) {
            shadowOf(app).grantPermissions(info.requestedPermissions);
        }
        // This is set before any module exists, so every callback and event is printed.
        BridgeLog.setOut(System.out);
        // the Bluetooth speaker, paired and connected for audio, for the app to find and connect
        SpeakerDevice speaker = new SpeakerDevice("Speaker", "00:11:22:33:44:55").switchOn();
        // it takes firmware updates; the firmware service on loopback offers version 1.1 of its project
        speaker.addFrameHandler(new SpeakerOta(1024 * 1024, 512));
        FirmwareServer firmware = startFirmwareServer();
        // the BLE speaker, on; version 1.0.1 of its project is on the firmware service
        new BleSpeaker("A0:B1:C2:D3:E4:01", "BLE Speaker").powerOn();
        publishBleFirmware(firmware);
        // the log server that feedback uploads go to
        AvsUtil.getPreferences(app).edit().putString("feedback_url", new FeedbackServer().start()).commit();
        // Alexa Voice Service on loopback, the endpoint setting pointed at it; the phone microphone
        // hears one second of speech each time it opens, and a spoken reply plays for a second
        AvsServer avs = new AvsServer().start().log(System.out);
        AvsUtil.getPreferences(app).edit().putString(LPAVSManager.AVS_ENDPOINT, avs.url()).commit();
        PhoneMicrophone.speakToEachRecording();
        // Every media source reports a 1000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // the music services' media hosts on loopback, with two short songs; "${media}" in a script
        // line stands for their URL
        MediaServer media = new MediaServer();
        media.start();
        media.put("/song-1.wav", MediaServer.wav(3000));
        media.put("/song-2.wav", MediaServer.wav(1000));
        // the AVS connection service the app has started (Robolectric creates no started service)
        Robolectric.buildService(ZentaLiaAVSConnectionService.class).create().startCommand(0, 1);
        // the MQTT broker of the certification test on loopback, paho's MqttService bound, and the
        // app's broker setting (test_ip) pointed at it
        MqttLoopback broker = new MqttLoopback().start().log(System.out);
        MqttLoopback.bindMqttService(app);
        // This points at the broker started above.
        AvsUtil.getPreferences(app).edit().putString(LPAutoTestManagerRN.TEST_IP, "127.0.0.1").commit();
        // the IoT account service on loopback, giving a registered phone the broker above
        IOTAccountServer iot = new IOTAccountServer("tcp://127.0.0.1:1883");
        iot.start();
        // Like the OTA check URLs, this is set before MainActivity is built.
        System.setProperty(IOTAccountRequestManager.BASE_URL_PROPERTY, iot.getBaseUrl());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String script = System.getProperty("script");
        // The login server starts after MainActivity is built, so its properties reach only reads
        // made from here on.
        LoginServer loginServer = startLoginServer();
        if (script != null) {
            // the user signs in whenever the app opens its Alexa sign-in screens
            ScriptPlayer player = new ScriptPlayer(activity.getReactContext(), ms -> {
                try {
                    // Before each wait, a sign-in screen that the last call opened is answered
                    // with allow. With none open, only the wait runs.
                    signIn("allow");
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
                idle(ms);
            });
            for (String line : Files.readAllLines(Paths.get(script), StandardCharsets.UTF_8)) {
                // The placeholder is replaced on every line, including avs push lines.
                line = line.replace("${media}", media.url());
                // "avs push DIRECTIVE": AVS sends the directive down the open downchannel
                if (line.startsWith("avs push ")) {
                    // 9 is the length of "avs push ", so the rest of the line is the directive.
                    System.out.println("avs push -> " + avs.push(line.substring(9)));
                    // A short wait lets the app handle the directive before the next line.
                    idle(100);
                } else {
                    player.play(line);
                }
            }
        }
        loginServer.stop();
        media.stop();
        broker.stop();
        iot.stop();
        firmware.stop();
    }
}
