/*
 * Describes one weather icon as a content description plus a list of image sources, each carrying
 * a size label, a URL, a dark-background URL and a pixel width and height. SourcesBean is an inner
 * class, so each entry is tied to an icon object; setters store references as given and perform no
 * checks.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.weather;

import java.util.List;

public class CurrentWeatherIconBean {

    private String contentDescription;
    /**
     * Null until setSources is called; the getter returns the stored list itself, so callers can
     * change its contents.
     */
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
     * Not static, so each instance keeps a reference to its CurrentWeatherIconBean and can only be
     * created through one, as icon.new SourcesBean().
     */
    public class SourcesBean {

        private String darkBackgroundUrl;
        /**
         * Primitive int fields, so an unset dimension reads as 0 rather than null; size and both
         * URL fields stay null until set.
         */
        private int heightPixels;
        private String size;
        private String url;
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
