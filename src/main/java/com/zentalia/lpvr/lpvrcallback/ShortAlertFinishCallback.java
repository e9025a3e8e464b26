/*
 * Signals that a short alert's playback has finished.
 */
package com.zentalia.lpvr.lpvrcallback;

public interface ShortAlertFinishCallback {

    void onPlaybackFinish();
}
