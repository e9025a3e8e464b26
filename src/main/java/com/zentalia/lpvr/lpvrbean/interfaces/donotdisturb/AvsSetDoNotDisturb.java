/*
 * The constructor hands the message id to the AvsItem base and keeps enabled, where true means on;
 * the field is package-private, so same-package code can change it.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.donotdisturb;

import com.zentalia.lpvr.lpvrbean.interfaces.AvsItem;

/**
 * DoNotDisturb.SetDoNotDisturb: turns do not disturb on or off.
 */
public class AvsSetDoNotDisturb extends AvsItem {
    boolean enabled;

    public AvsSetDoNotDisturb(String messageId, boolean enabled) {
        super(messageId);
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
