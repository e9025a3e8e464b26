/*
 * Receives a download's outcomes: success, fractional progress, pause and cancel.
 */
package com.zentalia.lpvr.blelib.ota.download;

public interface DownloadListner {
    void onSuccess();

    void onProgress(float progress);

    void onPause();

    void onCancel();
}
