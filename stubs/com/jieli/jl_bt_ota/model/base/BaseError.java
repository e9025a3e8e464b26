// Stands in for the JieLi OTA SDK (com.jieli.jl_bt_ota), which cannot be had: only the members
// this project calls, written from its callers.
package com.jieli.jl_bt_ota.model.base;

/**
 * An error code and its message.
 */
public class BaseError {
    private final int code;
    private final String message;

    public BaseError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    @Override
    public String toString() {
        return "BaseError{code=" + code + ", message='" + message + "'}";
    }
}
