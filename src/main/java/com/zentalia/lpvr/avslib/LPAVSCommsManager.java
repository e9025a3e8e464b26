/*
 * Bridges a native SIP calling layer and the AVS service. The native side reports state changes,
 * outgoing events and dial requests through the listener callbacks, and this class turns them into
 * JSON events, tones, comms-state reports and app notifications. Directives from AVS go the other
 * way through handleDirective, which may play a ringtone or ask for a permission before forwarding
 * the directive name and JSON payload to the native layer. callState holds the last SIP user-agent
 * state and commsState holds the coarse value reported through avsManager.sendCommsState().
 * onSendEvent, onStateUpdated and handleDirective use player with no null check, so it has to be
 * assigned before any of them runs.
 */
package com.zentalia.lpvr.avslib;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.log.Logger;

import com.zentalia.comms.LPAVSCallTypeStateListener;
import com.zentalia.comms.LPAVSCommsJNI;
import com.zentalia.comms.LPAVSCommsListener;
import com.zentalia.comms.SipUserAgentStateInfo;
import com.zentalia.lpvr.R;
import com.zentalia.lpvr.lpvrbean.CallEntity;
import com.zentalia.lpvr.lpvrbean.EventQueueEntity;
import com.zentalia.lpvr.lpvrbean.interfaces.comms.CommsDirective;
import com.zentalia.lpvr.lpvrcallback.RequestPermissionResultCallback;
import com.zentalia.lpvr.lpvrlistener.AVSListener;
import com.zentalia.lpvr.utils.AvsUtil;
import com.zentalia.lpvr.utils.GsonCore;

public class LPAVSCommsManager implements LPAVSCommsListener {
   /**
    * Action of the local broadcast sent whenever muteSelf or unmuteSelf changes selfMuted; the new
    * value travels in the COMMS_MUTE_SELF_STATE extra.
    */
   public static final String ACTION_COMMS_MUTE_SELF_STATE_CHANGED = "com.zentalia.LPAVSCommsManagerSipUserSelfMutedState";
   /**
    * Intent extra carrying the self-muted state
    */
   public static final String COMMS_MUTE_SELF_STATE = "com.zentalia.lpvr.avslib.COMMS_MUTE_SELF_STATE";
   /**
    * Optional app callback. Every call into it is posted to handler, so it runs on the handler's
    * looper and not on the thread that delivered the native callback.
    */
   private LPAVSCallTypeStateListener callTypeStateListener;
   private LPAVSManager avsManager;
   private Context context;

   private MediaPlayer mediaPlayer;
   private MediaPlayer.OnPreparedListener preparedListener;
   private MediaPlayer.OnErrorListener errorListener;
   private TelephonyManager telephonyManager;
   /**
    * Last SipUserAgentState code seen. Repeated INBOUND_RINGING, OUTBOUND_LOCAL_RINGING and ACTIVE
    * updates are dropped by comparing against it, and isInCall reads it.
    */
   private int callState;
   /**
    * Local copy that only muteSelf and unmuteSelf change; it follows the request and is never read
    * back from the native side.
    */
   private boolean selfMuted;
   /**
    * Set by a SetRingTone directive and cleared by each Invite. While true, the outbound ringtone
    * streams from customRingtoneUrl instead of the bundled raw resource.
    */
   private boolean useCustomRingtone;
   private String customRingtoneUrl;
   /**
    * Coarse call state as set in onStateUpdated: 1 for an outbound attempt, 2 for inbound ringing
    * after INVITED, 3 when active, 4 when stopping after active, and 0 when idle or ended.
    */
   private int commsState;
   @SuppressLint("HandlerLeak")
   private Handler handler;

   LPAVSPlayer player;

   /**
    * Registers this instance as the native comms singleton's listener, so native callbacks can
    * arrive as soon as this line runs. The MediaPlayer listeners are created here so that
    * getMediaPlayer can attach them to every new player.
    */
   LPAVSCommsManager(Context context, LPAVSManager avsManager) {
      this.context = context;
      this.avsManager = avsManager;
      telephonyManager = (TelephonyManager) context.getSystemService(Service.TELEPHONY_SERVICE);
      LPAVSCommsJNI.get().setLPAVSCommsListener(this);
      preparedListener = new CommsPreparedListener();
      errorListener = new CommsErrorListener();
      // The no-argument Handler binds to the Looper of the thread that builds the manager. All
      // delayed work and app callbacks in this class run on that looper.
      handler = new Handler() {
         @Override
         public void handleMessage(Message msg) {
            super.handleMessage(msg);
         }
      };
   }

   void logCommsEvent(String event) {

   }

   public void acceptCall() {
      LPAVSCommsJNI.get().acceptCommsCall();
   }

   /**
    * Retrieves whether sip user is muted.
    *
    * @return true if sip user is muted, false if not.
    */
   public boolean getSelfMuted() {
      return selfMuted;
   }

   /**
    * Mutes the other user in the call.
    */
   public void muteOther() {
      LPAVSCommsJNI.get().commsMuteOther();
   }

   /**
    * Mutes the current user in the call.
    */
   public void muteSelf() {
      // The native mute is issued first, and then the local flag and broadcast are updated. The
      // native call returns no result, so the flag follows the request rather than a confirmed
      // state.
      LPAVSCommsJNI.get().commsMuteSelf();
      setSelfMuted(true);
   }

   @Override
   public void onNativeCallDial(String phoneNumber) {
      // A dial request from the native side is placed through the phone's own dialer by
      // dialNumber, not over SIP.
      dialNumber(phoneNumber);
   }

   /**
    * Wraps a comms event from the native layer and sends it to AVS.
    */
   @Override
   public void onSendEvent(String namespace, String name, String payload) {
      if (avsManager == null) {
         return;
      }
      // Before a call-setup event is sent, media is ducked or paused, alerts move to the
      // background and SCO is started on the audio recorder.
      if ("InviteReceived".equalsIgnoreCase(name) || "InviteSent".equalsIgnoreCase(name)) {
         player.duckOrPause();
         player.enterAlertBackground();
         avsManager.getAudioRecorder().startSco(null);
      }
      // Builds
      // {"event":{"header":{"messageId":"<uuid>","name":"<name>","namespace":"<namespace>"},"payload":<payload>}}
      // by concatenation. The payload is inserted verbatim, so it must already be a JSON value
      // such as "{}".
      StringBuilder event = new StringBuilder();
      event.append("{");
      event.append("\"event\":");
      event.append("{");
      event.append("\"header\":");
      event.append("{");
      event.append("\"messageId\":");
      event.append("\"" + AvsUtil.getUuid() + "\"");
      event.append(",");
      event.append("\"name\":");
      event.append("\"" + name + "\"");
      event.append(",");
      event.append("\"namespace\":");
      event.append("\"" + namespace + "\"");
      event.append("},");
      event.append("\"payload\":");
      event.append(payload);
      event.append("}");
      event.append("}");
      // The event name also serves as the queue entity's label. The event is sent with an empty
      // second argument and no callback.
      avsManager.sendEvent(new EventQueueEntity(event.toString(), name), "", null);
   }

   @Override
   public void onStateUpdated(final SipUserAgentStateInfo info) {
      if (info == null) {
         return;
      }
      // The player's comms-calling flag follows callType == 2. While that flag is set, ringing and
      // active updates skip the app callback and the AVSListener notifications.
      player.setCommsCalling(info.callType == 2);

      switch (info.currentSipUserAgentState) {
         case SipUserAgentState.INVALID:
            callState = SipUserAgentState.INVALID;
            break;
         case SipUserAgentState.UNREGISTERED:
            callState = SipUserAgentState.UNREGISTERED;
            break;
         case SipUserAgentState.IDLE:
            callState = SipUserAgentState.IDLE;
            Logger.info("LPAVSCommsManager", "comms idle...isNativeCall = " + player.isCommsCalling());
            // When the call goes idle, commsState returns to 0, the end time is recorded and the
            // flag is cleared. 500 ms later, SCO stops, any tone still playing stops, and paused
            // media resumes.
            setCommsState(0);
            player.setCommsEndedAt(System.currentTimeMillis());
            player.setCommsCalling(false);
            handler.postDelayed(new Runnable() {
               @Override
               public void run() {
                  avsManager.getAudioRecorder().stopSco(null);
                  if (getMediaPlayer().isPlaying()) {
                     getMediaPlayer().stop();
                  }
                  player.resumePlayback();
               }
            }, 500);

            // Only calls with callType 1 report onLPAVSCallTypeNone to the app when they go idle.
            if (callTypeStateListener != null && info.callType == 1) {
               handler.post(new Runnable() {
                  @Override
                  public void run() {
                     callTypeStateListener.onLPAVSCallTypeNone();
                  }
               });
            }
            avsManager.syncFwMuteState();
            break;
         case SipUserAgentState.TRYING:
            callState = SipUserAgentState.TRYING;
            // TRYING sets commsState to 1, and INVITED sets it to 0, but only when the call comes
            // directly from IDLE. From any other state only callState changes.
            if (info.previousSipUserAgentState == SipUserAgentState.IDLE) {
               setCommsState(1);
            }
            break;
         case SipUserAgentState.INVITED:
            callState = SipUserAgentState.INVITED;
            if (info.previousSipUserAgentState == SipUserAgentState.IDLE) {
               setCommsState(0);
            }
            break;
         case SipUserAgentState.INBOUND_RINGING:
            // A repeated ringing update returns early, so the notifications fire once for each
            // ringing phase.
            if (callState == SipUserAgentState.INBOUND_RINGING) {
               return;
            }
            callState = SipUserAgentState.INBOUND_RINGING;
            if (info.previousSipUserAgentState == SipUserAgentState.INVITED) {
               setCommsState(2);
            }

            // Unless the comms-calling flag is set, the app callback is posted and each
            // AVSListener gets lpAVSCommsCallNotify. The code is 0 for inbound here, 1 for
            // outbound and 2 for active.
            if (!player.isCommsCalling()) {
               if (callTypeStateListener != null) {
                  handler.post(new Runnable() {
                     @Override
                     public void run() {
                        Logger.info("LPAVSCommsManager", "onLPAVSCallTypeInbounding displayName = " + info.displayName);
                        callTypeStateListener.onLPAVSCallTypeInbounding(new CallEntity(info.displayName));
                     }
                  });

               }
               for (AVSListener listener : avsManager.getAVSListeners()) {
                  Logger.info("LPAVSCommsManager", "caller name = " + info.displayName);
                  listener.lpAVSCommsCallNotify(0, info.displayName);
               }
            }
            break;
         case SipUserAgentState.OUTBOUND_LOCAL_RINGING:
            if (callState == SipUserAgentState.OUTBOUND_LOCAL_RINGING) {
               return;
            }
            callState = SipUserAgentState.OUTBOUND_LOCAL_RINGING;
            // Only the TRYING to local-ringing step plays the outbound ringtone and notifies
            // listeners. The built-in ringtone loops until the idle task, an Accept directive or
            // the next tone stops it.
            if (info.previousSipUserAgentState == SipUserAgentState.TRYING) {
               setCommsState(1);
               playTone("OutboundRingtone");
               if (!player.isCommsCalling()) {
                  if (callTypeStateListener != null) {
                     handler.post(new Runnable() {
                        @Override
                        public void run() {
                           Logger.info("LPAVSCommsManager", "onLPAVSCallTypeOutbounding displayName = " + info.displayName);
                           callTypeStateListener.onLPAVSCallTypeOutbounding(new CallEntity(info.displayName));
                        }
                     });
                  }
                  for (AVSListener listener : avsManager.getAVSListeners()) {
                     Logger.info("LPAVSCommsManager", "caller name = " + info.displayName);
                     listener.lpAVSCommsCallNotify(1, info.displayName);
                  }
               }
            }
            break;
         case SipUserAgentState.OUTBOUND_PROVIDER_RINGING:
            callState = SipUserAgentState.OUTBOUND_PROVIDER_RINGING;
            if (info.previousSipUserAgentState == SipUserAgentState.TRYING) {
               setCommsState(1);
            }
            break;
         case SipUserAgentState.ACTIVE:
            if (callState == SipUserAgentState.ACTIVE) {
               return;
            }
            callState = SipUserAgentState.ACTIVE;
            setCommsState(3);
            // The firmware mute state is synced again 1500 ms after the call connects.
            handler.postDelayed(new Runnable() {
               @Override
               public void run() {
                  avsManager.syncFwMuteState();
               }
            }, 1500);


            // The tone depends on the state the call came from. INVITED gives DropInConnected.
            // TRYING, OUTBOUND_LOCAL_RINGING and INBOUND_RINGING give CallConnected. Any other
            // state, for example OUTBOUND_PROVIDER_RINGING, plays no tone.
            if (info.previousSipUserAgentState == SipUserAgentState.TRYING) {
               playTone("CallConnected");
            } else if (info.previousSipUserAgentState == SipUserAgentState.OUTBOUND_LOCAL_RINGING) {
               playTone("CallConnected");
            } else if (info.previousSipUserAgentState == SipUserAgentState.INVITED) {
               playTone("DropInConnected");
            } else if (info.previousSipUserAgentState == SipUserAgentState.INBOUND_RINGING) {
               playTone("CallConnected");
            }

            if (!player.isCommsCalling()) {
               if (callTypeStateListener != null) {
                  handler.post(new Runnable() {
                     @Override
                     public void run() {
                        Logger.info("LPAVSCommsManager", "onLPAVSCallTypeActive displayName = " + info.displayName);
                        callTypeStateListener.onLPAVSCallTypeActive(new CallEntity(info.displayName));
                     }
                  });
               }
               for (AVSListener listener : avsManager.getAVSListeners()) {
                  Logger.info("LPAVSCommsManager", "active name = " + info.displayName);
                  listener.lpAVSCommsCallNotify(2, info.displayName);
               }
            }
            break;
         case SipUserAgentState.STOPPING:
            callState = SipUserAgentState.STOPPING;
            // Stopping an active call sets commsState to 4 with the disconnect tone. Stopping from
            // any ringing state sets 0 with the tone. Stopping from INVITED sets 0 with no tone.
            // Any other previous state leaves commsState unchanged.
            if (info.previousSipUserAgentState == SipUserAgentState.ACTIVE) {
               setCommsState(4);
               playTone("CallDisconnected");
            } else if (info.previousSipUserAgentState == SipUserAgentState.OUTBOUND_LOCAL_RINGING) {
               setCommsState(0);
               playTone("CallDisconnected");
            } else if (info.previousSipUserAgentState == SipUserAgentState.OUTBOUND_PROVIDER_RINGING) {
               setCommsState(0);
               playTone("CallDisconnected");
            } else if (info.previousSipUserAgentState == SipUserAgentState.INBOUND_RINGING) {
               setCommsState(0);
               playTone("CallDisconnected");
            } else if (info.previousSipUserAgentState == SipUserAgentState.INVITED) {
               setCommsState(0);
            }
            break;
         default:
            break;
      }
   }

   @Override
   public void onLogWrite(int level, String text) {

   }

   @Override
   public void onAcquireCommunicationsChannelFocus(int directiveCallId) {

   }

   @Override
   public void onReleaseCommunicationsChannelFocus(int directiveCallId) {

   }

   /**
    * Sets the user's listener which be called during the call.
    *
    * @param callTypeStateListener the call type state listener
    */
   public void setLPAVSCallTypeStateListener(LPAVSCallTypeStateListener callTypeStateListener) {
      this.callTypeStateListener = callTypeStateListener;
   }

   /**
    * Stops an ongoing call.
    */
   public void stopCall() {
      LPAVSCommsJNI.get().stopCommsCall();
   }

   /**
    * Unmutes the other user in the call.
    */
   public void unmuteOther() {
      LPAVSCommsJNI.get().commsUnmuteOther();
   }

   /**
    * Unmutes the current user in the call.
    */
   public void unmuteSelf() {
      LPAVSCommsJNI.get().commsUnmuteSelf();
      setSelfMuted(false);
   }

   private void setSelfMuted(boolean muted) {
      selfMuted = muted;
      broadcastMuteState();
   }

   /**
    * Creates the player lazily on the voice-call stream with a partial wake lock. playTone sets
    * the field to null, so the next call here builds a fresh player with both listeners attached
    * again.
    */
   private MediaPlayer getMediaPlayer() {
      if (mediaPlayer == null) {
         mediaPlayer = new MediaPlayer();
         mediaPlayer.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);
         mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
         mediaPlayer.setOnPreparedListener(preparedListener);
         mediaPlayer.setOnErrorListener(errorListener);
      }
      return mediaPlayer;
   }

   /**
    * Polls the phone call state and notifies the native side once the native call is over
    */
   private void checkCallStateLoop() {
      // Polls every 1000 ms and reschedules itself while the phone is not idle. Once the phone is
      // idle, polling stops, and the native side is told the call ended only if isInCall() is
      // true.
      handler.postDelayed(new Runnable() {
         @Override
         public void run() {
            Log.e("LPAVSCommsManager", "state = " + telephonyManager.getCallState());
            if (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
               if (isInCall()) {
                  LPAVSCommsJNI.get().notifyCommsNativeCallTerminated();
               }
            } else {
               checkCallStateLoop();
            }
         }
      }, 1000);
   }

   /**
    * Sends a mute status broadcast
    */
   private void broadcastMuteState() {
      Intent intent = new Intent();
      intent.setAction(ACTION_COMMS_MUTE_SELF_STATE_CHANGED);
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      intent.putExtra(COMMS_MUTE_SELF_STATE, selfMuted);
      // Sent through LocalBroadcastManager, so only receivers registered inside this app process
      // get it.
      LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
   }

   /**
    * Determine if the current call is in talking status
    *
    * @return true - in call
    */
   boolean isInCall() {
      // True for every state except INVALID, UNREGISTERED, IDLE and STOPPING.
      return callState == SipUserAgentState.ACTIVE || callState == SipUserAgentState.OUTBOUND_LOCAL_RINGING
              || callState == SipUserAgentState.OUTBOUND_PROVIDER_RINGING || callState == SipUserAgentState.INBOUND_RINGING
              || callState == SipUserAgentState.TRYING || callState == SipUserAgentState.INVITED;
   }

   void checkInCall() {
      isInCall();
   }

   /**
    * Increase the player's volume to maximum
    */
   void setMaxVolume() {
      getMediaPlayer().setVolume(1, 1);
   }

   /**
    * Reset comms call state
    */
   void resetToIdle() {
      // Resets only the local state and the reported comms state; nothing is sent to the native
      // layer. It is used when RECORD_AUDIO is denied for a Ring directive.
      callState = SipUserAgentState.IDLE;
      setCommsState(0);
   }

   /**
    * Integer codes compared against currentSipUserAgentState and previousSipUserAgentState in the
    * native state updates.
    */
   public class SipUserAgentState {
      public static final int INVALID = 0;
      public static final int UNREGISTERED = 1;
      public static final int IDLE = 2;
      public static final int TRYING = 3;
      public static final int OUTBOUND_LOCAL_RINGING = 4;
      public static final int OUTBOUND_PROVIDER_RINGING = 5;
      public static final int ACTIVE = 6;
      public static final int INVITED = 7;
      public static final int INBOUND_RINGING = 8;
      public static final int STOPPING = 9;
   }

   public class CommsLedState {
   }

   /********************************* Handle PlayBack ********************************/
   /**
    * Play a built-in tone by name, or audio by url
    * @param url - tone name or link url
    */
   private void playTone(final String url) {
      // Each tone first stops and releases the current player and drops the reference, so only one
      // tone plays at a time and every tone gets a fresh player. If no player existed,
      // getMediaPlayer creates one here just to release it.
      if (getMediaPlayer().isPlaying()) {
         getMediaPlayer().stop();
      }
      getMediaPlayer().release();
      mediaPlayer = null;
      AssetFileDescriptor afd = null;
      Logger.info("LPAVSCommsManager", "playComms = " + url);
      try {
         // Known tone names are matched case-insensitively to raw resources and played at once
         // with prepare() and start(). Any other string, and a custom outbound ringtone, is
         // treated as a data source, prepared asynchronously and started in CommsPreparedListener.
         // A custom ringtone is not set to loop.
         if ("CallConnected".equalsIgnoreCase(url)) {
            afd = context.getResources().openRawResourceFd(R.raw.system_comm_call_connected);
         } else if ("CallDisconnected".equalsIgnoreCase(url)) {
            afd = context.getResources().openRawResourceFd(R.raw.system_comm_call_disconnected);
         } else if ("CallIncomingRingtoneIntro".equalsIgnoreCase(url)) {
            afd = context.getResources().openRawResourceFd(R.raw.system_comm_call_incoming_ringtone_intro);
         } else if ("DropInConnected".equalsIgnoreCase(url)) {
            afd = context.getResources().openRawResourceFd(R.raw.system_comm_drop_in_connected);
         } else if ("OutboundRingtone".equalsIgnoreCase(url)) {
            if (useCustomRingtone) {
               getMediaPlayer().setDataSource(customRingtoneUrl);
               getMediaPlayer().prepareAsync();
            } else {
               afd = context.getResources().openRawResourceFd(R.raw.system_comm_outbound_ringtone);
               getMediaPlayer().setLooping(true);
            }
         } else {
            getMediaPlayer().setDataSource(url);
            getMediaPlayer().prepareAsync();
         }
         if (afd != null) {
            getMediaPlayer().setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            getMediaPlayer().prepare();
            getMediaPlayer().start();
         }
      } catch (Exception e) {
         e.printStackTrace();
         Logger.error("LPAVSCommsManager", "playContenterror === " + e.toString());
      }
   }

   /**
    * Playback status callback
    * After the audio engine is ready, start playback
    */
   class CommsPreparedListener implements MediaPlayer.OnPreparedListener {

      @SuppressLint("StaticFieldLeak")
      @Override
      public void onPrepared(MediaPlayer mp) {
         Log.e("LPAVSCommsManager", "CommsPrepared....");
         // Audio focus is requested only on the asynchronous path; the resource path in playTone
         // starts without requesting it.
         player.requestAudioFocus();
         mp.start();
      }
   }

   /** Playback error callback **/
   class CommsErrorListener implements MediaPlayer.OnErrorListener {
      @Override
      public boolean onError(MediaPlayer mp, int what, int extra) {
         Logger.error("LPAVSCommsManager", "comms Ring play error...");
         // Returning true tells MediaPlayer the error is handled, so it does not go on to invoke a
         // completion callback.
         return true;
      }
   }

   /********************************* Handle Call ********************************/
   /**
    * Set comms led call status
    * @param state - comms call state
    */
   private void setCommsState(int state) {
      // A report is sent only on a real change. For example, IDLE to TRYING to
      // OUTBOUND_LOCAL_RINGING sets 1 twice but calls sendCommsState once.
      if (commsState == state) {
         return;
      }
      commsState = state;
      avsManager.sendCommsState();
   }

   int getCommsState() {
      return commsState;
   }

   /**
    * Handles a comms directive from AVS
    *
    * @param directive the comms directive
    */
   synchronized void handleDirective(final CommsDirective directive) {
      if (directive == null) {
         return;
      }
      // An Invite is not forwarded here; it is parked on the player as pending. It also clears the
      // custom ringtone, and a callProvider of "Bell" sets the comms-calling flag.
      if ("Invite".equalsIgnoreCase(directive.getHeader().getName())) {
         useCustomRingtone = false;
         if (directive.getPayload() != null
                 && directive.getPayload().getDeprecated() != null
                 && directive.getPayload().getDeprecated().getState() != null) {
            player.setCommsCalling("Bell".equalsIgnoreCase(directive.getPayload().getDeprecated().getState().getCallProvider()));
         }
         player.setPendingCommsDirective(directive);
         return;
      } else if (!player.isCommsCalling() && "Ring".equalsIgnoreCase(directive.getHeader().getName())
              && !TextUtils.isEmpty(directive.getPayload().getRingToneUrl())) {
         playTone(directive.getPayload().getRingToneUrl());
         avsManager.getLPAVSPermissionsManager()
                 .requestPermission(Manifest.permission.RECORD_AUDIO, new RequestPermissionResultCallback() {
                    @Override
                    public void onGranted() {
                       LPAVSCommsJNI.get().handleCommsDirective(directive.getHeader().getName(), GsonCore.toJson(directive.getPayload()));
                    }

                    @Override
                    public void onDeny() {
                       resetToIdle();
                    }
                 });

         return;

      } else if ("Accept".equalsIgnoreCase(directive.getHeader().getName())) {
         // Accept stops the ringtone before the directive is forwarded.
         getMediaPlayer().stop();
      } else if ("SetRingTone".equalsIgnoreCase(directive.getHeader().getName())) {
         // The URL is kept locally for later outbound ringtones and is also forwarded to the
         // native side.
         useCustomRingtone = true;
         customRingtoneUrl = directive.getPayload().getRingToneUrl();
      }
      LPAVSCommsJNI.get().handleCommsDirective(directive.getHeader().getName(), GsonCore.toJson(directive.getPayload()));
   }

   private void dialNumber(String number) {
      // Emergency numbers skip the SIM check and go straight to the permission steps.
      boolean isEmergency = PhoneNumberUtils.isEmergencyNumber(number);
      if (!isEmergency) {

         // If telephony is missing or the SIM is not ready, a toast is shown and the native side
         // is told the call ended 2000 ms later, so it leaves the dialing state.
         if (telephonyManager == null || telephonyManager.getSimState() != TelephonyManager.SIM_STATE_READY) {
            Logger.error("LPAVSCommsManager", "No call permission...");
            AvsUtil.showLongToast(context, "please check your sim card...");
            handler.postDelayed(new Runnable() {
               @Override
               public void run() {
                  LPAVSCommsJNI.get().notifyCommsNativeCallTerminated();
               }
            }, 2000);
            return;
         }
      }
      // The overlay setting is requested first, then CALL_PHONE. Only when both are granted does
      // ACTION_CALL start, and polling begins 1 s later. If either is denied, or the permissions
      // manager is null, neither the call nor the polling starts.
      if (avsManager.getLPAVSPermissionsManager() != null) {
         avsManager.getLPAVSPermissionsManager()
                 .requestSettingPermission(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, new RequestPermissionResultCallback() {
                    @Override
                    public void onGranted() {
                       avsManager.getLPAVSPermissionsManager()
                               .requestPermission(Manifest.permission.CALL_PHONE, new RequestPermissionResultCallback() {
                                  @Override
                                  public void onGranted() {
                                     Logger.info("LPAVSCommsManager", "start call number = " + number);
                                     Intent intent = new Intent(Intent.ACTION_CALL);
                                     intent.setData(Uri.parse("tel:" + number));
                                     intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                     context.startActivity(intent);
                                     handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                           checkCallStateLoop();
                                        }
                                     }, 1000);

                                  }

                                  @Override
                                  public void onDeny() {

                                  }
                               });

                    }

                    @Override
                    public void onDeny() {

                    }
                 });

      }

   }
}
