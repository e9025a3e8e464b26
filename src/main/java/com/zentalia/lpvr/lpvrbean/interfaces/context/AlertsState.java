/*
 * Holds the alerts context entry: an LPAVSContext whose payload carries two lists of
 * AvsSetAlertItem, all alerts and active alerts. Both lists are created empty, so a fresh instance
 * reports no alerts until ContextPool.setAlertsState replaces them.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.context;

import com.zentalia.lpvr.lpvrbean.interfaces.alerts.AvsSetAlertItem;

import java.util.ArrayList;
import java.util.List;

public class AlertsState extends LPAVSContext {

    /**
     * Built in the constructor, so getPayload never returns null unless setPayload is given null.
     */
    private PayloadBean payload;

    public AlertsState() {
        payload = new PayloadBean();
    }

    public PayloadBean getPayload() {
        return payload;
    }

    public void setPayload(PayloadBean payload) {
        this.payload = payload;
    }

    public static class PayloadBean {
        private List<AvsSetAlertItem> allAlerts;
        private List<AvsSetAlertItem> activeAlerts;

        public PayloadBean() {
            allAlerts = new ArrayList<>();
            activeAlerts = new ArrayList<>();
        }

        public List<AvsSetAlertItem> getActiveAlerts() {
            return activeAlerts;
        }

        public List<AvsSetAlertItem> getAllAlerts() {
            return allAlerts;
        }

        /**
         * Stores the caller's list itself, not a copy, so later changes to that list show up here.
         */
        public void setActiveAlerts(List<AvsSetAlertItem> activeAlerts) {
            this.activeAlerts = activeAlerts;
        }

        public void setAllAlerts(List<AvsSetAlertItem> allAlerts) {
            this.allAlerts = allAlerts;
        }

    }
}
