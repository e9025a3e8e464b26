/*
 * Implements HostnameVerifier with a verify method that returns true for any hostname and session.
 */
package com.zentalia.lpvr.avslib.connection;

import android.annotation.SuppressLint;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

class ClientUtil$1 implements HostnameVerifier {
    @Override
    @SuppressLint({"BadHostnameVerifier"})
    public boolean verify(String hostname, SSLSession session) {
        return true;
    }
}
