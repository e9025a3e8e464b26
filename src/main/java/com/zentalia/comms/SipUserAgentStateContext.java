/*
 * Mutable holder of three strings (interface, name and payload) that native code returns from
 * LPAVSCommsJNI.getSipUserAgentStateContext; getters and setters give plain field access, and
 * toString quotes each field for logging.
 */
package com.zentalia.comms;

public class SipUserAgentStateContext {
    public String minterface;
    public String name;
    public String payload;

    /**
     * Stores all three values unchanged; nulls are kept and print as null in toString.
     */
    public SipUserAgentStateContext(String minterface, String name, String payload) {
        this.minterface = minterface;
        this.name = name;
        this.payload = payload;
    }

    public String getMinterface() {
        return minterface;
    }

    public String getName() {
        return name;
    }

    public String getPayload() {
        return payload;
    }

    public void setMinterface(String minterface) {
        this.minterface = minterface;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    @Override
    public String toString() {
        return "SipUserAgentStateContext{" +
                "minterface='" + minterface + '\'' +
                ", name='" + name + '\'' +
                ", payload='" + payload + '\'' +
                '}';
    }
}
