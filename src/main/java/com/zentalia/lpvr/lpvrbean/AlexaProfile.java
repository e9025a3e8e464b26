/*
 * Holds the identifiers and credentials of one voice-service profile as plain mutable fields that
 * are read and written only through getters and setters. The only getter with logic is the
 * serial-number one, which supplies a fixed fallback when no serial has been set.
 */
package com.zentalia.lpvr.lpvrbean;

import android.text.TextUtils;

public class AlexaProfile {
	private String project;
	private String clientId;
	private String productId;
	private String clientSecret;
	private String amazonId;
	/**
	 * The only constructor assigns this field, so this initial value is always replaced, even by a
	 * null argument.
	 */
	private String commsVersion = "20181201";
	private String deviceSerialNumber;

	/**
	 * Takes every field positionally; clientId, productId and clientSecret are all Strings, so
	 * swapped arguments compile without error.
	 */
	public AlexaProfile(String project, String clientId, String productId, String clientSecret, String amazonId,
			String commsVersion, String deviceSerialNumber) {
		this.project = project;
		this.clientId = clientId;
		this.productId = productId;
		this.clientSecret = clientSecret;
		this.amazonId = amazonId;
		this.commsVersion = commsVersion;
		this.deviceSerialNumber = deviceSerialNumber;
	}

	public String getAmazonId() {
		return amazonId;
	}

	public String getClientId() {
		return clientId;
	}

	public String getClientSecret() {
		return clientSecret;
	}

	public String getCommsVersion() {
		return commsVersion;
	}

	/**
	 * Fills an empty serial lazily: null or "" (TextUtils.isEmpty) is replaced by a fixed string
	 * and stored, so later reads return it too. Calling setDeviceSerialNumber(null) brings the
	 * fallback back on the next read.
	 */
	public String getDeviceSerialNumber() {
		if (TextUtils.isEmpty(deviceSerialNumber)) {
			deviceSerialNumber = "lpvrbtsmart20171024";
		}
		return deviceSerialNumber;
	}

	public String getProductId() {
		return productId;
	}

	public String getProject() {
		return project;
	}

	public void setAmazonId(String amazonId) {
		this.amazonId = amazonId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public void setClientSecret(String clientSecret) {
		this.clientSecret = clientSecret;
	}

	public void setCommsVersion(String commsVersion) {
		this.commsVersion = commsVersion;
	}

	public void setDeviceSerialNumber(String deviceSerialNumber) {
		this.deviceSerialNumber = deviceSerialNumber;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public void setProject(String project) {
		this.project = project;
	}

}
