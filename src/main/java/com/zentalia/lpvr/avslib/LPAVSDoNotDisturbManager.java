/*
 * Keeps a Do Not Disturb state for each device, keyed by MAC, persisted as JSON in shared
 * preferences under "do_not_disturb_state", and reports the selected device's state to AVS.
 * selectDevice picks or creates the current entry, applyDoNotDisturb updates it from a directive,
 * and onOnline re-sends the report each time the downchannel reconnects. A report is retried every
 * second until it gets a 2xx response.
 */
package com.zentalia.lpvr.avslib;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.zentalia.lpvr.lpvrbean.DoNotDisturbEntity;
import com.zentalia.lpvr.lpvrbean.event.LPAVSEvent;
import com.zentalia.lpvr.lpvrbean.interfaces.donotdisturb.AvsSetDoNotDisturb;
import com.zentalia.lpvr.lpvrcallback.AvsSendEventCallback;
import com.zentalia.lpvr.utils.AvsUtil;
import com.zentalia.lpvr.utils.GsonCore;

import app.log.Logger;

import java.util.HashMap;

public class LPAVSDoNotDisturbManager implements ZentaLiaAVSConnectionService.DownChannelStateChangeListener {
   private final Context context;
   private final LPAVSManager avsManager;
   /**
    * Loaded in the constructor. If parsing the saved JSON throws, the map stays empty.
    */
   private HashMap<String, DoNotDisturbEntity> entitiesByMac = new HashMap<>();

   /**
    * Null until selectDevice runs. While it is null, getDoNotDisturbState reports disabled and
    * onOnline sends nothing.
    */
   private DoNotDisturbEntity currentDevice;

   /**
    * Set when a directive starts and cleared only when a report gets a 2xx response. While it is
    * set, later directives are ignored.
    */
   boolean disturbRequestPending;

   LPAVSDoNotDisturbManager(Context context, LPAVSManager avsManager) {
      this.context = context;
      this.avsManager = avsManager;
      SharedPreferences preferences = AvsUtil.getPreferences(this.context.getApplicationContext());
      if (preferences.contains("do_not_disturb_state")) {
         String saveStr = preferences.getString("do_not_disturb_state", "");
         System.out.println(saveStr);
         if (!TextUtils.isEmpty(saveStr)) {
            try {
               this.entitiesByMac = GsonCore.fromModelJson(saveStr, new TypeToken<HashMap<String, DoNotDisturbEntity>>() {
               });
            } catch (Exception e) {
               e.printStackTrace();
               Logger.error("LPAVSDoNotDisturbManager", "LPAVSDoNotDisturbManager : error = " + e.getMessage());
            }
         }

      }
   }

   public int getDoNotDisturbState() {
      if (currentDevice == null) {
         return LpAvsDoNotDisturbState.LP_AVS_DO_NOT_DISTURB_DISABLED;
      }
      return currentDevice.getState();
   }

   public void switchDoNotDisturb(int state) {

   }

   @Override
   public void onOffline() {
      Logger.info("LPAVSDoNotDisturbManager", "downchannel Offline");
   }

   @Override
   public void onOnline() {
      Logger.info("LPAVSDoNotDisturbManager", "downchannel online");
      if (currentDevice != null) {
         sendDoNotDisturbReport(currentDevice.getState() == LpAvsDoNotDisturbState.LP_AVS_DO_NOT_DISTURB_ENABLED);
      }
   }

   private void saveState() {
      String saveStr = GsonCore.toJson(entitiesByMac);
      Logger.info("LPAVSDoNotDisturbManager", "saveDoNotDisturbStete : " + saveStr);
      SharedPreferences preferences = AvsUtil.getPreferences(this.context.getApplicationContext());
      SharedPreferences.Editor editor = preferences.edit();
      editor.putString("do_not_disturb_state", saveStr);
      editor.apply();
   }

   void putEntity(DoNotDisturbEntity selectedDevice) {
      entitiesByMac.put(selectedDevice.getMac(), selectedDevice);
      saveState();
   }

   void applyDoNotDisturb(AvsSetDoNotDisturb directiveBody) {
      if (directiveBody == null) {
         return;
      }
      // A directive arriving while a report is pending is dropped, not queued.
      if (disturbRequestPending) {
         return;
      }
      disturbRequestPending = true;
      if (currentDevice != null) {
         currentDevice.setState(directiveBody.isEnabled() ? LpAvsDoNotDisturbState.LP_AVS_DO_NOT_DISTURB_ENABLED : LpAvsDoNotDisturbState.LP_AVS_DO_NOT_DISTURB_DISABLED);
         putEntity(currentDevice);
         avsManager.sendDoNotDisturbState();
      }
      // The report is sent even when no device is selected, in which case no state is stored.
      sendDoNotDisturbReport(directiveBody.isEnabled());
   }

   private void sendDoNotDisturbReport(final boolean enabled) {
      avsManager.sendEvent(LPAVSEvent.getReportDoNotDisturb(enabled), "", new AvsSendEventCallback() {
          @Override
          public void success(int code) {
              // Only a 2xx code clears the pending flag. Any other code goes to failure(), which
              // resends the same value on the main looper after 1000 ms, repeating until a 2xx
              // arrives.
              if (code >= 200 && code < 300) {
                  disturbRequestPending = false;
              } else {
                  failure();
              }
          }

          @Override
          public void failure() {
              Handler handler = new Handler(Looper.getMainLooper());
              handler.postDelayed(new Runnable() {
                  @Override
                  public void run() {
                      sendDoNotDisturbReport(enabled);
                  }
              }, 1000);
          }

          @Override
          public void complete() {

          }
      });
   }

   void selectDevice(String mac) {
      if (TextUtils.isEmpty(mac)) {
         return;
      }
      // An unknown MAC gets a new default entity that is saved right away. The state is sent to
      // avsManager whether the entry was found or created.
      currentDevice = entitiesByMac.get(mac);
      if (currentDevice == null) {
         currentDevice = new DoNotDisturbEntity();
         currentDevice.setMac(mac);
         putEntity(currentDevice);
      }
      avsManager.sendDoNotDisturbState();

   }

   public class LpAvsDoNotDisturbState {
      public static final int LP_AVS_DO_NOT_DISTURB_DISABLED = 0;
      public static final int LP_AVS_DO_NOT_DISTURB_ENABLED = 1;
   }
}
