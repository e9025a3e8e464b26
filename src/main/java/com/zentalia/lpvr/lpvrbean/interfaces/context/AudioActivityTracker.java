/*
 * Models per-channel audio activity as an LPAVSContext. Its payload holds four beans, dialog,
 * alert, content and communications, and each pairs an interface name with an idle time in
 * milliseconds. The constructors build the whole tree eagerly, so chains such as
 * getPayload().getDialog() need no null checks on a fresh instance. Each bean starts with its own
 * fixed interface name and an idle time of 0.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.context;

import com.google.gson.annotations.SerializedName;

public class AudioActivityTracker  extends LPAVSContext {

    private PayloadBean payload;

    public AudioActivityTracker() {
        payload = new AudioActivityTracker.PayloadBean();
    }

    public PayloadBean getPayload() {
        return payload;
    }

    public void setPayload(PayloadBean payload) {
        this.payload = payload;
    }

    public static class PayloadBean {

        private DialogBean dialog;

        private AlertBean alert;

        private ContentBean content;

        private CommunicationsBean communications;

        /**
         * Creates all four channel beans, so none is null unless a setter later replaces it with
         * null.
         */
        public PayloadBean() {
            dialog = new AudioActivityTracker.PayloadBean.DialogBean();
            alert = new AudioActivityTracker.PayloadBean.AlertBean();
            content = new AudioActivityTracker.PayloadBean.ContentBean();
            communications = new AudioActivityTracker.PayloadBean.CommunicationsBean();
        }

        public AlertBean getAlert() {
            return alert;
        }

        public CommunicationsBean getCommunications() {
            return communications;
        }

        public ContentBean getContent() {
            return content;
        }

        public DialogBean getDialog() {
            return dialog;
        }

        public void setAlert(AlertBean alert) {
            this.alert = alert;
        }

        public void setCommunications(CommunicationsBean communications) {
            this.communications = communications;
        }

        public void setContent(ContentBean content) {
            this.content = content;
        }

        public void setDialog(DialogBean dialog) {
            this.dialog = dialog;
        }

        /**
         * Dialog channel; its default interface name is the same string ContextPool uses as the
         * namespace of its speech-state entry.
         */
        public static class DialogBean {
            /**
             * The JSON key is "interface", which is a Java keyword, so the field is named
             * interfaceX and Gson maps it to that key through this annotation.
             */
            @SerializedName("interface")
            private String interfaceX = "SpeechSynthesizer";
            /**
             * Stays at 0 until setIdleTimeInMilliseconds is called; the same holds for the other
             * three channel beans.
             */
            private long idleTimeInMilliseconds;

            public long getIdleTimeInMilliseconds() {
                return idleTimeInMilliseconds;
            }

            public String getInterfaceX() {
                return interfaceX;
            }

            public void setIdleTimeInMilliseconds(long idleTimeInMilliseconds) {
                this.idleTimeInMilliseconds = idleTimeInMilliseconds;
            }

            public void setInterfaceX(String interfaceX) {
                this.interfaceX = interfaceX;
            }
        }

        /**
         * Alert channel; its default interface name matches the namespace of the alerts entry
         * built in ContextPool.
         */
        public static class AlertBean {
            @SerializedName("interface")
            private String interfaceX = "Alerts";
            private long idleTimeInMilliseconds;

            public long getIdleTimeInMilliseconds() {
                return idleTimeInMilliseconds;
            }

            public String getInterfaceX() {
                return interfaceX;
            }

            public void setIdleTimeInMilliseconds(long idleTimeInMilliseconds) {
                this.idleTimeInMilliseconds = idleTimeInMilliseconds;
            }

            public void setInterfaceX(String interfaceX) {
                this.interfaceX = interfaceX;
            }
        }

        /**
         * Content channel; its default interface name matches the namespace of ContextPool's
         * playback entry.
         */
        public static class ContentBean {
            @SerializedName("interface")
            private String interfaceX = "AudioPlayer";
            private long idleTimeInMilliseconds;

            public long getIdleTimeInMilliseconds() {
                return idleTimeInMilliseconds;
            }

            public String getInterfaceX() {
                return interfaceX;
            }

            public void setIdleTimeInMilliseconds(long idleTimeInMilliseconds) {
                this.idleTimeInMilliseconds = idleTimeInMilliseconds;
            }

            public void setInterfaceX(String interfaceX) {
                this.interfaceX = interfaceX;
            }
        }

        /**
         * Communications channel; unlike the other three, its default interface name matches none
         * of the namespaces that ContextPool builds.
         */
        public static class CommunicationsBean {
            @SerializedName("interface")
            private String interfaceX = "SipUserAgent";
            private long idleTimeInMilliseconds;

            public long getIdleTimeInMilliseconds() {
                return idleTimeInMilliseconds;
            }

            public String getInterfaceX() {
                return interfaceX;
            }

            public void setIdleTimeInMilliseconds(long idleTimeInMilliseconds) {
                this.idleTimeInMilliseconds = idleTimeInMilliseconds;
            }

            public void setInterfaceX(String interfaceX) {
                this.interfaceX = interfaceX;
            }
        }
    }
}
