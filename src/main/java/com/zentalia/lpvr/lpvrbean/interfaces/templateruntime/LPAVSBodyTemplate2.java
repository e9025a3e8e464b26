/*
 * Template message with three text fields and one image reference, set in the constructor and
 * replaceable through setters.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.templateruntime;

public class LPAVSBodyTemplate2 extends LPAVSMessage {

    private String mainTitle;
    private String subTitle;
    private String textField;
    /**
     * Stored as given, so null is accepted and getImage may return it.
     */
    private LPAVSImage image;

    /**
     * Three String arguments come in a row before the image, so swapping any two of them still
     * compiles and stores them in the wrong fields.
     */
    public LPAVSBodyTemplate2(String mainTitle, String subTitle, String textField, LPAVSImage image) {
        this.mainTitle = mainTitle;
        this.subTitle = subTitle;
        this.textField = textField;
        this.image = image;
    }

    public LPAVSImage getImage() {
        return image;
    }

    public String getMainTitle() {
        return mainTitle;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public String getTextField() {
        return textField;
    }

    public void setImage(LPAVSImage image) {
        this.image = image;
    }

    public void setMainTitle(String mainTitle) {
        this.mainTitle = mainTitle;
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }

    public void setTextField(String textField) {
        this.textField = textField;
    }
}
