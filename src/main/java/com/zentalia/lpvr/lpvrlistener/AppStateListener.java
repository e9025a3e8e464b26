/*
 * Notified when the application moves to the foreground or the background.
 */
package com.zentalia.lpvr.lpvrlistener;

public interface AppStateListener {
    void onForeground();
    void onBackground();
}
