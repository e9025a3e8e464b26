/*
 * Events MqttPresenter reports to its owner: connection results, lost connections and stripped
 * request messages.
 */
package com.zentalia.mqtt.presenter;

public interface MqttCallback {

    void onFailure(Throwable throwable);

    void onConnectSuccess(boolean isReconnect);

    void onMessageArrived(String topic, String message);

    void onConnectionLost(Throwable throwable);

}
