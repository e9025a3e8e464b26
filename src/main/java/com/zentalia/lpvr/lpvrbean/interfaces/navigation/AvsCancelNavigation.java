/*
 * Item holding only a message id, which goes straight to the superclass; it has no other state.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.navigation;

import com.zentalia.lpvr.lpvrbean.interfaces.AvsItem;

public class AvsCancelNavigation extends AvsItem {
    public AvsCancelNavigation(String messageID) {
        super(messageID);
    }
}
