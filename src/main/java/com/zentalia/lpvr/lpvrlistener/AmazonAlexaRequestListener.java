/*
 * Completion callback for a request ending in a string result, an exception, or cancellation.
 */
package com.zentalia.lpvr.lpvrlistener;

public interface AmazonAlexaRequestListener {
    void onSuccess(String result);
    void onFailure(Exception e);
    void onCancel();
}
