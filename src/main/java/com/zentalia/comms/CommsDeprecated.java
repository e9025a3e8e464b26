/*
 * Mutable data holder describing a call, split into debug timing, display details for both parties
 * and call state, each in its own nested static class. No member holds logic: every getter returns
 * its field as stored, and every setter replaces it, so nested objects are shared by reference,
 * not copied. Unset fields keep Java defaults: null for objects and strings, false for booleans
 * and zero for the timestamps. Several state fields are typed Object, so the code places no limit
 * on what they hold, and readers must check the runtime type.
 */
package com.zentalia.comms;

public class CommsDeprecated {

    /**
     * Each of the three sections stays null until its setter is called, because nothing here
     * creates them.
     */
    private DebugBean debug;
    private DisplayInfoBean displayInfo;
    private StateBean state;

    /**
     * Returns the stored section itself, so edits made through it change this object.
     */
    public DebugBean getDebug() {
        return debug;
    }

    public DisplayInfoBean getDisplayInfo() {
        return displayInfo;
    }

    public StateBean getState() {
        return state;
    }

    public void setDebug(DebugBean debug) {
        this.debug = debug;
    }

    public void setDisplayInfo(DisplayInfoBean displayInfo) {
        this.displayInfo = displayInfo;
    }

    public void setState(StateBean state) {
        this.state = state;
    }

    /**
     * Wraps only the utterance info; getUtteranceInfo returns null until it is set.
     */
    public static class DebugBean {

        private UtteranceInfoBean utteranceInfo;

        public UtteranceInfoBean getUtteranceInfo() {
            return utteranceInfo;
        }

        public void setUtteranceInfo(UtteranceInfoBean utteranceInfo) {
            this.utteranceInfo = utteranceInfo;
        }

        /**
         * Holds a request id and two millisecond timestamps that default to zero, so a zero value
         * cannot be told apart from one that was never set.
         */
        public static class UtteranceInfoBean {

            private String requestId;
            private long endOfSpeechAbsoluteTimestampInMillis;
            private long endOfSpeechRelativeTimestampInMillis;

            public String getRequestId() {
                return requestId;
            }

            public void setRequestId(String requestId) {
                this.requestId = requestId;
            }

            public long getEndOfSpeechAbsoluteTimestampInMillis() {
                return endOfSpeechAbsoluteTimestampInMillis;
            }

            public void setEndOfSpeechAbsoluteTimestampInMillis(long endOfSpeechAbsoluteTimestampInMillis) {
                this.endOfSpeechAbsoluteTimestampInMillis = endOfSpeechAbsoluteTimestampInMillis;
            }

            public long getEndOfSpeechRelativeTimestampInMillis() {
                return endOfSpeechRelativeTimestampInMillis;
            }

            public void setEndOfSpeechRelativeTimestampInMillis(long endOfSpeechRelativeTimestampInMillis) {
                this.endOfSpeechRelativeTimestampInMillis = endOfSpeechRelativeTimestampInMillis;
            }
        }
    }

    /**
     * Groups callee and caller party info as two separate types whose fields match except for the
     * type of endpointDescription.
     */
    public static class DisplayInfoBean {

        private CalleePartyInfoBean calleePartyInfo;
        private CallerPartyInfoBean callerPartyInfo;

        public CalleePartyInfoBean getCalleePartyInfo() {
            return calleePartyInfo;
        }

        public CallerPartyInfoBean getCallerPartyInfo() {
            return callerPartyInfo;
        }

        public void setCalleePartyInfo(CalleePartyInfoBean calleePartyInfo) {
            this.calleePartyInfo = calleePartyInfo;
        }

        public void setCallerPartyInfo(CallerPartyInfoBean callerPartyInfo) {
            this.callerPartyInfo = callerPartyInfo;
        }

        public static class CalleePartyInfoBean {

            private String name;
            private String endpointDescription;
            /**
             * Defaults to false if never set, so a missing value reads the same as an explicit
             * false.
             */
            private boolean dropInPermission;

            public String getName() {
                return name;
            }

            public String getEndpointDescription() {
                return endpointDescription;
            }

            public boolean isDropInPermission() {
                return dropInPermission;
            }

            public void setName(String name) {
                this.name = name;
            }

            public void setEndpointDescription(String endpointDescription) {
                this.endpointDescription = endpointDescription;
            }

            public void setDropInPermission(boolean dropInPermission) {
                this.dropInPermission = dropInPermission;
            }
        }

        public static class CallerPartyInfoBean {

            private String name;
            /**
             * Typed Object here but String in CalleePartyInfoBean, so code reading this field from
             * both party classes needs a cast or a runtime check.
             */
            private Object endpointDescription;
            private boolean dropInPermission;

            public String getName() {
                return name;
            }

            public Object getEndpointDescription() {
                return endpointDescription;
            }

            public boolean isDropInPermission() {
                return dropInPermission;
            }

            public void setName(String name) {
                this.name = name;
            }

            public void setEndpointDescription(Object endpointDescription) {
                this.endpointDescription = endpointDescription;
            }

            public void setDropInPermission(boolean dropInPermission) {
                this.dropInPermission = dropInPermission;
            }
        }
    }

    /**
     * Call snapshot with identity strings, caller and callee references, and loosely typed status
     * values.
     */
    public static class StateBean {

        private String callId;
        private String callProvider;
        /**
         * Both call states are typed Object, so comparing them needs equals rather than ==, and
         * their runtime type is whatever the setter received.
         */
        private Object callState;
        private Object previousCallState;
        private CalleeBean callee;
        private CallerBean caller;
        private String side;
        /**
         * Its accessors are named isIsDropIn and setIsDropIn, so renaming them changes the names
         * that any accessor-based code sees.
         */
        private boolean isDropIn;
        /**
         * reason, statusCode and metrics accept any object and stay null until set.
         */
        private Object reason;
        private Object statusCode;
        private Object metrics;
        /**
         * callActive is an Object rather than a boolean, so it can be null, and it stays null
         * until set.
         */
        private Object callActive;

        public Object getCallActive() {
            return callActive;
        }

        public void setCallActive(Object callActive) {
            this.callActive = callActive;
        }

        public String getCallId() {
            return callId;
        }

        public String getCallProvider() {
            return callProvider;
        }

        public Object getCallState() {
            return callState;
        }

        public Object getPreviousCallState() {
            return previousCallState;
        }

        public CalleeBean getCallee() {
            return callee;
        }

        public CallerBean getCaller() {
            return caller;
        }

        public String getSide() {
            return side;
        }

        public boolean isIsDropIn() {
            return isDropIn;
        }

        public Object getReason() {
            return reason;
        }

        public Object getStatusCode() {
            return statusCode;
        }

        public Object getMetrics() {
            return metrics;
        }

        public void setCallId(String callId) {
            this.callId = callId;
        }

        public void setCallProvider(String callProvider) {
            this.callProvider = callProvider;
        }

        /**
         * Stores the value as given; no check ties it to previousCallState or callActive.
         */
        public void setCallState(Object callState) {
            this.callState = callState;
        }

        public void setPreviousCallState(Object previousCallState) {
            this.previousCallState = previousCallState;
        }

        /**
         * Keeps the passed reference, so later edits to that CalleeBean show through getCallee.
         */
        public void setCallee(CalleeBean callee) {
            this.callee = callee;
        }

        public void setCaller(CallerBean caller) {
            this.caller = caller;
        }

        public void setSide(String side) {
            this.side = side;
        }

        public void setIsDropIn(boolean isDropIn) {
            this.isDropIn = isDropIn;
        }

        public void setReason(Object reason) {
            this.reason = reason;
        }

        public void setStatusCode(Object statusCode) {
            this.statusCode = statusCode;
        }

        public void setMetrics(Object metrics) {
            this.metrics = metrics;
        }

        /**
         * CalleeBean and CallerBean have the same three string fields but are distinct types, so
         * one cannot be passed where the other is expected.
         */
        public static class CalleeBean {

            private String name;
            private String id;
            private String uri;

            public String getName() {
                return name;
            }

            public String getId() {
                return id;
            }

            public String getUri() {
                return uri;
            }

            public void setName(String name) {
                this.name = name;
            }

            public void setId(String id) {
                this.id = id;
            }

            public void setUri(String uri) {
                this.uri = uri;
            }
        }

        /**
         * Same three string fields as CalleeBean, all null until set.
         */
        public static class CallerBean {

            private String name;
            private String id;
            private String uri;

            public String getName() {
                return name;
            }

            public String getId() {
                return id;
            }

            public String getUri() {
                return uri;
            }

            public void setName(String name) {
                this.name = name;
            }

            public void setId(String id) {
                this.id = id;
            }

            public void setUri(String uri) {
                this.uri = uri;
            }
        }
    }
}
