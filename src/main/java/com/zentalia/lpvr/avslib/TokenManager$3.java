/*
 * Runnable that refreshes the token stored under the flat preference keys, with no callback, then
 * clears TokenManager.refreshing; preferences and context must be set before run.
 */
package com.zentalia.lpvr.avslib;

import android.content.Context;
import android.content.SharedPreferences;

class TokenManager$3 implements Runnable {
    SharedPreferences preferences;
    Context context;

    @Override
    public void run() {
        TokenManager.refreshTokenWithCallback(this.preferences.getString("refresh_token_112017", ""), this.preferences.getString("client_id_112017", ""), this.context, null);
        TokenManager.refreshing = false;
    }
}
