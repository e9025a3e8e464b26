/*
 * Only sources[].url is mapped and other keys are skipped when parsing; getSources is null when
 * the JSON has no sources list.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.bodytemplate2;

import java.util.List;

/**
 * The image of a BodyTemplate2: {"contentDescription":"...","sources":[{"url":"...",...}]}.
 */
public class ImageBean {

    private List<SourcesBean> sources;

    public List<SourcesBean> getSources() {
        return sources;
    }

    public static class SourcesBean {

        private String url;

        public String getUrl() {
            return url;
        }
    }
}
