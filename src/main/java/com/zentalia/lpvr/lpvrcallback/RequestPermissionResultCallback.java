/*
 * Reports a permission request's result as either granted or denied.
 */
package com.zentalia.lpvr.lpvrcallback;

public interface RequestPermissionResultCallback {

    void onGranted();

    void onDeny();
}
