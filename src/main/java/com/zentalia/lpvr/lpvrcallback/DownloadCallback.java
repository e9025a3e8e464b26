/*
 * Methods are empty defaults, so subclasses override only the events they need.
 */
package com.zentalia.lpvr.lpvrcallback;

public abstract class DownloadCallback {

    public void onSuccess(String path) {

    }


    public void onProgress(float progress) {

    }

    public void onFail(Exception e) {

    }
}
