/*
 * Gives the app one lazily created HttpRequestUtils, so every caller shares one OkHttpClient, its
 * timeouts and its UI handler.
 */
package com.zentalia.lpvr.iotlib.okhttp;

public class OkHttpUtils extends HttpRequestUtils{

    private OkHttpUtils(){}

    private static OkHttpUtils mInstance;

    public synchronized static OkHttpUtils getInstance() {
        if (mInstance == null) {
            mInstance = new OkHttpUtils();
        }
        return mInstance;
    }


}
