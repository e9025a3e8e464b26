/*
 * Reports an account as valid with a token, not logged in, or failed.
 */
package com.zentalia.lpvr.lpvrcallback;

public interface AvsAccountStateCallback {

    void onAccountValid(String token);

    void onAccountNotLogin();

    void onFailure(Exception e);
}
