/*
 * Holds one list item's text fields and its click actions as a mutable bean; each getter returns
 * what the matching setter last stored, or null if that setter was never called.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.templateruntime;

import com.zentalia.lpvr.lpvrbean.LPAVSDirective;

import java.util.List;

public class ListItemsBean {

    private String leftTextField;
    /**
     * Each OnClickActionBean wraps one LPAVSDirective; the setter keeps the caller's list
     * reference rather than a copy, so later changes to that list show through the getter.
     */
    private List<OnClickActionBean> onClickAction;
    private String rightPrimaryTextField;
    private String rightSecondaryTextField;
    private String rightTextField;

    public String getLeftTextField() {
        return leftTextField;
    }

    public List<OnClickActionBean> getOnClickAction() {
        return onClickAction;
    }

    public String getRightPrimaryTextField() {
        return rightPrimaryTextField;
    }

    public String getRightSecondaryTextField() {
        return rightSecondaryTextField;
    }

    public String getRightTextField() {
        return rightTextField;
    }

    public void setLeftTextField(String leftTextField) {
        this.leftTextField = leftTextField;
    }

    public void setOnClickAction(List<OnClickActionBean> onClickAction) {
        this.onClickAction = onClickAction;
    }

    public void setRightPrimaryTextField(String rightPrimaryTextField) {
        this.rightPrimaryTextField = rightPrimaryTextField;
    }

    public void setRightSecondaryTextField(String rightSecondaryTextField) {
        this.rightSecondaryTextField = rightSecondaryTextField;
    }

    public void setRightTextField(String rightTextField) {
        this.rightTextField = rightTextField;
    }

    /**
     * Static nested, so it can be created as new ListItemsBean.OnClickActionBean() without a
     * ListItemsBean instance, unlike the inner beans in the weather package.
     */
    public static class OnClickActionBean {

        /**
         * Null until setDirective is called.
         */
        private LPAVSDirective directive;

        public LPAVSDirective getDirective() {
            return directive;
        }

        public void setDirective(LPAVSDirective directive) {
            this.directive = directive;
        }

    }
}
