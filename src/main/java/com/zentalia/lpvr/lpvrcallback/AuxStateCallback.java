/*
 * Returns an int aux state on success; onError carries no detail.
 */
package com.zentalia.lpvr.lpvrcallback;

public interface AuxStateCallback {

    void onSuccess(int auxState);

    void onError();
}
