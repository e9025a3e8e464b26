/*
 * Holds the reply to a device-list request: a status code, a message and a list of ResultBean
 * entries, one per device, each giving group, name, type id and uid. The setters store the given
 * references as they are, so the list held is the caller's own list and later changes to it show
 * through getResult().
 */
package com.zentalia.lpvr.iotlib.iot.model.callback;

import java.util.List;

public class DeviceListCallBack
{
    private String               code;
    private String               message;
    /**
     * Null until set; a null list and an empty list are different states that readers must both
     * handle.
     */
    private List<ResultBean> result;

    public String getCode()
    {
        return code;
    }

    public String getMessage()
    {
        return message;
    }

    public List<ResultBean> getResult()
    {
        return result;
    }

    public void setCode(String code)
    {
        this.code = code;
    }

    public void setMessage(String message)
    {
        this.message = message;
    }

    public void setResult(List<ResultBean> result)
    {
        this.result = result;
    }

    /**
     * One device entry; deviceUid is the same field the request beans in this library use to name
     * a device.
     */
    public static class ResultBean
    {
        private String deviceGroupName;
        private String deviceName;
        private String deviceTypeId;
        private String deviceUid;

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
    }
}
