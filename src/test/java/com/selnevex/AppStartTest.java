/*
 * Starts MainActivity under Robolectric and checks that each listed name resolves to a native
 * module in its React context. It then plays one script call and waits for the callback line that
 * BridgeLog records for it.
 */
package com.selnevex;

import com.facebook.react.ScriptPlayer;
import com.facebook.react.bridge.BridgeLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/**
 * The app starts as the README's start command runs it, every module answers to its name, and a
 * script call reaches its module and returns its callback.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class AppStartTest {

    @Test
    public void startsWithEveryModuleAndAnswersAScriptCall() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (String name : new String[]{"LPAVSManagerRN", "LPAVSPlayerRN", "LPAlexaAccountRN", "LPAVSBTManagerRN",
                "LPAVSOTAManagerRN", "LPAutoTestManagerRN", "LPIoTActionsManagerRN", "FeedBackRNManager",
                "MultipleBleManagerRN", "", "SplashScreen", "RNMeasureText"}) {
            assertNotNull(name, activity.getReactContext().getNativeModule(name));
        }
        // Clearing the log first means the awaited line can only come from the call played next.
        BridgeLog.clear();
        new ScriptPlayer(activity.getReactContext(), AppStart::idle).play("LPAVSManagerRN.getVersion()");
        // await idles through AppStart.idle until a line for that method appears. The expected
        // text shows the version coming back as a one-element argument list.
        assertEquals("LPAVSManagerRN.getVersion -> [\"1.0\"]", BridgeLog.await("LPAVSManagerRN.getVersion", 1000, AppStart::idle));
    }
}
