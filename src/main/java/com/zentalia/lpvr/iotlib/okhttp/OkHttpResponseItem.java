package com.zentalia.lpvr.iotlib.okhttp;

import okhttp3.Headers;

/**
 * Defaults stay when the body can't be read: code 200, null headers and bytes. body is empty
 * unless an IOException message replaced it.
 */
public class OkHttpResponseItem {
    public String body="";
    public int code=200;
    public Headers headers;
    public byte[] bytes;
}
