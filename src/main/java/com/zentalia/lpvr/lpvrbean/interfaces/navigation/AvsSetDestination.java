/*
 * Pairs a message id with one destination bean, stored as given and returned as the same reference
 * from its getter.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.navigation;

import com.zentalia.lpvr.lpvrbean.interfaces.AvsItem;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.DestinationBean;

public class AvsSetDestination extends AvsItem {
    private DestinationBean mDestinationBean;

    public AvsSetDestination(String messageID, DestinationBean destinationBean) {
        super(messageID);
        // Null is accepted and kept, so getDestinationBean can return null.
        mDestinationBean =destinationBean;
    }

    public DestinationBean getDestinationBean() {
        return mDestinationBean;
    }
}
