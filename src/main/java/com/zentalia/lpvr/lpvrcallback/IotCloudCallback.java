/*
 * Reports a ResponseEntity on success, or failure as an Exception or a message string.
 */
package com.zentalia.lpvr.lpvrcallback;

import com.zentalia.lpvr.lpvrbean.ResponseEntity;

public interface IotCloudCallback {

    void onSuccess(ResponseEntity response);

    void onFailure(Exception e);

    void onFailure(String errorMessage);
}
