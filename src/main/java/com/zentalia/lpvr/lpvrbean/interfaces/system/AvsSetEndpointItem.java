/*
 * Pairs a message id with an endpoint string read back unchanged through getEndpoint.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.system;

import com.zentalia.lpvr.lpvrbean.interfaces.AvsItem;

public class AvsSetEndpointItem extends AvsItem {

    String endpoint;

    public String getEndpoint() {
        return endpoint;
    }

    public AvsSetEndpointItem(String messageId, String endpoint) {
        super(messageId);
        this.endpoint = endpoint;
    }
}
