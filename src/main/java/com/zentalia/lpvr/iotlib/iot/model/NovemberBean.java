/*
 * Pairs one navigate value string with a list of the String-valued place entries from
 * SubscribeTopicBean's desired state, and can only be built through the two-argument constructor
 * because it has no no-argument one.
 */
package com.zentalia.lpvr.iotlib.iot.model;

import com.zentalia.lpvr.utils.NotProguard;

import java.util.List;

@NotProguard
public class NovemberBean {
    private String navigateValue;
    /**
     * Keeps the caller's list reference rather than a copy, so later changes to that list show
     * through getPlaceList. A null list is stored as given.
     */
    private java.util.List<SubscribeTopicBean.StateBean.DesiredBean.PlaceListBean> placeList;

    public NovemberBean(String navigateValue, List<SubscribeTopicBean.StateBean.DesiredBean.PlaceListBean> placeList) {
        this.navigateValue = navigateValue;
        this.placeList = placeList;
    }

    public String getNavigateValue() {
        return navigateValue;
    }

    public java.util.List<SubscribeTopicBean.StateBean.DesiredBean.PlaceListBean> getPlaceList() {
        return placeList;
    }

    public void setNavigateValue(String navigateValue) {
        this.navigateValue = navigateValue;
    }

    public void setPlaceList(List<SubscribeTopicBean.StateBean.DesiredBean.PlaceListBean> placeList) {
        this.placeList = placeList;
    }
}
