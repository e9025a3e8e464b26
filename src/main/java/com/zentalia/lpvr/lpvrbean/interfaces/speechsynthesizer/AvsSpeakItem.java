/*
 * Holds a message id, a content id and the audio bytes; audio can be given at construction or
 * attached later with setAudio.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.speechsynthesizer;

import com.zentalia.lpvr.lpvrbean.interfaces.AvsItem;

public class AvsSpeakItem extends AvsItem {

    private String mCid;
    /**
     * Stays null after the two-argument constructor until setAudio is called.
     */
    private byte[] mAudio;

    public AvsSpeakItem(String msgId, String mCid) {
        super(msgId);
        this.mCid = mCid;
    }

    /**
     * Returns the stored array itself, so changes the caller makes show up here.
     */
    public byte[] getAudio() {
        return mAudio;
    }

    public String getCid() {
        return mCid;
    }

    public void setAudio(byte[] audio) {
        mAudio = audio;
    }

    public AvsSpeakItem(String msgId, String mCid, byte[] audio) {
        super(msgId);
        this.mCid = mCid;
        this.mAudio = audio;
    }
}
