/*
 * Carries one directive object as an item and hands it back unchanged through its getter.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.errors;

import com.zentalia.lpvr.lpvrbean.LPAVSDirective;
import com.zentalia.lpvr.lpvrbean.interfaces.AvsItem;

public class AvsResponseException extends AvsItem {
    LPAVSDirective directive;

    public AvsResponseException(LPAVSDirective directive) {
        // The superclass gets a null message id on every construction of this item.
        super(null);
        this.directive = directive;
    }

    public LPAVSDirective getDirective() {
        return directive;
    }
}
