/*
 * Stand-in for libzentalia_comms, the native SIP user agent behind com.zentalia.comms.LPAVSCommsJNI
 * (System.loadLibrary("zentalia_comms")), which can't be had. A Robolectric shadow of LPAVSCommsJNI:
 * it takes the place of the library load and of the class's native methods, keeps the agent's state
 * from the calls it gets and answers through the callbacks LPAVSCommsJNI declares (onStateUpdated,
 * onSendEvent, channel focus, onNativeCallDial/Accept/Hangup). Robolectric uses it once it is listed
 * under shadows= in robolectric.properties.
 *
 * The agent as this stand-in plays it (states numbered as LPAVSCommsManager.SipUserAgentState):
 * - initSipUserAgent: UNREGISTERED; startSipUserAgent: IDLE (registered).
 * - Directive "Invite": the payload's deprecated.state says the call: callProvider "Bell" is a phone
 *   call (callType 2), anything else an Alexa call (callType 1); side "outbound" is a call this
 *   device makes (TRYING, event InviteSent, then OUTBOUND_LOCAL_RINGING, or for a phone call
 *   onNativeCallDial(callee)), otherwise it is invited (INVITED, event InviteReceived; a drop-in
 *   goes ACTIVE at once). "Ring": INBOUND_RINGING with the ring tone. "Accept": as acceptCall.
 * - acceptCall/stopCall answer or end the call (a phone call through onNativeCallAccept /
 *   onNativeCallHangup, whose outcome comes back as notifyNativeCallActivated / Terminated).
 * - notifyNativeCallRinging on an idle agent is an incoming phone call; while dialling it is the
 *   provider's ringing.
 * - The far end of an Alexa call is played by a test through answerByFarEnd / hangUpByFarEnd.
 */
package com.zentalia.comms;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zentalia.lpvr.avslib.LPAVSCommsManager.SipUserAgentState;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

@Implements(value = LPAVSCommsJNI.class, isInAndroidSdk = false)
public class ShadowLPAVSCommsJNI {
    private static final String[] STATE_NAMES = {"INVALID", "UNREGISTERED", "IDLE", "TRYING",
            "OUTBOUND_LOCAL_RINGING", "OUTBOUND_PROVIDER_RINGING", "ACTIVE", "INVITED", "INBOUND_RINGING", "STOPPING"};
    private static final int SUCCESS = AlexaCommsErrorCode.AC_SUCCESS.getValue();

    private static boolean initialized;
    private static String hostAddress;
    private static String ipAddress;
    private static boolean networkConnected;
    private static boolean avsConnected;
    private static int state;
    private static int callType;
    private static String displayName;
    private static String ringtoneUrl;
    private static String callProviderType;
    private static boolean selfMuted;
    private static boolean otherMuted;
    private static final List<String> directives = new ArrayList<>();

    /**
     * The library load: nothing to load.
     */
    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    public void initSipUserAgent(String certsPath, String deviceTypeId, String hostAddress) {
        synchronized (ShadowLPAVSCommsJNI.class) {
            if (initialized) {
                return;
            }
            initialized = true;
            ShadowLPAVSCommsJNI.hostAddress = hostAddress;
            update(SipUserAgentState.UNREGISTERED);
        }
    }

    @Implementation
    public boolean isInitialized() {
        synchronized (ShadowLPAVSCommsJNI.class) {
            return initialized;
        }
    }

    @Implementation
    public int startSipUserAgent(String ipAddress) {
        synchronized (ShadowLPAVSCommsJNI.class) {
            if (!initialized) {
                return AlexaCommsErrorCode.AC_NOT_INITIALIZED.getValue();
            }
            ShadowLPAVSCommsJNI.ipAddress = ipAddress;
            if (state == SipUserAgentState.UNREGISTERED) {
                update(SipUserAgentState.IDLE);
            }
            return SUCCESS;
        }
    }

    @Implementation
    public void stop() {
        synchronized (ShadowLPAVSCommsJNI.class) {
            if (inCall()) {
                end();
            }
            if (state == SipUserAgentState.IDLE) {
                update(SipUserAgentState.UNREGISTERED);
            }
        }
    }

    @Implementation
    public SipUserAgentStateContext getSipUserAgentStateContext() {
        synchronized (ShadowLPAVSCommsJNI.class) {
            if (!initialized) {
                return null;
            }
            return new SipUserAgentStateContext("SipUserAgent", "SipUserAgentState",
                    "{\"state\":\"" + STATE_NAMES[state] + "\"}");
        }
    }

    @Implementation
    public int handleNetworkConnectivityEvent(boolean connected, String ipAddress) {
        synchronized (ShadowLPAVSCommsJNI.class) {
            networkConnected = connected;
            ShadowLPAVSCommsJNI.ipAddress = ipAddress;
            // an Alexa call goes over the network and ends with it
            if (!connected && inCall() && callType != 2) {
                end();
            }
            return initialized ? SUCCESS : AlexaCommsErrorCode.AC_NOT_INITIALIZED.getValue();
        }
    }

    @Implementation
    public int handleAvsConnectivityEvent(boolean connected) {
        synchronized (ShadowLPAVSCommsJNI.class) {
            avsConnected = connected;
            return initialized ? SUCCESS : AlexaCommsErrorCode.AC_NOT_INITIALIZED.getValue();
        }
    }

    @Implementation
    public int handleDirective(String name, String payload) {
        synchronized (ShadowLPAVSCommsJNI.class) {
            if (!initialized) {
                return AlexaCommsErrorCode.AC_NOT_INITIALIZED.getValue();
            }
            directives.add(name);
            JsonObject json = parse(payload);
            if ("Invite".equalsIgnoreCase(name)) {
                return invite(json);
            } else if ("Ring".equalsIgnoreCase(name)) {
                if (state != SipUserAgentState.INVITED) {
                    return AlexaCommsErrorCode.AC_INVALID_STATE.getValue();
                }
                ringtoneUrl = string(json, "ringToneUrl");
                update(SipUserAgentState.INBOUND_RINGING);
                return SUCCESS;
            } else if ("Accept".equalsIgnoreCase(name)) {
                return acceptCall();
            }
            return SUCCESS;
        }
    }

    @Implementation
    public int unmuteOther() {
        return mute(false, false);
    }

    @Implementation
    public int muteOther() {
        return mute(false, true);
    }

    @Implementation
    public int unmuteSelf() {
        return mute(true, false);
    }

    @Implementation
    public int muteSelf() {
        return mute(true, true);
    }

    @Implementation
    public int stopCall() {
        synchronized (ShadowLPAVSCommsJNI.class) {
            if (!inCall()) {
                return AlexaCommsErrorCode.AC_NOT_IN_CALL.getValue();
            }
            if (callType == 2) {
                // the phone ends it; notifyNativeCallTerminated follows
                return LPAVSCommsJNI.get().onNativeCallHangup();
            }
            end();
            return SUCCESS;
        }
    }

    @Implementation
    public int acceptCall() {
        synchronized (ShadowLPAVSCommsJNI.class) {
            if (state != SipUserAgentState.INVITED && state != SipUserAgentState.INBOUND_RINGING) {
                return inCall() ? AlexaCommsErrorCode.AC_INVALID_STATE.getValue() : AlexaCommsErrorCode.AC_NOT_IN_CALL.getValue();
            }
            if (callType == 2) {
                // the phone answers; notifyNativeCallActivated follows
                return LPAVSCommsJNI.get().onNativeCallAccept();
            }
            update(SipUserAgentState.ACTIVE);
            return SUCCESS;
        }
    }

    @Implementation
    public int notifyNativeCallActivated() {
        synchronized (ShadowLPAVSCommsJNI.class) {
            if (callType != 2 || !inCall()) {
                return AlexaCommsErrorCode.AC_NOT_IN_CALL.getValue();
            }
            update(SipUserAgentState.ACTIVE);
            return SUCCESS;
        }
    }

    @Implementation
    public int notifyNativeCallRinging(int nativeCallDirection, String phoneNumber) {
        synchronized (ShadowLPAVSCommsJNI.class) {
            if (state == SipUserAgentState.TRYING && callType == 2) {
                update(SipUserAgentState.OUTBOUND_PROVIDER_RINGING);
                return SUCCESS;
            }
            if (state != SipUserAgentState.IDLE) {
                return initialized ? AlexaCommsErrorCode.AC_ALREADY_IN_CALL.getValue() : AlexaCommsErrorCode.AC_NOT_INITIALIZED.getValue();
            }
            callType = 2;
            displayName = phoneNumber;
            update(SipUserAgentState.INVITED);
            LPAVSCommsJNI.get().onSendEvent("SipUserAgent", "InviteReceived", "{}");
            update(SipUserAgentState.INBOUND_RINGING);
            return SUCCESS;
        }
    }

    @Implementation
    public int notifyNativeCallTerminated() {
        synchronized (ShadowLPAVSCommsJNI.class) {
            if (callType != 2 || !inCall()) {
                return AlexaCommsErrorCode.AC_NOT_IN_CALL.getValue();
            }
            end();
            return SUCCESS;
        }
    }

    // ------------------------------------------------------------------ the far end, for tests

    /**
     * The callee of an outgoing Alexa call answers.
     */
    public static int answerByFarEnd() {
        synchronized (ShadowLPAVSCommsJNI.class) {
            if (state != SipUserAgentState.OUTBOUND_LOCAL_RINGING) {
                return AlexaCommsErrorCode.AC_INVALID_STATE.getValue();
            }
            update(SipUserAgentState.ACTIVE);
            return SUCCESS;
        }
    }

    /**
     * The other side of an Alexa call hangs up.
     */
    public static int hangUpByFarEnd() {
        synchronized (ShadowLPAVSCommsJNI.class) {
            if (!inCall()) {
                return AlexaCommsErrorCode.AC_NOT_IN_CALL.getValue();
            }
            end();
            return SUCCESS;
        }
    }

    public static synchronized int getState() {
        return state;
    }

    public static synchronized boolean isSelfMuted() {
        return selfMuted;
    }

    public static synchronized boolean isOtherMuted() {
        return otherMuted;
    }

    public static synchronized List<String> getDirectives() {
        return new ArrayList<>(directives);
    }

    public static synchronized String getHostAddress() {
        return hostAddress;
    }

    public static synchronized String getIpAddress() {
        return ipAddress;
    }

    public static synchronized boolean isNetworkConnected() {
        return networkConnected;
    }

    public static synchronized boolean isAvsConnected() {
        return avsConnected;
    }

    /**
     * Back to an agent that was never initialised.
     */
    public static synchronized void reset() {
        initialized = false;
        hostAddress = ipAddress = null;
        networkConnected = avsConnected = false;
        state = SipUserAgentState.INVALID;
        callType = 0;
        displayName = ringtoneUrl = callProviderType = null;
        selfMuted = otherMuted = false;
        directives.clear();
    }

    // ------------------------------------------------------------------ the agent

    private static int invite(JsonObject payload) {
        if (state != SipUserAgentState.IDLE) {
            return state < SipUserAgentState.IDLE ? AlexaCommsErrorCode.AC_NOT_INITIALIZED.getValue()
                    : AlexaCommsErrorCode.AC_ALREADY_IN_CALL.getValue();
        }
        JsonObject call = object(object(payload, "deprecated"), "state");
        callProviderType = string(call, "callProvider");
        callType = "Bell".equalsIgnoreCase(callProviderType) ? 2 : 1;
        ringtoneUrl = null;
        if ("outbound".equalsIgnoreCase(string(call, "side"))) {
            JsonObject callee = object(call, "callee");
            displayName = string(callee, "name");
            update(SipUserAgentState.TRYING);
            LPAVSCommsJNI.get().onSendEvent("SipUserAgent", "InviteSent", "{}");
            if (callType == 2) {
                String uri = string(callee, "uri");
                LPAVSCommsJNI.get().onNativeCallDial(uri == null ? null : uri.replaceFirst("^tel:", ""));
            } else {
                update(SipUserAgentState.OUTBOUND_LOCAL_RINGING);
            }
        } else {
            displayName = string(object(call, "caller"), "name");
            update(SipUserAgentState.INVITED);
            LPAVSCommsJNI.get().onSendEvent("SipUserAgent", "InviteReceived", "{}");
            if (call != null && call.has("isDropIn") && call.get("isDropIn").getAsBoolean()) {
                update(SipUserAgentState.ACTIVE);
            }
        }
        return SUCCESS;
    }

    private static int mute(boolean self, boolean muted) {
        synchronized (ShadowLPAVSCommsJNI.class) {
            if (state != SipUserAgentState.ACTIVE) {
                return AlexaCommsErrorCode.AC_NOT_IN_CALL.getValue();
            }
            if (self) {
                selfMuted = muted;
            } else {
                otherMuted = muted;
            }
            return SUCCESS;
        }
    }

    /**
     * True from TRYING through INBOUND_RINGING (STOPPING is the way out).
     */
    private static boolean inCall() {
        return state >= SipUserAgentState.TRYING && state <= SipUserAgentState.INBOUND_RINGING;
    }

    private static void end() {
        update(SipUserAgentState.STOPPING);
        update(SipUserAgentState.IDLE);
    }

    /**
     * Moves to the new state and tells the listener; leaving IDLE takes the communications channel
     * focus, coming back to IDLE gives it up.
     */
    private static void update(int newState) {
        int previous = state;
        state = newState;
        if (previous == SipUserAgentState.IDLE && inCall()) {
            LPAVSCommsJNI.get().onAcquireCommunicationsChannelFocus(callType);
        }
        LPAVSCommsJNI.get().onStateUpdated(new SipUserAgentStateInfo(callType, previous, newState, displayName,
                ringtoneUrl, null, null, callProviderType));
        if (newState == SipUserAgentState.IDLE && previous == SipUserAgentState.STOPPING) {
            LPAVSCommsJNI.get().onReleaseCommunicationsChannelFocus(callType);
            selfMuted = otherMuted = false;
        }
    }

    private static JsonObject parse(String payload) {
        try {
            JsonElement element = JsonParser.parseString(payload);
            return element.isJsonObject() ? element.getAsJsonObject() : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static JsonObject object(JsonObject json, String key) {
        return json != null && json.has(key) && json.get(key).isJsonObject() ? json.getAsJsonObject(key) : null;
    }

    private static String string(JsonObject json, String key) {
        return json != null && json.has(key) && json.get(key).isJsonPrimitive() ? json.get(key).getAsString() : null;
    }
}
