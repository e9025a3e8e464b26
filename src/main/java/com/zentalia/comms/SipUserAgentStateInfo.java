/*
 * Snapshot of one SIP user agent state change, which native code builds and passes to
 * LPAVSCommsJNI.onStateUpdated for logging and forwarding to the listener. It carries the call
 * type and the previous and current states as raw ints, plus text fields describing the call.
 * Nothing here validates or maps the int codes.
 */
package com.zentalia.comms;

//jni 注意字段随jni变化
public class SipUserAgentStateInfo {
    /**
     *  当前通话类型
     */
    public int callType;
    /**
     *  上一状态
     */
    public int previousSipUserAgentState;
    /**
     *  当前状态
     */
    public int currentSipUserAgentState;
    /**
     *  显示名称
     */
    public String displayName;
    /**
     *  端点标签
     */
    public String endpointLabel;
    /**
     *   来电时被叫方的名称
     */
    public String inboundCalleeName;
    /**
     *  通话提供方类型
     */
    public String callProviderType;
    /**
     *   来电铃声 url
     */
    public String inboundRingtoneUrl;

    /**
     * The parameter order differs from the field order: inboundRingtoneUrl comes fifth, right
     * after displayName, though it is declared last. Every caller must follow this order. Because
     * all five strings share one type, swapping any two of them still compiles, and the values
     * silently end up in the wrong fields.
     */
    public SipUserAgentStateInfo(int callType,
                                 int previousSipUserAgentState,
                                 int currentSipUserAgentState,
                                 String displayName,
                                 String inboundRingtoneUrl,
                                 String endpointLabel,
                                 String inboundCalleeName,
                                 String callProviderType) {
        this.callType = callType;
        this.previousSipUserAgentState = previousSipUserAgentState;
        this.currentSipUserAgentState = currentSipUserAgentState;
        this.displayName = displayName;
        this.inboundRingtoneUrl = inboundRingtoneUrl;
        this.endpointLabel = endpointLabel;
        this.inboundCalleeName = inboundCalleeName;
        this.callProviderType = callProviderType;
    }

    @Override
    public String toString() {
        // Prints fields in declaration order, so inboundRingtoneUrl appears last here even though
        // it is the constructor's fifth argument.
        return "SipUserAgentStateInfo{" +
                "callType=" + callType +
                ", previousSipUserAgentState=" + previousSipUserAgentState +
                ", currentSipUserAgentState=" + currentSipUserAgentState +
                ", displayName='" + displayName + '\'' +
                ", endpointLabel='" + endpointLabel + '\'' +
                ", inboundCalleeName='" + inboundCalleeName + '\'' +
                ", callProviderType='" + callProviderType + '\'' +
                ", inboundRingtoneUrl='" + inboundRingtoneUrl + '\'' +
                '}';
    }

}
