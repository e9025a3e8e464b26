/*
 * Builds the JSON event messages the device sends and wraps each one in an EventQueueEntity tagged
 * with its event name. Most static factories follow the same pattern: create a fresh Builder, set
 * the header namespace and name and a new message id from AvsUtil.getUuid, fill a few payload
 * fields, and call toJson. toJson wraps the event and an optional context list in an EventWrapper
 * and serializes it through GsonCore. Only the playback-controller, Recognize and SynchronizeState
 * factories attach context, which they read from the ContextPool singleton at call time. The
 * comms, discovery and gateway factories bypass or partly bypass the Builder.
 */
package com.zentalia.lpvr.lpvrbean.event;

import android.text.TextUtils;

import com.zentalia.comms.LPAVSCommsJNI;
import com.zentalia.comms.SipUserAgentStateContext;
import com.zentalia.lpvr.lpvrbean.EventQueueEntity;
import com.zentalia.lpvr.lpvrbean.interfaces.context.ContextPool;
import com.zentalia.lpvr.lpvrbean.interfaces.context.Endpoint;
import com.zentalia.lpvr.lpvrbean.interfaces.context.Initiator;
import com.zentalia.lpvr.lpvrbean.interfaces.context.LPAVSContext;
import com.zentalia.lpvr.lpvrbean.interfaces.context.PlayError;
import com.zentalia.lpvr.lpvrbean.interfaces.context.PlayState;
import com.zentalia.lpvr.lpvrbean.interfaces.context.Scope;
import com.zentalia.lpvr.lpvrbean.interfaces.context.Setting;
import com.zentalia.lpvr.utils.AvsUtil;
import com.zentalia.lpvr.utils.GsonCore;

import java.util.List;

/**
 * AVS构建所有事件Bean
 *
 */

public class LPAVSEvent {
    List<LPAVSEvent> context;
    /**
     * The Builder constructor creates both of these objects and links them, so its setters change
     * the event in place.
     */
    Header header;
    Payload payload;

    /**
     * Reports that the alert identified by token moved to the background; the payload holds only
     * the token, as for every alert event built through getAlertEvent.
     */
    public static EventQueueEntity getAlertEnteredBackgroundEvent(String token) {
        return getAlertEvent(token, "AlertEnteredBackground");
    }

    public static EventQueueEntity getAlertEnteredForegroundEvent(String token) {
        return getAlertEvent(token, "AlertEnteredForeground");
    }

    /**
     * Shared by the eight Alerts factories. For example, token "t1" with event "AlertStarted"
     * gives the header namespace "Alerts", the name "AlertStarted", a fresh message id and a
     * payload whose only set field is token "t1". No context is attached.
     */
    private static EventQueueEntity getAlertEvent(String token, String event) {
        Builder builder = new Builder();
        builder.setHeaderNamespace("Alerts")
                .setHeaderName(event)
                .setHeaderMessageId(AvsUtil.getUuid())
                .setPayloadToken(token);
        // The queue tag is the same string as the header name, so the two stay consistent only
        // while both come from the single event argument.
        return new EventQueueEntity(builder.toJson(), event);
    }

    public static EventQueueEntity getAlertStartedEvent(String token) {
        return getAlertEvent(token, "AlertStarted");
    }

    public static EventQueueEntity getAlertStoppedEvent(String token) {
        return getAlertEvent(token, "AlertStopped");
    }


    /**
     * Builds an event whose namespace and name come from the caller and whose payload is parsed
     * from the caller's JSON string rather than set field by field.
     */
    public static EventQueueEntity getCommsEvent(String namespace, String name,String payload) {
        // Only keys that match fields declared in Payload can be carried into the rebuilt event;
        // any other content of the incoming JSON is not represented in commsPayload.
        Payload commsPayload = GsonCore.fromJson(payload,Payload.class);
        Builder builder = new Builder();
        // setPayload swaps the builder's payload object for the parsed one and also points the
        // event at it, so the parsed payload is what gets serialized.
        builder.setHeaderName(name)
                .setHeaderNamespace(namespace)
                .setHeaderMessageId(AvsUtil.getUuid())
                .setPayload(commsPayload);
        return new EventQueueEntity(builder.toJson(), name);
    }

    private static String getContainSipUserAgentStateContext(String eventJsonString) {
        SipUserAgentStateContext sipUserAgentStateContext = LPAVSCommsJNI.get().getSipUserAgentStateContext();
        if (sipUserAgentStateContext != null) {
            String contextEntry = "{\"payload\": " + sipUserAgentStateContext.getPayload() + ",\"header\": {\"name\": \"" + sipUserAgentStateContext.getName() + "\",\"namespace\": \"" + sipUserAgentStateContext.getMinterface() + "\"}}, ";
            StringBuilder stringBuilder = new StringBuilder(eventJsonString);
            eventJsonString = stringBuilder.insert(12, contextEntry).toString();
        }
        return eventJsonString;
    }

    public static EventQueueEntity getDeleteAlertFailedEvent(String token) {
        return getAlertEvent(token, "DeleteAlertFailed");
    }

    public static EventQueueEntity getDeleteAlertSucceededEvent(String token) {
        return getAlertEvent(token, "DeleteAlertSucceeded");
    }

    /**
     * Uses the caller's JSON string as the message body unchanged; no header, message id or
     * context is added here, so the caller must supply a complete event.
     */
    public static EventQueueEntity getDiscoveryEvent(String json) {
        return new EventQueueEntity(json, "AddOrUpdateReport");
    }

    /**
     * Sent when the do-not-disturb state changes; getReportDoNotDisturb builds the same payload
     * under the name ReportDoNotDisturb.
     */
    public static EventQueueEntity getDoNotDisturbChanged(boolean enable) {
        Builder builder = new Builder();
        builder.setHeaderNamespace("Alexa.DoNotDisturb")
                .setHeaderName("DoNotDisturbChanged")
                .setHeaderMessageId(AvsUtil.getUuid())
                .setPayloadEnabled(enable);
        return new EventQueueEntity(builder.toJson(), "DoNotDisturbChanged");
    }

    /**
     * Sets no payload fields, so the payload object keeps every field at its initial null.
     */
    public static EventQueueEntity getExpectSpeechTimedOutEvent() {
        Builder builder = new Builder();
        builder.setHeaderNamespace("SpeechRecognizer")
                .setHeaderName("ExpectSpeechTimedOut")
                .setHeaderMessageId(AvsUtil.getUuid());
        return new EventQueueEntity(builder.toJson(), "ExpectSpeechTimedOut");
    }
    /**
     * Carries both the volume and the mute flag. getVolumeChangedEvent builds the identical
     * payload and differs only in the header name and queue tag.
     */
    public static EventQueueEntity getMuteEvent(long volume, boolean mute) {
        Builder builder = new Builder();
        builder.setHeaderNamespace("Speaker")
                .setHeaderName("MuteChanged")
                .setHeaderMessageId(AvsUtil.getUuid())
                .setPayloadVolume(volume)
                .setPayloadMuted(mute);
        return new EventQueueEntity(builder.toJson(), "MuteChanged");
    }

    /**
     * The four PlaybackController factories differ only in the header name and tag. Each attaches
     * the current device context so the event reports player state along with the button press.
     */
    public static EventQueueEntity getPlaybackControllerNextCommandIssued() {
        Builder builder = new Builder();
        // The context list is read from ContextPool when this line runs and serialized a few lines
        // later, so it reflects the state at the moment the event is built.
        builder.setContext(ContextPool.getInstance().getLPAVSContexts())
                .setHeaderNamespace("PlaybackController")
                .setHeaderName("NextCommandIssued")
                .setHeaderMessageId(AvsUtil.getUuid());
        return new EventQueueEntity(builder.toJson(), "NextCommandIssued");
    }

    public static EventQueueEntity getPlaybackControllerPauseCommandIssued() {
        Builder builder = new Builder();
        builder.setContext(ContextPool.getInstance().getLPAVSContexts())
                .setHeaderNamespace("PlaybackController")
                .setHeaderName("PauseCommandIssued")
                .setHeaderMessageId(AvsUtil.getUuid());
        return new EventQueueEntity(builder.toJson(), "PauseCommandIssued");
    }

    public static EventQueueEntity getPlaybackControllerPlayCommandIssued() {
        Builder builder = new Builder();
        builder.setContext(ContextPool.getInstance().getLPAVSContexts())
                .setHeaderNamespace("PlaybackController")
                .setHeaderName("PlayCommandIssued")
                .setHeaderMessageId(AvsUtil.getUuid());
        return new EventQueueEntity(builder.toJson(), "PlayCommandIssued");
    }

    public static EventQueueEntity getPlaybackControllerPreviousCommandIssued() {
        Builder builder = new Builder();
        builder.setContext(ContextPool.getInstance().getLPAVSContexts())
                .setHeaderNamespace("PlaybackController")
                .setHeaderName("PreviousCommandIssued")
                .setHeaderMessageId(AvsUtil.getUuid());
        return new EventQueueEntity(builder.toJson(), "PreviousCommandIssued");
    }

    /**
     * currentPlaybackState and error are stored by reference in the payload and serialized when
     * toJson runs on the last line.
     */
    public static EventQueueEntity getPlaybackFailedEvent(String token,
                                                          PlayState.PayloadBean currentPlaybackState,
                                                          PlayError error) {
        Builder builder = new Builder();
        builder.setHeaderNamespace("AudioPlayer")
                .setHeaderName("PlaybackFailed")
                .setHeaderMessageId(AvsUtil.getUuid())
                .setPayloadToken(token)
                .setPayloadCurrentPlaybackState(currentPlaybackState)
                .setPayloadError(error);
        return new EventQueueEntity(builder.toJson(), "PlaybackFailed");
    }

    /**
     * The offset goes into the JSON payload and is also passed as the third constructor argument
     * of the queue entity, as in the other AudioPlayer progress factories.
     */
    public static EventQueueEntity getPlaybackFinishedEvent(String token, long offsetInMilliseconds) {
        Builder builder = new Builder();
        builder.setHeaderNamespace("AudioPlayer")
                .setHeaderName("PlaybackFinished")
                .setHeaderMessageId(AvsUtil.getUuid())
                .setPayloadOffsetInMilliseconds(offsetInMilliseconds)
                .setPayloadToken(token);
        return new EventQueueEntity(builder.toJson(), "PlaybackFinished", offsetInMilliseconds);
    }

    public static EventQueueEntity getPlaybackNearlyFinishedEvent(String token, long offsetInMilliseconds) {
        Builder builder = new Builder();
        builder.setHeaderNamespace("AudioPlayer")
                .setHeaderName("PlaybackNearlyFinished")
                .setHeaderMessageId(AvsUtil.getUuid())
                .setPayloadToken(token)
                .setPayloadOffsetInMilliseconds(offsetInMilliseconds);
        return new EventQueueEntity(builder.toJson(), "PlaybackNearlyFinished", offsetInMilliseconds);
    }

    /**
     * The setters are called in a different order than in getPlaybackFinishedEvent, but toJson
     * serializes only after all of them have run, so the order of the chained calls does not
     * affect the output.
     */
    public static EventQueueEntity getPlaybackPausedEvent(String token, long offsetInMilliseconds) {
        Builder builder = new Builder();
        builder.setHeaderNamespace("AudioPlayer")
                .setHeaderName("PlaybackPaused")
                .setPayloadOffsetInMilliseconds(offsetInMilliseconds)
                .setHeaderMessageId(AvsUtil.getUuid())
                .setPayloadToken(token);
        return new EventQueueEntity(builder.toJson(), "PlaybackPaused", offsetInMilliseconds);
    }

    /**
     * Has no token or offset, so the entity is built with the two-argument constructor.
     */
    public static EventQueueEntity getPlaybackQueueClearedEvent() {
        Builder builder = new Builder();
        builder.setHeaderNamespace("AudioPlayer")
                .setHeaderName("PlaybackQueueCleared")
                .setHeaderMessageId(AvsUtil.getUuid());
        return new EventQueueEntity(builder.toJson(), "PlaybackQueueCleared");
    }

    public static EventQueueEntity getPlaybackResumedEvent(String token,
                                                           long offsetInMilliseconds) {
        Builder builder = new Builder();
        builder.setHeaderNamespace("AudioPlayer")
                .setHeaderName("PlaybackResumed")
                .setPayloadOffsetInMilliseconds(offsetInMilliseconds)
                .setHeaderMessageId(AvsUtil.getUuid())
                .setPayloadToken(token);
        return new EventQueueEntity(builder.toJson(), "PlaybackResumed", offsetInMilliseconds);
    }

    public static EventQueueEntity getPlaybackStartedEvent(String token, long offsetInMilliseconds) {
        Builder builder = new Builder();
        builder.setHeaderNamespace("AudioPlayer")
                .setHeaderName("PlaybackStarted")
                .setHeaderMessageId(AvsUtil.getUuid())
                .setPayloadOffsetInMilliseconds(offsetInMilliseconds)
                .setPayloadToken(token);
        return new EventQueueEntity(builder.toJson(), "PlaybackStarted", offsetInMilliseconds);
    }

    public static EventQueueEntity getPlaybackStopedEvent(String token,
                                                          long offsetInMilliseconds) {
        Builder builder = new Builder();
        builder.setHeaderNamespace("AudioPlayer")
                .setHeaderName("PlaybackStopped")
                .setPayloadOffsetInMilliseconds(offsetInMilliseconds)
                .setHeaderMessageId(AvsUtil.getUuid())
                .setPayloadToken(token);
        return new EventQueueEntity(builder.toJson(), "PlaybackStopped", offsetInMilliseconds);
    }

    /**
     * The stutter duration goes only into the JSON payload; the queue entity receives the offset
     * and not the duration.
     */
    public static EventQueueEntity getPlaybackStutterFinishedEvent(String token,
                                                                   long offsetInMilliseconds,
                                                                   long stutterDurationInMilliseconds) {
        Builder builder = new Builder();
        builder.setHeaderNamespace("AudioPlayer")
                .setHeaderName("PlaybackStutterFinished")
                .setPayloadOffsetInMilliseconds(offsetInMilliseconds)
                .setPayloadStutterDurationInMilliseconds(stutterDurationInMilliseconds)
                .setHeaderMessageId(AvsUtil.getUuid())
                .setPayloadToken(token);
        return new EventQueueEntity(builder.toJson(), "PlaybackStutterFinished", offsetInMilliseconds);
    }

    public static EventQueueEntity getPlaybackStutterStartedEvent(String token,
                                                                  long offsetInMilliseconds) {
        Builder builder = new Builder();
        builder.setHeaderNamespace("AudioPlayer")
                .setHeaderName("PlaybackStutterStarted")
                .setPayloadOffsetInMilliseconds(offsetInMilliseconds)
                .setHeaderMessageId(AvsUtil.getUuid())
                .setPayloadToken(token);
        return new EventQueueEntity(builder.toJson(), "PlaybackStutterStarted", offsetInMilliseconds);
    }

    /**
     * Same payload as the other AudioPlayer progress events (token and offset), distinguished only
     * by the header name and tag.
     */
    public static EventQueueEntity getProgressReportDelayElapsedEvent(String token,
                                                                      long offsetInMilliseconds) {
        Builder builder = new Builder();
        builder.setHeaderNamespace("AudioPlayer")
                .setHeaderName("ProgressReportDelayElapsed")
                .setPayloadOffsetInMilliseconds(offsetInMilliseconds)
                .setHeaderMessageId(AvsUtil.getUuid())
                .setPayloadToken(token);
        return new EventQueueEntity(builder.toJson(), "ProgressReportDelayElapsed", offsetInMilliseconds);
    }

    /**
     * Like getProgressReportDelayElapsedEvent but with the name ProgressReportIntervalElapsed;
     * offsetInMilliseconds is the playback position the caller supplies.
     */
    public static EventQueueEntity getProgressReportIntervalElapsedEvent(String token,
                                                                         long offsetInMilliseconds) {
        Builder builder = new Builder();
        builder.setHeaderNamespace("AudioPlayer")
                .setHeaderName("ProgressReportIntervalElapsed")
                .setPayloadOffsetInMilliseconds(offsetInMilliseconds)
                .setHeaderMessageId(AvsUtil.getUuid())
                .setPayloadToken(token);
        return new EventQueueEntity(builder.toJson(), "ProgressReportIntervalElapsed", offsetInMilliseconds);
    }

    /**
     * Same namespace and payload as getDoNotDisturbChanged, but with the name ReportDoNotDisturb.
     */
    public static EventQueueEntity getReportDoNotDisturb(boolean enable) {
        Builder builder = new Builder();
        builder.setHeaderNamespace("Alexa.DoNotDisturb")
                .setHeaderName("ReportDoNotDisturb")
                .setHeaderMessageId(AvsUtil.getUuid())
                .setPayloadEnabled(enable);
        return new EventQueueEntity(builder.toJson(), "ReportDoNotDisturb");
    }

    public static EventQueueEntity getSetAlertFailedEvent(String token) {
        return getAlertEvent(token, "SetAlertFailed");
    }

    public static EventQueueEntity getSetAlertSucceededEvent(String token) {
        return getAlertEvent(token, "SetAlertSucceeded");
    }

    /**
     * The settings list is stored by reference, so changes the caller makes to it before toJson
     * runs on the next statement would appear in the JSON.
     */
    public static EventQueueEntity getSettingsUpdated(List<Setting> settings) {
        Builder builder = new Builder();
        builder.setHeaderNamespace("Settings")
                .setHeaderName("SettingsUpdated")
                .setHeaderMessageId(AvsUtil.getUuid())
                .setSettings(settings);
        return new EventQueueEntity(builder.toJson(), "SettingsUpdated");
    }



    public static EventQueueEntity getSoftwareInfoEvent(String firmwareVersion) {
        // TextUtils.isEmpty is true for null and for "", so both cases report the fixed default
        // string instead of sending an empty firmwareVersion.
        String reportedVersion = TextUtils.isEmpty(firmwareVersion) ? "20181201" : firmwareVersion;
        Builder builder = new Builder();
        builder.setHeaderNamespace("System")
                .setHeaderName("SoftwareInfo")
                .setHeaderMessageId(AvsUtil.getUuid())
                .setPayloadFirmwareVersion(reportedVersion);
        return new EventQueueEntity(builder.toJson(), "SoftwareInfo");
    }

    /**
     * Carries only the token of the speech that ended; no offset or context is added.
     */
    public static EventQueueEntity getSpeechFinishedEvent(String token) {
        Builder builder = new Builder();
        builder.setHeaderNamespace("SpeechSynthesizer")
                .setHeaderName("SpeechFinished")
                .setHeaderMessageId(AvsUtil.getUuid())
                .setPayloadToken(token);
        return new EventQueueEntity(builder.toJson(), "SpeechFinished");
    }

    /**
     * Uses the SpeechSynthesizer namespace with the name PlaybackNearlyFinished. Unlike the
     * AudioPlayer factories, the queue entity is built without the offset, which appears only in
     * the payload.
     */
    public static EventQueueEntity getSpeechNearlyFinishedEvent(String token,
                                                                long offsetInMilliseconds) {
        Builder builder = new Builder();
        builder.setHeaderNamespace("SpeechSynthesizer")
                .setHeaderName("PlaybackNearlyFinished")
                .setHeaderMessageId(AvsUtil.getUuid())
                .setPayloadToken(token)
                .setPayloadOffsetInMilliseconds(offsetInMilliseconds);
        return new EventQueueEntity(builder.toJson(), "PlaybackNearlyFinished");
    }

    /**
     * Returns the serialized Recognize event as a plain String rather than a queue entity. The
     * caller's dialogRequestId goes into the header, and the current context from ContextPool is
     * attached.
     */
    public static String getSpeechRecognizerEvent(String dialogRequestId, String profile, String format, Initiator initiator) {
        Builder builder = new Builder();
        builder.setContext(ContextPool.getInstance().getLPAVSContexts())
                .setHeaderNamespace("SpeechRecognizer")
                .setHeaderName("Recognize")
                .setHeaderMessageId(AvsUtil.getUuid())
                .setHeaderDialogRequestId(dialogRequestId)
                .setPayloadFormat(format)
                .setPayloadProfile(profile);
        // When initiator is null the field stays at its initial null, so the payload has no
        // initiator value.
        if (initiator != null) {
            builder.setPayloadInitiator(initiator);
        }
        return builder.toJson();
    }

    public static EventQueueEntity getSpeechStartedEvent(String token) {
        Builder builder = new Builder();
        builder.setHeaderNamespace("SpeechSynthesizer")
                .setHeaderName("SpeechStarted")
                .setHeaderMessageId(AvsUtil.getUuid())
                .setPayloadToken(token);
        return new EventQueueEntity(builder.toJson(), "SpeechStarted");
    }

    /**
     * Attaches the full context list with an empty payload; the context is the only state this
     * event carries.
     */
    public static EventQueueEntity getSynchronizeStateEvent() {
        Builder builder = new Builder();
        builder.setContext(ContextPool.getInstance().getLPAVSContexts())
                .setHeaderNamespace("System")
                .setHeaderName("SynchronizeState")
                .setHeaderMessageId(AvsUtil.getUuid());
        return new EventQueueEntity(builder.toJson(), "SynchronizeState");
    }

    /**
     * inactiveTime is copied into inactiveTimeInSeconds with no unit conversion, so callers must
     * already pass seconds.
     */
    public static EventQueueEntity getUserInactivityReportEvent(long inactiveTime) {
        Builder builder = new Builder();
        builder.setHeaderNamespace("System")
                .setHeaderName("UserInactivityReport")
                .setHeaderMessageId(AvsUtil.getUuid())
                .setPayloadInactiveTimeInSeconds(inactiveTime);
        return new EventQueueEntity(builder.toJson(), "UserInactivityReport");
    }

    public static EventQueueEntity getVerifyGatewayEvent() {
        // Built as a literal string instead of through the Builder, so it has no context entry and
        // an empty payload object. Only the message id is computed, through string concatenation.
        String event = "{\n" +
                "  \"event\": {\n" +
                "    \"header\": {\n" +
                "      \"namespace\": \"Alexa.ApiGateway\",\n" +
                "      \"name\": \"VerifyGateway\",\n" +
                "      \"messageId\": \"" + AvsUtil.getUuid() + "\"\n" +
                "    },\n" +
                "    \"payload\": {\n" +
                "    }\n" +
                "  }\n" +
                "}";
        return new EventQueueEntity(event, "VerifyGateway");
    }

    /**
     * Same payload as getMuteEvent; only the name VolumeChanged and the queue tag differ.
     */
    public static EventQueueEntity getVolumeChangedEvent(long volume, boolean mute) {
        Builder builder = new Builder();
        builder.setHeaderNamespace("Speaker")
                .setHeaderName("VolumeChanged")
                .setHeaderMessageId(AvsUtil.getUuid())
                .setPayloadVolume(volume)
                .setPayloadMuted(mute);
        return new EventQueueEntity(builder.toJson(), "VolumeChanged");
    }

    public Header getHeader() {
        return this.header;
    }

    public Payload getPayload() {
        return this.payload;
    }

    public void setHeader(Header header) {
        this.header = header;
    }

    public void setPayload(Payload payload) {
        this.payload = payload;
    }

    /**
     * Collects the header, payload and optional context for one event. A Builder is meant for a
     * single use, because build hands out the same event object every time it is called.
     */
    public static class Builder {
        List<LPAVSContext> context;
        LPAVSEvent event;
        Payload payload;
        Header header;

        /**
         * Links payload and header into the event at construction, so every setPayloadX and
         * setHeaderX call writes directly into the object that will be serialized.
         */
        public Builder() {
            this.event = new LPAVSEvent();
            this.payload = new Payload();
            this.header = new Header();
            this.event.setPayload(this.payload);
            this.event.setHeader(this.header);
        }

        /**
         * Each call creates a new wrapper, but all wrappers from one Builder share this.event. A
         * setter called after build therefore changes wrappers that were built earlier. context is
         * copied by reference as it stands at this moment.
         */
        public EventWrapper build() {
            EventWrapper wrapper = new EventWrapper();
            wrapper.event = this.event;
            wrapper.context = this.context;
            return wrapper;
        }

        /**
         * A null or unset context leaves the wrapper's context null; only the factories that call
         * this method send device context.
         */
        public Builder setContext(List<LPAVSContext> context) {
            this.context = context;
            return this;
        }

        public Builder setHeaderDialogRequestId(String dialogRequestId) {
            this.header.dialogRequestId = dialogRequestId;
            return this;
        }

        public Builder setHeaderEventCorrelationToken(String eventCorrelationToken) {
            this.header.eventCorrelationToken = eventCorrelationToken;
            return this;
        }

        public Builder setHeaderMessageId(String messageId) {
            this.header.messageId = messageId;
            return this;
        }

        public Builder setHeaderName(String name) {
            this.header.name = name;
            return this;
        }

        public Builder setHeaderNamespace(String namespace) {
            this.header.namespace = namespace;
            return this;
        }

        public Builder setHeaderPayloadVersion(String payloadVersion) {
            this.header.payloadVersion = payloadVersion;
            return this;
        }

        /**
         * Clears any context set earlier on this Builder so the next build gets a null context.
         */
        public Builder setNullContext() {
            this.context = null;
            return this;
        }

        public Builder setPayloadError(PlayError error) {
            this.payload.error = error;
            return this;
        }

        public Builder setPayloadCurrentPlaybackState(PlayState.PayloadBean currentPlaybackState) {
            this.payload.currentPlaybackState = currentPlaybackState;
            return this;
        }

        /**
         * Replaces the payload object instead of copying fields into it. Any setPayloadX call made
         * before this one is lost, and later ones write into the new object.
         */
        public Builder setPayload(Payload payload) {
            this.payload = payload;
            // keep the built event pointing at the same payload object
            this.event.setPayload(payload);
            return this;
        }

        public Builder setPayloadEnabled(boolean enabled) {
            this.payload.enabled = enabled;
            return this;
        }

        public Builder setPayloadEndpoints(List<Endpoint> endpoints) {
            this.payload.endpoints = endpoints;
            return this;
        }

        public Builder setPayloadFirmwareVersion(String firmwareVersion) {
            this.payload.firmwareVersion = firmwareVersion;
            return this;
        }

        public Builder setPayloadFormat(String format) {
            this.payload.format = format;
            return this;
        }

        public Builder setPayloadInactiveTimeInSeconds(long inactiveTimeInSeconds) {
            this.payload.inactiveTimeInSeconds = inactiveTimeInSeconds;
            return this;
        }

        public Builder setPayloadInitiator(Initiator initiator) {
            this.payload.initiator = initiator;
            return this;
        }

        public Builder setPayloadMuted(boolean mute) {
            this.payload.muted = mute;
            return this;
        }

        /**
         * Boxed into the Long field, so a value of 0 is still recorded as set, unlike a payload
         * where the setter was never called and the field stays null.
         */
        public Builder setPayloadOffsetInMilliseconds(long offsetInMilliseconds) {
            this.payload.offsetInMilliseconds = offsetInMilliseconds;
            return this;
        }

        public Builder setPayloadProfile(String profile) {
            this.payload.profile = profile;
            return this;
        }

        public Builder setPayloadScope(Scope scope) {
            this.payload.scope = scope;
            return this;
        }

        public Builder setPayloadStutterDurationInMilliseconds(long stutterDurationInMilliseconds) {
            this.payload.stutterDurationInMilliseconds = stutterDurationInMilliseconds;
            return this;
        }

        public Builder setPayloadToken(String token) {
            this.payload.token = token;
            return this;
        }

        public Builder setPayloadVolume(long volume) {
            this.payload.volume = volume;
            return this;
        }

        /**
         * Stores the caller's list reference in the payload; the list is not copied.
         */
        public Builder setSettings(List<Setting> settings) {
            this.payload.settings = settings;
            return this;
        }

        /**
         * Serializes a freshly built wrapper each time, so calling it twice on the same Builder
         * gives two strings from the same event and message id.
         */
        public String toJson() {
            return build().toJson();
        }
    }

    /**
     * The top-level object that gets serialized: the optional context list next to the event that
     * holds the header and payload.
     */
    public static class EventWrapper {
        List<LPAVSContext> context;
        LPAVSEvent event;

        public List<LPAVSContext> getContext() {
            return context;
        }

        public LPAVSEvent getEvent() {
            return event;
        }

        /**
         * Serialization is delegated to GsonCore, so the JSON layout follows the field structure
         * of this class and its nested types.
         */
        public String toJson() {
            return GsonCore.toJson(this);
        }
    }

    /**
     * Uses boxed types for numbers and flags, so any field a factory does not set stays null
     * instead of defaulting to 0 or false. One class serves every event type, and each factory
     * fills only the few fields its event needs.
     */
    public static class Payload {
        PlayState.PayloadBean currentPlaybackState;
        Boolean enabled;
        List<Endpoint> endpoints;
        PlayError error;
        String firmwareVersion;
        String format;
        Long inactiveTimeInSeconds;
        Initiator initiator;
        Boolean muted;
        Long offsetInMilliseconds;
        String profile;
        Scope scope;
        List<Setting> settings;
        Long stutterDurationInMilliseconds;
        String token;
        Long volume;

        public String getFormat() {
            return this.format;
        }

        public String getProfile() {
            return this.profile;
        }
    }

    /**
     * The header fields are filled only through the Builder; the factories set namespace, name and
     * messageId, and only the Recognize factory also sets dialogRequestId.
     */
    public static class Header {
        String dialogRequestId;
        String eventCorrelationToken;
        String messageId;
        String name;
        String namespace;
        String payloadVersion;

        /**
         * Returns the id that getSpeechRecognizerEvent copies from its caller; it is null in
         * events built by the other factories.
         */
        public String getDialogRequestId() {
            return this.dialogRequestId;
        }

        public String getEventCorrelationToken() {
            return this.eventCorrelationToken;
        }

        public String getMessageId() {
            return this.messageId;
        }

        public String getName() {
            return this.name;
        }

        public String getNamespace() {
            return this.namespace;
        }

        public String getPayloadVersion() {
            return this.payloadVersion;
        }

        public void setDialogRequestId(String dialogRequestId) {
            this.dialogRequestId = dialogRequestId;
        }

        public void setEventCorrelationToken(String eventCorrelationToken) {
            this.eventCorrelationToken = eventCorrelationToken;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setNamespace(String namespace) {
            this.namespace = namespace;
        }

        public void setPayloadVersion(String payloadVersion) {
            this.payloadVersion = payloadVersion;
        }
    }
}
