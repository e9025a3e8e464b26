/*
 * Gson fills both titles; each stays null when its key is missing, so callers check before showing
 * it.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.templateruntime;

/**
 * The title of a template: {"mainTitle":"...","subTitle":"..."}.
 */
public class TitleBean {

    private String mainTitle;
    private String subTitle;

    public String getMainTitle() {
        return mainTitle;
    }

    public String getSubTitle() {
        return subTitle;
    }
}
