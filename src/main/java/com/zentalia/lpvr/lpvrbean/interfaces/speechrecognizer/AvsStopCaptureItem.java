/*
 * Pairs a message id with a request id, both read back unchanged.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.speechrecognizer;

import com.zentalia.lpvr.lpvrbean.interfaces.AvsItem;

public class AvsStopCaptureItem extends AvsItem {

    /**
     * Package-private and not checked, so it may be null.
     */
    String requestId;

    public AvsStopCaptureItem(String messageId, String requestId) {
        super(messageId);
        this.requestId = requestId;
    }

    public String getRequestId() {
        return requestId;
    }
}
