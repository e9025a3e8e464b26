package com.zentalia.lpvr.lpvrbean.cbl;

/**
 * Error reply of the code-based linking token poll, e.g. {"error":"authorization_pending"}.
 */
public class CBLDeviceTokenError {

    /**
     * Null when the reply holds no error field.
     */
    private String error;

    public String getError() {
        return error;
    }
}
