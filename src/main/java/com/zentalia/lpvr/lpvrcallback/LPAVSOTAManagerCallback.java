/*
 * Notifies an available upgrade via OtaNotifyEntity, failure with an int status code, success, and
 * progress with a float speed.
 */
package com.zentalia.lpvr.lpvrcallback;

import com.zentalia.lpvr.lpvrbean.OtaNotifyEntity;

public interface LPAVSOTAManagerCallback {

    void lpavsOTAManagerCanUpgradeNotify(OtaNotifyEntity entity);

    void lpavsOTAUpgradeFailedError(int statusCode);

    void lpavsOTAUpgradeSuccess();

    void lpavsOTAUpgrading(int currentProgress, float speed);
}
