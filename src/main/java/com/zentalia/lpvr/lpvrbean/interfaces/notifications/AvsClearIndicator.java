/*
 * Item holding only a message id, which goes straight to the superclass.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.notifications;

import com.zentalia.lpvr.lpvrbean.interfaces.AvsItem;

public class AvsClearIndicator extends AvsItem {
    public AvsClearIndicator(String MessageID) {
        super(MessageID);
    }
}
