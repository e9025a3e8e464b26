package com.zentalia.mqtt.config;

/**
 * Broker address and the topic MqttPresenter subscribes to after connecting.
 */
public class MqttConfig {
    private String host;
    private int port;
    private String topic;

    /**
     * Values are fixed at construction because there are no setters. The port is not
     * range-checked.
     */
    public MqttConfig(String host, int port, String topic) {
        this.host = host;
        this.port = port;
        this.topic = topic;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getTopic() {
        return topic;
    }
}
