/*
 * Holds one forecast entry: date, day, high and low temperatures as strings, and an image
 * described by a content description and a list of image sources. Unlike HighTemperatureBean and
 * LowTemperatureBean, the temperatures here are bare strings with no arrow icon. ImageBean and
 * SourcesBean are inner classes, so a forecast owns its image and the image owns its sources,
 * reached through getImage().getSources().
 */
package com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.weather;

import java.util.List;

public class WeatherForecastBean {

    /**
     * date and day are separate free-form strings; nothing here checks that they agree or parses
     * either one.
     */
    private String date;
    private String day;
    /**
     * Plain strings with no ordering check, so a high that is lower than the low is stored as
     * given.
     */
    private String highTemperature;
    /**
     * Null until setImage is called, so getImage().getSources() throws NullPointerException on a
     * forecast that has no image.
     */
    private ImageBean image;
    private String lowTemperature;

    public String getDate() {
        return date;
    }

    public String getDay() {
        return day;
    }

    public String getHighTemperature() {
        return highTemperature;
    }

    public ImageBean getImage() {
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

    public void setImage(ImageBean image) {
        this.image = image;
    }

    public void setLowTemperature(String lowTemperature) {
        this.lowTemperature = lowTemperature;
    }

    /**
     * Not static, so an ImageBean can only be made through a WeatherForecastBean (forecast.new
     * ImageBean()), and a SourcesBean only through an ImageBean. Each keeps a reference to its
     * outer object.
     */
    public class ImageBean {

        private String contentDescription;
        private List<SourcesBean> sources;

        public String getContentDescription() {
            return contentDescription;
        }

        public List<SourcesBean> getSources() {
            return sources;
        }

        public void setContentDescription(String contentDescription) {
            this.contentDescription = contentDescription;
        }

        public void setSources(List<SourcesBean> sources) {
            this.sources = sources;
        }

        /**
         * Its full type is WeatherForecastBean.ImageBean.SourcesBean, distinct from the sources
         * types in the other weather beans.
         */
        public class SourcesBean {

            private String darkBackgroundUrl;
            private int heightPixels;
            private String size;
            private String url;
            /**
             * The int pixel fields default to 0 and are stored without range checks; the string
             * fields default to null.
             */
            private int widthPixels;

            public String getDarkBackgroundUrl() {
                return darkBackgroundUrl;
            }

            public int getHeightPixels() {
                return heightPixels;
            }

            public String getSize() {
                return size;
            }

            public String getUrl() {
                return url;
            }

            public int getWidthPixels() {
                return widthPixels;
            }

            public void setDarkBackgroundUrl(String darkBackgroundUrl) {
                this.darkBackgroundUrl = darkBackgroundUrl;
            }

            public void setHeightPixels(int heightPixels) {
                this.heightPixels = heightPixels;
            }

            public void setSize(String size) {
                this.size = size;
            }

            public void setUrl(String url) {
                this.url = url;
            }

            public void setWidthPixels(int widthPixels) {
                this.widthPixels = widthPixels;
            }
        }
    }
}
