/*
 * Bundles a message id with two flags and two strings, all fixed at construction and read back
 * through getters, since there are no setters. Nothing is checked, so a null asset id or url
 * passes through to the caller.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.notifications;

import com.zentalia.lpvr.lpvrbean.interfaces.AvsItem;

public class AvsSetIndicator extends AvsItem {

    private boolean persistVisualIndicator;
    private boolean playAudioIndicator;
    private String assetId;
    private String url;

    /**
     * The two booleans come before the two strings, so swapping two arguments of the same type
     * still compiles and silently stores the wrong values.
     */
    public AvsSetIndicator(String messageID, boolean persistVisualIndicator, boolean playAudioIndicator, String assetId, String url) {
        super(messageID);
        this.persistVisualIndicator = persistVisualIndicator;
        this.playAudioIndicator = playAudioIndicator;
        this.assetId = assetId;
        this.url = url;
    }

    public String getAssetId() {
        return assetId;
    }

    public String getUrl() {
        return url;
    }

    public boolean isPersistVisualIndicator() {
        return persistVisualIndicator;
    }

    public boolean isPlayAudioIndicator() {
        return playAudioIndicator;
    }
}
