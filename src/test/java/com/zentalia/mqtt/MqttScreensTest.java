package com.zentalia.mqtt;

import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.selnevex.LPAutoTestManagerRN;
import com.selnevex.MainApplication;
import com.selnevex.MqttLoopback;
import com.zentalia.lpvr.utils.AvsUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The two MQTT screens: MQTTActivity against a real broker on loopback (the test plays the rig),
 * UniqueIdentifierActivity showing this phone's id.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class MqttScreensTest {

    /** Lets the app run for ms milliseconds (main looper clock and real time). */
    private static void idle(long ms) {
        // Steps in 10 ms slices so the main looper clock and background threads (through a real
        // sleep) move on together; ms is rounded up to a multiple of 10, and 0 or less runs
        // nothing.
        for (long done = 0; done < ms; done += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early.
                return;
            }
        }
    }

    @Test
    public void mqttActivityShowsEachMessageAndItsButtonRepliesToTheLastTopic() throws Exception {
        MqttLoopback broker = new MqttLoopback().start();
        ActivityController<MQTTActivity> screen = null;
        try {
            // Sets test_ip to loopback, where the broker listens, before the service is bound and
            // the screen is built.
            AvsUtil.getPreferences(RuntimeEnvironment.getApplication()).edit().putString("test_ip", "127.0.0.1").commit();
            MqttLoopback.bindMqttService(RuntimeEnvironment.getApplication());
            screen = Robolectric.buildActivity(MQTTActivity.class).setup();
            // The announcement must succeed before publishing; idle is passed in so the app keeps
            // running while announce waits.
            assertTrue(broker.announce(LPAutoTestManagerRN.getPhoneID(), "u2", MqttScreensTest::idle));
            broker.publish("u2/request", "{\"name\":\"hello\"}");
            TextView text = screen.get().findViewById(R$id.text);
            // Polls up to 500 times at 10 ms, about 5 s of app time, until the message shows.
            for (int i = 0; i < 500 && !text.getText().toString().contains("hello"); i++) {
                idle(10);
            }
            // The view holds the connection line and then the message, each followed by two CRLF
            // pairs.
            assertEquals("连接成功\r\n\r\n{\"name\":\"hello\"}\r\n\r\n", text.getText().toString());
            screen.get().findViewById(R$id.button).performClick();
            // The click's reply arrives through the broker within 5000 ms; passing the reply as
            // the assertion message shows the text that was received if the check fails.
            String reply = broker.awaitResponse(5000, MqttScreensTest::idle);
            assertTrue(reply, reply.contains("\"tid\": 1"));
        } finally {
            // The activity and the broker are torn down even when an assertion above fails.
            if (screen != null) {
                screen.pause().stop().destroy();
            }
            broker.stop();
        }
    }

    @Test
    public void uniqueIdentifierActivityShowsThisPhonesId() {
        UniqueIdentifierActivity screen = Robolectric.buildActivity(UniqueIdentifierActivity.class).setup().get();
        // The click must fill et_unique with this phone's id.
        screen.findViewById(R$id.button).performClick();
        assertEquals(LPAutoTestManagerRN.getPhoneID(), ((EditText) screen.findViewById(R$id.et_unique)).getText().toString());
    }
}
