/*
 * Plain mutable holder for a phone call's number, state and direction, passed from native code to
 * LPAVSCommsJNI.onNativeCallContextRequest; state and direction are raw ints with no mapping to
 * names here.
 */
package com.zentalia.comms;

public class NativeCallContext {
    /**
     * 拨打或被叫的电话号码
     */
    public String phoneNumber;
    /**
     *  通话状态
     */
    public int nativeCallState;
    /**
     * 通话方向
     */
    public int nativeCallDirection;

    @Override
    public String toString() {
        return "NativeCallContext{" +
                "phoneNumber='" + phoneNumber + '\'' +
                ", nativeCallState=" + nativeCallState +
                ", nativeCallDirection=" + nativeCallDirection +
                '}';
    }

    public NativeCallContext(String phoneNumber, int nativeCallState, int nativeCallDirection) {
        this.phoneNumber = phoneNumber;
        this.nativeCallState = nativeCallState;
        this.nativeCallDirection = nativeCallDirection;
    }

    /**
     * No-argument form leaves phoneNumber null and both ints at 0.
     */
    public NativeCallContext() {
    }
}
