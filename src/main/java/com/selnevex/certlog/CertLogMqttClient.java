/*
 * Links a test message thread to the cert test controller. Each arriving message is first handled
 * by the base thread and then, if the thread reports itself enabled, passed as raw text to
 * startTest along with the stored Android context. Outgoing JSON is logged before the base class
 * publishes it, status messages are only written to Logcat, and log callbacks are dropped.
 */
package com.selnevex.certlog;

import android.content.Context;
import android.util.Log;

import app.log.Logger;

import com.zentalia.mqtt.AutoTestThread;
import com.selnevex.CertTestController;

public class CertLogMqttClient extends AutoTestThread {

    private CertTestController messageHandler;
    private Context context;

    public CertLogMqttClient(CertTestController messageHandler, Context context) {
        super(context);
        this.messageHandler = messageHandler;
        this.context = context;
    }

    @Override
    public void onMessageArrived(String topic, String message) {
        // super runs before the enabled check, so the base class sees every message even when this
        // client ignores it.
        super.onMessageArrived(topic, message);
        Log.i("AutoCertLogTask", "messageArrived : topic = " + topic + " message = " + message);
        if(!isEnabled()) {
            return;
        }
        // With a null controller, an arriving message does nothing beyond being logged.
        if(messageHandler != null) {
            messageHandler.startTest(context, message);
        }
    }

    @Override
    public void publish(String json) {
        Logger.info("AutoCertLogTask", "publish json = " + json);
        super.publish(json);
    }

    @Override
    public void onMessage(int code, String message) {
        Log.i("AutoCertLogTask", "handleMessage : code = " + code + " message = " + message);
    }

    @Override
    public void onLog(String log) {
    }
}
