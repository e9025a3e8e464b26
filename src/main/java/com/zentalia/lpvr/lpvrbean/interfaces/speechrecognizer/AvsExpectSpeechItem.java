/*
 * Carries a message id, a timeout value and an initiator; the no-argument constructor supplies
 * defaults for all three by delegating.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.speechrecognizer;

import com.zentalia.lpvr.lpvrbean.interfaces.AvsItem;
import com.zentalia.lpvr.lpvrbean.interfaces.context.Initiator;

/**
 * 有些返回没有msgId故默认为空
 */
public class AvsExpectSpeechItem extends AvsItem {
    /**
     * Both fields are package-private, so code in this package can change them after construction.
     */
    long timeoutInMiliseconds;
    Initiator mInitiator;

    public Initiator getInitiator() {
        return mInitiator;
    }

    public long getTimeoutInMiliseconds() {
        return timeoutInMiliseconds;
    }

    /**
     * Yields a null message id, a 2000 timeout and a null initiator, so callers of getInitiator
     * must handle null.
     */
    public AvsExpectSpeechItem() {
        this(null, 2000,null);
    }

    public AvsExpectSpeechItem(String messageId, long timeoutInMiliseconds,Initiator initiator) {
        super(messageId);
        this.timeoutInMiliseconds = timeoutInMiliseconds;
        this.mInitiator = initiator;
    }

}
