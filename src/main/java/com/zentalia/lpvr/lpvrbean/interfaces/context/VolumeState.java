/*
 * The constructor creates the payload at once, so a state built with new always has one; volume
 * reads 0 and muted false until their setters run.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.context;

/**
 * Speaker context: volume and mute state.
 */
public class VolumeState extends LPAVSContext {

    private PayloadBean payload;

    public VolumeState() {
        payload = new PayloadBean();
    }

    public PayloadBean getPayload() {
        return payload;
    }

    public static class PayloadBean {
        private long volume;
        private boolean muted;

        public void setVolume(long volume) {
            this.volume = volume;
        }

        public void setMuted(boolean muted) {
            this.muted = muted;
        }
    }
}
