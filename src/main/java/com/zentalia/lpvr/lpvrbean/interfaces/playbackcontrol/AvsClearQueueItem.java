/*
 * Pairs a message id with a clear behavior string, read back unchanged through its getter.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.playbackcontrol;

import com.zentalia.lpvr.lpvrbean.interfaces.AvsItem;

public class AvsClearQueueItem extends AvsItem {
    private String clearBehavior;

    /**
     * The behavior comes first and the message id second, the reverse of the other items here;
     * both are Strings, so a swapped call still compiles.
     */
    public AvsClearQueueItem(String clearBehavior,String messageId) {
        super(messageId);
        this.clearBehavior = clearBehavior;
    }

    public String getClearBehavior() {
        return clearBehavior;
    }
}
