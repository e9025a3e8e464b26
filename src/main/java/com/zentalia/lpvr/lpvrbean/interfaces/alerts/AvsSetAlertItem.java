package com.zentalia.lpvr.lpvrbean.interfaces.alerts;

import com.zentalia.lpvr.lpvrbean.LPAVSDirective;
import com.zentalia.lpvr.lpvrbean.interfaces.AvsItem;

import java.util.List;

/**
 * This class represents a set alert item. It is also written into the Alerts.AlertsState context,
 * where only token, type and scheduledTime belong, so the sound fields are transient.
 */
public class AvsSetAlertItem extends AvsItem {
    private String type;
    private String scheduledTime;
    private transient String backgroundAlertAsset;
    private transient List<LPAVSDirective.Asset> assets;
    private transient List<String> assetPlayOrder;
    /**
     * Gson skips transient fields on reading too, so an item parsed back from that JSON has these
     * null or 0.
     */
    private transient long loopCount;
    private transient long loopPauseInMilliSeconds;

    /**
     * Every value is stored as passed, nulls included; the two lists are kept by reference, not
     * copied.
     */
    public AvsSetAlertItem(String token, String type, String scheduledTime, String backgroundAlertAsset,
                           List<LPAVSDirective.Asset> assets, List<String> assetPlayOrder,
                           long loopCount, long loopPauseInMilliSeconds) {
        super(token);
        this.type = type;
        this.scheduledTime = scheduledTime;
        this.backgroundAlertAsset = backgroundAlertAsset;
        this.assets = assets;
        this.assetPlayOrder = assetPlayOrder;
        this.loopCount = loopCount;
        this.loopPauseInMilliSeconds = loopPauseInMilliSeconds;
    }

    public String getType() {
        return type;
    }

    public String getScheduledTime() {
        return scheduledTime;
    }
}
