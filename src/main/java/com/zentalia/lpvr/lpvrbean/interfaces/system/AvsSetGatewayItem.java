package com.zentalia.lpvr.lpvrbean.interfaces.system;

import com.zentalia.lpvr.lpvrbean.interfaces.AvsItem;

/**
 * Pairs a message id with a gateway string read back unchanged through getGateway.
 */
public class AvsSetGatewayItem extends AvsItem {
    String gateway;

    public String getGateway() {
        return gateway;
    }

    public AvsSetGatewayItem(String messageId, String gateway) {
        super(messageId);
        this.gateway = gateway;
    }
}
