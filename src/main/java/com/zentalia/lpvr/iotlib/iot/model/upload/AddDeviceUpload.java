/*
 * Request body for registering a device: strings identifying the device, its group, type, version
 * and MAC address, an activation code, an EndpointsBean describing the device's endpoint and
 * capabilities, and a list of child devices. The caller fills it through the setters in any order;
 * nothing is checked or derived, and any field left unset stays null.
 */
package com.zentalia.lpvr.iotlib.iot.model.upload;

import com.zentalia.lpvr.utils.NotProguard;

import java.util.List;

@NotProguard
public class AddDeviceUpload
{
    private String             activationCode;
    private String             deviceGroupName;
    private String             deviceName;
    private String             deviceTypeId;
    private String             deviceUid;
    private String deviceVersion;
    private String             macAddress;
    /**
     * A full EndpointsBean from this package, so its nested capability list sits inside this
     * request.
     */
    private EndpointsBean      deviceEndpoint;
    private List<ChildDevicesBean> childDevices;

    public String getActivationCode()
    {
        return activationCode;
    }

    public List<ChildDevicesBean> getChildDevices()
    {
        return childDevices;
    }

    public EndpointsBean getDeviceEndpoint()
    {
        return deviceEndpoint;
    }

    public String getDeviceGroupName()
    {
        return deviceGroupName;
    }

    public String getDeviceName()
    {
        return deviceName;
    }

    public String getDeviceTypeId()
    {
        return deviceTypeId;
    }

    public String getDeviceUid()
    {
        return deviceUid;
    }

    public String getDeviceVersion() { return deviceVersion; }

    public String getMacAddress(){return macAddress;}

    public void setActivationCode(String activationCode)
    {
        this.activationCode = activationCode;
    }

    public void setChildDevices(List<ChildDevicesBean> childDevices)
    {
        this.childDevices = childDevices;
    }

    public void setDeviceEndpoint(EndpointsBean deviceEndpoint)
    {
        this.deviceEndpoint = deviceEndpoint;
    }

    public void setDeviceGroupName(String deviceGroupName)
    {
        this.deviceGroupName = deviceGroupName;
    }

    public void setDeviceName(String deviceName)
    {
        this.deviceName = deviceName;
    }

    public void setDeviceTypeId(String deviceTypeId)
    {
        this.deviceTypeId = deviceTypeId;
    }

    public void setDeviceUid(String deviceUid)
    {
        this.deviceUid = deviceUid;
    }

    public void setDeviceVersion(String deviceVersion)
    {
        this.deviceVersion = deviceVersion;
    }

    public void setMacAddress(String macAddress){this.macAddress = macAddress;}

    /**
     * Declares no fields, so a list of these conveys only how many child entries there are.
     */
    public static class ChildDevicesBean
    {
    }
}
