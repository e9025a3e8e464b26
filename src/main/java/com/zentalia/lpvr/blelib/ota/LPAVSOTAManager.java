/*
 * Runs a device firmware upgrade: it asks a remote check service (requests signed with AWS
 * credentials) which images are newer, downloads them through OTADownloadManager, then runs the
 * MCU, DSP and main firmware steps in turn and reports progress and results to an
 * LPAVSOTAManagerCallback. The steps share state through the upgrading, upgradeDone and
 * mcuOtaCompleted flags and through otaEntity, which is set only by check(CheckOTACallback);
 * start() therefore needs a successful check first. Control passes from the download callback to
 * startMcuOta or startUpgradeFile; each step's completion callback starts the next step or ends
 * the upgrade. A main-looper Handler runs the timeouts that fail a stalled upgrade.
 */
package com.zentalia.lpvr.blelib.ota;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import app.log.Logger;

import com.zentalia.dsp.DspOta;
import com.zentalia.lpvr.R;
import com.zentalia.lpvr.avslib.LPAVSManager;
import com.zentalia.lpvr.blelib.manager.LPAVSBTManager;
import com.zentalia.lpvr.blelib.ota.download.AwsInterceptor;
import com.zentalia.lpvr.blelib.ota.download.OTADownloadManager;
import com.zentalia.lpvr.lpvrbean.DeviceInformation;
import com.zentalia.lpvr.lpvrbean.OtaEntity;
import com.zentalia.lpvr.lpvrbean.OtaNotifyEntity;
import com.zentalia.lpvr.lpvrcallback.CheckOTACallback;
import com.zentalia.lpvr.lpvrcallback.DownloadCallback;
import com.zentalia.lpvr.lpvrcallback.LPAVSOTAManagerCallback;
import com.zentalia.lpvr.lpvrlistener.ActionOtaListener;
import com.zentalia.lpvr.utils.GsonCore;
import com.zentalia.lpvr.utils.ThreadPoolUtil;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/** Description : 固件升级抽象类 */
public abstract class LPAVSOTAManager {

  /**
   * Used to read the credential string resources and to reach the OTADownloadManager singleton.
   */
  protected Context context;
  /**
   * True from start() or startOTA() until onUpgradeComplete, onUpgradeFailed or stopUpgrade.
   * Progress reporting, data forwarding and outgoing packets are all gated on it.
   */
  protected boolean upgrading;
  protected LPAVSBTManager btManager;
  /**
   * Set when the MCU step finishes but DSP or main firmware work remains. While it is set,
   * disconnects are ignored and the next deviceinfoReceived resumes the upgrade instead of running
   * a check.
   */
  protected boolean mcuOtaCompleted;
  /**
   * Result of the last check(CheckOTACallback) that found an update; its has*Update flags and
   * download URLs drive every later step.
   */
  protected OtaEntity otaEntity;
  protected boolean upgradeDone;
  /**
   * Local path of the image for the current step; startOTA sets it from the caller and
   * startUpgradeFile sets it from the entity's URL.
   */
  protected String otaFilePath;
  protected boolean manualOta;
  protected ActionOtaListener actionOtaListener;
  /**
   * Download records keyed by project, loaded from OTADownloadManager; start() and downFirmware
   * compare them with fresh check results to decide whether to reuse cached files.
   */
  public HashMap<String, OtaEntity> mOtaLocalNotepad;
  /**
   * Filled by deviceinfoReceived; check(CheckOTACallback) fails without it, and onUpgradeComplete
   * writes the new versions into it.
   */
  private DeviceInformation deviceInformation;
  /**
   * Guards check(CheckOTACallback) against overlapping runs; it is cleared in that method's
   * finally block.
   */
  protected boolean checking;
  /**
   * Overall fraction from 0 to 1 across all steps, as last stored by updateProgress; the
   * OTA_TIMEOUT handler treats 0 as "nothing started".
   */
  private float progress;
  /** The system property lpvr.ota.check.url replaces the check API (e.g. a local server). */
  private String checkOtaUrl = System.getProperty("lpvr.ota.check.url", "https://api.ota-service.example/apiv1/bt/checkota");
  /**
   * Handler message codes for the two timeouts; they only need to differ from each other within
   * this Handler.
   */
  public static final int OTA_TIMEOUT = 165;
  public static final int CONTINUE_OTA_TIMEOUT = 166;
  private LPAVSManager avsManager;
  private LPAVSDSPOTAManager dspOtaManager;
  private MCUOtaManager mcuOtaManager;
  private LPAVSOTAManagerCallback callback;
  /**
   * Builds BasicAWSCredentials from two string resources on each getCredentials call; refresh does
   * nothing because nothing is cached.
   */
  private AWSCredentialsProvider credentialsProvider =
      new AWSCredentialsProvider() {
        @Override
        public AWSCredentials getCredentials() {
          String AK = context.getString(R.string.access_key);
          String SK = context.getString(R.string.secret_key);
          return new BasicAWSCredentials(AK, SK);
        }

        @Override
        public void refresh() {}
      };
  /**
   * Bound to the main looper, so timeouts, the delayed resume and the delayed failure callback all
   * run on the UI thread.
   */
  private Handler handler =
      new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
          switch (msg.what) {
            case OTA_TIMEOUT:
              // Fails only if no step has reported progress since onOtaCanUpgrade armed this 60 s
              // timer; any progress means the device answered.
              if (LPAVSOTAManager.this.progress == 0F) {
                onUpgradeFailed();
              }
              break;
            case CONTINUE_OTA_TIMEOUT:
              {
                // Clears the flag first, so a device-info notice that arrives late runs a normal
                // check rather than resuming the upgrade.
                mcuOtaCompleted = false;
                onUpgradeFailed();
              }
            default:
              break;
          }
          super.handleMessage(msg);
        }
      };

  public void setLPAVSOTAManagerCallback(LPAVSOTAManagerCallback callback) {
    this.callback = callback;
  }

  public LPAVSOTAManagerCallback getLPAVSOTAManagerCallback() {
    return this.callback;
  }

  public void setActionOtaListener(ActionOtaListener actionOtaListener) {
    this.actionOtaListener = actionOtaListener;
  }

  /**
   * The cached download records are loaded once here; only startUpgradeFile reloads them, after it
   * drops a bad entry.
   */
  public LPAVSOTAManager(Context context, LPAVSBTManager btManager) {
    this.context = context;
    avsManager = LPAVSManager.getInstance();
    // Ota Map数据
    mOtaLocalNotepad = OTADownloadManager.getInstance(context).loadEntities();
    this.btManager = btManager;
  }

  /**
   * Checks that every URL in the entity maps to an existing local file under its project; an empty
   * URL list counts as downloaded.
   */
  private boolean isFirmwareDownloaded(OtaEntity ota) {
    if (ota == null) {
      return false;
    }
    List<String> files = ota.getFirmwareUrl();
    for (String file : files) {
      String fwPath = getFilePath(ota.getProject(), file);
      if (!new File(fwPath).exists()) {
        return false;
      }
    }

    return true;
  }

  public abstract void stop();

  /** Ends the upgrade in progress without a result; its watchdogs are cancelled. */
  protected void stopUpgrade() {
    // Clearing mcuOtaCompleted stops a later device-info notice from resuming the upgrade after 10
    // s.
    upgrading = false;
    mcuOtaCompleted = false;
    handler.removeMessages(OTA_TIMEOUT);
    handler.removeMessages(CONTINUE_OTA_TIMEOUT);
  }

  /**
   * Default handler for raw incoming data: it does nothing. Subclasses can override it to read
   * device replies.
   */
  public void onReceive(byte[] data) {}

  /** 检查固件升级 */
  public void check(final DeviceInformation deviceInformation, final CheckOTACallback callback) {

    // A single-shot query from the given device info. Unlike check(CheckOTACallback), it has no
    // busy guard, does not set otaEntity and sends no DSP version. The callback runs on a pool
    // thread.
    Logger.info("LPAVSOTAManager", "开始检查固件更新...");

    String project = deviceInformation.getProject();

    if (TextUtils.isEmpty(project)) {
      project = deviceInformation.getDeviceName();
      if (TextUtils.isEmpty(project)) {
        Logger.info("LPAVSOTAManager", "project为空...");
        callback.onError(new IllegalArgumentException("project is null"));
        return;
      }
    }

    // The project name falls back to the device name and is lowercased before it goes into the
    // query.
    project = project.toLowerCase();

    Logger.info("LPAVSOTAManager", "project === " + project);

    // Every "v" is removed after lowercasing, so "V1.2.3" becomes "1.2.3".
    String mainVersion = deviceInformation.getMainVersion().toLowerCase().replace("v", "");
    String subVersion = deviceInformation.getSubVersion().toLowerCase().replace("v", "");

    OtaNotifyEntity otaNotifyEntity = new OtaNotifyEntity();
    otaNotifyEntity.setMainVersion(mainVersion);
    otaNotifyEntity.setSubVersion(subVersion);

    Logger.info(
        "LPAVSOTAManager",
        "mainversion === " + mainVersion + "   subversion === " + subVersion);

    // The qa flag is 1 when the LPAVSManager debug switch is on and 0 otherwise; no parameter is
    // URL-encoded.
    String url =
        checkOtaUrl
            + "?project="
            + project
            + "&mainversion="
            + mainVersion
            + "&subversion="
            + subVersion
            + "&qa="
            + (LPAVSManager.getInstance().isSwitchDebug() ? 1 : 0);
    Logger.info("LPAVSOTAManager", "check Ota url = " + url);
    ThreadPoolUtil.getInstance()
        .getCachedThread()
        .execute(
            new Runnable() {
              @Override
              public void run() {
                // The interceptor is given the service name "execute-api" and region "us-east-1"
                // along with the credentials provider. A new client is built for each call.
                final Interceptor interceptor =
                    new AwsInterceptor(credentialsProvider, "execute-api", "us-east-1");
                OkHttpClient client =
                    new OkHttpClient.Builder().addInterceptor(interceptor).build();
                final Request request = new Request.Builder().url(url).build();
                try {
                  Response response = client.newCall(request).execute();
                  ResponseBody body = response.body();
                  if (body == null) {
                    callback.onError(new IOException("ResponseBody is null"));
                    return;
                  }
                  // The body is closed before the error is reported so the connection is released.
                  if (!response.isSuccessful()) {
                    body.close();
                    callback.onError(new IOException("response is fail"));
                    return;
                  }
                  String result = body.string();
                  body.close();
                  Logger.info("LPAVSOTAManager", "response === " + result);
                  final OtaEntity otaEntity = GsonCore.fromJson(result, OtaEntity.class);
                  // Only a parsed entity with status 0 is a valid answer; anything else is
                  // reported as an error with the raw response text.
                  if (otaEntity != null && otaEntity.getStatus() == 0) {
                    if (otaEntity.isHasUpdate()) {
                      otaNotifyEntity.setNewMainVersion(otaEntity.getRemoteMainVersion());
                      otaNotifyEntity.setNewSubVersion(otaEntity.getRemoteSubVersion());
                      otaNotifyEntity.setReleaseDate(otaEntity.getReleaseDate());
                      otaNotifyEntity.setReleaseNote(otaEntity.getReleaseNote());
                      List<String> firmwareUrl = otaEntity.getFirmwareUrl();
                      // If several URLs end in .ota or .bin, the last one wins as the notified
                      // firmware URL.
                      for (String url : firmwareUrl) {
                        if (url.toLowerCase().endsWith(".ota")
                            || (url.toLowerCase().endsWith(".bin"))) {
                          otaNotifyEntity.setFirmwareUrl(url);
                        }
                      }
                      otaNotifyEntity.setOtaEntity(otaEntity);
                      callback.onSuccess(otaNotifyEntity);
                    } else {
                      // A null entity in onSuccess means the service answered but has no update.
                      callback.onSuccess(null);
                    }
                  } else {
                    callback.onError(new Exception("response message = " + result));
                  }
                } catch (IOException e) {
                  e.printStackTrace();
                  callback.onError(e);
                }
              }
            });
  }

  protected void onOtaCanUpgrade() {
    // Removing the pending message before re-arming keeps only one 60 s timer, counted from the
    // latest call.
    if (handler.hasMessages(OTA_TIMEOUT)) handler.removeMessages(OTA_TIMEOUT);
    handler.sendEmptyMessageDelayed(OTA_TIMEOUT, 60 * 1000);
    // Reports 0 for the main firmware step; with MCU and DSP updates also present, this maps to
    // 2/3 overall.
    this.updateProgress(0, false, false);
  }

  public void deviceDisconnect() {
    // After the MCU step the device reboots, so a disconnect is expected and must not fail the
    // upgrade.
    if (mcuOtaCompleted) {
      return;
    }

    if (!upgradeDone && upgrading) {
      // The DSP manager is dropped so late DSP packets are ignored; only the next check creates a
      // new one.
      dspOtaManager = null;
      onUpgradeFailed();
    }
  }

  /** MCU 升级回调会收到deviceinfo的通知 */
  public void deviceinfoReceived(DeviceInformation deviceInformation) {
    // Device info arriving while mcuOtaCompleted is set means the device came back after the MCU
    // reboot, so the 60 s timeout is cancelled and the remaining steps resume.
    if (mcuOtaCompleted) {
      mcuOtaCompleted = false;
      if (handler.hasMessages(CONTINUE_OTA_TIMEOUT)) {
        handler.removeMessages(CONTINUE_OTA_TIMEOUT);
      }
      /** ota完成后10s启动ota */
      handler.postDelayed(
          new Runnable() {
            @Override
            public void run() {
              if (otaEntity != null) {
                // Resumes with the DSP image if one is pending, otherwise with the main firmware.
                // DSP completion then moves on to the firmware if needed.
                startUpgradeFile(otaEntity.isHasDspUpdate());
              }
            }
          },
          10 * 1000);
      return;
    }

    // Otherwise the info is stored so check(CheckOTACallback) can build its query from it.
    this.deviceInformation = deviceInformation;

    check(
        new CheckOTACallback() {
          @Override
          public void onSuccess(OtaNotifyEntity entity) {
            // The host is notified only when an update exists; errors are ignored here.
            if (callback != null && entity != null) {
              callback.lpavsOTAManagerCanUpgradeNotify(entity);
            }
          }

          @Override
          public void onError(Exception e) {}
        });
  }

  public synchronized void startOTA(String filePath) {
    // A manual upgrade from a caller-supplied file. A second call while one is running is ignored,
    // and the synchronized method makes the check-and-set atomic.
    if (this.upgrading) {
      return;
    }
    this.upgradeDone = false;
    this.upgrading = true;
    this.manualOta = true;
    this.otaFilePath = filePath;
    onOtaCanUpgrade(); // 请求升级
  }

  public void start() {
    synchronized (this) {
      // Needs a prior successful check; a call while an upgrade is already running does nothing
      // and reports nothing.
      if (otaEntity != null && !upgrading) {
        this.upgradeDone = false;
        this.upgrading = true;
        this.manualOta = false;
        // avsManager is told the device is disconnected before the upgrade; onUpgradeFailed and
        // the completion paths call deviceConnectSucceeded if the device is still connected.
        avsManager.deviceDisconnect();

        // 下载完成
        DownloadCallback callback =
            new DownloadCallback() {
              @Override
              public void onSuccess(String filePath) {
                // After the download, the MCU image goes first when present, then DSP, then main
                // firmware.
                if (otaEntity.isHasMcuUpdate()) {
                  startMcuOta();
                } else {
                  startUpgradeFile(otaEntity.isHasDspUpdate());
                }
              }

              @Override
              public void onProgress(float progress) {
                super.onProgress(progress);
                // Download progress is passed through unweighted, with the DOWNING state, and only
                // while still upgrading.
                if (LPAVSOTAManager.this.callback != null && upgrading) {
                  LPAVSOTAManager.this.callback.lpavsOTAUpgrading(
                      LPAVSUpgradingProgressState.LP_AVS_UPGRADING_PROGRESS_DOWNING, progress);
                }
              }

              @Override
              public void onFail(Exception e) {
                Logger.error("LPAVSOTAManager", "download fw error = " + e.getMessage());
                onUpgradeFailed();
              }
            };

        // A fresh download happens if any remote version (main, sub or DSP) is newer than the
        // cached record, or if the versions match but a file is missing. Example: cached main 1.2,
        // fresh 1.3 gives isVersionNewer true, so the files are downloaded again.
        OtaEntity entity = mOtaLocalNotepad.get(otaEntity.getProject());
        if (entity != null) {
          if (isVersionNewer(otaEntity.getRemoteMainVersion(), entity.getRemoteMainVersion())
              || isVersionNewer(otaEntity.getRemoteSubVersion(), entity.getRemoteSubVersion())
              || isVersionNewer(otaEntity.getRemoteDspVersion(), entity.getRemoteDspVersion())) {

            // The order is: record the new entity, delete the project's old files, then download.
            // This way the record always describes what is on disk.
            OTADownloadManager.getInstance(context).putEntity(otaEntity);
            OTADownloadManager.getInstance(context).deleteProject(otaEntity.getProject());
            OTADownloadManager.getInstance(context).startDownload(otaEntity, callback);
          } else { // 同一版本号
            // The same version with every file present skips the download and goes straight to the
            // first upgrade step.
            if (isFirmwareDownloaded(entity)) { // 是否下载完成
              if (otaEntity.isHasMcuUpdate()) {
                startMcuOta();
              } else {
                startUpgradeFile(otaEntity.isHasDspUpdate());
              }
            } else {
              OTADownloadManager.getInstance(context).putEntity(otaEntity);
              OTADownloadManager.getInstance(context).deleteProject(otaEntity.getProject());
              OTADownloadManager.getInstance(context).startDownload(otaEntity, callback);
            }
          }
        } else {
          OTADownloadManager.getInstance(context).putEntity(otaEntity);
          OTADownloadManager.getInstance(context).deleteProject(otaEntity.getProject());
          OTADownloadManager.getInstance(context).startDownload(otaEntity, callback);
        }
      } else {
        // The failure is reported only when no check result exists; a call while already upgrading
        // returns silently.
        if (this.callback != null && otaEntity == null) {
          this.callback.lpavsOTAUpgradeFailedError(
              LPAVSUpgradingErrorState.LP_AVS_UPGRADING_ERROR_UPGRADE);
        }
      }
    }
  }

  public void downFirmware(OtaEntity otaEntity, DownloadCallback downloadCallback) {
    // Compares only the main and sub versions. If the fresh entity is not newer on both, the
    // cached entity is used, and either its files are reported or its download is resumed.
    OtaEntity entity = mOtaLocalNotepad.get(otaEntity.getProject());
    if (entity != null) { //  不为空

      boolean main =
          !isVersionNewer(otaEntity.getRemoteMainVersion(), entity.getRemoteMainVersion());

      boolean sub =
          !isVersionNewer(otaEntity.getRemoteSubVersion(), entity.getRemoteSubVersion());
      if (main && sub) {
        if (entity.isDownloadSuccess()) {
          Logger.info("LPAVSOTAManager", "开始升级...");
          List<String> urls = entity.getFirmwareUrl();
          for (String url : urls) {
            if (url.toLowerCase().endsWith(".ota") || url.toLowerCase().endsWith(".bin")) {
              // onSuccess may fire once for each .ota or .bin URL in the cached entity, each time
              // with that file's local path.
              downloadCallback.onSuccess(
                  OTADownloadManager.getInstance(context)
                      .getFilePath(entity.getProject(), url)); // 设置下载文件地址
            }
          }
        } else {
          // The cached entity is downloaded here, not the fresh one; this is safe because its
          // versions are not older.
          OTADownloadManager.getInstance(context).startDownload(entity, downloadCallback);
        }
      } else {
        OTADownloadManager.getInstance(context).putEntity(otaEntity);
        OTADownloadManager.getInstance(context).deleteProject(otaEntity.getProject());
        OTADownloadManager.getInstance(context).startDownload(otaEntity, downloadCallback);
      }
    } else {
      OTADownloadManager.getInstance(context).putEntity(otaEntity);
      OTADownloadManager.getInstance(context).deleteProject(otaEntity.getProject());
      OTADownloadManager.getInstance(context).startDownload(otaEntity, downloadCallback);
    }
  }

  /**
   * Maps a project and remote file URL to the local path used by OTADownloadManager.
   */
  public String getFilePath(String project, String file) {
    return OTADownloadManager.getInstance(context).getFilePath(project, file);
  }

  /** 根据文件类型启动 DSP 或固件升级 */
  private void startUpgradeFile(boolean isDsp) {
    // Starts the DSP step (isDsp true) or the main firmware step, using the local copy of the
    // matching download URL.
    if (otaEntity == null) {
      Logger.error("LPAVSOTAManager", "setFirmwarePath error : mOtaEntity is null");
      onUpgradeFailed();
      return;
    }
    otaFilePath =
        OTADownloadManager.getInstance(context)
            .getFilePath(
                otaEntity.getProject(),
                isDsp ? otaEntity.getDspDownloadUrl() : otaEntity.getFwDownloadUrl());
    Logger.info(
        "LPAVSOTAManager",
        "开始升级 : ota file path = "
            + otaFilePath
            + "\nisUpgrading = "
            + upgrading
            + "\nisHasDspUpdate = "
            + otaEntity.isHasDspUpdate());
    // Only paths ending in .bin, .ota, .fw or .fwu are accepted. Any other path drops the cached
    // record, reloads the map so the next start() downloads again, and fails the upgrade.
    if (TextUtils.isEmpty(otaFilePath)
        || !(otaFilePath.toLowerCase().endsWith(".bin")
            || otaFilePath.toLowerCase().endsWith(".ota")
            || otaFilePath.toLowerCase().endsWith(".fw")
            || otaFilePath.toLowerCase().endsWith(".fwu"))) {
      OTADownloadManager.getInstance(context).removeEntity(this.otaEntity);
      mOtaLocalNotepad = OTADownloadManager.getInstance(context).loadEntities();
      onUpgradeFailed();
      return;
    }
    // Checked after validation, so a stopped upgrade still clears a bad record but starts no step.
    if (!upgrading) {
      return;
    }
    if (isDsp) { // dsp 升级
      // Reports 0 in the DSP slot. The DSP manager's callbacks then drive progress and completion;
      // start errors are only logged.
      updateProgress(0, true, false);
      if (dspOtaManager != null) {
        try {
          dspOtaManager.startOta(otaFilePath);
        } catch (Exception e) {
          e.printStackTrace();
          Logger.error("LPAVSOTAManager", "start dsp Ota error = " + e.getMessage());
        }
      }
    } else {
      // The main firmware step begins by arming the 60 s no-progress timeout.
      onOtaCanUpgrade();
    }
  }

  protected void onUpgradeComplete() {
    // The remote versions are copied into both device-info objects so the next check compares
    // against the new firmware and finds no update.
    this.upgradeDone = true;
    this.upgrading = false;
    if (otaEntity != null) {
      if (deviceInformation != null) {
        deviceInformation.setMainVersion(otaEntity.getRemoteMainVersion());
        deviceInformation.setSubVersion(otaEntity.getRemoteSubVersion());
        deviceInformation.setDsp(otaEntity.getRemoteDspVersion());
      }
      if (btManager.getDeviceInformation() != null) {
        btManager.getDeviceInformation().setDsp(otaEntity.getRemoteDspVersion());
        btManager.getDeviceInformation().setMainVersion(otaEntity.getRemoteMainVersion());
        btManager.getDeviceInformation().setSubVersion(otaEntity.getRemoteSubVersion());
      }
    }
    if (LPAVSOTAManager.this.callback != null) {
      // 1.0 is reported before success so the host's progress display always finishes at full.
      LPAVSOTAManager.this.callback.lpavsOTAUpgrading(
          LPAVSUpgradingProgressState.LP_AVS_UPGRADING_PROGRESS_UPGRADING, 1.0f);
    }
    if (LPAVSOTAManager.this.callback != null) {
      LPAVSOTAManager.this.callback.lpavsOTAUpgradeSuccess();
    }
  }

  protected void onUpgradeFailed() {
    upgrading = false;
    Logger.error("LPAVSOTAManager", "otaUpgradingError");
    if (LPAVSOTAManager.this.callback != null) {
      // The failure callback is delayed by 500 ms on the main thread. If the callback is cleared
      // in that window, the delayed call has nothing to call.
      handler.postDelayed(
          new Runnable() {
            @Override
            public void run() {
              LPAVSOTAManager.this.callback.lpavsOTAUpgradeFailedError(
                  LPAVSUpgradingErrorState.LP_AVS_UPGRADING_ERROR_UPGRADE);
            }
          },
          500);
    }
    // Restores avsManager's connected state if the link survived the failed upgrade.
    if (btManager != null
        && btManager.getValidDevice() != null
        && btManager.getValidDevice().isConnected()) {
      avsManager.deviceConnectSucceeded();
    }
  }

  private boolean isVersionNewer(String version1, String version2) {
    // Compares dotted numeric versions part by part and returns true only if version1 is strictly
    // newer. Equal strings return false at once.
    if (version1.equals(version2)) {
      return false;
    }
    try {
      // 分割version1和version2以获得各自的版本号部分
      String[] version1Array = version1.split("\\.");
      String[] version2Array = version2.split("\\.");
      Log.d("HomePageActivity", "version1Array==" + version1Array.length);
      Log.d("HomePageActivity", "version2Array==" + version2Array.length);
      // Example: "1.2.10" vs "1.2.9" stops at index 2 with 10 - 9 = 1, so the result is true.
      // Parts are compared as integers, not text.
      int commonLength = Math.min(version1Array.length, version2Array.length);

      Log.d("HomePageActivity", "verTag2=2222=" + version1Array[0]);
      int compareResult = 0;
      int startIndex = 0;
      for (startIndex = 0; startIndex < commonLength; startIndex++) {
        int v1Element = Integer.parseInt(version1Array[startIndex]);
        int v2Element = Integer.parseInt(version2Array[startIndex]);
        compareResult = v1Element - v2Element;
        if (compareResult != 0) {
          break;
        }
      }

      // 如果已经比较完毕，但结果是相等的（compareResult == 0）
      // 则检查version1或version2后面是否有多余的部分，并且它们的值是否大于0
      if (compareResult == 0) {
        for (int i = startIndex; i < version1Array.length; i++) {
          if (Integer.parseInt(version1Array[i]) > 0) {
            return true; // version1更新
          }
        }
        for (int i = startIndex; i < version2Array.length; i++) {
          if (Integer.parseInt(version2Array[i]) > 0) {
            return false; // version2更新
          }
        }
      }

      // 返回比较结果
      return compareResult > 0;
    } catch (Exception e) {
      e.printStackTrace();
      Logger.error("LPAVSOTAManager", "compare version error = " + e.getMessage());
      // Any part that is not an integer, such as "1.2a", lands here and counts as not newer.
      return false;
    }
  }

  protected void updateProgress(float progress, boolean dsp, boolean mcu) {
    // Compares the previously stored progress, so the no-progress timeout is cancelled on the call
    // after non-zero progress was first stored.
    if (this.progress != 0F && handler.hasMessages(OTA_TIMEOUT)) {
      handler.removeMessages(OTA_TIMEOUT);
    }
    // Nothing is stored or reported once the upgrade has ended, so late step callbacks cannot move
    // the bar.
    if (!upgrading) {
      return;
    }
    this.progress = progress;

    if (otaEntity != null) {

      // All three updates: MCU fills 0 to 1/3, DSP 1/3 to 2/3, firmware 2/3 to 1. Example: DSP at
      // 0.5 gives (1 + 0.5) / 3 = 0.5 overall.
      if (otaEntity.isHasFWUpdate()
          && otaEntity.isHasDspUpdate()
          && this.otaEntity.isHasMcuUpdate()) {
        if (mcu) {
          this.progress = progress / 3;
        } else {
          if (dsp) {
            this.progress = (1 + progress) / 3;
          } else {
            this.progress = (2 + progress) / 3;
          }
        }

      } else if ((otaEntity.isHasFWUpdate() && otaEntity.isHasMcuUpdate())
          && !otaEntity.isHasDspUpdate()) {

        if (mcu) {
          this.progress = progress / 3;
        } else {
          if (dsp) {
            this.progress = progress / 3;
          } else {
            // Firmware and MCU only: MCU takes the first third and firmware the rest. Example:
            // firmware at 0.5 gives (1 + 1) / 3 ≈ 0.667.
            this.progress = (1 + 2 * progress) / 3;
          }
        }

      } else if ((otaEntity.isHasFWUpdate() && otaEntity.isHasDspUpdate())
          && !otaEntity.isHasMcuUpdate()) {
        if (dsp) {
          this.progress = progress / 3;
        } else {
          if (mcu) {
            this.progress = progress / 3;
          } else {
            // Firmware and DSP only: DSP takes the first third and firmware the remaining two
            // thirds, the same formula as the previous branch.
            this.progress = (1 + 2 * progress) / 3;
          }
        }
      } else if (!otaEntity.isHasFWUpdate()
          && otaEntity.isHasMcuUpdate()
          && otaEntity.isHasDspUpdate()) {
        // MCU and DSP without firmware: each step takes half. Example: DSP at 0.4 gives 0.7.
        if (mcu) {
          this.progress = progress / 2;
        } else {
          this.progress = (1 + progress) / 2;
        }
      } else {
        // A single-step upgrade, or an entity with no flags set, reports the step's progress
        // unchanged.
        this.progress = progress;
      }
    }

    // The result is clamped to 0 to 1 before it is reported.
    if (this.progress > 1.0f) {
      this.progress = 1.0f;
    } else if (this.progress < 0.0F) {
      this.progress = 0.0F;
    }

    System.out.println("当前进度 === " + this.progress);

    if (LPAVSOTAManager.this.callback != null) {
      LPAVSOTAManager.this.callback.lpavsOTAUpgrading(
          LPAVSUpgradingProgressState.LP_AVS_UPGRADING_PROGRESS_UPGRADING, this.progress);
    }
  }

  /** 是否正在升级 */
  public boolean isUpgrading() {
    // True only between the start of an upgrade and its completion, failure or stop.
    return upgrading;
  }

  /** 接收到dsp的ota数据 */
  public void onReceivedDspOtaData(byte[] bytes) {
    // DSP replies are forwarded only during an upgrade that includes a DSP image; parsing errors
    // are logged and do not fail the upgrade.
    if (upgrading && otaEntity != null && otaEntity.isHasDspUpdate() && dspOtaManager != null) {
      try {
        dspOtaManager.onResponse(bytes);
      } catch (Exception e) {
        e.printStackTrace();
        Logger.error("LPAVSOTAManager", "onReceivedDspOtaData error = " + e.getMessage());
      }
    }
  }

  public void onReceivedMCUOtaData(byte[] bytes) {
    // MCU replies are forwarded under the same conditions, but exceptions from handleResponse are
    // not caught here.
    if (upgrading && otaEntity != null && otaEntity.isHasMcuUpdate() && mcuOtaManager != null) {
      mcuOtaManager.handleResponse(bytes);
    }
  }

  public synchronized void check(final CheckOTACallback callback) {
    // The synchronized test-and-set ensures that only one check runs at a time; a call during a
    // running check is dropped without calling its callback.
    if (checking) {
      Logger.info("LPAVSOTAManager", "正在检测升级...");
      return;
    }

    checking = true;
    ThreadPoolUtil.getInstance()
        .getCachedThread()
        .execute(
            new Runnable() {
              @Override
              public void run() {

                // The body is kept outside the try so the finally block can close it on every
                // path.
                ResponseBody body = null;
                try {
                  if (deviceInformation == null) {
                    if (callback != null) {
                      callback.onError(new Exception("DeviceInformation is null"));
                    }
                    return;
                  }
                  Logger.info("LPAVSOTAManager", "开始检查固件更新...");

                  String project = deviceInformation.getProject();

                  if (TextUtils.isEmpty(project)) {
                    project = deviceInformation.getDeviceName();
                    if (TextUtils.isEmpty(project)) {
                      Logger.info("LPAVSOTAManager", "project为空...");
                      // Without a project or device name the check ends without calling the
                      // callback; checking is still cleared by the finally block.
                      return;
                    }
                  }

                  project = project.toLowerCase();

                  Logger.info("LPAVSOTAManager", "project === " + project);

                  String mainVersion = deviceInformation.getMainVersion().toLowerCase().replace("v", "");
                  String subVersion = deviceInformation.getSubVersion().toLowerCase().replace("v", "");
                  // The current DSP version is also sent, so the service can answer for DSP images
                  // as well.
                  String dspVersion = deviceInformation.getDsp().toLowerCase().replace("v", "");

                  OtaNotifyEntity otaNotifyEntity = new OtaNotifyEntity();

                  // The notice's type and reboot flag come from the concrete subclass; other
                  // subclasses leave both unset.
                  if (LPAVSOTAManager.this instanceof BESOtaManager) {
                    otaNotifyEntity.setType("bes");
                    otaNotifyEntity.setReboot(false);
                  } else if (LPAVSOTAManager.this instanceof ActionOtaManager) {
                    otaNotifyEntity.setType("actions");
                    otaNotifyEntity.setReboot(true);
                  }

                  otaNotifyEntity.setMainVersion(mainVersion);
                  otaNotifyEntity.setSubVersion(subVersion);
                  otaNotifyEntity.setDspVersion(dspVersion);

                  Logger.info(
                      "LPAVSOTAManager",
                      "mainversion === " + mainVersion + "   subversion === " + subVersion);
                  String url =
                      checkOtaUrl
                          + "?project="
                          + project
                          + "&mainversion="
                          + mainVersion
                          + "&subversion="
                          + subVersion
                          + "&dspversion="
                          + dspVersion
                          + "&qa="
                          + (LPAVSManager.getInstance().isSwitchDebug() ? 1 : 0);

                  Logger.info("LPAVSOTAManager", "check Ota url = " + url);

                  AWSCredentialsProvider credentialsProvider =
                      new AWSCredentialsProvider() {
                        @Override
                        public AWSCredentials getCredentials() {
                          String AK = context.getString(R.string.access_key);
                          String SK = context.getString(R.string.secret_key);
                          return new BasicAWSCredentials(AK, SK);
                        }

                        @Override
                        public void refresh() {}
                      };

                  final Interceptor interceptor =
                      new AwsInterceptor(credentialsProvider, "execute-api", "us-east-1");
                  final Response response =
                      new OkHttpClient.Builder()
                          .addInterceptor(interceptor)
                          .build()
                          .newCall(new Request.Builder().url(url).build())
                          .execute();
                  body = response.body();
                  if (body == null) {
                    if (callback != null) {
                      callback.onError(new Exception("body is null"));
                    }
                    return;
                  }
                  String result = body.string();
                  Logger.info(
                      "LPAVSOTAManager", "response === " + result + " code = " + response.code());
                  if (response.isSuccessful()) {
                    OtaEntity otaEntity = GsonCore.fromJson(result, OtaEntity.class);
                    if (otaEntity != null && otaEntity.getStatus() == 0) {
                      // The firmware flag is computed locally: it is set when the remote main or
                      // sub version is newer than the device's.
                      boolean hasFWUpdate = (isVersionNewer(otaEntity.getRemoteMainVersion(), mainVersion) || isVersionNewer(otaEntity.getRemoteSubVersion(), subVersion));
                      otaEntity.setHasFWUpdate(hasFWUpdate);
                      // A device DSP version of "error" disables the DSP step even if the remote
                      // DSP version is newer.
                      boolean hasDspUpdate = (!"error".equalsIgnoreCase(dspVersion) && isVersionNewer(otaEntity.getRemoteDspVersion(), dspVersion));
                      otaEntity.setHasDspUpdate(hasDspUpdate);
                      // Whether to notify is decided by the entity's own hasUpdate value, not by
                      // the two flags just computed.
                      if (otaEntity.isHasUpdate()) {
                        otaNotifyEntity.setNewMainVersion(otaEntity.getRemoteMainVersion());
                        otaNotifyEntity.setNewSubVersion(otaEntity.getRemoteSubVersion());
                        otaNotifyEntity.setNewDspVersion(otaEntity.getRemoteDspVersion());
                        otaNotifyEntity.setNewMcuVersion(otaEntity.getRemoteMcuVersion());

                        otaNotifyEntity.setReleaseDate(otaEntity.getReleaseDate());
                        otaNotifyEntity.setReleaseNote(otaEntity.getReleaseNote());

                        List<String> firmwareUrl = otaEntity.getFirmwareUrl();
                        int count = 0;
                        // Name markers are tested before file extensions, so a DSP or MCU package
                        // is never taken as main firmware. If several URLs match one kind, the
                        // last URL wins.
                        for (String fileUrl : firmwareUrl) {
                          if (TextUtils.isEmpty(fileUrl)) {
                            continue;
                          }

                          if (fileUrl.toLowerCase().contains("cxdish_pack")) {
                            count++;
                            // Each DSP URL rebuilds the DSP manager, choosing the SA3 variant or
                            // the DspOta variant by marker.
                            initDspOtaManager(false);
                            otaEntity.setDspDownloadUrl(fileUrl);
                            otaNotifyEntity.setDspUrl(fileUrl);
                          } else if (fileUrl.toLowerCase().contains("zentalia_sa3_pack")) {
                            count++;
                            initDspOtaManager(true);
                            otaEntity.setDspDownloadUrl(fileUrl);
                            otaNotifyEntity.setDspUrl(fileUrl);
                          } else if (fileUrl.toLowerCase().contains("mcu_")) {
                            // This is the only place the MCU flag is set, so the MCU step depends
                            // on a URL carrying the MCU marker.
                            otaEntity.setHasMcuUpdate(true);
                            count++;
                            initMcuOtaManager();
                            otaEntity.setMcuDownloadUrl(fileUrl);
                            otaNotifyEntity.setMcuUrl(fileUrl);
                          } else if (fileUrl.toLowerCase().endsWith(".ota")
                              || (fileUrl.toLowerCase().endsWith(".bin"))
                              || fileUrl.toLowerCase().endsWith(".fw")
                              || fileUrl.toLowerCase().endsWith(".fwu")
                              || fileUrl.toLowerCase().contains("linkplayba2")) {
                            count++;
                            otaEntity.setFwDownloadUrl(fileUrl);
                            otaNotifyEntity.setFirmwareUrl(fileUrl);
                          }
                        }
                        // Counts every URL that matched a kind, including repeats of one kind.
                        otaEntity.setOtaFileCount(count);
                        // Published for start() only when an update exists; a check without an
                        // update leaves the previous entity in place.
                        LPAVSOTAManager.this.otaEntity = otaEntity;
                        if (callback != null) {
                          callback.onSuccess(otaNotifyEntity);
                        }
                      } else {
                        if (callback != null) {
                          callback.onSuccess(null);
                        }
                      }
                    } else {
                      callback.onError(new Exception("response message = " + result));
                    }
                  } else {
                    if (callback != null) {
                      callback.onError(
                          new Exception("response code = " + response.code() + " message = " + result));
                    }
                  }
                } catch (Exception e) {
                  e.printStackTrace();
                  Logger.error("LPAVSOTAManager", "check ota error = " + e.getMessage());
                  if (callback != null) {
                    callback.onError(e);
                  }
                } finally {
                  if (body != null) {
                    body.close();
                  }
                  // Reset in finally so that errors and early returns still allow the next check.
                  checking = false;
                }
              }
            });
  }

  private void initMcuOtaManager() {
    // Adapts MCUOtaManager to this class: progress goes to the MCU slot, and packets go out over
    // BLEPass only while upgrading.
    mcuOtaManager =
        new MCUOtaManager() {
          @Override
          public void onProgress(float progress) {
            updateProgress(progress, false, true);
          }

          @Override
          public void sendData(byte[] data) {
            if (btManager == null || !upgrading) {
              return;
            }
            btManager.BLEPass(data);
          }

          @Override
          public void onUpgradeComplete() {
            // If the MCU was the only update, the upgrade ends here; otherwise the remaining steps
            // wait for the device to reboot and send its info.
            if (otaEntity != null
                && !otaEntity.isHasFWUpdate()
                && !otaEntity.isHasDspUpdate()) {
              LPAVSOTAManager.this.onUpgradeComplete();
              if (btManager != null
                  && btManager.getValidDevice() != null
                  && btManager.getValidDevice().isConnected()) {
                avsManager.deviceConnectSucceeded();
              }
            } else {
              mcuOtaCompleted = true;
              // 60秒后，没收到新的deviceInfo，认为MCU ota 失败
              if (handler.hasMessages(CONTINUE_OTA_TIMEOUT)) {
                handler.removeMessages(CONTINUE_OTA_TIMEOUT);
              }
              // If no device info arrives within 60 s after the MCU step, CONTINUE_OTA_TIMEOUT
              // fails the upgrade.
              handler.sendEmptyMessageDelayed(CONTINUE_OTA_TIMEOUT, 60 * 1000);
            }
            // The reboot is requested in both branches, after the timeout has been armed.
            mcuOtaManager.reboot();
          }

          @Override
          public void onUpgradeFailed() {
            LPAVSOTAManager.this.onUpgradeFailed();
          }
        };
  }

  private void startMcuOta() {
    // Starts the MCU step from the local copy of the entity's MCU URL; it needs a manager built by
    // the last check.
    if (otaEntity == null) {
      Logger.error("LPAVSOTAManager", "setFirmwarePath error : mOtaEntity is null");
      onUpgradeFailed();
      return;
    }
    String mcuFwPath =
        OTADownloadManager.getInstance(context)
            .getFilePath(
                otaEntity.getProject(),
                otaEntity.getMcuDownloadUrl());
    Logger.info("LPAVSOTAManager", "开始升级MCU : ota file path = " + mcuFwPath + "\nisUpgrading = " + upgrading);
    if (!upgrading) {
      return;
    }
    // Reports 0 in the MCU slot, which is also 0 overall, before the transfer begins.
    updateProgress(0, false, true);
    if (mcuOtaManager != null) {
      try {
        mcuOtaManager.startUpgrade(mcuFwPath);
      } catch (Exception e) {
        e.printStackTrace();
        Logger.error("LPAVSOTAManager", "start dsp Ota error = " + e.getMessage());
      }
    }
  }

  private void initDspOtaManager(boolean isSa3Ota) {
    // Any previous DSP manager is replaced even if the variant is unchanged, so no state from an
    // earlier transfer is carried over.
    dspOtaManager = null;
    if (isSa3Ota) {
      dspOtaManager =
          new SA3OtaManager() {

            @Override
            public void sendData(byte[] data) {
              if (btManager == null || !upgrading) {
                return;
              }
              // The SA3 variant reports progress already as a fraction, so it is passed on
              // unchanged.
              btManager.sendData(data);
            }

            @Override
            public void otaProgressCallback(float progress) {
              updateProgress(progress, true, false);
            }

            @Override
            public void otaErrorCallback(int errorCode) {
              onUpgradeFailed();
            }

            @Override
            public void otaCompleteCallback() {
              // When the DSP image is done, the main firmware step follows if one is pending;
              // otherwise the new DSP version is recorded and the upgrade completes.
              if (otaEntity.isHasFWUpdate()) {
                startUpgradeFile(false);
              } else {
                btManager.getDeviceInformation().setDsp(otaEntity.getRemoteDspVersion());
                onUpgradeComplete();
                if (btManager != null
                    && btManager.getValidDevice() != null
                    && btManager.getValidDevice().isConnected()) {
                  avsManager.deviceConnectSucceeded();
                }
              }
            }
          };
    } else {
      dspOtaManager =
          new DspOta() {
            @Override
            public void sendData(byte[] data) {
              super.sendData(data);
              if (btManager == null || !upgrading) {
                return;
              }
              btManager.sendData(data);
            }

            @Override
            public void otaProgressCallback(float progress) {
              super.otaProgressCallback(progress);
              // This variant reports percent, so it is divided by 100 to get the 0 to 1 step
              // fraction updateProgress expects.
              updateProgress(progress / 100, true, false);
            }

            @Override
            public void otaErrorCallback(int errorCode) {
              super.otaErrorCallback(errorCode);
              Logger.error("LPAVSOTAManager", "dsp ota error code = " + errorCode);
              onUpgradeFailed();
            }

            @Override
            public void otaCompleteCallback() {
              super.otaCompleteCallback();
              // Same completion rule as the SA3 variant: continue to firmware or finish with the
              // DSP version recorded.
              if (otaEntity.isHasFWUpdate()) {
                startUpgradeFile(false);
              } else {
                btManager.getDeviceInformation().setDsp(otaEntity.getRemoteDspVersion());
                onUpgradeComplete();
                if (btManager != null
                    && btManager.getValidDevice() != null
                    && btManager.getValidDevice().isConnected()) {
                  avsManager.deviceConnectSucceeded();
                }
              }
            }
          };
    }
  }

  /**
   * True between the MCU step finishing and the next device-info notice, timeout or stop.
   */
  public boolean isMcuOtaCompleted() {
    return mcuOtaCompleted;
  }

  /**
   * Error codes passed to lpavsOTAUpgradeFailedError; this class itself reports only
   * LP_AVS_UPGRADING_ERROR_UPGRADE.
   */
  public class LPAVSUpgradingErrorState {

    public static final int LP_AVS_UPGRADING_ERROR_CONNECT_BLE_TIMEOUT =
        0; /**< 1.蓝牙重连超时 */
    public static final int LP_AVS_UPGRADING_ERROR_DOWNLOAD_TIMEOUT = 1; /**< 2.固件下载超时 */
    public static final int LP_AVS_UPGRADING_ERROR_UPGRADE = 2; /**< 3.升级错误 */
    public static final int LP_AVS_UPGRADING_ERROR_REBOOT_TIMEOUT = 3; /**< 4.重启超时 */
    public static final int LP_AVS_UPGRADING_ERROR_BLE_DISCONNECTED = 4; /**< 1.蓝牙由于未知原因断开 */
  }

  /**
   * State codes for lpavsOTAUpgrading: DOWNING during downloads and UPGRADING during the device
   * steps; REBOOTING is not sent by this class.
   */
  public class LPAVSUpgradingProgressState {
    public static final int LP_AVS_UPGRADING_PROGRESS_DOWNING = 0; /**< 1.下载进行中 */
    public static final int LP_AVS_UPGRADING_PROGRESS_UPGRADING = 1; /**< 2.升级进行中 */
    public static final int LP_AVS_UPGRADING_PROGRESS_REBOOTING = 2; /**< 3.重启进行中 */
  }
}
