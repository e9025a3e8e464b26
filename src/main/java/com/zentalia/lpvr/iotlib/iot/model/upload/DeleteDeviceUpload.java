/*
 * Request body naming a device to delete by its uid together with an activation code; both are
 * plain strings that stay null until set.
 */
package com.zentalia.lpvr.iotlib.iot.model.upload;

import com.zentalia.lpvr.utils.NotProguard;

@NotProguard
public class DeleteDeviceUpload
{
    private String activationCode;
    private String deviceUid;

    public String getActivationCode()
    {
        return activationCode;
    }

    public String getDeviceUid()
    {
        return deviceUid;
    }

    public void setActivationCode(String activationCode)
    {
        this.activationCode = activationCode;
    }

    public void setDeviceUid(String deviceUid)
    {
        this.deviceUid = deviceUid;
    }
}
