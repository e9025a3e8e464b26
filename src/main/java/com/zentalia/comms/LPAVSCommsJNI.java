/*
 * Wraps a native comms library as one process-wide instance and carries calls both ways.
 * Java-to-native requests (init, start and stop of the SIP user agent, mute, call control, and
 * connectivity and directive events) are each submitted as a task to the shared executor from
 * ThreadPoolUtil, so callers return at once and the native int result is dropped. Nothing here
 * waits for one task before the next is submitted, so the order in which initComms and startComms
 * actually run depends on that executor. Native code calls back into the public on* methods, which
 * log and then forward to the single optional listener or to PhoneUtil.
 */
package com.zentalia.comms;

import com.zentalia.lpvr.utils.ThreadPoolUtil;

import app.log.Logger;

/**
 * voip java 层封装
 * 处理native (c/c++)层回调
 */
public class LPAVSCommsJNI {
    /**
     * Per-instance log tag, built from the class's simple name.
     */
    private final String TAG = LPAVSCommsJNI.class.getSimpleName();
    /**
     * Single listener slot; a second setter call replaces the first, and while it is null the
     * native callbacks only log.
     */
    private LPAVSCommsListener mLPAVSCommsListener;

    static {
        // Runs once when the class is initialized, before any native method can be reached; if the
        // library is absent, an UnsatisfiedLinkError surfaces at first use of the class.
        System.loadLibrary("zentalia_comms");
    }

    /**
     * Private so that the holder below creates the only instance.
     */
    private LPAVSCommsJNI() {
    }

    /**
     * Holder idiom: INSTANCE is built when get() first touches this class, and the JVM's
     * class-initialization locking makes that creation happen once even with concurrent callers.
     */
    private static class InstanceHolder {
        private static LPAVSCommsJNI INSTANCE = new LPAVSCommsJNI();
    }

    public static LPAVSCommsJNI get() {
        return InstanceHolder.INSTANCE;
    }

    public void setLPAVSCommsListener(LPAVSCommsListener listener) {
        mLPAVSCommsListener = listener;
    }


    /**
     * jni异步调用
     * 语音或视频通讯，对方
     */
    public void commsUnmuteOther() {
        // The task ignores unmuteOther's int code, and anything thrown inside run stays on the
        // pool thread and never reaches the caller.
        ThreadPoolUtil.getInstance().getCachedThread().execute(new Runnable() {
            @Override
            public void run() {
                unmuteOther();
            }
        });
    }

    /**
     * jni异步调用
     * 语音或视频通讯，对方
     */
    public void commsMuteOther() {
        ThreadPoolUtil.getInstance().getCachedThread().execute(new Runnable() {
            @Override
            public void run() {
                muteOther();
            }
        });
    }

    /**
     * jni异步调用
     * 语音或视频通讯，自己
     */
    public void commsUnmuteSelf() {
        ThreadPoolUtil.getInstance().getCachedThread().execute(new Runnable() {
            @Override
            public void run() {
                unmuteSelf();
            }
        });
    }

    /**
     * jni异步调用
     * 语音或视频通讯，自己
     */
    public void commsMuteSelf() {
        ThreadPoolUtil.getInstance().getCachedThread().execute(new Runnable() {
            @Override
            public void run() {
                muteSelf();
            }
        });
    }

    public void notifyCommsNativeCallTerminated() {
        ThreadPoolUtil.getInstance().getCachedThread().execute(new Runnable() {
            @Override
            public void run() {
                notifyNativeCallTerminated();
            }
        });
    }

    public void notifyCommsNativeCallActivated() {
        ThreadPoolUtil.getInstance().getCachedThread().execute(new Runnable() {
            @Override
            public void run() {
                notifyNativeCallActivated();
            }
        });
    }

    /**
     * Parameters are final so the anonymous Runnable can capture them; the values are passed to
     * native code unchanged, with no null check on phoneNumber.
     */
    public void notifyCommsNativeCallRinging(final int nativeCallDirection, final String phoneNumber) {
        ThreadPoolUtil.getInstance().getCachedThread().execute(new Runnable() {
            @Override
            public void run() {
                notifyNativeCallRinging(nativeCallDirection, phoneNumber);
            }
        });
    }

    public void stopCommsCall() {
        ThreadPoolUtil.getInstance().getCachedThread().execute(new Runnable() {
            @Override
            public void run() {
                stopCall();
            }
        });
    }

    public void acceptCommsCall() {
        ThreadPoolUtil.getInstance().getCachedThread().execute(new Runnable() {
            @Override
            public void run() {
                acceptCall();
            }
        });
    }

    /**
     * Asynchronous counterpart of initSipUserAgent; the three strings go to native code exactly as
     * given.
     */
    public void initComms(final String certsPath, final String deviceTypeId,
                          final String hostAddress) {
        ThreadPoolUtil.getInstance().getCachedThread().execute(new Runnable() {
            @Override
            public void run() {
                initSipUserAgent(certsPath, deviceTypeId, hostAddress);
            }
        });
    }

    /**
     * Submits startSipUserAgent and discards its int result, so a caller wanting the result must
     * call the native method directly.
     */
    public void startComms(final String ipAddress) {
        ThreadPoolUtil.getInstance().getCachedThread().execute(new Runnable() {
            @Override
            public void run() {
                startSipUserAgent(ipAddress);
            }
        });
    }

    public void stopComms() {
        ThreadPoolUtil.getInstance().getCachedThread().execute(new Runnable() {
            @Override
            public void run() {
                stop();
            }
        });
    }

    public void handleCommsNetworkConnectivityEvent(final boolean connected, final String ipAddress) {
        ThreadPoolUtil.getInstance().getCachedThread().execute(new Runnable() {
            @Override
            public void run() {
                handleNetworkConnectivityEvent(connected, ipAddress);
            }
        });
    }

    public void handleCommsAvsConnectivityEvent(final boolean connected) {
        ThreadPoolUtil.getInstance().getCachedThread().execute(new Runnable() {
            @Override
            public void run() {
                handleAvsConnectivityEvent(connected);
            }
        });
    }

    /**
     * Hands a directive name and payload to native code on a pool thread; no parsing or validation
     * happens on the Java side.
     */
    public void handleCommsDirective(final String name, final String payload) {
        ThreadPoolUtil.getInstance().getCachedThread().execute(new Runnable() {
            @Override
            public void run() {
                handleDirective(name, payload);
            }
        });
    }

    /**
     * Native entry points below run on the caller's thread when called directly; the comms*
     * wrappers above are their only asynchronous callers here.
     */
    public native void initSipUserAgent(final String certsPath, final String deviceTypeId, final String hostAddress);

    public native boolean isInitialized();

    public native int startSipUserAgent(final String ipAddress);

    public native void stop();

    /**
     * Synchronous and returns whatever object native code builds, so callers should be ready for
     * it to be null.
     */
    public native SipUserAgentStateContext getSipUserAgentStateContext();

    public native int handleNetworkConnectivityEvent(final boolean connected, final String ipAddress);

    public native int handleAvsConnectivityEvent(boolean connected);

    public native int handleDirective(final String name, final String payload);

    public native int unmuteOther();

    public native int muteOther();

    public native int unmuteSelf();

    public native int muteSelf();

    public native int stopCall();

    public native int acceptCall();

    public native int notifyNativeCallActivated();

    public native int notifyNativeCallRinging(int nativeCallDirection, String phoneNumber);

    public native int notifyNativeCallTerminated();

    // native to java 区域

    /**
     * 发送语音或视频通信JSON消息到SDK avs-device-sdk
     */
    public void onSendEvent(String namespace, String name, String message) {
        // Logs the whole payload at info level before forwarding, even when no listener is set.
        Logger.info(TAG, "onSendEvent : interface = " + namespace + " , name = " + name + " , payload = " + message);
        if (mLPAVSCommsListener != null) {
            mLPAVSCommsListener.onSendEvent(namespace, name, message);
        }
    }

    /**
     * 拨打电话
     */
    public int onNativeCallDial(String phoneNumber) {
        Logger.info(TAG, "onNativeCallDial  phoneNumber: " + phoneNumber);
        if (mLPAVSCommsListener != null) {
            mLPAVSCommsListener.onNativeCallDial(phoneNumber);
        }
        // Reports success to native code even when there is no listener, so the number may go
        // undialed without native code learning of it.
        return AlexaCommsErrorCode.AC_SUCCESS.getValue();
    }

    /**
     * 接听电话
     */
    public int onNativeCallAccept() {
        Logger.info(TAG, "onNativeCallAccept");
        // PhoneUtil.acceptCall only starts a permission request and answers later in its callback,
        // so the success code returned next means the request was made, not that the call was
        // answered.
        PhoneUtil.acceptCall();
        return AlexaCommsErrorCode.AC_SUCCESS.getValue();
    }

    /**
     * 挂断电话
     */
    public int onNativeCallHangup() {
        // Same pattern as accept: the hang-up happens asynchronously inside PhoneUtil, and native
        // code is told success at once.
        Logger.info(TAG, "onNativeCallHangup");
        PhoneUtil.endCall();
        return AlexaCommsErrorCode.AC_SUCCESS.getValue();
    }

    /**
     * The context is only logged; nothing is stored or filled in before success is returned.
     */
    public int onNativeCallContextRequest(NativeCallContext nativeCallContext) {
        Logger.info(TAG, "onNativeCallContextRequest  =>  "+nativeCallContext);
        return AlexaCommsErrorCode.AC_SUCCESS.getValue();
    }

    /**
     * 语音或视频通信日志
     */
    public void onLogWrite(int level, String text) {
        // Logs at debug level, unlike the other callbacks, then forwards the same level and text
        // unchanged.
        Logger.debug(TAG, "onLogWrite logLevel: " + level + "  logMessage: " + text);
        if (mLPAVSCommsListener != null) {
            mLPAVSCommsListener.onLogWrite(level, text);
        }
    }

    /**
     * 请求通信通道的焦点
     */
    public void onAcquireCommunicationsChannelFocus(int callType) {
        // callType is a raw int from native code, passed through without range checks.
        Logger.info(TAG, "onAcquireCommunicationsChannelFocus  callType: " + callType);
        if (mLPAVSCommsListener != null) {
            mLPAVSCommsListener.onAcquireCommunicationsChannelFocus(callType);
        }
    }

    /**
     * 释放通信通道的焦点
     */
    public void onReleaseCommunicationsChannelFocus(int callType) {
        Logger.info(TAG, "onReleaseCommunicationsChannelFocus  callType: " + callType);
        if (mLPAVSCommsListener != null) {
            mLPAVSCommsListener.onReleaseCommunicationsChannelFocus(callType);
        }
    }

    /**
     * The state object is forwarded as received, so the listener sees the same instance native
     * code built.
     */
    public void onStateUpdated(SipUserAgentStateInfo sipUserAgentStateInfo) {
        Logger.info(TAG, "onStateUpdated  sipUserAgentStateInfo: " + sipUserAgentStateInfo);
        if (mLPAVSCommsListener != null) {
            mLPAVSCommsListener.onStateUpdated(sipUserAgentStateInfo);
        }
    }
}
