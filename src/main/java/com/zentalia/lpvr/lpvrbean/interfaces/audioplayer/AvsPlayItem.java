/*
 * Holds the fields of an AudioPlayer Play directive together with the playback state of one queued
 * item, and leaves the actual player operations to subclasses. Subclasses call the protected on*
 * callbacks when their player reports events. These callbacks forward to the shared LPAVSPlayer,
 * and buffering and completion events go through only while the item is marked current. The
 * boolean flags are set from outside through the setters. resetData clears all of them together
 * except the resource-error and live-radio flags.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.audioplayer;

import android.text.TextUtils;

import com.zentalia.lpvr.avslib.LPAVSPlayer;
import com.zentalia.lpvr.lpvrbean.interfaces.AvsItem;

/**
 * A class that encapsulates AudioPlayer Play directive fields.
 */
public abstract class AvsPlayItem extends AvsItem {
    private static final String TAG = "AvsPlayItem";
    /**
     * Receives this item's events; when it is null the callbacks only update local flags.
     */
    protected LPAVSPlayer mLPAVSPlayer;
    private boolean isResume;
    private long mResumeTime;
    private String expectedPreviousToken;
    private long mStartOffset;
    private long mProgressReportDelayInMilliseconds;
    private long mProgressReportIntervalInMilliseconds;
    private String mPlayBehavior;
    /**
     * Set when preparation is first reported, so contentPrepared fires at most once until
     * resetData clears it.
     */
    private boolean isPrepared;
    private boolean isStop;
    private boolean isCurrentPlaying;
    private boolean isStarted;
    private boolean isLiveRadio;
    /**
     * Set by onPlayError; no method here clears it, and resetData leaves it as is.
     */
    private boolean isResourceError;


    /**
     * Public constructor; a negative start offset is stored as 0.
     *
     * @param token The client-defined token used to identify the stream.
     * @param startOffset Where to start the stream (in milliseconds).
     * @param progressReportDelayInMilliseconds When to start reporting progress (in milliseconds)
     * @param progressReportIntervalInMilliseconds How often to report progress (in milliseconds)
     */
    public AvsPlayItem(LPAVSPlayer mLPAVSPlayer, String token, String mExpectedPreviousToken, long startOffset,
                       long progressReportDelayInMilliseconds, long progressReportIntervalInMilliseconds,
                       String playBehavior) {
        super(token);
        this.mLPAVSPlayer = mLPAVSPlayer;
        this.expectedPreviousToken = mExpectedPreviousToken;
        // A negative offset is stored as 0, so -500 becomes 0 while 1200 stays 1200.
        this.mStartOffset = startOffset >= 0 ? startOffset : 0;
        this.mPlayBehavior = playBehavior;
        this.mProgressReportDelayInMilliseconds = progressReportDelayInMilliseconds;
        this.mProgressReportIntervalInMilliseconds = progressReportIntervalInMilliseconds;
    }

    /**
     * Overloads rather than overrides Object.equals, so it is chosen only when the argument's
     * static type is AvsPlayItem. Tokens are compared ignoring case, and a null argument gives
     * false.
     */
    public boolean equals(AvsPlayItem otherItem) {
        return otherItem != null && otherItem.getToken().equalsIgnoreCase(this.token);
    }

    public String getExpectedPreviousToken() {
        return expectedPreviousToken;
    }

    public String getPlayBehavior() {
        return mPlayBehavior;
    }

    public long getProgressReportDelayInMilliseconds() {
        return mProgressReportDelayInMilliseconds;
    }

    public long getProgressReportIntervalInMilliseconds() {
        return mProgressReportIntervalInMilliseconds;
    }

    public long getResumeTime() {
        return mResumeTime;
    }

    public long getStartOffset() {
        return mStartOffset;
    }

    public boolean isCurrentPlaying() {
        return isCurrentPlaying;
    }

    public boolean isLiveRadio() {
        return isLiveRadio;
    }

    public boolean isPrepared() {
        return isPrepared;
    }

    public boolean isResourceError() {
        return isResourceError;
    }

    public boolean isResume() {
        return isResume;
    }

    public boolean isStarted() {
        return isStarted;
    }

    public boolean isStop() {
        return isStop;
    }

    public abstract long getCurrentPosition();

    public abstract long getDuration();

    public abstract boolean isPlaying();

    public abstract void pause();

    protected void onBufferingEnd() {
        if (mLPAVSPlayer != null && isCurrentPlaying) {
            mLPAVSPlayer.onBufferingEnd();
        }
    }

    protected void onBufferingStart() {
        if (mLPAVSPlayer != null && isCurrentPlaying) {
            mLPAVSPlayer.onBufferingStart();
        }
    }

    /**
     * Completion of an item that is not the current one is dropped.
     */
    protected void onPlayCompletion() {
        if (mLPAVSPlayer != null && isCurrentPlaying) {
            mLPAVSPlayer.onPlayCompletion();
        }
    }

    /**
     * The error flag is set and the player released before anyone is notified. A current item
     * reports the error to the LPAVSPlayer. A non-current one is instead treated as prepared, so
     * the LPAVSPlayer still gets its contentPrepared call.
     */
    protected void onPlayError(final int what, final int extra) {
        isResourceError = true;
        releasePlayer();

        if (mLPAVSPlayer != null) {
            if (isCurrentPlaying) {
                mLPAVSPlayer.onPlayError(what, extra);
            } else {
                onPlayPrepared();
            }
        }
    }

    /**
     * Guarded by isPrepared, so a second prepare event, or an error after preparation, does not
     * report again.
     */
    protected void onPlayPrepared() {
        if (mLPAVSPlayer != null && !isPrepared) {
            isPrepared = true;
            mLPAVSPlayer.contentPrepared(this);
        }
    }

    public abstract void releasePlayer();

    public abstract void resetPlayer();

    /**
     * Clears the five playback-state flags so the item can be played again. Resume time, offsets,
     * and the live-radio and resource-error flags are kept.
     */
    public void resetData() {
        isStarted = false;
        isResume = false;
        isStop = false;
        isPrepared = false;
        isCurrentPlaying = false;
    }

    public abstract void seekTo(long startTime);

    public void setCurrentPlaying(boolean currentPlaying) {
        isCurrentPlaying = currentPlaying;
    }

    public void setExpectedPreviousToken(String mExpectedPreviousToken) {
        this.expectedPreviousToken = mExpectedPreviousToken;
    }

    /**
     * True only for a non-empty uri that contains streamid=. For example, a uri ending ?streamid=7
     * gives true, and a null uri gives false.
     */
    public void setLiveRadio(String uri) {
        this.isLiveRadio = !TextUtils.isEmpty(uri) && uri.contains("streamid=");
    }

    public void setProgressReportDelayInMilliseconds(long progressReportDelayInMilliseconds) {
        this.mProgressReportDelayInMilliseconds = progressReportDelayInMilliseconds;
    }

    public void setProgressReportIntervalInMilliseconds(long progressReportIntervalInMilliseconds) {
        this.mProgressReportIntervalInMilliseconds = progressReportIntervalInMilliseconds;
    }

    public void setResume(boolean resume) {
        isResume = resume;
    }

    public void setResumeTime(long resumeTime) {
        this.mResumeTime = resumeTime;
    }

    /**
     * Stores the value as given, without the constructor's clamp to 0.
     */
    public void setStartOffset(long startOffset) {
        this.mStartOffset = startOffset;
    }

    public void setStarted(boolean started) {
        isStarted = started;
    }

    public void setStop(boolean stop) {
        isStop = stop;
    }

    public abstract void setVolume(float volume);

    public abstract void start();

    public abstract void stop();
}
