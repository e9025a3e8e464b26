/*
 * Pairs a message id with a volume adjustment read back through its getter.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.speaker;

import com.zentalia.lpvr.lpvrbean.interfaces.AvsItem;

public class AvsAdjustVolumeItem extends AvsItem {
    /**
     * A signed long, so negative values are kept exactly as given.
     */
    private long adjustment;

    public AvsAdjustVolumeItem(String messageId, long adjustment) {
        super(messageId);
        this.adjustment = adjustment;
    }

    public long getAdjustment() {
        return adjustment;
    }
}
