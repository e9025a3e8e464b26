/*
 * Read-only holder of one player control: its name and whether it is enabled and selected. Only
 * getters are declared, and the example's type key has no field here.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.playerinfo;

/**
 * One player control of a RenderPlayerInfo: {"type":"BUTTON","name":"PLAY_PAUSE","enabled":true,"selected":false}.
 */
public class ControlsBean {

    private String name;
    private boolean enabled;
    private boolean selected;

    public String getName() {
        return name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isSelected() {
        return selected;
    }
}
