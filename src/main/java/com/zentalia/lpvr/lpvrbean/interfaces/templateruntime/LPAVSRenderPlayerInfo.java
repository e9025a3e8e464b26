/*
 * Template message describing a player view: text fields, a duration, an art image and paired
 * enabled and selected flags for previous, play and next controls. The constructor sets all
 * fourteen values at once, and every field also has its own setter, so an instance can be changed
 * in place after it is built; code sharing one instance sees each change. Nothing checks the
 * values, so null strings and null art pass through.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.templateruntime;

public class LPAVSRenderPlayerInfo extends LPAVSMessage {
    /**
     * token : eyJ2ZXJzaW9uIjoiMS4wIiwicGF5bG9hZCI6eyJ0eXBlIjoidHJhY2siLCJpZCI6ImIwN2UzOTRkLWZjYjAtNDgxNi05NGZkLTJlNjU3OTZkZGYzOSIsInN0YXJ0T2Zmc2V0SW5NaWxsaXNlY29uZHMiOjB9fQ
     * playerActivity : PLAYING
     * header : Header
     * title : Title 1
     * subTitle1 : Sub title 1
     * subTitle2 : Sub title 2
     * provider : Provider
     * headerSubtext1 : Header Subtext 1
     * headerSubtext2 : Header Subtext 2
     * headerBackgroundImage : {"contentLocator":"","sourceId":""}
     * duration : 300000
     * art : {"contentLocator":"","sourceId":""}
     * previousEnabled : true
     * playPauseEnabled : true
     * nextEnabled : true
     * previousSelected : true
     * playSelected : true
     * nextSelected : true
     */

    private String header;
    /**
     * The title and the text fields after it are plain Strings, stored without trimming or checks.
     */
    private String title;
    private String subTitle1;
    private String subTitle2;
    private String provider;
    private String headerSubtext1;
    /**
     * Stored as a long; the sample above gives 300000, and no unit conversion happens here.
     */
    private long duration;
    /**
     * Image reference stored as given; null is accepted and getArt returns it.
     */
    private LPAVSImage art;
    /**
     * Each control has an enabled flag and a selected flag stored independently; nothing here
     * forces selected to false when enabled is false, so callers must decide how to combine them.
     */
    private boolean previousEnabled;
    private boolean playPauseEnabled;
    private boolean nextEnabled;
    private boolean previousSelected;
    private boolean playSelected;
    private boolean nextSelected;

    /**
     * Argument order must match the field list: five Strings after header, then duration and art,
     * then six booleans in a row, enabled ones first, then selected ones. Swapping any two Strings
     * or any two booleans compiles silently and stores the wrong values, so named builders or
     * careful review are needed when changing a call.
     */
    public LPAVSRenderPlayerInfo(String header, String title, String subTitle1, String subTitle2, String provider, String headerSubtext1,
                                 long duration, LPAVSImage art, boolean previousEnabled, boolean playPauseEnabled, boolean nextEnabled,
                                 boolean previousSelected, boolean playSelected, boolean nextSelected) {
        this.header = header;
        this.title = title;
        this.subTitle1 = subTitle1;
        this.subTitle2 = subTitle2;
        this.provider = provider;
        this.headerSubtext1 = headerSubtext1;
        this.duration = duration;
        this.art = art;
        this.previousEnabled = previousEnabled;
        this.playPauseEnabled = playPauseEnabled;
        this.nextEnabled = nextEnabled;
        this.previousSelected = previousSelected;
        this.playSelected = playSelected;
        this.nextSelected = nextSelected;
    }

    public LPAVSImage getArt() {
        return art;
    }

    public long getDuration() {
        return duration;
    }

    public String getHeader() {
        return header;
    }

    public String getHeaderSubtext1() {
        return headerSubtext1;
    }

    public String getProvider() {
        return provider;
    }

    public String getSubTitle1() {
        return subTitle1;
    }

    public String getSubTitle2() {
        return subTitle2;
    }

    public String getTitle() {
        return title;
    }

    public boolean isNextEnabled() {
        return nextEnabled;
    }

    public boolean isNextSelected() {
        return nextSelected;
    }

    /**
     * The play control's enabled flag is named playPause while its selected flag is named play, so
     * the getter pair is isPlayPauseEnabled and isPlaySelected.
     */
    public boolean isPlayPauseEnabled() {
        return playPauseEnabled;
    }

    public boolean isPlaySelected() {
        return playSelected;
    }

    public boolean isPreviousEnabled() {
        return previousEnabled;
    }

    public boolean isPreviousSelected() {
        return previousSelected;
    }

    /**
     * Each setter replaces one field with no checks and without touching any related flag, so
     * updating one control's state can leave its partner flag stale.
     */
    public void setArt(LPAVSImage art) {
        this.art = art;
    }

    /**
     * Accepts any long, including zero or negative values.
     */
    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setHeader(String header) {
        this.header = header;
    }

    public void setHeaderSubtext1(String headerSubtext1) {
        this.headerSubtext1 = headerSubtext1;
    }

    /**
     * Changing an enabled flag leaves the matching selected flag as it was.
     */
    public void setNextEnabled(boolean nextEnabled) {
        this.nextEnabled = nextEnabled;
    }

    public void setNextSelected(boolean nextSelected) {
        this.nextSelected = nextSelected;
    }

    public void setPlayPauseEnabled(boolean playPauseEnabled) {
        this.playPauseEnabled = playPauseEnabled;
    }

    public void setPlaySelected(boolean playSelected) {
        this.playSelected = playSelected;
    }

    public void setPreviousEnabled(boolean previousEnabled) {
        this.previousEnabled = previousEnabled;
    }

    public void setPreviousSelected(boolean previousSelected) {
        this.previousSelected = previousSelected;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public void setSubTitle1(String subTitle1) {
        this.subTitle1 = subTitle1;
    }

    public void setSubTitle2(String subTitle2) {
        this.subTitle2 = subTitle2;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
