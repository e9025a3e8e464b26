package com.selnevex.feedback;

import com.selnevex.MainApplication;
import com.selnevex.bean.LogInfoItem;
import com.zentalia.lpvr.iotlib.okhttp.HttpRequestUtils;
import com.zentalia.lpvr.iotlib.okhttp.IOkHttpRequestCallback;
import com.zentalia.lpvr.iotlib.okhttp.OkHttpUtils;
import com.zentalia.lpvr.utils.AvsUtil;

import app.log.LogConfig;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

/**
 * Zips the app's log directory and puts the zip where FeedbackLogUtil's DownloadUri points, then
 * posts the form that FeedbackLogUtil builds. The callback gets the form's reply, whose body is
 * the confirmation id, or the first error.
 */
class FeedbackUploader {
    /**
     * Preference holding the log server's base URL; without it the host FeedbackLogUtil names.
     */
    static final String FEEDBACK_URL = "feedback_url";

    static void uploadLog(final LogInfoItem item, final IOkHttpRequestCallback callback) {
        // Read at each upload, so a changed preference takes effect on the next upload.
        final String baseUrl = AvsUtil.getPreferences(MainApplication.instance)
                .getString(FEEDBACK_URL, "https://log.vendor.example:8081");
        // The stamp has one-second resolution. Two uploads of one app within the same second get
        // the same name and the same cache file.
        item.zipFileName = item.appName + "_"
                + new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date()) + ".zip";
        final File zip = new File(MainApplication.instance.getCacheDir(), item.zipFileName);
        FeedbackLogUtil.zipFiles(LogConfig.getInstance().getAppLogPath(), zip.getPath());
        // The form is posted only after this PUT succeeds. If the PUT fails, the caller gets its
        // error and no form is sent.
        OkHttpUtils.getInstance().put(baseUrl + "/artifactory/Android/logs/" + item.appName + "/" + item.zipFileName,
                new IOkHttpRequestCallback() {
                    @Override
                    public void onSuccess(Object response) {
                        // The zip is removed on both outcomes, so the cache directory does not
                        // keep it.
                        zip.delete();
                        // The caller's callback goes straight to the post, so it receives the
                        // form's reply unchanged.
                        OkHttpUtils.getInstance().post(baseUrl + "/feedback", callback,
                                Collections.singletonList(new HttpRequestUtils.Param("Content-Type",
                                        "application/x-www-form-urlencoded")),
                                FeedbackLogUtil.buildRequestBody(item));
                    }

                    @Override
                    public void onFailure(Exception e) {
                        zip.delete();
                        callback.onFailure(e);
                    }
                }, null, zip);
    }
}
