/*
 * Models a server response as a code and a message string plus an optional ResultBean payload.
 * ResultBean is one flat holder for many unrelated kinds of result, such as account tokens, place
 * details, device certificate data and status text. Any one response therefore fills only some of
 * its fields and leaves the rest at null, 0 or 0.0. Both classes only store and return values:
 * neither checks the code, validates fields or links the outer message to ResultBean's own
 * message.
 */
package com.zentalia.lpvr.lpvrbean;

import com.zentalia.lpvr.utils.NotProguard;

@NotProguard
public class ResponseEntity {

    /**
     * code is a string, not a number, and is separate from ResultBean.resultCode, which is an int;
     * nothing here keeps the two in agreement.
     */
    private String code;
    private String message;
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
     * A null result prints as the word null. A non-null ResultBean has no toString of its own, so
     * it prints in Object's default class-name-and-hash form rather than showing its field values.
     */
    @Override
    public String toString() {
        return "ResponseEntity{" +
                "code='" + code + '\'' +
                ", message='" + message + '\'' +
                ", result=" + (result == null ? "null" : result.toString()) +
                '}';
    }

    @NotProguard
    public static class ResultBean {

        private String username;
        private String userStatus;
        private String email;
        /**
         * AccessToken, IdToken and RefreshToken are capitalised, unlike the other fields, while
         * their accessors use the usual getAccessToken style. For these three, the field name and
         * the accessor property name differ in case, so check both before renaming either.
         */
        private String AccessToken;
        private String IdToken;
        private String RefreshToken;
        private String content;
        private String status;
        private String placeId;
        private String placeName;
        private String placeAddress;
        /**
         * placeLat and placeLng are primitives that default to 0.0. A response without coordinates
         * therefore reads as latitude 0.0, longitude 0.0, which cannot be told apart from a real
         * point there.
         */
        private double placeLat;
        private double placeLng;
        private String accountLink;
        private String authUrl;
        private String deviceUid;
        private String updatedDate;
        private String certificateUid;
        private String publicKey;
        /**
         * privateKey and publicKey are plain strings passed through unchanged; this class does not
         * parse or check the key text.
         */
        private String privateKey;
        private String clientRestEndpoint;
        private String certificatePem;
        /**
         * email_verified is held as a String, not a boolean, so callers must compare its text
         * themselves.
         */
        private String email_verified;
        /**
         * This message is independent of the outer ResponseEntity message; either, both or neither
         * may be set.
         */
        private String message;

        /**
         * resultCode is a primitive int, so an unset value reads as 0 rather than null.
         */
        private int resultCode;

        public String getAccessToken() {
            return AccessToken;
        }

        public String getAccountLink() {
            return accountLink;
        }

        public String getAuthUrl() {
            return authUrl;
        }

        public String getCertificatePem() {
            return certificatePem;
        }

        public String getCertificateUid() {
            return certificateUid;
        }

        public String getClientRestEndpoint() {
            return clientRestEndpoint;
        }

        public String getContent() {
            return content;
        }

        public String getDeviceUid() {
            return deviceUid;
        }

        public String getEmail() {
            return email;
        }

        public String getEmail_verified() {
            return email_verified;
        }

        public String getIdToken() {
            return IdToken;
        }

        public String getMessage() {
            return message;
        }

        public String getPlaceAddress() {
            return placeAddress;
        }

        public String getPlaceId() {
            return placeId;
        }

        public double getPlaceLat() {
            return placeLat;
        }

        public double getPlaceLng() {
            return placeLng;
        }

        public String getPlaceName() {
            return placeName;
        }

        public String getPrivateKey() {
            return privateKey;
        }

        public String getPublicKey() {
            return publicKey;
        }

        public String getRefreshToken() {
            return RefreshToken;
        }

        public int getResultCode() {
            return resultCode;
        }

        public String getStatus() {
            return status;
        }

        public String getUpdatedDate() {
            return updatedDate;
        }

        public String getUserStatus() {
            return userStatus;
        }

        public String getUsername() {
            return username;
        }

        /**
         * Writes to the capitalised AccessToken field. The parameter name differs from it only in
         * case, so no this qualifier is needed to tell them apart.
         */
        public void setAccessToken(String accessToken) {
            AccessToken = accessToken;
        }

        public void setAccountLink(String accountLink) {
            this.accountLink = accountLink;
        }

        public void setAuthUrl(String authUrl) {
            this.authUrl = authUrl;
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

        public void setContent(String content) {
            this.content = content;
        }

        public void setDeviceUid(String deviceUid) {
            this.deviceUid = deviceUid;
        }

        public void setEmail(String email) {
            this.email = email;
        }

        public void setEmail_verified(String email_verified) {
            this.email_verified = email_verified;
        }

        public void setIdToken(String idToken) {
            IdToken = idToken;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public void setPlaceAddress(String placeAddress) {
            this.placeAddress = placeAddress;
        }

        public void setPlaceId(String placeId) {
            this.placeId = placeId;
        }

        public void setPlaceLat(double placeLat) {
            this.placeLat = placeLat;
        }

        public void setPlaceLng(double placeLng) {
            this.placeLng = placeLng;
        }

        public void setPlaceName(String placeName) {
            this.placeName = placeName;
        }

        public void setPrivateKey(String privateKey) {
            this.privateKey = privateKey;
        }

        public void setPublicKey(String publicKey) {
            this.publicKey = publicKey;
        }

        public void setRefreshToken(String refreshToken) {
            RefreshToken = refreshToken;
        }

        public void setResultCode(int resultCode) {
            this.resultCode = resultCode;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public void setUpdatedDate(String updatedDate) {
            this.updatedDate = updatedDate;
        }

        public void setUserStatus(String userStatus) {
            this.userStatus = userStatus;
        }

        public void setUsername(String username) {
            this.username = username;
        }
    }
}
