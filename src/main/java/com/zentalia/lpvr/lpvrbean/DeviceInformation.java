/*
 * Mutable record of what a device reports about itself: main, sub and DSP versions, name, project,
 * hardware, identifiers, MAC, profile, fm and client credentials. The fields are filled one by one
 * through setters and read back through getters. toString renders every field in one line for
 * logging.
 */
package com.zentalia.lpvr.lpvrbean;

public class DeviceInformation {
	/**
	 * MainVersion, SubVersion and dsp start at "0.0", so they read as a version string before any
	 * setter runs; every other field starts null.
	 */
	private String MainVersion = "0.0";
	private String SubVersion = "0.0";
	private String DeviceName;
	private String Project;
	private String Hardware;
	private String uuid;
	private String Mac;
	private String productid;
	private String clientid;
	private String clientsecret;
	private String Profile;
	private String dsp = "0.0";
	private String fm;

	public String getClientid() {
		return clientid;
	}

	public String getClientsecret() {
		return clientsecret;
	}

	public String getDeviceName() {
		return DeviceName;
	}

	public String getDsp() {
		return dsp;
	}

	public String getFm() {
		return fm;
	}

	public String getHardware() {
		return Hardware;
	}

	public String getMac() {
		return Mac;
	}

	public String getMainVersion() {
		return MainVersion;
	}

	public String getProductid() {
		return productid;
	}

	public String getProfile() {
		return Profile;
	}

	public String getProject() {
		return Project;
	}

	public String getSubVersion() {
		return SubVersion;
	}

	public String getUuid() {
		return uuid;
	}

	public void setClientid(String clientid) {
		this.clientid = clientid;
	}

	public void setClientsecret(String clientsecret) {
		this.clientsecret = clientsecret;
	}

	/**
	 * Fields starting with a capital letter are assigned without this., because the parameter name
	 * differs from the field only in case.
	 */
	public void setDeviceName(String deviceName) {
		DeviceName = deviceName;
	}

	public void setDsp(String dsp) {
		this.dsp = dsp;
	}

	public void setFm(String fm) {
		this.fm = fm;
	}

	public void setHardware(String hardware) {
		Hardware = hardware;
	}

	public void setMac(String mac) {
		Mac = mac;
	}

	public void setMainVersion(String mainVersion) {
		MainVersion = mainVersion;
	}

	public void setProductid(String productid) {
		this.productid = productid;
	}

	public void setProfile(String profile) {
		Profile = profile;
	}

	public void setProject(String project) {
		Project = project;
	}

	public void setSubVersion(String subVersion) {
		SubVersion = subVersion;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	@Override
	public String toString() {
		// Prints every field as it stands, clientsecret included, and shows an unset field as the
		// text null, e.g. fm='null' when setFm was never called.
		return "DeviceInformation{" + "MainVersion='" + MainVersion + '\'' + ", SubVersion='" + SubVersion + '\''
				+ ", DeviceName='" + DeviceName + '\'' + ", Project='" + Project + '\'' + ", Hardware='" + Hardware
				+ '\'' + ", uuid='" + uuid + '\'' + ", Mac='" + Mac + '\'' + ", productid='" + productid + '\''
				+ ", clientid='" + clientid + '\'' + ", clientsecret='" + clientsecret + '\'' + ", Profile='" + Profile
				+ '\'' + ", dsp='" + dsp + '\'' + ", fm='" + fm + '\'' + '}';
	}
}
