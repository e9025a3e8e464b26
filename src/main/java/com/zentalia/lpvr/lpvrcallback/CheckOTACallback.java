/*
 * Returns an OtaNotifyEntity when the update check succeeds, or the Exception when it fails.
 */
package com.zentalia.lpvr.lpvrcallback;

import com.zentalia.lpvr.lpvrbean.OtaNotifyEntity;

public interface CheckOTACallback {

    void onSuccess(OtaNotifyEntity entity);

    void onError(Exception e);
}
