/*
 * The constructor creates the payload at once, so a state built with new always has one; the wake
 * word stays null until setWakeword is called.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.context;

/**
 * SpeechRecognizer context: the wake word in use.
 */
public class RecognizerState extends LPAVSContext {

    private PayloadBean payload;

    public RecognizerState() {
        payload = new PayloadBean();
    }

    public PayloadBean getPayload() {
        return payload;
    }

    public static class PayloadBean {
        private String wakeword;

        public void setWakeword(String wakeword) {
            this.wakeword = wakeword;
        }
    }
}
