/*
 * Holds the reply to an add-device request: a status code and message plus a nested ResultBean
 * with the new device's identifiers, its certificate and key pair as strings, and a client REST
 * endpoint. Every field starts as null and is filled only through the setters, which store values
 * without checks, so callers should test getResult() for null before reading nested values.
 */
package com.zentalia.lpvr.iotlib.iot.model.callback;

public class AddDeviceResult
{
    private String code;
    private String message;
    /**
     * Null until setResult is called, for example when a reply carries only a code and message.
     */
    private ResultBean result;

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public ResultBean getResult() {
        return result;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setResult(ResultBean result) {
        this.result = result;
    }

    /**
     * Payload of a successful reply; its six string fields are independent and none is derived
     * from another, so a partly filled bean is possible.
     */
    public static class ResultBean {
        private String certificatePem;
        private String certificateUid;
        private String clientRestEndpoint;
        private String deviceUid;
        private String privateKey;
        private String publicKey;

        public String getCertificatePem() {
            return certificatePem;
        }

        public String getCertificateUid() {
            return certificateUid;
        }

        public String getClientRestEndpoint() {
            return clientRestEndpoint;
        }

        public String getDeviceUid() {
            return deviceUid;
        }

        public String getPrivateKey() {
            return privateKey;
        }

        public String getPublicKey() {
            return publicKey;
        }

        public void setCertificatePem(String certificatePem) {
            this.certificatePem = certificatePem;
        }

        public void setCertificateUid(String certificateUid) {
            this.certificateUid = certificateUid;
        }

        public void setClientRestEndpoint(String clientRestEndpoint) {
            this.clientRestEndpoint = clientRestEndpoint;
        }

        public void setDeviceUid(String deviceUid) {
            this.deviceUid = deviceUid;
        }

        public void setPrivateKey(String privateKey) {
            this.privateKey = privateKey;
        }

        public void setPublicKey(String publicKey) {
            this.publicKey = publicKey;
        }
    }
}
