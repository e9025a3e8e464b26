/*
 * Manages one Paho MqttAndroidClient for a broker described by MqttConfig. connect builds the
 * client lazily and connects with automatic reconnect. On success it subscribes to the config
 * topic, which works as a control channel: a JSON message there whose "client" array lists this
 * process's client ID names a topic, and "topic/request" is then subscribed. Messages on
 * "/request" topics reach the MqttCallback with that suffix removed, and replies go out through
 * publish. After an automatic reconnect, the config topic and the last subscribed topic are
 * subscribed again, and disconnect drops the client so the next connect builds a new one.
 */
package com.zentalia.mqtt.presenter;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

import com.zentalia.mqtt.config.MqttConfig;
import com.zentalia.mqtt.log.IdentifierGenerator;
import com.zentalia.mqtt.log.Logger;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MqttPresenter {
    /**
     * Generated once when the class loads, so every presenter in the process connects with the
     * same ID and filters control messages by it.
     */
    private static String CLIENT_ID = IdentifierGenerator.generate();
    private Context context;
    private MqttAndroidClient client;
    private MqttConfig config;
    private MqttCallback callback;

    /**
     * Set only by a successful subscribe. It is read on reconnect to restore the request topic,
     * and in messageArrived to decide whether to subscribe.
     */
    private String lastSubscribedTopic = "";

    public MqttPresenter(Context context, MqttConfig config,
                    MqttCallback callback) {
        this.context = context;
        this.config = config;
        this.callback = callback;
        Logger.print("MqttPresenter", "clientId: " + CLIENT_ID);
    }

    private String buildServerUri() {
        StringBuilder builder = new StringBuilder();
        if (config != null) {
            builder.append("tcp").append("://")
                            .append(config.getHost()).append(":")
                            .append(config.getPort());
        }
        return builder.toString();
    }

    private void initClient() {
        client = new MqttAndroidClient(context, buildServerUri(),
                        CLIENT_ID);

        // The callback is set before connect, so reconnect, loss and message events are received
        // from the first connection on.
        client.setCallback(new MqttCallbackExtended() {
            @Override public void connectComplete(boolean reconnect, String serverURI){
                Logger.print("MqttPresenter", "connectComplete reconnect:" + reconnect +
                                " | serverURI:" + serverURI);
                // connect's onSuccess listener handles the first connection (reconnect false), so
                // only reconnects resubscribe and notify here.
                if (reconnect) {
                    subscribe(config.getTopic());
                        if(!TextUtils.isEmpty(lastSubscribedTopic)){
                            subscribe(lastSubscribedTopic);
                        }

                    Toast.makeText(context, "MQTT 链接重链", Toast.LENGTH_LONG)
                                    .show();

                    if (callback != null) {
                        callback.onConnectSuccess(reconnect);
                    }
                }
            }

            @Override public void connectionLost(Throwable cause){
                Logger.print("MqttPresenter", "connectionLost:" + cause);
                Toast.makeText(context, "MQTT 链接断开", Toast.LENGTH_LONG).show();
                if (callback != null) {
                    callback.onConnectionLost(cause);
                }
            }

            @Override public void messageArrived(String topic, MqttMessage message){

                // The payload is decoded with the platform default charset.
                String msg = new String(message.getPayload());
                Logger.print("MqttPresenter", "messageArrived---> message:" + msg);

                // The config topic is checked first, so a config topic that contains "/request" is
                // still treated as a control message.
                if (config.getTopic().equals(topic)) {
                    String uuid = parseTopic(msg);
                    // uuid is null when the message is not for this client; "null/request" then
                    // fails to match, and the empty check below skips the subscribe. Example: with
                    // last topic "abc/request", topic "abc" skips and topic "xyz" subscribes
                    // "xyz/request". Nothing is subscribed while lastSubscribedTopic is still
                    // empty.
                    if(!TextUtils.isEmpty(lastSubscribedTopic) && !lastSubscribedTopic.equals(uuid + "/request")){
                        //之前订阅的与现在的不同，订阅新的
                        if(!TextUtils.isEmpty(uuid)){
                            subscribe(uuid + "/request");
                        }
                    }
                } else if (topic.contains("/request")) {
                    //响应需要过滤掉/request
                    String newTopic = topic.replaceAll("/request", "");
                    if (callback != null) {
                        callback.onMessageArrived(newTopic, msg);
                    }
                }
            }

            @Override public void deliveryComplete(IMqttDeliveryToken token){

                // getMessage can throw MqttException, which is only printed.
                try {
                    Logger.print("MqttPresenter", "deliveryComplete" + token.getMessage().toString());
                } catch (MqttException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * 判断当个网络是否可用
     *
     * @return
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                        = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Needs the ACCESS_NETWORK_STATE permission. With no active network it returns false, and
        // connect and publish then do nothing.
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetInfo != null && activeNetInfo.isAvailable()) {
            Logger.print("MqttPresenter", "MQTT当前网络名称：" + activeNetInfo.getTypeName());
            return true;
        } else {
            Logger.print("MqttPresenter", "MQTT 没有可用网络");
            return false;
        }
    }

    public boolean isConnected() {
        if (client != null) {
            return client.isConnected();
        }
        return false;
    }

    /**
     * Returns the "topic" value only when the JSON has a "client" array that contains CLIENT_ID.
     * Invalid JSON, a "client" value that is not an array, no match or no "topic" all give null.
     * Example: a "client" array holding "a" and CLIENT_ID, plus "topic": "t1", returns "t1".
     */
    private String parseTopic(String json) {
        String uuid = null;

        try {
            JSONObject object = new JSONObject(json);
            boolean valid = false;
            //判断该数据是否是给自己的，如果是，就订阅它返回的响应topic
            if (object.has("client")) {
                JSONArray array = object.getJSONArray
                                ("client");
                int length = array.length();
                for (int i = 0; i < length; i++) {
                    String clientId = array.getString(i);
                    if (CLIENT_ID.equals(clientId)) {
                        valid = true;
                        break;
                    }
                }
            }
            if (valid && object.has("topic")) {
                uuid = object.getString("topic");

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return uuid;
    }

    private void subscribe(final String topic) {
        // Does nothing unless client exists and client.isConnected() returns true. lastSubscribedTopic
        // changes only in the success callback, so it lags until the result arrives.
        if (client != null && client.isConnected()) {
            try {
                // Uses QoS 2. The result arrives later in one of the two listener methods, not as
                // a return value.
                client.subscribe(topic, 2, null, new IMqttActionListener() {
                    @Override public void onSuccess(IMqttToken actionToken){
                        Logger.print("MqttPresenter", "subscribe topic:" + topic
                                        + "   onSuccess");
                        lastSubscribedTopic = topic;
                    }

                    @Override public void onFailure(IMqttToken actionToken,
                                                          Throwable e){
                        Logger.print("MqttPresenter", "subscribe topic:" + topic
                                        + "   onFailure:" +
                                        e.getLocalizedMessage());
                    }
                });
            } catch (MqttException e) {
                // Exceptions are logged and not rethrown, so callers cannot see that a subscribe
                // failed.
                e.printStackTrace();
                Logger.print("MqttPresenter", "subscribe topic:" + topic
                                + "   MqttException:" +
                                e.getLocalizedMessage());
            }
        }
    }

    /**
     * 获取设备唯一
     *
     * @return
     */
    public String getClientId() {
        return CLIENT_ID;
    }

    public void disconnect() {
        Logger.print("MqttPresenter", "disConnect");
        try {
            // client is cleared only when disconnect does not throw; otherwise it stays set and
            // connect reuses it.
            if (client != null) {
                client.disconnect();
                // Releases what MqttAndroidClient registered with the Android context.
                client.unregisterResources();
                client = null;
            }
        } catch (MqttException e) {
            e.printStackTrace();
            Logger.print("MqttPresenter", "disConnect MqttException:" +
                            e.getLocalizedMessage());
        }
    }

    /**
     * 发送publish
     *
     * @param topic
     * @param message
     */
    public void publish(String topic, String message) {
        // Silently drops the message when config is incomplete, the client is missing or
        // client.isConnected() is false, or no network is available. The caller gets no error.
        if (config == null || TextUtils.isEmpty(config.getHost())
                        || config.getPort() <= 0 || TextUtils.isEmpty(config.getTopic())
                        || client == null || (!client.isConnected())
                        || !isNetworkAvailable()) {
            return;
        }

        // getBytes uses the platform default charset. With QoS 1 and no retain, the broker
        // delivers at least once and keeps no copy for later subscribers.
        MqttMessage mqttMessage = new MqttMessage(message.getBytes());
        mqttMessage.setQos(1);
        mqttMessage.setRetained(false);
        try {
            // Sending is asynchronous: only immediate errors reach the catch, and deliveryComplete
            // logs the delivery.
            client.publish(topic, mqttMessage);
            Log.i("MqttPresenter", "publish topic = " + topic + " msg = " + message);
        } catch (MqttException e) {
            e.printStackTrace();
            Logger.print("MqttPresenter", "publish MqttException:" + e.getLocalizedMessage());
        }
    }

    /**
     * 只需要去连接，无需自动重连，当断开后，系统已经处理了重连
     */
    public void connect() {
        // An incomplete config makes connect do nothing, without any callback.
        if (config == null || TextUtils.isEmpty(config.getHost())
                        || config.getPort() <= 0 || TextUtils.isEmpty(config.getTopic())) {
            return;
        }

        // The client is built once and reused by later calls until disconnect clears it.
        if (client == null) {
            initClient();
        }

        // When client.isConnected() is already true, this logs and returns without resubscribing.
        if (client.isConnected()) {
            Logger.print("MqttPresenter", "connect   " + client.isConnected());
            return;
        }
        Logger.print("MqttPresenter", "connect");

        // With no network nothing is attempted and no callback fires, so the caller must call
        // connect again later.
        if (client != null && (!client.isConnected())
                        && isNetworkAvailable()) {
            MqttConnectOptions options = new MqttConnectOptions();
            // Automatic reconnect lets the library restore a lost connection, which then arrives
            // as connectComplete with reconnect true. cleanSession false asks the broker to keep
            // the session between connections.
            options.setAutomaticReconnect(true);
            options.setCleanSession(false);
            try {
                client.connect(options, null,  new IMqttActionListener() {

                    @Override public void onSuccess(IMqttToken asyncActionToken){
                        Logger.print("MqttPresenter", "MQTT 连接成功");
                        Toast.makeText(context, "MQTT 连接成功",
                                        Toast.LENGTH_LONG).show();
                        if (callback != null) {
                            // The owner is notified before the config topic subscription is
                            // requested, so that subscription may still be pending when
                            // onConnectSuccess runs.
                            callback.onConnectSuccess(false);
                        }

                        subscribe(config.getTopic());

                    }

                    @Override public void onFailure(IMqttToken asyncActionToken,
                                                          Throwable exception){
                        exception.printStackTrace();
                        Logger.print("MqttPresenter", "MQTT 连接失败:" +
                                        exception.getLocalizedMessage());
                        Toast.makeText(context, "MQTT 连接失败, 请稍后再试",
                                        Toast.LENGTH_LONG).show();
                        if (callback != null) {
                            // A failed first attempt is not retried here; the owner has to call
                            // connect again.
                            callback.onFailure(exception);
                        }
                    }
                });
            } catch (MqttException e) {
                e.printStackTrace();
                Logger.print("MqttPresenter", "connect MqttException:" +
                                e.getLocalizedMessage());
            }
        }
    }

}
