/*
 * Gson fills the text fields, the length, and the nested art and provider from the content object;
 * each stays null, or 0 for the length, when its key is absent. Image urls sit two levels down as
 * art.sources[].url, so a caller reads them through getArt().getSources() and checks each level
 * for null.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.playerinfo;

import java.util.List;

/**
 * The content of a RenderPlayerInfo: titles, length, art and provider of the item playing.
 */
public class ContentBean {

    private String title;
    private String titleSubtext1;
    private String titleSubtext2;
    private String header;
    private String headerSubtext1;
    /**
     * A length of 0 cannot be told apart from content that gave no length.
     */
    private long mediaLengthInMilliseconds;
    private ArtBean art;
    private ProviderBean provider;

    public String getTitle() {
        return title;
    }

    public String getTitleSubtext1() {
        return titleSubtext1;
    }

    public String getTitleSubtext2() {
        return titleSubtext2;
    }

    public String getHeader() {
        return header;
    }

    public String getHeaderSubtext1() {
        return headerSubtext1;
    }

    public long getMediaLengthInMilliseconds() {
        return mediaLengthInMilliseconds;
    }

    public ArtBean getArt() {
        return art;
    }

    public ProviderBean getProvider() {
        return provider;
    }

    public static class ArtBean {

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

    /**
     * The content provider, e.g. {"name":"Audible"}; its logo is not used.
     */
    public static class ProviderBean {

        private String name;

        public String getName() {
            return name;
        }
    }
}
