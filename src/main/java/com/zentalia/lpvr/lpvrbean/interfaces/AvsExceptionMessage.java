/*
 * Gson maps only payload.code and skips the other keys; getPayload is null when the body has no
 * payload.
 */
package com.zentalia.lpvr.lpvrbean.interfaces;

/**
 * Error body of an AVS request: {"header":{...},"payload":{"code":"...","description":"..."}}.
 */
public class AvsExceptionMessage {

    private PayloadBean payload;

    public PayloadBean getPayload() {
        return payload;
    }

    public static class PayloadBean {
        private String code;

        public String getCode() {
            return code;
        }
    }
}
