/*
 * Callbacks through which LPAVSCommsJNI hands native comms events to the app: outgoing events,
 * dial requests, log lines, channel focus changes and SIP user agent state updates.
 */
package com.zentalia.comms;

/**
 * Comms接口
 */
public interface LPAVSCommsListener {
    /**
     * 发送语音或视频通信JSON消息到SDK avs-device-sdk
     */
    void onSendEvent(String namespace, String name, String payload);

    /**
     * Gets the number native code asked to dial; native code has already been told success before
     * this runs.
     */
    void onNativeCallDial(String phoneNumber);

    /**
     * 语音或视频通信日志
     */
    void onLogWrite(int level, String text);

    /**
     * 请求通信通道的焦点
     */
    void onAcquireCommunicationsChannelFocus(int callType);

    /**
     * 释放通信通道的焦点
     */
    void onReleaseCommunicationsChannelFocus(int callType);

    void onStateUpdated(SipUserAgentStateInfo sipUserAgentStateInfo);
}
