/*
 * Wraps the HTTP/1 client obtained from ClientUtil to send asynchronous ranged GET requests; each
 * callback runs later on an OkHttp dispatcher thread.
 */
package com.zentalia.lpvr.blelib.ota.download;

import android.content.Context;

import com.zentalia.lpvr.avslib.connection.ClientUtil;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * 网络请求工具类
 *
 */
public class HttpUtil {
    // the client of the firmware file downloads (OTADownloadManager)
    private OkHttpClient client = ClientUtil.getInstance().getHttp1Client();
    /**
     * Read by HttpUtil$1 to look up the credential strings.
     */
    Context context;

    /**
     * Both bounds are inclusive: offset 500 and end 999 ask for the 500 bytes from 500 through
     * 999.
     */
    public void enqueueRange(String url, long offset, long end, Callback callback) {

        Request request = new Request.Builder()
                .header("RANGE", "bytes=" + offset + "-" + end)
                .url(url)
                .build();


        enqueue(request, callback);
    }


    private void enqueue(Request request, Callback callback) {
        Call call = client.newCall(request);
        call.enqueue(callback);
    }


}
