/*
 * Reports a sent event's outcome: success with a status code, failure, and a separate completion
 * call.
 */
package com.zentalia.lpvr.lpvrcallback;

public interface AvsSendEventCallback {

    void success(int statusCode);

    void failure();

    void complete();
}
