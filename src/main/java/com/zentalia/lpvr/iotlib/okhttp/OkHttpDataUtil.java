/*
 * Holds the timeouts, in seconds, that HttpRequestUtils gives its client, and builds the default
 * request headers for JSON calls.
 */
package com.zentalia.lpvr.iotlib.okhttp;

import java.util.ArrayList;
import java.util.List;

public class OkHttpDataUtil {
    public static final int ReadTimeOut=30;
    public static final int WriteTimeOut=30;
    public static final int ConnectTimeOut=30;


    /**
     * Builds a new list on each call, so callers may add to it. Accept-Language is computed at
     * call time from the current device language.
     */
    public static List<HttpRequestUtils.Param> getHeaders(){
        List<HttpRequestUtils.Param> list=new ArrayList<>();
        list.add(new HttpRequestUtils.Param("http.protocol.allow-circular-redirects","false"));
        list.add(new HttpRequestUtils.Param("Accept","application/json"));
        list.add(new HttpRequestUtils.Param("Accept-Language",HttpHeaderUtil.makeAcceptLanguage()));
        return list;
    }

}
