/*
 * Pairs a message id with a mute flag read back through isMute.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.speaker;

import com.zentalia.lpvr.lpvrbean.interfaces.AvsItem;

public class AvsSetMuteItem extends AvsItem {
    /**
     * Package-private, so classes in this package can change it after construction.
     */
    boolean mute;
    public AvsSetMuteItem(String messageId, boolean mute) {
        super(messageId);
        this.mute = mute;
    }

    public boolean isMute() {
        return mute;
    }
}
