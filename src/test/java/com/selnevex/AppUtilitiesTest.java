/*
 * Drives MainActivity's native modules and lifecycle under Robolectric. Each test gets a fresh
 * activity and ScriptPlayer from start, plays JS-style calls, and reads the results from
 * BridgeLog, from Robolectric's records of started activities, broadcasts and stopped services, or
 * from SDK singletons.
 */
package com.selnevex;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.os.Looper;
import android.view.KeyEvent;

import com.facebook.react.ScriptPlayer;
import com.facebook.react.bridge.BridgeLog;
import com.zentalia.lpvr.avslib.LPAVSManager;
import com.zentalia.lpvr.avslib.ZentaLiaAVSConnectionService;
import com.zentalia.lpvr.utils.LocationUtil;

import java.security.Permission;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPackageManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The app utilities JS calls, the activity's own key and configuration events, and text measuring. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class AppUtilitiesTest {
    private MainActivity activity;
    private ScriptPlayer player;
    private Application app;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        app = RuntimeEnvironment.getApplication();
        player = new ScriptPlayer(activity.getReactContext(), AppStart::idle);
        // Clearing here lets each test index its log lines from zero, as the version check does
        // with get(2).
        BridgeLog.clear();
    }

    @Test
    public void alexaAppVersionSettingsAndDebugSwitch() throws Exception {
        // With no Alexa app installed, the check logs false and skipAlexaApp opens the store page
        // for it instead.
        player.play("LPAVSManagerRN.hasInstalledAlexa()");
        player.play("LPAVSManagerRN.skipAlexaApp()");
        assertEquals("https://play.google.com/store/apps/details?id=com.amazon.dee.app",
                shadowOf(app).getNextStartedActivity().getDataString());

        // The Alexa app is registered with a MAIN/LAUNCHER filter so a launch intent for its
        // package resolves; after that the same two calls log true and start that package.
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        ComponentName alexa = new ComponentName("com.amazon.dee.app", "com.amazon.dee.app.Main");
        pm.addActivityIfNotPresent(alexa);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(alexa, launcher);
        player.play("LPAVSManagerRN.hasInstalledAlexa()");
        player.play("LPAVSManagerRN.skipAlexaApp()");
        assertEquals("com.amazon.dee.app", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        // skipAlexaApp logs no callback, so the log holds exactly the two hasInstalledAlexa lines.
        assertEquals("[LPAVSManagerRN.hasInstalledAlexa -> [false], LPAVSManagerRN.hasInstalledAlexa -> [true]]",
                BridgeLog.lines().toString());

        player.play("LPAVSManagerRN.getVersion()");
        // getVersion's line is the third, after the two checks above.
        assertEquals("LPAVSManagerRN.getVersion -> [\"1.0\"]", BridgeLog.lines().get(2));
        player.play("LPAVSManagerRN.openAppSetting()");
        Intent settings = shadowOf(app).getNextStartedActivity();
        // openAppSetting starts a screen whose data is a package: URI naming this app.
        assertEquals("package:" + app.getPackageName(), settings.getDataString());

        // switchDebug flips the SDK singleton's flag on each call, so two calls restore whatever
        // value earlier tests left.
        boolean debug = LPAVSManager.getInstance().isSwitchDebug();
        player.play("LPAVSManagerRN.switchDebug()");
        assertNotEquals(debug, LPAVSManager.getInstance().isSwitchDebug());
        player.play("LPAVSManagerRN.switchDebug()");
        assertEquals(debug, LPAVSManager.getInstance().isSwitchDebug());
    }

    @Test
    public void backKeyGoesHomeAndAConfigurationChangeIsBroadcast() {
        // The back key is consumed (true) and starts a HOME-category intent.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));

        Configuration config = new Configuration(activity.getResources().getConfiguration());
        config.orientation = Configuration.ORIENTATION_LANDSCAPE;
        activity.onConfigurationChanged(config);
        // The last broadcast sent is the one the configuration change caused; it carries the new
        // Configuration under newConfig.
        Intent broadcast = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("onConfigurationChanged", broadcast.getAction());
        assertEquals(Configuration.ORIENTATION_LANDSCAPE, ((Configuration) broadcast.getParcelableExtra("newConfig")).orientation);

        // location providers switched before JS has asked for the permissions: heard, no crash
        app.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        // Running the main looper delivers the broadcast; the test passes as long as nothing
        // throws.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void destroyStopsTheAvsServiceAndEndsTheProcess() {
        SecurityManager previous = System.getSecurityManager();
        // This manager allows everything but turns System.exit into an exception, so onDestroy's
        // exit can be seen without ending the JVM; the previous manager is restored in finally.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            activity.onDestroy();
            fail("the process should end");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            System.setSecurityManager(previous);
        }
        // The AVS connection service was stopped before the exit call, since Robolectric recorded
        // the stop even though onDestroy ended by throwing.
        assertEquals(ZentaLiaAVSConnectionService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    /**
     * Location is started before the permission is granted, then switched off; granting the
     * permission later starts nothing.
     */
    @Test
    public void locationSwitchedOffStaysOffWhenThePermissionComesLater() {
        // Location starts while fine location is denied, then is switched off; once the permission
        // is granted, nothing may register.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationUtil location = new LocationUtil(app);
        location.startGPS();
        shadowOf(Looper.getMainLooper()).idle();
        location.switchGeoLocation(false);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Three seconds of main-looper time let any pending work run before the check that no
        // listener was registered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        assertTrue(shadowOf(manager).getLocationUpdateListeners().isEmpty());
        location.switchGeoLocation(true);
        shadowOf(Looper.getMainLooper()).idle();
        // Switching on with the permission held registers two update listeners with the
        // LocationManager.
        assertEquals(2, shadowOf(manager).getLocationUpdateListeners().size());
    }

    @Test
    public void measuresTextThroughItsPromise() throws Exception {
        // Two texts in one options object, so widths and heights each come back as an array of two
        // numbers.
        String options = "{\"width\":100,\"height\":20,\"texts\":[\"Alexa\",\"a much longer line of text\"],\"fontSize\":14,\"fontFamily\":\"sans-serif\",\"fontWeight\":\"bold\"}";
        player.play("RNMeasureText.widths(" + options + ")");
        player.play("RNMeasureText.heights(" + options + ")");
        player.play("RNMeasureText.measure(" + options + ")");
        assertTrue(BridgeLog.lines().get(0).matches("RNMeasureText.widths -> \\[\\[[0-9.]+,[0-9.]+\\]\\]"));
        assertTrue(BridgeLog.lines().get(1).matches("RNMeasureText.heights -> \\[\\[[0-9.]+,[0-9.]+\\]\\]"));
        // Both "RNMeasureText.heights " and "RNMeasureText.measure " are 22 characters, so each
        // substring starts at "->" and the check shows measure returning the same array as
        // heights.
        assertEquals(BridgeLog.lines().get(1).substring(22), BridgeLog.lines().get(2).substring(22));
    }
}
