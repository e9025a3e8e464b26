/*
 * Template message for one forecast entry: a date, a day, high and low temperatures kept as text,
 * and an image, set in the constructor and replaceable through setters.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.templateruntime;

public class LPAVSWeatherForecast extends LPAVSMessage {
    /**
     * Kept as a String with no date parsing or validation, so its format is whatever the sender
     * supplied.
     */
    private String date;
    private String day;
    /**
     * Temperatures are text that includes the unit, as in the sample 8°C, so comparing high with
     * low needs parsing first; nothing here checks that high is not below low.
     */
    private String highTemperature;
    private String lowTemperature;
    /**
     * Stored as given, so null is accepted and getImage may return it.
     */
    private LPAVSImage image;

    /**
     * The first four arguments are all Strings, so swapping them still compiles and stores them in
     * the wrong fields.
     */
    public LPAVSWeatherForecast(String date, String day, String highTemperature, String lowTemperature, LPAVSImage image) {
        this.date = date;
        this.day = day;
        this.highTemperature = highTemperature;
        this.lowTemperature = lowTemperature;
        this.image = image;
    }

    public String getDate() {
        return date;
    }

    public String getDay() {
        return day;
    }

    public String getHighTemperature() {
        return highTemperature;
    }

    public LPAVSImage getImage() {
        return image;
    }

    public String getLowTemperature() {
        return lowTemperature;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setDay(String day) {
        this.day = day;
    }

    public void setHighTemperature(String highTemperature) {
        this.highTemperature = highTemperature;
    }

    public void setImage(LPAVSImage image) {
        this.image = image;
    }

    public void setLowTemperature(String lowTemperature) {
        this.lowTemperature = lowTemperature;
    }
}
