package com.zentalia.lpvr.lpvrbean.interfaces.audioplayer;

import com.zentalia.lpvr.lpvrbean.interfaces.AvsItem;

/**
 * A class that encapsulates AudioPlayer Play directive fields.
 */
public class AvsAudioPlayItem extends AvsItem {

    private String mPlayBehavior;
    private long mStartOffset;
    private long mProgressReportDelayInMilliseconds;
    private long mProgressReportIntervalInMilliseconds;

    /**
     * Public constructor; a negative start offset is stored as 0.
     *
     * @param token The client-defined token used to identify the stream.
     * @param mStartOffset Where to start the stream (in milliseconds).
     * @param mProgressReportDelayInMilliseconds When to start reporting progress (in milliseconds)
     * @param mProgressReportIntervalInMilliseconds How often to report progress (in milliseconds)
     */
    public AvsAudioPlayItem(String token, long mStartOffset, long mProgressReportDelayInMilliseconds, long mProgressReportIntervalInMilliseconds, String mPlayBehavior) {
        super(token);
        // Negative offsets become 0, so -500 is stored as 0 while 1200 stays 1200.
        this.mStartOffset = mStartOffset < 0 ? 0 : mStartOffset;
        this.mPlayBehavior = mPlayBehavior;
        // The two progress values are stored unchecked, so negatives or zero pass through.
        this.mProgressReportDelayInMilliseconds = mProgressReportDelayInMilliseconds;
        this.mProgressReportIntervalInMilliseconds = mProgressReportIntervalInMilliseconds;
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

    public long getStartOffset() {
        return mStartOffset;
    }
}
