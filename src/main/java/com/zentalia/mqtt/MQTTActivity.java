/*
 * Provides a manual MQTT test screen. onCreate connects to the broker named by the "test_ip"
 * preference, on port 1883, with a fixed control topic. Incoming request messages are appended to
 * the text view and their topic is remembered. The button publishes a fixed JSON reply to that
 * topic plus "/response", and onDestroy disconnects the presenter.
 */
package com.zentalia.mqtt;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zentalia.lpvr.utils.AvsUtil;
import com.zentalia.mqtt.config.MqttConfig;
import com.zentalia.mqtt.presenter.MqttCallback;
import com.zentalia.mqtt.presenter.MqttPresenter;

public class MQTTActivity extends Activity implements MqttCallback {

    private Button button;
    private MqttPresenter presenter;
    private TextView textView;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R$layout.mqtt_layout);

        textView = (TextView) findViewById(R$id.text);
        button = (Button) findViewById(R$id.button);

        // The host is read only here, so a later change to the preference needs a new activity
        // instance.
        MqttConfig config = new MqttConfig(AvsUtil.getPreferences(this).getString("test_ip", "203.0.113.209"), 1883,
                        "zentalia/unittest/global");
        presenter = new MqttPresenter(getApplicationContext(), config, this);

        presenter.connect();

        button.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Until the first message arrives, topic is empty and clicks send nothing.
                if(!TextUtils.isEmpty(topic)){
                    String response = "{\n" +
                                    "  \"tid\": 1,\n" +
                                    "  \"cid\": \"NMF26X.C7100ZCU1ARG16710086789243\",\n" +
                                    "  \"data\": {\n" +
                                    "    \"duartion\": 3.1,\n" +
                                    "    \"result\": false\n" +
                                    "  }\n" +
                                    "}";
                    // publish can still drop the reply without error if the client is disconnected
                    // or there is no network.
                    presenter.publish(topic + "/response", response);
                }
            }
        });
    }

    @Override protected void onDestroy() {
        if (presenter != null) {
            presenter.disconnect();
        }
        super.onDestroy();
    }

    @Override public void onFailure(Throwable throwable) {
        android.util.Log.i("MQTTActivity",
                        "onFailure:" + throwable.getLocalizedMessage());
    }

    @Override public void onConnectSuccess(boolean isReconnect) {
        android.util.Log.i("MQTTActivity",
                        "onSuccess   reconnect: " + isReconnect);
        // Runs for the first connection and again for each automatic reconnect.
        textView.append("连接成功"+"\r\n\r\n");
    }

    /**
     * Starts empty and holds the latest topic, which MqttPresenter has already stripped of
     * "/request".
     */
    String topic = "";
    @Override public void onMessageArrived(String topic, String message) {
        android.util.Log.i("MQTTActivity",
                        "messageArrived:" + topic + "     " + message);
        this.topic = topic;
        textView.append(message+"\r\n\r\n");
    }

    @Override public void onConnectionLost(Throwable throwable) {
        android.util.Log.i("MQTTActivity",
                        "connectionLost:" + throwable.getLocalizedMessage());
    }
}
