/*
 * Pairs a message id with a volume value read back through getVolume.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.speaker;

import com.zentalia.lpvr.lpvrbean.interfaces.AvsItem;

public class AvsSetVolumeItem extends AvsItem {
    /**
     * Package-private, so classes in this package can change it after construction.
     */
    long volume;

    public AvsSetVolumeItem(String messageId, long volume) {
        super(messageId);
        this.volume = volume;
    }

    public long getVolume() {
        return volume;
    }
}
