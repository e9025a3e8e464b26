/*
 * Receives the HTTP result of a feedback upload and reports it back. A success that carries an
 * OkHttpResponseItem stores its body as the manager's confirmId and calls back with (null, body).
 * Any other outcome calls back with an error message and an empty id. Each path invokes the React
 * Native callback at most once, since such a callback may only be invoked once.
 */
package com.selnevex.feedback;

import com.zentalia.lpvr.iotlib.okhttp.IOkHttpRequestCallback;
import com.zentalia.lpvr.iotlib.okhttp.OkHttpResponseItem;

import app.log.Logger;

class UploadLogCallback extends IOkHttpRequestCallback {
    final UploadLogTask task;
    UploadLogCallback(UploadLogTask task){
        this.task = task;
    }


    @Override
    public void onFailure(Exception e) {
        super.onFailure(e);
        String message = "error";
        // When there is no callback, as with the upload queued at app start, a failure is only
        // logged.
        if (task.callback != null) {
            if (e != null)
                message = e.getMessage();
            task.callback.invoke(message, "");
        }
        Logger.info("FeedBackRNManager", "uploadLogs onFailure: "
                + message);
    }

    @Override
    public void onSuccess(Object response) {
        super.onSuccess(response);
        // A null response goes through onFailure with the message "error", so JavaScript receives
        // the same (message, "") shape as for a network failure.
        if (response == null) {
            Exception e = new Exception("error");
            onFailure(e);
            return;
        }
        if (response instanceof OkHttpResponseItem) {
            OkHttpResponseItem item = (OkHttpResponseItem) response;
            // This stores the id on the shared manager before the callback runs, so a later upload
            // overwrites it.
            task.manager.confirmId = item.body;
            if (task.callback != null)
                task.callback.invoke(null, task.manager.confirmId);

            Logger.info("FeedBackRNManager", "uploadLogs onSuccess: "
                    + item.body);
        } else {
            if (task.callback != null)
                task.callback.invoke("error", "");
        }
    }
}
