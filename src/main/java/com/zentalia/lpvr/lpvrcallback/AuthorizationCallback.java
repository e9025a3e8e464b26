/*
 * Reports how an authorization ends: success, cancellation, or an error with its Exception.
 */
package com.zentalia.lpvr.lpvrcallback;

public interface AuthorizationCallback {

    void onSuccess();

    void onCancel();

    void onError(Exception e);

}
