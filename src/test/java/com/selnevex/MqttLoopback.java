package com.selnevex;

import android.app.Application;
import android.content.Intent;

import org.eclipse.paho.android.service.MqttService;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.robolectric.Robolectric;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.LongConsumer;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptSubscribeMessage;

import static org.robolectric.Shadows.shadowOf;

/**
 * Set-up of the MQTT jobs for the start command and the tests (not a stand-in): a real broker,
 * moquette, on 127.0.0.1:1883 (the port is fixed in the code: MqttConfig(host, 1883, ...)), which
 * records the topics its clients subscribe; paho's MqttService bound the way Android binds it for
 * MqttAndroidClient; and for the tests the certification rig's part, a plain paho client.
 */
public class MqttLoopback extends AbstractInterceptHandler {

    /**
     * Every test gets its own broker. stop() must run before the next start(), because port 1883
     * is fixed.
     */
    private final Server broker = new Server();
    /**
     * The broker thread adds topics while announce() reads them on the test thread, hence the
     * copy-on-write list. Repeated subscriptions stay as duplicates.
     */
    private final List<String> subscribed = new CopyOnWriteArrayList<>();
    private MqttClient rig;
    private PrintStream out;
    /** What the rig read on its response topic. */
    public final BlockingQueue<String> responses = new LinkedBlockingQueue<>();

    public MqttLoopback start() throws IOException {
        Properties config = new Properties();
        config.setProperty("host", "127.0.0.1");
        config.setProperty("port", "1883");
        // Only the TCP listener on 1883 is opened.
        config.setProperty("websocket_port", "disabled");
        config.setProperty("persistence_enabled", "false");
        config.setProperty("telemetry_enabled", "false");
        config.setProperty("allow_anonymous", "true");
        // This handler is the only interceptor, so onSubscribe sees every subscription from the
        // phone.
        broker.startServer(new MemoryConfig(config), Collections.singletonList(this));
        return this;
    }

    /** Prints each subscription as {@code mqtt subscribe TOPIC} to out. */
    public MqttLoopback log(PrintStream out) {
        this.out = out;
        return this;
    }

    public void stop() throws MqttException {
        // rig exists only after announce(). Without that call, stop() only stops the broker.
        if (rig != null) {
            rig.disconnect();
            rig.close();
        }
        broker.stopServer();
    }

    /**
     * The rig announces test uuid to the phone clientId on the global topic (again every 200 ms, as
     * a phone may not listen yet) and reads uuid/response; true once the phone follows
     * uuid/request. idle lets the app run meanwhile.
     */
    public boolean announce(String clientId, String uuid, LongConsumer idle) throws MqttException {
        rig = new MqttClient("tcp://127.0.0.1:1883", "rig", new MemoryPersistence());
        rig.connect();
        // Subscribe before the first announcement, so a response sent as soon as the phone follows
        // is not lost.
        rig.subscribe(uuid + "/response", 1, (topic, message) -> responses.add(new String(message.getPayload(), StandardCharsets.UTF_8)));
        // The 10000 ms budget is counted from the idle calls, not a clock: at most 50 rounds of
        // 200 ms.
        for (long waited = 0; waited < 10000; waited += 200) {
            if (subscribed.contains(uuid + "/request")) {
                return true;
            }
            // Messages are published unretained, so an announcement sent before the phone
            // subscribes to the global topic would be dropped.
            if (subscribed.contains("zentalia/unittest/global")) {
                // clientId comes second in the list, so the phone must search the list, not just
                // read the first entry. For clientId "p1" and uuid "u" the payload is
                // {"client":["other","p1"],"topic":"u"}.
                publish("zentalia/unittest/global", "{\"client\":[\"other\",\"" + clientId + "\"],\"topic\":\"" + uuid + "\"}");
            }
            idle.accept(200);
        }
        return false;
    }

    /**
     * Works only after announce(), which creates rig.
     */
    public void publish(String topic, String message) throws MqttException {
        rig.publish(topic, message.getBytes(StandardCharsets.UTF_8), 1, false);
    }

    /**
     * The next response the rig reads within timeoutMs, or null; idle lets the app run meanwhile.
     */
    public String awaitResponse(long timeoutMs, LongConsumer idle) {
        // Stops as soon as anything has arrived. With timeoutMs 0 it polls once without idling.
        for (long waited = 0; waited < timeoutMs && responses.isEmpty(); waited += 10) {
            idle.accept(10);
        }
        return responses.poll();
    }

    @Override
    public void onSubscribe(InterceptSubscribeMessage message) {
        subscribed.add(message.getTopicFilter());
        if (out != null) {
            out.println("mqtt subscribe " + message.getTopicFilter());
        }
    }

    @Override
    public String getID() {
        return "MqttLoopback";
    }

    @Override
    public void onSessionLoopError(Throwable error) {
    }

    /**
     * What bindService does on a device: creates MqttService and hands its binder to the
     * MqttAndroidClient that binds it.
     */
    public static void bindMqttService(Application app) {
        Intent intent = new Intent().setClassName(app, MqttService.class.getName());
        // setupService also runs the service's onCreate before onBind hands out its binder.
        MqttService service = Robolectric.setupService(MqttService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
    }
}
