/*
 * Request body for updating a device: it names the device by uid and carries a device name and an
 * activation code, all plain strings that stay null until set.
 */
package com.zentalia.lpvr.iotlib.iot.model.upload;

import com.zentalia.lpvr.utils.NotProguard;

@NotProguard
public class UpdateDeviceUpload
{
    private String activationCode;
    private String deviceName;
    private String deviceUid;

    public String getActivationCode()
    {
        return activationCode;
    }

    public String getDeviceName()
    {
        return deviceName;
    }

    public String getDeviceUid()
    {
        return deviceUid;
    }

    public void setActivationCode(String activationCode)
    {
        this.activationCode = activationCode;
    }

    public void setDeviceName(String deviceName)
    {
        this.deviceName = deviceName;
    }

    public void setDeviceUid(String deviceUid)
    {
        this.deviceUid = deviceUid;
    }
}
