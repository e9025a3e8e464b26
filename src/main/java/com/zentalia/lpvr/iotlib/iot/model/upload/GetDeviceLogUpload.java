/*
 * Request body for a device log entry: activation code, device uid and version, the time and
 * origin of an operation as strings, and an OperationContentBean. The time is kept as a string
 * with no parsing, so its format is whatever the caller supplies.
 */
package com.zentalia.lpvr.iotlib.iot.model.upload;

import com.zentalia.lpvr.utils.NotProguard;

@NotProguard
public class GetDeviceLogUpload
{
    private String               activationCode;
    private String               deviceUid;
    private String deviceVersion;
    private OperationContentBean operationContent;
    private String               operationTime;
    private String               origin;

    public String getActivationCode()
    {
        return activationCode;
    }

    public String getDeviceUid()
    {
        return deviceUid;
    }

    public String getDeviceVersion() { return deviceVersion; }

    public OperationContentBean getOperationContent()
    {
        return operationContent;
    }

    public String getOperationTime()
    {
        return operationTime;
    }

    public String getOrigin()
    {
        return origin;
    }

    public void setActivationCode(String activationCode)
    {
        this.activationCode = activationCode;
    }

    public void setDeviceUid(String deviceUid)
    {
        this.deviceUid = deviceUid;
    }

    public void setDeviceVersion(String deviceVersion)
    {
        this.deviceVersion = deviceVersion;
    }

    public void setOperationContent(OperationContentBean operationContent)
    {
        this.operationContent = operationContent;
    }

    public void setOperationTime(String operationTime)
    {
        this.operationTime = operationTime;
    }

    public void setOrigin(String origin)
    {
        this.origin = origin;
    }

    /**
     * Declares no fields, only the nested SetBean, which is itself empty; an instance therefore
     * holds no operation data.
     */
    public static class OperationContentBean
    {


        public static class SetBean
        {
        }
    }
}
