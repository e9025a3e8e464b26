/*
 * Template message holding three text fields, set in the constructor and replaceable one at a time
 * through setters.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.templateruntime;

public class LPAVSBodyTemplate1 extends LPAVSMessage {

    /**
     * Assigns fields declared below it; they have no initializers, so where they are declared does
     * not change these values. All three are Strings, so argument order is not checked by the
     * compiler.
     */
    public LPAVSBodyTemplate1(String mainTitle, String subTitle, String textField) {
        this.mainTitle = mainTitle;
        this.subTitle = subTitle;
        this.textField = textField;
    }

    private String mainTitle;
    private String subTitle;
    private String textField;

    public String getMainTitle() {
        return mainTitle;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public String getTextField() {
        return textField;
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
