/*
 * Request body giving a device's position as latitude, longitude and device uid.
 */
package com.zentalia.lpvr.iotlib.iot.model.upload;

import com.zentalia.lpvr.utils.NotProguard;

@NotProguard
public class LocationUpload
{
    private String deviceUid;
    private double lat;
    private double lng;

    /**
     * The argument order is lat, lng, then deviceUid, unlike the field order; the setters can
     * change each value later without any range check.
     */
    public LocationUpload(double lat, double lng, String deviceUid){

        this.lat = lat;
        this.lng = lng;
        this.deviceUid = deviceUid;
    }

    public String getDeviceUid()
    {
        return deviceUid;
    }

    public double getLat()
    {
        return lat;
    }

    public double getLng()
    {
        return lng;
    }

    public void setDeviceUid(String deviceUid)
    {
        this.deviceUid = deviceUid;
    }

    public void setLat(double lat)
    {
        this.lat = lat;
    }

    public void setLng(double lng)
    {
        this.lng = lng;
    }
}
