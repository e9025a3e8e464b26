/*
 * Records what started an interaction: a type string and an optional payload with its own type, a
 * token and wake-word sample indices. Initiator has only the default constructor, so type and
 * payload stay null until set.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.context;

public class Initiator {

    private String type;
    private InitiatorPayload payload;

    public InitiatorPayload getPayload() {
        return payload;
    }

    public String getType() {
        return type;
    }

    public void setPayload(InitiatorPayload payload) {
        this.payload = payload;
    }

    public void setType(String type) {
        this.type = type;
    }

    public static class InitiatorPayload {
        private String type;

        private String token;
        private WakeWordIndicesBean wakeWordIndices;

        /**
         * This is the only constructor, so each payload is built with its indices, though null is
         * accepted.
         */
        public InitiatorPayload(WakeWordIndicesBean wakeWordIndices) {
            this.wakeWordIndices = wakeWordIndices;
        }

        public String getToken() {
            return token;
        }

        public String getType() {
            return type;
        }

        public WakeWordIndicesBean getWakeWordIndices() {
            return wakeWordIndices;
        }

        public void setToken(String token) {
            this.token = token;
        }

        public void setType(String type) {
            this.type = type;
        }

        public void setWakeWordIndices(WakeWordIndicesBean wakeWordIndices) {
            this.wakeWordIndices = wakeWordIndices;
        }

        public static class WakeWordIndicesBean {

            /**
             * No check keeps start at or below end.
             */
            private long startIndexInSamples;
            private long endIndexInSamples;

            /**
             * Takes int values and widens them to long, so this constructor is limited to the int
             * range while the setters accept full long values; e.g. 16000 and 32000 are stored as
             * 16000L and 32000L.
             */
            public WakeWordIndicesBean(int startIndexInSamples, int endIndexInSamples) {
                this.startIndexInSamples = startIndexInSamples;
                this.endIndexInSamples = endIndexInSamples;
            }

            public long getEndIndexInSamples() {
                return endIndexInSamples;
            }

            public long getStartIndexInSamples() {
                return startIndexInSamples;
            }

            public void setEndIndexInSamples(long endIndexInSamples) {
                this.endIndexInSamples = endIndexInSamples;
            }

            public void setStartIndexInSamples(long startIndexInSamples) {
                this.startIndexInSamples = startIndexInSamples;
            }
        }
    }

}
