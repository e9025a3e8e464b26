package com.zentalia.lpvr.lpvrbean.interfaces.alerts;

import com.zentalia.lpvr.lpvrbean.interfaces.AvsItem;

/**
 * This class represents a delete alert item
 */
public class AvsDeleteAlertItem extends AvsItem {

    /**
     * Carries only the token of the alert that should be deleted.
     */
    public AvsDeleteAlertItem(String token) {
        super(token);
    }
}
