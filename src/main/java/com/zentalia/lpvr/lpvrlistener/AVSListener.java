/*
 * Receiver for the results of voice directives: navigation set or cancelled, phone call actions
 * with their numbers, recorder playback or record mode, speech state changes, aggregated messages
 * and the recording level. Every method has an empty body, so a subclass overrides only the
 * notifications it handles and the rest are ignored. The speech state and call action arrive as
 * plain ints whose meanings come from the calling code.
 */
package com.zentalia.lpvr.lpvrlistener;

import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.DestinationBean;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.LPAVSMessage;

public class AVSListener {

    /**
     * 接收到导航
     *
     * @param destinationBean 导航详情
     */
    public void lpAVSSetDestinationNotify(DestinationBean destinationBean) {

    }

    /**
     * 接收到语音状态切换
     */
    public void zentaLiaAVSSpeechStateChange(int state) {

    }


    /**
     * 接收到电话类指令
     *
     * @param phoneCallDirectiveEnum 电话动作枚举
     */
    public void lpAVSCommsCallNotify(int phoneCallDirectiveEnum, String phoneNumbers) {

    }

    /**
     * 接收到取消导航
     */
    public void lpAVSCancelNavigationNotify() {

    }

    /**
     * 接收到RecorderModePlayback
     */
    public void lpAvsRecorderModePlayback() {

    }

    /**
     * 接收到RecorderModeRecord
     */
    public void lpAvsRecorderModeRecord() {

    }

    /**
     * 聚合消息来了
     */
    public void zentaLiaAVSMessageCome(LPAVSMessage message) {

    }

    /**
     * 录音音量电平
     */
    public void recordMeterLevel(float value) {

    }
}
