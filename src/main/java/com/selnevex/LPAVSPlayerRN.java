/*
 * Exposes the library's audio player to JavaScript as a React Native module. Commands and queries
 * go straight to the player fetched once in the constructor. Player state changes arrive as local
 * broadcasts and are forwarded as "LPVSPlayerStateChangeNotify". Current track info comes from the
 * application object, not from the player.
 */
package com.selnevex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.zentalia.lpvr.avslib.LPAVSManager;
import com.zentalia.lpvr.avslib.LPAVSPlayer;

import java.util.HashMap;
import java.util.Map;

public class LPAVSPlayerRN extends ReactContextBaseJavaModule {

    /**
     * The action is checked twice: by the IntentFilter and again in onReceive.
     */
    private final static String PLAYER_STATE_CHANGE_RECEIVER_ACTION = "com.zentalia.LPVSPlayerStateChangeNotify";


    private final LPAVSManager lpavsManager;
    private final LPAVSPlayer zentaLiaAVSPlayer;
    private final ReactApplicationContext mReactContext;

    public LPAVSPlayerRN(ReactApplicationContext reactContext) {
        super(reactContext);
        mReactContext = reactContext;

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(PLAYER_STATE_CHANGE_RECEIVER_ACTION);
        intentFilter.setPriority(Integer.MAX_VALUE);
        // The receiver is registered in the constructor and is not unregistered anywhere in this
        // class.
        LocalBroadcastManager.getInstance(mReactContext).registerReceiver(new PlayerStateReceiver(), intentFilter);

        lpavsManager = LPAVSManager.getInstance();
        // The reference is final and fixed for the life of this module.
        zentaLiaAVSPlayer = lpavsManager.getPlayer();
    }


    class PlayerStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (PLAYER_STATE_CHANGE_RECEIVER_ACTION.equals(intent.getAction())) {
                // -1 is returned when the extra is missing, and such broadcasts are not forwarded.
                int state = intent.getIntExtra("com.zentalia.lpvr.avslib.PLAYER_STATE", -1);
                if (state != -1) {
                    sendEvent("LPVSPlayerStateChangeNotify", state);
                }
            }
        }
    }

    private void sendEvent(String eventName, int value) {
        if (mReactContext != null && mReactContext.hasActiveCatalystInstance()) {
            mReactContext
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(eventName, value);
        }
    }

    @Override
    public String getName() {
        return "LPAVSPlayerRN";
    }

    @Override
    public Map<String, Object> getConstants() {
        Map<String, Object> constants = new HashMap<>();
        // Exposed to JS as lp_player_state.
        Map<String, Integer> map = new HashMap<>();
        map.put("lp_player_state_idle", 0);
        map.put("lp_player_state_playing", 1);
        map.put("lp_player_state_stopped", 2);
        map.put("lp_player_state_paused", 3);
        map.put("lp_player_state_bufferUnderrun", 4);
        map.put("lp_player_state_finished", 5);
        constants.put("lp_player_state", map);
        return constants;
    }


    @ReactMethod
    public void getCurrentMusicInfo(Callback callback) {
        // When the map is null the callback is never invoked, so a JS caller waiting on it gets no
        // reply.
        if (MainApplication.instance.getPlayerInfoMap() == null) return;
        callback.invoke(MainApplication.instance.getPlayerInfoMap());
    }

    @ReactMethod
    public void getCurrentTime(Callback callback) {
        callback.invoke(zentaLiaAVSPlayer.getCurrentTime());
    }

    @ReactMethod
    public void next() {
        zentaLiaAVSPlayer.next();
    }

    @ReactMethod
    public void previous() {
        zentaLiaAVSPlayer.previous();
    }

    @ReactMethod
    public void pause() {
        zentaLiaAVSPlayer.pause();
    }

    @ReactMethod
    public void play() {
        zentaLiaAVSPlayer.play();
    }


    @ReactMethod
    public void getDuration(Callback callback) {
        callback.invoke(zentaLiaAVSPlayer.getDuration());

    }

    @ReactMethod
    public void getIsPlaying(Callback callback) {
        callback.invoke(zentaLiaAVSPlayer.isPlaying());
    }


    @ReactMethod
    public void getState(Callback callback) {
        callback.invoke(zentaLiaAVSPlayer.getState());
    }

    // JS passes seconds, the player expects milliseconds.
    @ReactMethod
    public void setCurrentTime(int currentTime) {
        // For example, 90 becomes 90000. Values above 2,147,483 seconds overflow the int
        // multiplication.
        zentaLiaAVSPlayer.setCurrentTime(currentTime * 1000);
    }


    @ReactMethod
    public void getVolume(Callback callback) {
        callback.invoke(zentaLiaAVSPlayer.getVolume());
    }

    @ReactMethod
    public void setVolume(int volume) {
        // The volume is passed through with no range check in this class.
        zentaLiaAVSPlayer.setCurrentVolume(volume);
    }
}
