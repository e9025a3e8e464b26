package com.zentalia.lpvr.lpvrbean.interfaces;

/**
 * Base class for all AVSItems
 */
public abstract class AvsItem {
    /** AVS unique identifier for the item */
    protected String token;

    /**
     * The token is stored as given; null is not rejected here.
     */
    public AvsItem(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
