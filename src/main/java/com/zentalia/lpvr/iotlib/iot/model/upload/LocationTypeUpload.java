/*
 * Request body carrying a single location type string, the same field DefaultLocationUpload holds
 * alongside its place details.
 */
package com.zentalia.lpvr.iotlib.iot.model.upload;

import com.zentalia.lpvr.utils.NotProguard;

@NotProguard
public class LocationTypeUpload
{
    private String locationType;

    public String getLocationType()
    {
        return locationType;
    }

    public void setLocationType(String locationType)
    {
        this.locationType = locationType;
    }
}
