/*
 * Pairs a high-temperature value, kept as an unparsed string, with an arrow icon made of a content
 * description and a list of image sources. The three classes nest as inner classes: a
 * HighTemperatureBean owns an ArrowBean, which owns SourcesBean entries, and each inner object
 * holds a reference to the instance that created it.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.weather;

import java.util.List;

public class HighTemperatureBean {

    private ArrowBean arrow;
    /**
     * A String, so no number format or unit is enforced; whatever is set comes back unchanged.
     */
    private String value;

    public ArrowBean getArrow() {
        return arrow;
    }

    public String getValue() {
        return value;
    }

    public void setArrow(ArrowBean arrow) {
        this.arrow = arrow;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Not static, so an ArrowBean needs a HighTemperatureBean to create it (high.new
     * ArrowBean()), and a SourcesBean in turn needs an ArrowBean. These types are separate
     * from the like-shaped ones in the other weather beans, so they can't be swapped.
     */
    public class ArrowBean {

        private String contentDescription;
        /**
         * The list reference is stored as passed and is null until set, so callers iterating it
         * must check for null first.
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
         * Its full type is HighTemperatureBean.ArrowBean.SourcesBean; the pixel fields are int and
         * default to 0, the other fields default to null.
         */
        public class SourcesBean {

            private String darkBackgroundUrl;
            /**
             * Height and width are plain ints with no range check, so a negative value is stored
             * as given.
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
}
