package com.zentalia.lpvr.lpvrbean;

/**
 * The call that a call state change is about.
 */
public class CallEntity {
    /**
     * Only the constructor assigns this and no setter exists, so it never changes; it may be null.
     */
    private String displayName;

    public CallEntity(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
