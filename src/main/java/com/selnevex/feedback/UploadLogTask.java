/*
 * A Runnable that starts the upload of one LogInfoItem on a pool thread. Its fields are
 * package-visible so that UploadLogCallback can reach the manager and the callback. An exception
 * thrown while starting the upload is reported to the callback as (message, "") and printed.
 */
package com.selnevex.feedback;

import com.facebook.react.bridge.Callback;
import com.selnevex.bean.LogInfoItem;

class UploadLogTask implements Runnable{
    final FeedBackRNManager manager;
    final LogInfoItem item;
    final Callback callback;

    UploadLogTask(FeedBackRNManager manager,LogInfoItem item,Callback callback){
        this.manager = manager;
        this.item = item;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            // The callback is given this task so that responses can reach the manager and the
            // JavaScript callback.
            FeedbackUploader.uploadLog(item,
                    new UploadLogCallback(this));

        } catch (Exception e) {
            if (callback != null)
                callback.invoke(e.getMessage(), "");
            e.printStackTrace();
        }
    }
}
