package com.zentalia.lpvr.lpvrbean.interfaces.context;

/**
 * The error of an AudioPlayer.PlaybackFailed event: {"type":"MEDIA_ERROR_...","message":"..."}.
 */
public class PlayError {

    private String type;
    private String message;

    /**
     * Both are stored unchecked, null included; with no setters they never change.
     */
    public PlayError(String type, String message) {
        this.type = type;
        this.message = message;
    }
}
