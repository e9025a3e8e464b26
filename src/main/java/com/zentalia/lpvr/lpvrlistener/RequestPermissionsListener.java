/*
 * Asks the host to request a named permission and to report the outcome through the supplied
 * callback.
 */
package com.zentalia.lpvr.lpvrlistener;

import com.zentalia.lpvr.lpvrcallback.RequestPermissionResultCallback;

public interface RequestPermissionsListener {
    void onRequestPermission(String permissionName, RequestPermissionResultCallback permissionResultCallback);
}
