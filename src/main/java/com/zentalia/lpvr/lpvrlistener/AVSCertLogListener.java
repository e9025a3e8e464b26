/*
 * Timing hooks for automated certification logging, each with an empty body and taking a
 * caller-supplied millisecond timestamp, so a subclass overrides only the points it wants to
 * record.
 */
package com.zentalia.lpvr.lpvrlistener;

/**
 * 用于自动化认证测试的日志埋点
 */
public class AVSCertLogListener {

    public void onReceivedStopDirective(long currentTimeMills){}

    public void onStartTTS(long currentTimeMills){}

    /**
     * Takes the same event name and payload length as onStartSendEvent, so a subclass can pair a
     * send's start and completion.
     */
    public void onSendEventComplete(String eventName, long payloadLength, long currentTimeMills){}

    public void onStartSendEvent(String eventName, long payloadLength, long currentTimeMills){}

    public void onStartAudioRequest(long currentTimeMills){}

    public void onReceivedStopCapture(long currentTimeMills){}

    public void onAudioRequestComplete(long currentTimeMills){}

    public void onPlayPrepareAsync(long currentTimeMills){}


    /**
     * 错误信息
     */
    public void onError(String errorMessage){}
}
