/*
 * A ResultCallback whose methods do nothing. Subclasses override only the callbacks they need.
 */
package com.zentalia.lpvr.iotlib.okhttp;

public class IOkHttpRequestCallback extends HttpRequestUtils.ResultCallback {
    @Override
    public void onSuccess(Object response) {

    }

    @Override
    public void onFailure(Exception e) {

    }
}
