/*
 * Template message pairing a title bean with a list of item beans, set in the constructor and
 * replaceable through setters.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.templateruntime;

import java.util.List;

public class LPAVSLocalSearchListTemplate1 extends LPAVSMessage {
    /**
     * Both fields are package-private, so classes in this package can change them without the
     * setters; the list is kept by reference.
     */
    TitleBean title;
    List<ListItemsBean> listItems;

    public LPAVSLocalSearchListTemplate1(TitleBean title, List<ListItemsBean> listItems) {
        this.title = title;
        this.listItems = listItems;
    }

    public List<ListItemsBean> getListItems() {
        return listItems;
    }

    public TitleBean getTitle() {
        return title;
    }

    public void setListItems(List<ListItemsBean> listItems) {
        this.listItems = listItems;
    }

    public void setTitle(TitleBean title) {
        this.title = title;
    }
}
