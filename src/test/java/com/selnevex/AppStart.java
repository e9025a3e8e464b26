package com.selnevex;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.facebook.react.ScriptPlayer;
import com.facebook.react.bridge.BridgeLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start, not a test. Run it as
 * <pre>mvn -q test -Dtest=AppStart -Dscript=scripts/example.txt</pre>
 * Robolectric starts MainApplication; the permissions that the manifest requests are granted as a
 * user tapping Allow would; MainActivity starts, and with it every native module; then the script
 * given by -Dscript (none: nothing is played) plays the JS bundle's part, one module call a line
 * (see ScriptPlayer). Each callback prints as {@code Module.method -> [args]}, each event as
 * {@code event NAME payload}.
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
        for (long done = 0; done < ms; done += 10) {
            looper.idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        looper.idle();
    }

    @Test
    public void start() throws Exception {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        if (info.requestedPermissions != null) {
            shadowOf(app).grantPermissions(info.requestedPermissions);
        }
        BridgeLog.setOut(System.out);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String script = System.getProperty("script");
        if (script != null) {
            new ScriptPlayer(activity.getReactContext(), AppStart::idle).playFile(script);
        }
    }
}
