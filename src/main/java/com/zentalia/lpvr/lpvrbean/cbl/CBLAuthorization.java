package com.zentalia.lpvr.lpvrbean.cbl;

/**
 * Login with Amazon code-based linking: the code pair reply
 * {"device_code","user_code","verification_uri","expires_in","interval"}, or an error reply
 * {"error","error_description"}. Times are in seconds.
 */
public class CBLAuthorization {

    private String device_code;
    private String user_code;
    private String verification_uri;
    /**
     * Both are 0 in an error reply, since absent fields keep their defaults.
     */
    private long expires_in;
    private long interval;
    private String error;

    /**
     * True when the reply is an error reply.
     */
    public boolean isErrorResult() {
        // Only error is checked: a reply with error set counts as an error whatever else it holds,
        // and error_description is not kept.
        return error != null;
    }

    public String getDevice_code() {
        return device_code;
    }

    public String getUser_code() {
        return user_code;
    }

    public String getVerification_uri() {
        return verification_uri;
    }

    public long getExpires_in() {
        return expires_in;
    }

    public long getInterval() {
        return interval;
    }
}
