package com.zentalia.lpvr.lpvrbean.interfaces.context;

/**
 * One entry of a Settings.SettingsUpdated event: {"key":"locale","value":"en-US"}.
 */
public class Setting {

    private String key;
    private String value;

    /**
     * Stored as given; neither key nor value is checked.
     */
    public Setting(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
