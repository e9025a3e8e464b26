/*
 * A React Native module that turns feedback requests into background upload jobs. JavaScript calls
 * SendFeedback with a map and native code calls sendFeedback; both build a LogInfoItem whose app
 * name is the project name with spaces removed, then pass it to uploadlog. uploadlog flushes the
 * logger and hands an UploadLogTask to a cached thread pool. UploadLogCallback later stores the
 * returned confirmation id in confirmId and invokes the JavaScript callback as (error, id).
 */
package com.selnevex.feedback;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.zentalia.lpvr.app.ApplicationInit;
import com.zentalia.lpvr.utils.ThreadPoolUtil;
import com.selnevex.bean.LogInfoItem;

import app.log.Logger;

public class FeedBackRNManager extends ReactContextBaseJavaModule {

    private static final String TAG = "FeedBackRNManager";
    /**
     * Assigned in the constructor, so getInstance returns null before any module is built and the
     * most recently constructed instance afterwards.
     */
    private static FeedBackRNManager mInstance;
    private final ReactApplicationContext mReactContext;

    public FeedBackRNManager(ReactApplicationContext reactContext) {
        super(reactContext);
        mReactContext = reactContext;
        mInstance = this;
        // Building the module queues an upload with no callback, so the outcome of that upload is
        // only logged.
        sendFeedback("btSmart App", "", "App Opened");
    }

    public static FeedBackRNManager getInstance() {
        return mInstance;
    }

    /**
     * Written by UploadLogCallback on a pool thread; it holds the latest confirmation id and stays
     * empty until an upload succeeds.
     */
    String confirmId = "";

    private void uploadlog(final LogInfoItem logInfoItem, final Callback callback) {
        // A null item reports ("error", "") at once and queues nothing.
        if (logInfoItem == null) {
            if (callback != null)
                callback.invoke("error", "");
            return;
        }
        Logger.info(TAG, "subject = " + logInfoItem.subject +
                " email = " + logInfoItem.email +
                " desc = " + logInfoItem.desc);

        // The flush runs on the calling thread before the task is queued, so it finishes before
        // the upload starts.
        Logger.flush();

        ThreadPoolUtil.getInstance().getCachedThread().execute(new UploadLogTask(this,logInfoItem,callback));
    }

    @ReactMethod
    public void SendFeedback(ReadableMap map, final Callback callback) {

        // The map keys are subject, email and comment, and the comment value ends up in desc.
        String subject = map.getString("subject");
        String sender = map.getString("email");
        String msg = map.getString("comment");

        // 打印调试信息
        System.out.println(subject + "   " + sender + "   " + msg);
        String project = ApplicationInit.getInstance().getProject();
        // Removes every space, so "My App" becomes "MyApp"; a single space has no special meaning
        // in a regex, so replaceAll matches it literally.
        project = project.replaceAll(" ", "");

        LogInfoItem logInfoItem = new LogInfoItem();
        logInfoItem.appName = project;
        logInfoItem.subject = subject;
        logInfoItem.email = sender;
        logInfoItem.desc = msg;
        uploadlog(logInfoItem, callback);
    }

    @Override
    public String getName() {
        return TAG;
    }

    public void sendFeedback(String subject, String sender, String msg) {
        LogInfoItem logInfoItem = new LogInfoItem();
        logInfoItem.appName = ApplicationInit.getInstance().getProject().replaceAll(" ", "");
        logInfoItem.subject = subject;
        logInfoItem.email = sender;
        logInfoItem.desc = msg;
        uploadlog(logInfoItem, null);
    }
}
