package com.zentalia.lpvr.iotlib.okhttp;

import okhttp3.Headers;

/**
 * Defaults stay when reading the body fails other than with an IOException: code 200, null
 * headers and bytes, empty body.
 */
public class OkHttpResponseItem {
    public String body="";
    public int code=200;
    public Headers headers;
    public byte[] bytes;
}
