package com.zentalia.lpvr.lpvrbean.interfaces;

/**
 * Error reply of a Login with Amazon token refresh, e.g. {"error":"invalid_grant",...}.
 */
public class RefresTokenError {

    /**
     * Only the error code is kept; null when absent.
     */
    private String error;

    public String getError() {
        return error;
    }
}
