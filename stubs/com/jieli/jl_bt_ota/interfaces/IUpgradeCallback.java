// Stands in for the JieLi OTA SDK (com.jieli.jl_bt_ota), which cannot be had: only the members
// this project calls, written from its callers.
package com.jieli.jl_bt_ota.interfaces;

import com.jieli.jl_bt_ota.model.base.BaseError;

/**
 * Events of one firmware update: onStartOTA, then onProgress (0 to 100), then either onStopOTA
 * or onError.
 */
public interface IUpgradeCallback {

    void onStartOTA();

    void onProgress(float progress);

    void onStopOTA();

    void onError(BaseError error);
}
