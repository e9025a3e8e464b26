/*
 * Template message for a weather view: titles, current conditions with an icon, the day's high and
 * low as text, and a list of LPAVSWeatherForecast entries for later days. All eight values are set
 * in the constructor and each has its own setter, so the template can be changed in place. The
 * forecast list is held by reference, so the caller's list, this template and getForecastArray
 * share one object. Nothing is checked, so null values pass through.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.templateruntime;

import java.util.List;

public class LPAVSWeatherTemplate extends LPAVSMessage {
    /**
     * mainTitle : title 1
     * subTitle : sub title 1
     * currentWeather : sunny
     * currentWeatherIcon : {"contentLocator":"","sourceId":""}
     * currentWeatherDesc : sunny with chance of  sunny
     * highTemperature : 25°C
     * lowTemperature : 10°C
     * forecastArray : [{"date":"2018-04-16","day":"Tuesday","highTemperature":"8°C","lowTemperature":"1°C","image":{"contentLocator":"","sourceId":""}},{"date":"2018-04-17","day":"Wednesday","highTemperature":"8°C","lowTemperature":"1°C","image":{"contentLocator":"","sourceId":""}},{"date":"2018-04-18","day":"Thursday","highTemperature":"8°C","lowTemperature":"1°C","image":{"contentLocator":"","sourceId":""}},{"date":"2018-04-19","day":"Friday","highTemperature":"8°C","lowTemperature":"1°C","image":{"contentLocator":"","sourceId":""}}]
     */

    private String mainTitle;
    /**
     * Titles and the current weather description are plain text, stored without trimming or
     * checks.
     */
    private String subTitle;
    private String currentWeather;
    /**
     * Icon image for the current weather, stored as given; null is accepted.
     */
    private LPAVSImage currentWeatherIcon;
    private String currentWeatherDesc;
    /**
     * Temperatures keep their unit in the text, as in the sample 25°C and 10°C, so nothing
     * compares them or checks that high is at least low.
     */
    private String highTemperature;
    private String lowTemperature;
    /**
     * Each entry is one LPAVSWeatherForecast; the sample holds four. A null list is kept as null
     * rather than turned into an empty one.
     */
    private List<LPAVSWeatherForecast> forecastArray;

    /**
     * The order is three Strings, the icon, then three more Strings and the list; swapping Strings
     * within either run compiles silently and stores them in the wrong fields.
     */
    public LPAVSWeatherTemplate(String mainTitle, String subTitle, String currentWeather, LPAVSImage currentWeatherIcon, String currentWeatherDesc,
                                String highTemperature, String lowTemperature, List<LPAVSWeatherForecast> forecastArray) {
        this.mainTitle = mainTitle;
        this.subTitle = subTitle;
        this.currentWeather = currentWeather;
        this.currentWeatherIcon = currentWeatherIcon;
        this.currentWeatherDesc = currentWeatherDesc;
        this.highTemperature = highTemperature;
        this.lowTemperature = lowTemperature;
        this.forecastArray = forecastArray;
    }

    public String getCurrentWeather() {
        return currentWeather;
    }

    public String getCurrentWeatherDesc() {
        return currentWeatherDesc;
    }

    public LPAVSImage getCurrentWeatherIcon() {
        return currentWeatherIcon;
    }

    /**
     * Returns the stored list itself, so edits through it change this template.
     */
    public List<LPAVSWeatherForecast> getForecastArray() {
        return forecastArray;
    }

    public String getHighTemperature() {
        return highTemperature;
    }

    public String getLowTemperature() {
        return lowTemperature;
    }

    public String getMainTitle() {
        return mainTitle;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public void setCurrentWeather(String currentWeather) {
        this.currentWeather = currentWeather;
    }

    public void setCurrentWeatherDesc(String currentWeatherDesc) {
        this.currentWeatherDesc = currentWeatherDesc;
    }

    /**
     * Replaces the icon reference with no check, so passing null clears it.
     */
    public void setCurrentWeatherIcon(LPAVSImage currentWeatherIcon) {
        this.currentWeatherIcon = currentWeatherIcon;
    }

    /**
     * Replaces the whole list reference and does not merge with the old forecast entries.
     */
    public void setForecastArray(List<LPAVSWeatherForecast> forecastArray) {
        this.forecastArray = forecastArray;
    }

    public void setHighTemperature(String highTemperature) {
        this.highTemperature = highTemperature;
    }

    public void setLowTemperature(String lowTemperature) {
        this.lowTemperature = lowTemperature;
    }

    public void setMainTitle(String mainTitle) {
        this.mainTitle = mainTitle;
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }
}
