/*
 * Template message with a main title, a subtitle and a list of item beans, set in the constructor
 * and replaceable through setters. The list is held by reference, so the template, the caller that
 * built it and anyone who calls getListItems all share one list object.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.templateruntime;

import java.util.List;

public class LPAVSListTemplate1 extends LPAVSMessage {

    /**
     * mainTitle : Amazon
     * subTitle : Favorites
     * listItems : [{"listItemIdentifier":"id_1","listItemIndex":0,"leftTextField":"Item 1","rightTextField":"First Item","leftImage":{"contentLocator":"cid:test_1","sourceId":""},"rightImage":{"contentLocator":"cid:test_3","sourceId":""},"token":"eyJ2ZXJzaW9uIjoiMS4wIiwicGF5bG9hZCI6eyJ0eXBlIjoidHJhY2siLCJpZCI6ImIwN2UzOTRkLWZjYjAtNDgxNi05NGZkLTJlNjU3OTZkZGYzOSIsInN0YXJ0T2Zmc2V0SW5NaWxsaXNlY29uZHMiOjB9fQ","nextToken":"","backgroundImage":{"contentLocator":"","sourceId":""}},{"listItemIdentifier":"id_2","listItemIndex":0,"leftTextField":"Item 2","rightTextField":"Second Item","leftImage":{"contentLocator":"cid:test_1","sourceId":""},"rightImage":{"contentLocator":"cid:test_3","sourceId":""},"token":"","nextToken":"","backgroundImage":{"contentLocator":"","sourceId":""}}]
     */

    private String mainTitle;
    private String subTitle;
    /**
     * Adding to or removing from the caller's list after construction changes what this template
     * returns, because only the reference is stored.
     */
    private List<ListItemsBean> listItems;

    /**
     * Null is accepted for any argument; a null list makes getListItems return null rather than an
     * empty list.
     */
    public LPAVSListTemplate1(String mainTitle, String subTitle, List<ListItemsBean> listItems) {
        this.mainTitle = mainTitle;
        this.subTitle = subTitle;
        this.listItems = listItems;
    }

    /**
     * Hands back the stored list itself, so edits through it change this template.
     */
    public List<ListItemsBean> getListItems() {
        return listItems;
    }

    public String getMainTitle() {
        return mainTitle;
    }

    public String getSubTitle() {
        return subTitle;
    }

    /**
     * Replaces the whole list reference and does not merge with the old entries.
     */
    public void setListItems(List<ListItemsBean> listItems) {
        this.listItems = listItems;
    }

    public void setMainTitle(String mainTitle) {
        this.mainTitle = mainTitle;
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }
}
