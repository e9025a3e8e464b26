/*
 * Asks a cloud service whether new firmware exists and keeps the answer for a later download.
 * checkOta appends the project and the current versions to a query URL. It sends that URL
 * asynchronously through OkHttp, with an interceptor given AWS credentials for the execute-api
 * service. A successful answer that parses replaces otaEntity and passes through applyFirmwareInfo
 * before the callback runs. applyFirmwareInfo turns firmware URLs into local file paths and sets
 * the change flags that the package-level getters return. downloadFirmware hands the kept entity
 * to ActionOtaManager.
 */
package com.zentalia.oontz_component;

import android.annotation.SuppressLint;
import android.content.Context;

import com.zentalia.lpvr.avslib.LPAVSManager;
import com.zentalia.lpvr.blelib.ota.ActionOtaManager;
import com.zentalia.lpvr.blelib.ota.download.AwsInterceptor;
import com.zentalia.lpvr.lpvrbean.OtaEntity;
import com.zentalia.lpvr.lpvrcallback.DownloadCallback;
import com.zentalia.lpvr.utils.GsonCore;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;

import app.log.Logger;

import java.io.IOException;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Singleton keeping the result of the last checkOta that the service answered. applyFirmwareInfo
 * fills the paths and change flags that the package getters read.
 */
public class OtaManager {
    private ActionOtaManager otaManager;
    private Context context;
    /**
     * Null until a check succeeds; a failed check leaves it as it was.
     */
    private OtaEntity otaEntity;
    private boolean mainVersionChanged;
    private boolean subVersionChanged;
    public boolean hasBinFile = false;
    private String bfuPath; // bfu文件路径
    private String otaPath; // OTA 或 bin 文件路径

    boolean isSubVersionChanged() {
        return subVersionChanged;
    }

    boolean isMainVersionChanged() {
        return mainVersionChanged;
    }

    String getBfuPath() {
        return bfuPath;
    }

    private static class InstanceHolder {
        @SuppressLint("StaticFieldLeak")
        private static final OtaManager INSTANCE = new OtaManager();
    }

    /**
     * The static instance keeps the first call's context for the life of the process; later calls
     * ignore their argument.
     */
    public static OtaManager getInstance(Context context) {
        if (InstanceHolder.INSTANCE.context == null) {
            InstanceHolder.INSTANCE.context = context;
            InstanceHolder.INSTANCE.otaManager = new ActionOtaManager(context);
        }
        return InstanceHolder.INSTANCE;
    }

    String getOtaPath() {
        return otaPath;
    }


    /**
     * Returns at once, before any answer arrives; the arguments go into the query string as given.
     */
    void checkOta(String project, String mainversion, String subversion, String dspversion, OtaCallback callback) {
        // qa is 1 when the debug switch is on, otherwise 0. The system property oontz.ota.check.url
        // replaces the check API (e.g. a local server).
        String urlStr = System.getProperty("oontz.ota.check.url", "https://api.vendor-cloud.example/apiv1/bt/checkota") + "?project=" + project + "&mainversion=" + mainversion + "&subversion=" + subversion + "&dspversion=" + dspversion + "&qa=" + (LPAVSManager.getInstance().isSwitchDebug() ? 1 : 0);
        Logger.info("CheckOTA", "OontZ checkOta: " + urlStr);
        // A new client is built for each check, and getCredentials reads both key strings from
        // resources on each call.
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .addInterceptor(new AwsInterceptor(new AWSCredentialsProvider() {
                    @Override
                    public AWSCredentials getCredentials() {
                        return new BasicAWSCredentials(context.getString(R.string.access_key), context.getString(R.string.secret_key));
                    }

                    @Override
                    public void refresh() {
                    }
                }, "execute-api", "us-east-1"))
                .build();
        okHttpClient.newCall(new Request.Builder().url(urlStr).build()).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                // otaEntity, the paths and the flags from an earlier check stay as they were.
                Logger.info("CheckOTA", "onFailure: ");
                e.printStackTrace();
                callback.onError();

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // This runs on OkHttp's worker thread, so callback.onResult is also called off the
                // main thread. An error status or a body that is no check answer goes to onError,
                // and the last answer is kept.
                String body = response.body().string();
                Logger.info("CheckOTA", "onResponse: " + body);
                OtaEntity entity = GsonCore.fromJson(body, OtaEntity.class);
                if (!response.isSuccessful() || entity == null) {
                    callback.onError();
                    return;
                }
                otaEntity = entity;
                // applyFirmwareInfo runs before onResult, so the getters already reflect this
                // answer when the callback reads them.
                applyFirmwareInfo(project, mainversion, subversion);
                callback.onResult(otaEntity);

            }
        });
    }


    private void applyFirmwareInfo(String project, String mainversion, String subversion) {
        List<String> firmwareUrl = otaEntity.getFirmwareUrl();
        // Only the last check counts: what an earlier one found is dropped. Without an update, no
        // paths or flags are set.
        bfuPath = otaPath = null;
        hasBinFile = mainVersionChanged = subVersionChanged = false;
        if (!otaEntity.isHasUpdate()) {
            return;
        }

        if (firmwareUrl != null) {
            int fileCount = 0;
            // Suffix tests are case sensitive, and other URLs are skipped without being counted.
            // When several URLs match, the last one wins, and a later .OTA replaces a .bin path
            // while hasBinFile stays true. E.g. [a.bfu, b.bin, c.txt] sets bfuPath from a, otaPath
            // from b, hasBinFile to true and a count of 2.
            for (String url : firmwareUrl) {
                if (url.endsWith(".bfu")) {
                    fileCount++;
                    bfuPath = otaManager.getFilePath(project, url);
                    continue;
                } else if (url.endsWith(".OTA")) {
                    fileCount++;
                    otaPath = otaManager.getFilePath(project, url);
                    continue;
                } else if (url.endsWith(".bin")) {
                    fileCount++;
                    hasBinFile = true;
                    otaPath = otaManager.getFilePath(project, url);
                }
            }
            // Written only when the list is non-null.
            otaEntity.setOtaFileCount(fileCount);
        }
        // A null remote main version counts as changed, because equals returns false for null;
        // mainversion itself must not be null.
        if (!(mainversion.equals(this.otaEntity.getRemoteMainVersion()))) {
            mainVersionChanged = true;
        }
        // A local sub version of 99999 never marks a change. E.g. local 3 against remote 4 sets
        // the flag, but local 99999 against 4 does not.
        if (!(subversion.equals("99999") || subversion.equals(this.otaEntity.getRemoteSubVersion()))) {
            subVersionChanged = true;

        }
    }

    public void downloadFirmware(DownloadCallback callback) {
        // Before any check has succeeded, the otaEntity passed here is null.
        otaManager.downFirmware(otaEntity, callback);
    }

    /**
     * onError is also called off the main thread, from either OkHttp callback.
     */
    public interface OtaCallback {
        void onError();

        void onResult(OtaEntity otaEntity);
    }
}
