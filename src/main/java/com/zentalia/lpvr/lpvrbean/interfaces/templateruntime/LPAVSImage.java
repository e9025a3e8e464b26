package com.zentalia.lpvr.lpvrbean.interfaces.templateruntime;

/**
 * One image of a template: its url, the url for dark backgrounds and its size in pixels (0 when
 * unknown).
 */
public class LPAVSImage {

    private String url;
    private String darkBackgroundUrl;
    private int width;
    private int height;

    /**
     * Values are stored unchecked; a width or height of 0 means unknown, so scale from them only
     * when both are above 0.
     */
    public LPAVSImage(String url, String darkBackgroundUrl, int width, int height) {
        this.url = url;
        this.darkBackgroundUrl = darkBackgroundUrl;
        this.width = width;
        this.height = height;
    }

    public String getUrl() {
        return url;
    }

    public String getDarkBackgroundUrl() {
        return darkBackgroundUrl;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
