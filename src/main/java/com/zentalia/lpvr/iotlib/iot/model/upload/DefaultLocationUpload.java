/*
 * Request body describing a saved place: an id, latitude and longitude, a name and address, and a
 * location type string. The constructor sets all six fields at once, and the setters let a caller
 * change any one of them afterwards.
 */
package com.zentalia.lpvr.iotlib.iot.model.upload;

import com.zentalia.lpvr.utils.NotProguard;

@NotProguard
public class DefaultLocationUpload
{
    private String placeId;
    /**
     * No range check is made on either coordinate, so a value such as 200.0 is stored as given.
     */
    private double placeLat;
    private double placeLng;
    private String placeName;
    private String placeAddress;
    /**
     * Same field name as in LocationTypeUpload, which carries only this value.
     */
    private String locationType;

    public DefaultLocationUpload(String placeId, double placeLat, double placeLng, String placeName, String placeAddress, String locationType) {
        this.placeId = placeId;
        this.placeLat = placeLat;
        this.placeLng = placeLng;
        this.placeName = placeName;
        this.placeAddress = placeAddress;
        this.locationType = locationType;
    }

    public String getLocationType()
    {
        return locationType;
    }

    public String getPlaceAddress()
    {
        return placeAddress;
    }

    public String getPlaceId() {
        return placeId;
    }

    public double getPlaceLat()
    {
        return placeLat;
    }

    public double getPlaceLng()
    {
        return placeLng;
    }

    public String getPlaceName()
    {
        return placeName;
    }



    public void setLocationType(String locationType)
    {
        this.locationType = locationType;
    }

    public void setPlaceAddress(String placeAddress)
    {
        this.placeAddress = placeAddress;
    }

    public void setPlaceId(String placeId)
    {
        this.placeId = placeId;
    }

    public void setPlaceLat(double placeLat)
    {
        this.placeLat = placeLat;
    }

    public void setPlaceLng(double placeLng)
    {
        this.placeLng = placeLng;
    }

    public void setPlaceName(String placeName)
    {
        this.placeName = placeName;
    }


}
