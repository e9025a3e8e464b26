/*
 * Notification indicator context entry whose payload holds two flags, both false until set.
 * ContextPool sets the two flags together through setIndicatorState, and resetAll clears both.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.context;

public class IndicatorState extends LPAVSContext {

    private PayloadBean payload;

    public IndicatorState(){
        payload = new IndicatorState.PayloadBean();
    }

    public PayloadBean getPayload() {
        return payload;
    }

    public void setPayload(PayloadBean payload) {
        this.payload = payload;
    }

    public static class PayloadBean {
        private boolean isEnabled;
        private boolean isVisualIndicatorPersisted;

        /**
         * The accessor adds a second "is" to a field that already starts with one, so the property
         * reads as isIsEnabled.
         */
        public boolean isIsEnabled() {
            return isEnabled;
        }

        public boolean isIsVisualIndicatorPersisted() {
            return isVisualIndicatorPersisted;
        }

        public void setIsEnabled(boolean isEnabled) {
            this.isEnabled = isEnabled;
        }

        public void setIsVisualIndicatorPersisted(boolean isVisualIndicatorPersisted) {
            this.isVisualIndicatorPersisted = isVisualIndicatorPersisted;
        }
    }
}
