/*
 * Holds one device's configuration as a plain mutable bean: an int id plus ten string fields, each
 * read and written through a matching getter and setter. There is no validation, conversion or
 * shared state, and the setters may be called in any order. Strings that were never set stay null,
 * and the id stays 0.
 */
package com.zentalia.lpvr.lpvrbean;

public class LPDeviceConfiguration {

   /**
    * The id defaults to 0 until setId is called, so 0 cannot be told apart from an id that was
    * never assigned.
    */
   private int id;

    public String getAmazonid() {
        return amazonid;
    }

    public String getClientid() {
        return clientid;
    }

    public String getClientsecret() {
        return clientsecret;
    }

    public String getCommsVersion() {
        return commsVersion;
    }

    public String getDevicename() {
        return devicename;
    }

    public String getDevicetype() {
        return devicetype;
    }

    public int getId() {
        return id;
    }

    public String getModuletype() {
        return moduletype;
    }

    public String getProductid() {
        return productid;
    }

    public String getProjectid() {
        return projectid;
    }

    public String getSolutiontype() {
        return solutiontype;
    }

    public void setAmazonid(String amazonid) {
        this.amazonid = amazonid;
    }

    public void setClientid(String clientid) {
        this.clientid = clientid;
    }

    public void setClientsecret(String clientsecret) {
        this.clientsecret = clientsecret;
    }

    public void setCommsVersion(String commsVersion) {
        this.commsVersion = commsVersion;
    }

    public void setDevicename(String devicename) {
        this.devicename = devicename;
    }

    public void setDevicetype(String devicetype) {
        this.devicetype = devicetype;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setModuletype(String moduletype) {
        this.moduletype = moduletype;
    }

    public void setProductid(String productid) {
        this.productid = productid;
    }

    public void setProjectid(String projectid) {
        this.projectid = projectid;
    }

    public void setSolutiontype(String solutiontype) {
        this.solutiontype = solutiontype;
    }

    /**
     * The string fields are declared after the accessors, and every one starts as null, so reading
     * a field that was never set gives null rather than an empty string.
     */
    private String devicetype;
   private String devicename;
   private String productid;
   private String moduletype;
   private String amazonid;
   private String clientid;
   private String clientsecret;
   private String solutiontype;
   private String projectid;
   private String commsVersion;

}
