/*
 * Callbacks for a login flow: failure, success, authorization details to show, and expiry.
 */
package com.zentalia.lpvr.lpvrlistener;

import com.zentalia.lpvr.lpvrbean.cbl.CBLAuthorization;

public interface CBLAuthorizeListener {
    void onFailure(Exception e);
    void onLoginSuccess();
    void onShowAuthorizeMsg(CBLAuthorization cblAuthorization);
    void onAuthorizeExpired();
}
