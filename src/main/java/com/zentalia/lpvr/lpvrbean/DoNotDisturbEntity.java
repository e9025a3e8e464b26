package com.zentalia.lpvr.lpvrbean;

/**
 * The do not disturb state of one device, kept by its MAC address.
 */
public class DoNotDisturbEntity {
    /**
     * Until set, mac is null and state is 0, which reads as disabled.
     */
    private String mac;
    /**
     * LpAvsDoNotDisturbState: 0 disabled, 1 enabled.
     */
    private int state;

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public int getState() {
        return state;
    }

    /**
     * Any int is stored as given.
     */
    public void setState(int state) {
        this.state = state;
    }
}
