/*
 * Stand-in for com.android.internal.telephony.ITelephony.Stub, the platform's hidden telephony
 * binder interface (this name is how the code refers to it). The SDK the code compiles against no
 * longer declares answerRingingCall() and endCall(), so this reaches the platform's own interface by
 * reflection; the callers use it only on the old releases that still have those methods.
 */
package app.telephony.internal.phone.binder;

import android.os.IBinder;

public final class TelephonyStub {
    private static final String DESCRIPTOR = "com.android.internal.telephony.ITelephony";

    private final Object telephony;

    private TelephonyStub(Object telephony) {
        this.telephony = telephony;
    }

    /**
     * The platform's ITelephony for the "phone" service binder.
     */
    public static TelephonyStub asInterface(IBinder binder) throws Exception {
        // Never null, unlike AIDL asInterface; a null binder fails at the call.
        return new TelephonyStub(Class.forName(DESCRIPTOR + "$Stub")
                .getMethod("asInterface", IBinder.class).invoke(null, binder));
    }

    public void answerRingingCall() throws Exception {
        telephony.getClass().getMethod("answerRingingCall").invoke(telephony);
    }

    public boolean endCall() throws Exception {
        return (Boolean) telephony.getClass().getMethod("endCall").invoke(telephony);
    }
}
