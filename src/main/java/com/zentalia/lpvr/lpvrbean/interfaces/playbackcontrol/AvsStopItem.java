/*
 * Item holding only a message id, which goes straight to the superclass.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.playbackcontrol;

import com.zentalia.lpvr.lpvrbean.interfaces.AvsItem;

public class AvsStopItem extends AvsItem {

    public AvsStopItem(String messageId) {
        super(messageId);
    }
}
