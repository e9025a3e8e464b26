/*
 * Each setter replaces one value alone and none checks its range, so the four values form one
 * consistent fix only when the caller sets all of them together before anything reads them.
 */
package com.zentalia.lpvr.lpvrbean;

/**
 * The last location fix: all values 0 until a fix arrives.
 */
public class LPLocation {
    private double altitude;
    private double accuracy;
    private double latitude;
    private double longitude;

    public double getAltitude() {
        return altitude;
    }

    public void setAltitude(double altitude) {
        this.altitude = altitude;
    }

    public double getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(double accuracy) {
        this.accuracy = accuracy;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }
}
