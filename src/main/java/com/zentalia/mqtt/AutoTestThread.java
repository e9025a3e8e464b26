/*
 * Runs an MQTT test client on its own looper thread. When the looper starts, it creates a Handler
 * for this thread, builds an MqttPresenter for the host on port 1883 if none exists yet, and
 * connects. Incoming request messages record their topic, and publish sends replies to that topic.
 * Subclasses receive log lines through onLog and handler messages through onMessage. After the
 * looper quits, run disconnects the presenter.
 */
package com.zentalia.mqtt;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.zentalia.mqtt.config.MqttConfig;
import com.zentalia.mqtt.presenter.MqttCallback;
import com.zentalia.mqtt.presenter.MqttPresenter;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Description : 响应mqtt数据，并处理
 */

public abstract class AutoTestThread extends HandlerThread implements MqttCallback{
    /**
     * Shared by all instances, so each thread gets a distinct numbered name starting at 1.
     */
    private static AtomicInteger threadCount = new AtomicInteger(1);
    private Context context;
    private volatile  boolean enabled;//是否使能
    /**
     * Topic of the last request, already stripped of "/request" by MqttPresenter. MQTT callbacks
     * write it and publish reads it.
     */
    private volatile String lastTopic;
    private String host = "203.0.113.145";
    private MqttPresenter presenter;
    private Handler handler;

    public AutoTestThread(Context context) {
        super("AutoTestThread-"+threadCount.getAndAdd(1));
        lastTopic = "";
        enabled = true;
        this.context = context.getApplicationContext();
    }

    @Override public void onConnectSuccess(boolean isReconnect) {
        onLog("MQTT connect Success   isReconnect: " + isReconnect);
    }

    public void enable() {
        enabled = true;
    }

    /**
     * Takes effect only if called before start, because onLooperPrepared builds the presenter from
     * host only when none exists.
     */
    public void setHost(String host) {
        this.host = host;
    }

    public boolean isConnected() {
        if (presenter != null) {
            return presenter.isConnected();
        }
        return false;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Messages sent through this handler reach onMessage on this thread. It is null until the
     * looper is prepared.
     */
    public Handler getHandler() {
        return handler;
    }

    @Override public void onFailure(Throwable throwable) {
        onLog("MQTT onFailure:" + throwable.getLocalizedMessage());
    }

    @SuppressLint("HandlerLeak") @Override protected void onLooperPrepared() {
        // A Handler built with no arguments binds to the calling thread's looper, which here is
        // this thread's.
        handler = new Handler() {
            @Override public void handleMessage(Message msg) {
                AutoTestThread.this.dispatchMessage(msg);
            }
        };
        if (presenter == null) {
            MqttConfig config = new MqttConfig(host, 1883,
                            "zentalia/unittest/global");
            presenter = new MqttPresenter(context, config, this);
        }
        presenter.connect();
    }

    @Override public void run() {
        // super.run returns only after the looper quits, so disconnect runs when the thread shuts
        // down.
        super.run();
        if (presenter != null) {
            presenter.disconnect();
        }
    }

    @Override public void onMessageArrived(String topic, String message) {
        // The topic is recorded even when disabled, so a later publish still goes to it.
        lastTopic = topic;
        if (isEnabled()) {
            onLog("MQTT messageArrived:" + topic + "  |  " + message);
        }
    }

    /**
     * 输出日志
     *
     * @param log 日志内容
     */
    public abstract void onLog(String log);

    /**
     * 发送回应
     *
     * @param data
     */
    public void publish(String data) {
        // Replies go to lastTopic plus "/response". Before any message arrives, that is just
        // "/response". Before the looper is prepared there is no client, and nothing is sent.
        if (enabled && presenter != null) {
            presenter.publish(lastTopic + "/response", data);
        }
    }

    /**
     * Needs the presenter, which exists only after the looper is prepared.
     */
    public String getClientId() {
        return presenter.getClientId();
    }

    @Override public void onConnectionLost(Throwable throwable) {
        onLog("MQTT connectionLost:" + throwable.getLocalizedMessage());
    }

    public void dispatchMessage(Message msg) {
        // msg.obj must be a String or null, or the cast fails.
        onMessage(msg.what, (String) msg.obj);
    }

    /**
     * 处理消息
     *
     * @param what 消息类型
     * @param data 消息内容
     */
    public abstract void onMessage(int what, String data);

    public void connect() {
        if (presenter != null) {
            presenter.connect();
        }
    }
}
