package com.zentalia.lpvr.iotlib.iot.action;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.zentalia.lpvr.iotlib.iot.model.callback.AddDeviceResult;
import com.zentalia.lpvr.iotlib.iot.model.upload.AddDeviceUpload;
import com.zentalia.lpvr.iotlib.okhttp.AmazonX509TrustManager;
import com.zentalia.lpvr.iotlib.okhttp.HttpRequestUtils;
import com.zentalia.lpvr.iotlib.okhttp.OkHttpResponseItem;
import com.zentalia.lpvr.utils.GsonCore;
import com.zentalia.lpvr.utils.ThreadPoolUtil;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import app.log.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * The phone as an AWS IoT thing: registers the device with the IoT account service, which answers
 * with the device's certificate, key and broker endpoint, then keeps one MQTT connection to that
 * broker for the shadow topics. Listener calls come on the main thread.
 */
public class MqttHelper {
    private static final String TAG = "MqttHelper";
    /**
     * The registered device (AddDeviceResult.ResultBean as JSON) in IOTLocalPreference.
     */
    private static final String KEY_DEVICE = "iot_device";
    /**
     * AWS IoT takes MQTT over TLS with the device certificate on this port.
     */
    private static final int TLS_PORT = 8883;

    /**
     * volatile so that the double-checked locking in getInstance never hands out a partly built
     * helper.
     */
    private static volatile MqttHelper instance;

    /**
     * The current connection. Connections are made and closed one after another on worker: every
     * connection uses the thing's client id and the broker drops the older of two, so one still
     * being made when a newer one is asked for is closed before the newer one is made.
     */
    private volatile MqttAsyncClient client;
    /**
     * A single thread, so a close queued by disconnect runs before any connect queued after it.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * One listener a topic: subscribing again to a topic replaces its listener, so a second
     * registration does not run each command twice.
     */
    private final Map<String, OnMessageArrived> listeners = new ConcurrentHashMap<>();

    /**
     * One helper for the process; the context is not kept.
     */
    public static MqttHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (MqttHelper.class) {
                if (instance == null) {
                    instance = new MqttHelper();
                }
            }
        }
        return instance;
    }

    /**
     * 注册设备并连接. At start-up (isLogin false) a device registered before under the same uid
     * connects with its stored certificate; after a sign-in the device is registered again.
     * listener runs once the broker has accepted the connection.
     */
    public void addDevice(String accessToken, boolean isLogin, final String deviceUid, String deviceName,
                          String deviceGroupName, String deviceTypeId, final OnConnectedListener listener) {
        AddDeviceResult.ResultBean device = GsonCore.fromJson(IOTLocalPreference.getString(KEY_DEVICE), AddDeviceResult.ResultBean.class);
        // Only a stored device with the same uid is reused. A different uid, or any sign-in,
        // registers the device again.
        if (!isLogin && device != null && TextUtils.equals(deviceUid, device.getDeviceUid())) {
            connect(device, deviceUid, listener);
            return;
        }
        AddDeviceUpload upload = new AddDeviceUpload();
        upload.setDeviceUid(deviceUid);
        upload.setDeviceName(deviceName);
        upload.setDeviceGroupName(deviceGroupName);
        upload.setDeviceTypeId(deviceTypeId);
        IOTAccountRequestManager.addDevice(upload, accessToken, new HttpRequestUtils.ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                AddDeviceResult bean = null;
                if (result instanceof OkHttpResponseItem) {
                    bean = GsonCore.fromJson(((OkHttpResponseItem) result).body, AddDeviceResult.class);
                }
                // Code "0" marks success. Any other code, or a missing result, stops here without
                // connecting.
                if (bean == null || !TextUtils.equals("0", bean.getCode()) || bean.getResult() == null) {
                    Logger.error(TAG, "addDevice failed : " + (bean == null ? "no result" : bean.getMessage()));
                    return;
                }
                // the key and certificate are not logged
                Logger.info(TAG, "addDevice endpoint = " + bean.getResult().getClientRestEndpoint());
                // The uid is stored with the result so that the next start can match it against
                // deviceUid.
                bean.getResult().setDeviceUid(deviceUid);
                IOTLocalPreference.putString(KEY_DEVICE, GsonCore.toJson(bean.getResult()));
                connect(bean.getResult(), deviceUid, listener);
            }

            @Override
            public void onFailure(Exception e) {
                Logger.error(TAG, "addDevice failed : " + e.getMessage());
            }
        });
    }

    /**
     * An endpoint given as a URI (tcp://host:port, ssl://host:port) is used as it is; a plain host
     * name is the AWS IoT endpoint, reached over TLS with the device certificate.
     */
    private synchronized void connect(AddDeviceResult.ResultBean device, String clientId, final OnConnectedListener listener) {
        // disconnect clears the listeners, sets client to null and queues the close of the old
        // client. That close is queued before the new connect, so the worker closes the old client
        // first.
        disconnect();
        String endpoint = device.getClientRestEndpoint();
        if (TextUtils.isEmpty(endpoint)) {
            Logger.error(TAG, "connect : no endpoint");
            return;
        }
        String serverUri = endpoint.contains("://") ? endpoint : "ssl://" + endpoint + ":" + TLS_PORT;
        try {
            final MqttConnectOptions options = new MqttConnectOptions();
            // Clean session: the broker keeps no subscriptions, so topics must be subscribed again
            // after every new connection.
            options.setCleanSession(true);
            if (serverUri.startsWith("ssl://")) {
                options.setSocketFactory(getSocketFactory(device.getCertificatePem(), device.getPrivateKey()));
            }
            final MqttAsyncClient newClient = new MqttAsyncClient(serverUri, clientId, new MemoryPersistence());
            // client is set before the connection completes, which is why subscribe and publish
            // also check isConnected.
            client = newClient;
            newClient.setCallback(new MqttCallback() {
                @Override
                public void connectionLost(Throwable cause) {
                    Logger.error(TAG, "connectionLost : " + cause);
                }

                @Override
                public void messageArrived(String topic, MqttMessage message) {
                    // Messages from a client that has since been replaced are dropped. The
                    // listener is looked up for each message.
                    final OnMessageArrived topicListener = newClient == client ? listeners.get(topic) : null;
                    final String payload = new String(message.getPayload(), StandardCharsets.UTF_8);
                    if (topicListener != null) {
                        ThreadPoolUtil.getInstance().runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                topicListener.onNewMessage(payload);
                            }
                        });
                    }
                }

                @Override
                public void deliveryComplete(IMqttDeliveryToken token) {
                }
            });
            Logger.info(TAG, "connect " + serverUri);
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // waitForCompletion blocks the worker, so a close or connect queued later
                        // waits until this attempt ends.
                        newClient.connect(options).waitForCompletion();
                    } catch (Exception e) {
                        Logger.error(TAG, "connect failed : " + e);
                        close(newClient);
                        return;
                    }
                    // replaced or disconnected while it was being made
                    if (newClient != client) {
                        close(newClient);
                        return;
                    }
                    Logger.info(TAG, "connected");
                    if (listener != null) {
                        ThreadPoolUtil.getInstance().runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                listener.onConnected();
                            }
                        });
                    }
                }
            });
        } catch (Exception e) {
            Logger.error(TAG, "connect failed : " + e);
        }
    }

    /**
     * clientId is the thing the topic belongs to; the connection already carries it.
     */
    public void subscribe(String topic, String clientId, OnMessageArrived listener) {
        // client is read once, as another thread may replace it between the checks and the call.
        MqttAsyncClient current = client;
        if (current == null || !current.isConnected()) {
            Logger.error(TAG, "subscribe " + topic + " : not connected");
            return;
        }
        // The listener is registered before subscribing, so a message delivered right after the
        // broker accepts the subscription finds it. It stays registered if subscribe throws.
        listeners.put(topic, listener);
        try {
            // QoS 1: at least once, so a listener may see the same message twice.
            current.subscribe(topic, 1);
        } catch (Exception e) {
            Logger.error(TAG, "subscribe " + topic + " failed : " + e);
        }
    }

    public void publish(String topic, String content) {
        MqttAsyncClient current = client;
        if (current == null || !current.isConnected()) {
            Logger.error(TAG, "publish " + topic + " : not connected");
            return;
        }
        try {
            // QoS 1 and not retained.
            current.publish(topic, content.getBytes(StandardCharsets.UTF_8), 1, false);
        } catch (Exception e) {
            Logger.error(TAG, "publish " + topic + " failed : " + e);
        }
    }

    public synchronized void disconnect() {
        // Listeners are cleared together with the client, so a later connection starts with none.
        listeners.clear();
        final MqttAsyncClient previous = client;
        // client is cleared before the close is queued, so a connect still running on the worker
        // sees that it was replaced and closes itself.
        client = null;
        if (previous != null) {
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    close(previous);
                }
            });
        }
    }

    private static void close(MqttAsyncClient mqttClient) {
        try {
            if (mqttClient.isConnected()) {
                // Gives in-flight work no time to finish and waits at most one second for the
                // broker.
                mqttClient.disconnectForcibly(0, 1000);
            }
            mqttClient.close(true);
        } catch (Exception e) {
            Logger.error(TAG, "disconnect : " + e);
        }
    }

    /**
     * TLS with the device certificate and its key, checking the broker against the platform's CAs.
     */
    private static SSLSocketFactory getSocketFactory(String certificatePem, String privateKeyPem) throws Exception {
        Certificate certificate = CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(certificatePem.getBytes(StandardCharsets.UTF_8)));
        // The empty password only guards this in-memory key store.
        char[] password = new char[0];
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with null creates an empty key store.
        keyStore.load(null, null);
        keyStore.setKeyEntry("iot", readPrivateKey(privateKeyPem), password, new Certificate[]{certificate});
        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagerFactory.init(keyStore, password);
        SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
        sslContext.init(keyManagerFactory.getKeyManagers(), new TrustManager[]{new AmazonX509TrustManager()}, null);
        return sslContext.getSocketFactory();
    }

    /**
     * An RSA key in PEM, PKCS#8 ("PRIVATE KEY") or PKCS#1 ("RSA PRIVATE KEY", as AWS IoT gives it,
     * wrapped here into PKCS#8).
     */
    private static PrivateKey readPrivateKey(String pem) throws Exception {
        // Strips the BEGIN and END lines and all whitespace before decoding the Base64 body.
        byte[] der = Base64.decode(pem.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", ""), Base64.DEFAULT);
        if (pem.contains("RSA PRIVATE KEY")) {
            // PrivateKeyInfo: version 0, algorithm rsaEncryption with NULL parameters, the key
            byte[] head = {0x02, 0x01, 0x00, 0x30, 0x0D, 0x06, 0x09, 0x2A, (byte) 0x86, 0x48, (byte) 0x86,
                    (byte) 0xF7, 0x0D, 0x01, 0x01, 0x01, 0x05, 0x00, 0x04};
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            body.write(head, 0, head.length);
            // Key bytes are wrapped as an OCTET STRING after the version and algorithm fields.
            writeLength(body, der.length);
            body.write(der, 0, der.length);
            ByteArrayOutputStream info = new ByteArrayOutputStream();
            // The outer SEQUENCE holds everything written to body.
            info.write(0x30);
            writeLength(info, body.size());
            info.write(body.toByteArray(), 0, body.size());
            der = info.toByteArray();
        }
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
    }

    /**
     * DER length: short form below 128, else 0x81 / 0x82 and one or two bytes.
     */
    private static void writeLength(ByteArrayOutputStream out, int length) {
        // For example, 1190 bytes is written as 82 04 A6, and 200 bytes as 81 C8.
        if (length < 0x80) {
            out.write(length);
        } else if (length < 0x100) {
            out.write(0x81);
            out.write(length);
        } else {
            out.write(0x82);
            out.write(length >> 8);
            out.write(length & 0xFF);
        }
    }

    public interface OnConnectedListener {
        void onConnected();
    }

    public interface OnMessageArrived {
        void onNewMessage(String response);
    }
}
