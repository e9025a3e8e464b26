/*
 * Exposes an Alexa account to React Native JavaScript. Login, logout and state queries go to the
 * account object taken from the LPAVSManager singleton, and results come back through JS callbacks
 * as the integer codes that getConstants publishes. State changes reach JS as the
 * LPVSAccountStateChangeNotify device event. That event has two sources: a local broadcast
 * receiver registered in the constructor, and a resend of the current state each time the host
 * activity resumes. The constructor fills the account field that every bridged method uses.
 */
package com.selnevex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.zentalia.lpvr.avslib.LPAVSManager;
import com.zentalia.lpvr.avslib.LPAVSPlayer;
import com.zentalia.lpvr.avslib.LPAlexaAccount;
import com.zentalia.lpvr.lpvrcallback.AuthorizationCallback;

import java.util.HashMap;
import java.util.Map;

public class LPAlexaAccountRN extends ReactContextBaseJavaModule implements LifecycleEventListener {
    private LPAVSPlayer mZentaLiaAVSPlayer;
    private ReactApplicationContext mReactContext;
    private LPAVSManager lpavsManager;
    private LPAlexaAccount lpAlexaAccount;
    /**
     * The auth, logout and state groups each reuse the values 0, 1 and 2, so a code only has
     * meaning inside its own group in getConstants.
     */
    private static final int LP_ALEXA_AUTH_SUCCESS = 0;
    private static final int LP_ALEXA_AUTH_FAIL = 1;
    private static final int LP_ALEXA_AUTH_USERCANCEL = 2;
    private static final int LP_ALEXA_LOGOUT_SUCCESS = 0;
    private static final int LP_ALEXA_LOGOUT_FAIL = 1;
    private static final int LP_ALEXA_ACCOUNT_VALID = 0;
    private static final int LP_ALEXA_ACCOUNT_INVALID = 1;
    private static final int LP_ALEXA_ACCOUNT_NOT_LOGIN = 2;

    public LPAlexaAccountRN(ReactApplicationContext reactContext) {
        super(reactContext);
        mReactContext = reactContext;
        mReactContext.addLifecycleEventListener(this);

        // The receiver and the lifecycle listener are registered before the SDK objects are
        // fetched, and all of it happens once per module instance.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.zentalia.LPVSAccountStateChangeNotify");
        filter.setPriority(Integer.MAX_VALUE);
        LocalBroadcastManager.getInstance(mReactContext).registerReceiver(new AccountStateReceiver(), filter);

        lpavsManager = LPAVSManager.getInstance();
        lpAlexaAccount = lpavsManager.getAccount();
        mZentaLiaAVSPlayer = lpavsManager.getPlayer();
    }

    /**
     * Emits only while a JS runtime is attached. A state that arrives with no active catalyst
     * instance is dropped, not queued.
     */
    private void sendEvent(int state) {
        if (mReactContext != null) {
            if (mReactContext.hasActiveCatalystInstance()) {
                mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit("LPVSAccountStateChangeNotify", state);
            }
        }
    }

    @Override
    public String getName() {
        return "LPAlexaAccountRN";
    }

    @Override
    public Map<String, Object> getConstants() {
        // JS sees three nested maps, so lp_alexa_auth_result.lp_alexa_auth_fail reads as 1.
        final Map<String, Object> constants = new HashMap<>();
        Map<String, Object> auth = new HashMap<>();
        auth.put("lp_alexa_auth_success", LP_ALEXA_AUTH_SUCCESS);
        auth.put("lp_alexa_auth_fail", LP_ALEXA_AUTH_FAIL);
        auth.put("lp_alexa_auth_usercancel", LP_ALEXA_AUTH_USERCANCEL);

        Map<String, Object> logout = new HashMap<>();
        logout.put("lp_alexa_logout_success", LP_ALEXA_LOGOUT_SUCCESS);
        logout.put("lp_alexa_logout_fail", LP_ALEXA_LOGOUT_FAIL);

        Map<String, Object> state = new HashMap<>();
        state.put("lp_alexa_account_valid", LP_ALEXA_ACCOUNT_VALID);
        state.put("lp_alexa_account_invalid", LP_ALEXA_ACCOUNT_INVALID);
        state.put("lp_alexa_account_notlogin", LP_ALEXA_ACCOUNT_NOT_LOGIN);

        constants.put("lp_alexa_auth_result", auth);
        constants.put("lp_alexa_logout_result", logout);
        constants.put("lp_alexa_account_state", state);

        return constants;
    }

    @ReactMethod
    public void getState(Callback result) {
        // The SDK state is passed through unchanged, and JS compares it with the
        // lp_alexa_account_state values.
        result.invoke(lpAlexaAccount.getState());
    }

    @ReactMethod
    public void login(Callback result) {
        // Gets the current activity, which can be null when no activity is in front. Each outcome
        // invokes the callback with null first and the result code second, so JS reads the code
        // from the second argument.
        lpAlexaAccount.logIn(mReactContext.getCurrentActivity(), new AuthorizationCallback() {
            @Override
            public void onSuccess() {
                result.invoke(null, LP_ALEXA_AUTH_SUCCESS);
            }

            @Override
            public void onCancel() {
                result.invoke(null, LP_ALEXA_AUTH_USERCANCEL);
            }

            @Override
            public void onError(Exception e) {
                result.invoke(null, LP_ALEXA_AUTH_FAIL);
            }
        });
    }

    @ReactMethod
    public void logout(Callback result) {
        // Success is reported as soon as logOut returns.
        lpAlexaAccount.logOut();
        result.invoke(null, LP_ALEXA_LOGOUT_SUCCESS);
    }

    @Override
    public void onHostResume() {
        // Resending on every resume keeps JS in step with state changes that sendEvent dropped
        // while no JS runtime was active.
        sendEvent(lpAlexaAccount.getState());
    }

    @Override
    public void onHostPause() {

    }

    @Override
    public void onHostDestroy() {

    }

    class AccountStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.zentalia.LPVSAccountStateChangeNotify".equals(intent.getAction())) {
                // -1 is the default when the extra is missing, so a broadcast without a state
                // emits nothing.
                int state = intent.getIntExtra("com.zentalia.lpvr.avslib.ACCOUNT_STATE", -1);
                if (state != -1)
                    sendEvent(state);
            }
        }
    }
}
