/*
 * Delivers a device output type as an int, or an error with no detail.
 */
package com.zentalia.lpvr.lpvrcallback;

public interface DeviceOutputTypeCallback {

    void onSuccess(int outputType);

    void onError();
}
