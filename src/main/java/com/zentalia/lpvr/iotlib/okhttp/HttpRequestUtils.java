/*
 * Wraps a single OkHttpClient to send GET, POST, PUT and DELETE requests. Each public method
 * chooses a body type (form fields, a raw string, a JSON string or a file) and passes it to a
 * private builder, which adds any headers and builds the Request. Every path except getExecute
 * enqueues the call, and parseResponse reads the whole response on OkHttp's thread. Results and
 * failures are then posted through one main-looper Handler, so ResultCallback methods run on the
 * UI thread. getExecute instead blocks its caller and returns the parsed item directly.
 */
package com.zentalia.lpvr.iotlib.okhttp;

import android.os.Handler;
import android.os.Looper;

import com.zentalia.lpvr.utils.GsonCore;

import app.log.Logger;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class HttpRequestUtils {

    private static final String TAG = "HttpRequestUtils";

    /**
     * Media type for PUT string bodies, so they are encoded as UTF-8. POST string bodies are sent
     * with no content type instead.
     */
    public final MediaType JSON = MediaType
            .parse("application/json; charset=utf-8");

    /**
     * Used only for PUT file uploads.
     */
    private final MediaType MEDIA_OBJECT_STREAM = MediaType.parse("application/octet-stream");

    /**
     * Built once in the constructor and shared by every request, so all of them share its timeouts
     * and connection pool. It is protected so that subclasses can reach it.
     */
    protected OkHttpClient mOkHttpClient;

    /**
     * Bound to the main looper, so every callback is delivered on the UI thread no matter which
     * thread OkHttp finished on.
     */
    private Handler mUIHandler;

    /**
     * The read, write and connect timeouts come from OkHttpDataUtil and are in seconds. The
     * constructor is protected so that OkHttpUtils can hand out one shared instance.
     */
    protected HttpRequestUtils() {
        mOkHttpClient = new OkHttpClient.Builder()
                .readTimeout(OkHttpDataUtil.ReadTimeOut, TimeUnit.SECONDS)
                .writeTimeout(OkHttpDataUtil.WriteTimeOut, TimeUnit.SECONDS)
                .connectTimeout(OkHttpDataUtil.ConnectTimeOut, TimeUnit.SECONDS)
                .build();
        mUIHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Sends an asynchronous DELETE carrying the given headers. A null list sends none.
     */
    public void delete(List<Param> headers, final String url, final ResultCallback callback) {
        delRequest(url, callback, headers);
    }

    /**
     * Uses addHeader, so a key that appears twice produces two header lines instead of the second
     * one replacing the first.
     */
    private Request buildDelRequestHeader(final String url, List<Param> headers) {
        Request.Builder builder = new Request.Builder();
        if (headers != null) {
            for (Param param : headers) {
                builder.addHeader(param.key, param.value);
            }
        }
        return builder.url(url).delete().build();
    }


    public void get(List<Param> headers, final String url, ResultCallback callback) {
        getRequest(headers, url, callback);
    }

    /**
     * Runs a plain GET synchronously on the calling thread, with no extra headers.
     */
    public OkHttpResponseItem getExecute(final String url){
        return getExecuteRequest(url);
    }

    /**
     * A malformed URL makes the builder throw before the try, so that exception reaches the
     * caller. Everything thrown inside the try, including Android's refusal of network I/O on the
     * main thread, yields null.
     */
    private OkHttpResponseItem getExecuteRequest(final String url) {
        Request request = new Request.Builder().url(url).build();
        if (request == null) {
            return null;
        }
        Call call = mOkHttpClient.newCall(request);
        try {
            Response response = call.execute();
            return parseResponse(response);
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Asynchronous GET with no extra headers.
     */
    public void get(final String url, ResultCallback callback) {
        getRequest(url, callback);
    }

    /**
     * POST with an empty form body, because null params add no fields.
     */
    public void post(final String url, final ResultCallback callback) {
        postRequest(url, callback, null);
    }

    /**
     * PUT that streams the file as application/octet-stream.
     */
    public void put(final String url, final ResultCallback callback, List<Param> headers, final File file) {
        putRequest(url, callback, headers, file);
    }

    public void delete(final String url, final ResultCallback callback) {
        delRequest(url, callback);
    }


    /**
     * Every asynchronous path has the same shape: build the Request, enqueue it, and send either
     * outcome to sendFailCallback or sendSuccessCallBack, so the caller's callback runs on the
     * main thread.
     */
    private void getRequest(List<Param> headers, final String url, final ResultCallback callback) {
        final Request request = buildGetRequestHeader(url, headers);
        if (request == null) {
            sendFailCallback(callback, new Exception("okhttp Request is nullponter"));
            return;
        }
        Call call = mOkHttpClient.newCall(request);
        if (call == null) {
            sendFailCallback(callback, new Exception("okhttp call is nullponter"));
            return;
        }
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Only transport failures such as timeouts or refused connections arrive here.
                sendFailCallback(callback, e);
            }

            // Responses with non-2xx statuses also arrive here. Callers must check
            // responseItem.code, and a null item means the body could not be read.
            @Override
            public void onResponse(final Call call, final Response response) {
                OkHttpResponseItem responseItem = parseResponse(response);
                sendSuccessCallBack(callback, responseItem);
            }
        });
    }

    /**
     * POST whose params become url-encoded form fields, with no headers.
     */
    public void post(final String url, final ResultCallback callback, List<Param> params) {
        postRequest(url, callback, params);
    }

    /**
     * PUT that sends the string with the JSON media type. The string itself is not validated.
     */
    public void put(final String url, final ResultCallback callback, List<Param> headers, final String body) {
        putRequest(url, callback, headers, body);
    }

    /**
     * POST with both headers and form fields. A null list for either one is treated as empty.
     */
    public void post(final String url, final ResultCallback callback, List<Param> headers, List<Param> params) {
        postRequest(url, callback, headers, params);
    }

    /**
     * PUT with headers and url-encoded form fields.
     */
    public void put(final String url, final ResultCallback callback, List<Param> headers, List<Param> params) {
        putRequest(url, callback, headers, params);
    }

    /**
     * A String is sent unchanged, and any other object is serialised with GsonCore.toJson. Both go
     * through the raw-string POST, which sets no Content-Type, so a caller that needs one must
     * pass it in headers.
     */
    public void post(final String url, final ResultCallback callback, List<Param> headers, Object object) {
        if (object instanceof String) {
            postRequest(url, callback, headers, (String) object);
        } else {
            postRequest(url, callback, headers, GsonCore.toJson(object));
        }
    }

    /**
     * PUT of a file. The body reads the file only when the request is written.
     */
    private void putRequest(final String url, final ResultCallback callback, List<Param> headers, final File file) {
        Request request = buildPutRequest(url, headers, file);
        if (request == null) {
            sendFailCallback(callback, new Exception("okhttp Request is nullponter"));
            return;
        }
        Call call = mOkHttpClient.newCall(request);
        if (call == null) {
            sendFailCallback(callback, new Exception("okhttp Call is nullponter"));
            return;
        }
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                sendFailCallback(callback, e);
            }

            @Override
            public void onResponse(final Call call, final Response response) {
                OkHttpResponseItem responseItem = parseResponse(response);
                sendSuccessCallBack(callback, responseItem);
            }
        });
    }

    /**
     * PUT of a string body, which buildPutRequest labels as JSON.
     */
    private void putRequest(final String url, final ResultCallback callback, List<Param> headers, final String body) {
        Request request = buildPutRequest(url, headers, body);
        if (request == null) {
            sendFailCallback(callback, new Exception("okhttp Request is nullponter"));
            return;
        }
        Call call = mOkHttpClient.newCall(request);
        if (call == null) {
            sendFailCallback(callback, new Exception("okhttp Call is nullponter"));
            return;
        }
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                sendFailCallback(callback, e);
            }

            @Override
            public void onResponse(final Call call, final Response response) {
                OkHttpResponseItem responseItem = parseResponse(response);
                sendSuccessCallBack(callback, responseItem);
            }
        });
    }

    /**
     * A null callback is allowed. The check runs inside the posted Runnable, so the failure is
     * simply dropped.
     */
    private void sendFailCallback(final ResultCallback callback, final Exception exception) {
        mUIHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onFailure(exception);
                }
            }
        });
    }

    /**
     * Logs the full request body before sending it, so anything in the body also appears in the
     * log.
     */
    private void postRequest(final String url, final ResultCallback callback, List<Param> headers, final String body) {
        Logger.info(TAG, "requestBody === " + body);
        Request request = buildPostRequest(url, headers, body);
        if (request == null) {
            sendFailCallback(callback, new Exception("okhttp Request is nullponter"));
            return;
        }
        Call call = mOkHttpClient.newCall(request);
        if (call == null) {
            sendFailCallback(callback, new Exception("okhttp Call is nullponter"));
            return;
        }
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Only this POST path also prints the stack trace before passing the failure on.
                e.printStackTrace();
                sendFailCallback(callback, e);
            }

            @Override
            public void onResponse(final Call call, final Response response) {
                OkHttpResponseItem responseItem = parseResponse(response);
                sendSuccessCallBack(callback, responseItem);
            }
        });
    }

    /**
     * obj is the parsed OkHttpResponseItem, or null when the response was null or its body could
     * not be read.
     */
    private void sendSuccessCallBack(final ResultCallback callback, final Object obj) {
        mUIHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onSuccess(obj);
                }
            }
        });
    }

    /**
     * Form POST with headers, which buildPostRequest url-encodes.
     */
    private void postRequest(final String url, final ResultCallback callback, List<Param> headers, List<Param> params) {
        Request request = buildPostRequest(url, headers, params);
        if (request == null) {
            sendFailCallback(callback, new Exception("okhttp Request is nullponter"));
            return;
        }
        Call call = mOkHttpClient.newCall(request);
        if (call == null) {
            sendFailCallback(callback, new Exception("okhttp Call is nullponter"));
            return;
        }
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                sendFailCallback(callback, e);
            }

            @Override
            public void onResponse(final Call call, final Response response) {
                OkHttpResponseItem responseItem = parseResponse(response);
                sendSuccessCallBack(callback, responseItem);
            }
        });
    }

    /**
     * Form PUT with headers.
     */
    private void putRequest(final String url, final ResultCallback callback, List<Param> headers, List<Param> params) {
        Request request = buildPutRequest(url, headers, params);
        if (request == null) {
            sendFailCallback(callback, new Exception("okhttp Request is nullponter"));
            return;
        }
        Call call = mOkHttpClient.newCall(request);
        if (call == null) {
            sendFailCallback(callback, new Exception("okhttp Call is nullponter"));
            return;
        }
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                sendFailCallback(callback, e);
            }

            @Override
            public void onResponse(final Call call, final Response response) {
                OkHttpResponseItem responseItem = parseResponse(response);
                sendSuccessCallBack(callback, responseItem);
            }
        });
    }

    /**
     * DELETE with headers, sent with no request body.
     */
    private void delRequest(final String url, final ResultCallback callback,List<Param> headers) {
        Request request = buildDelRequestHeader(url, headers);
        if (request == null) {
            sendFailCallback(callback, new Exception("okhttp Request is nullponter"));
            return;
        }
        Call call = mOkHttpClient.newCall(request);
        if (call == null) {
            sendFailCallback(callback, new Exception("okhttp Call is nullponter"));
            return;
        }
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                sendFailCallback(callback, e);
            }

            @Override
            public void onResponse(final Call call, final Response response) {
                OkHttpResponseItem responseItem = parseResponse(response);
                sendSuccessCallBack(callback, responseItem);
            }
        });
    }

    /**
     * Form POST with no headers.
     */
    private void postRequest(final String url, final ResultCallback callback, List<Param> params) {
        Request request = buildPostRequest(url, params);

        if (request == null) {
            sendFailCallback(callback, new Exception("okhttp Request is nullponter"));
            return;
        }
        Call call = mOkHttpClient.newCall(request);
        if (call == null) {
            sendFailCallback(callback, new Exception("okhttp Call is nullponter"));
            return;
        }
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                sendFailCallback(callback, e);
            }

            @Override
            public void onResponse(final Call call, final Response response) {
                OkHttpResponseItem responseItem = parseResponse(response);
                sendSuccessCallBack(callback, responseItem);
            }
        });
    }

    /**
     * Empty or null params still yield a valid empty form body, so this POST always carries a
     * body. Header and form values are added in list order.
     */
    private Request buildPostRequest(final String url, final List<Param> headers,List<Param> params) {
        Request.Builder builder = new Request.Builder();
        if (headers != null) {
            for (Param param : headers) {
                builder.addHeader(param.key, param.value);
            }
        }
        FormBody.Builder builderBody = new FormBody.Builder();
        if (params != null) {
            for (Param param : params) {
                builderBody.add(param.key, param.value);
            }
        }
        FormBody body = builderBody.build();
        return builder.url(url).post(body).build();
    }

    /**
     * Reads the whole body into memory. bytes and body hold the same data, with body decoded in
     * the platform default charset. Headers and code are set only after a successful read. On an
     * IOException (the body could not be read) null is returned, as for a null response. Returning
     * inside finally means no exception leaves this method.
     */
    private OkHttpResponseItem parseResponse(final Response response) {
        if (response == null) {
            return null;
        }
        OkHttpResponseItem responseItem = new OkHttpResponseItem();
        try {
            // bytes() reads the body to the end and closes it, so the response does not need
            // closing afterwards.
            responseItem.bytes = response.body().bytes();
            responseItem.body = new String(responseItem.bytes);
            responseItem.headers = response.headers();
            responseItem.code = response.code();
        } catch (IOException e) {
            responseItem = null;
        } catch (Throwable e) {
            // other failures leave the item's defaults
        } finally {
            return responseItem;
        }
    }

    /**
     * GET with no extra headers. It builds the Request inline instead of through
     * buildGetRequestHeader.
     */
    private void getRequest(final String url, final ResultCallback callback) {
        final Request request = new Request.Builder().url(url).build();
        if (request == null) {
            sendFailCallback(callback, new Exception("okhttp Request is nullponter"));
            return;
        }

        Call call = mOkHttpClient.newCall(request);
        if (call == null) {
            sendFailCallback(callback, new Exception("okhttp call is nullponter"));
            return;
        }

        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                sendFailCallback(callback, e);
            }

            @Override
            public void onResponse(final Call call, final Response response) {
                OkHttpResponseItem responseItem = parseResponse(response);
                sendSuccessCallBack(callback, responseItem);
            }
        });

    }

    /**
     * DELETE with no headers and no body.
     */
    private void delRequest(final String url, final ResultCallback callback) {
        Request request = new Request.Builder().url(url).delete().build();
        if (request == null) {
            sendFailCallback(callback, new Exception("okhttp Request is nullponter"));
            return;
        }

        Call call = mOkHttpClient.newCall(request);
        if (call == null) {
            sendFailCallback(callback, new Exception("okhttp Call is nullponter"));
            return;
        }
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                sendFailCallback(callback, e);
            }

            @Override
            public void onResponse(final Call call, final Response response) {
                OkHttpResponseItem responseItem = parseResponse(response);
                sendSuccessCallBack(callback, responseItem);
            }
        });
    }

    /**
     * Raw-string POST used by both the String and the Gson paths.
     */
    private Request buildPostRequest(final String url, final List<Param> headers, final String body) {
        Request.Builder builder = new Request.Builder();
        if (headers != null) {
            for (Param param : headers) {
                builder.addHeader(param.key, param.value);
            }
        }

        // A null media type means no Content-Type header is sent, and the string is encoded as
        // UTF-8.
        RequestBody requestBody = RequestBody.create(null, body);
        return builder.url(url).post(requestBody).build();
    }

    /**
     * Form POST without headers, used by post(url, callback, params) and post(url, callback).
     */
    private Request buildPostRequest(final String url, final List<Param> params) {

        FormBody.Builder builder = new FormBody.Builder();
        if (params != null) {
            for (Param param : params) {
                builder.add(param.key, param.value);
            }
        }

        RequestBody requestBody = builder.build();
        return new Request.Builder()
                .url(url)
                .post(requestBody)
                .build();
    }

    /**
     * The JSON media type declares charset utf-8, so the string is sent as UTF-8 under that
     * Content-Type.
     */
    private Request buildPutRequest(final String url, List<Param> headers, final String body) {

        Request.Builder builder = new Request.Builder();
        if (headers != null) {
            for (Param param : headers) {
                builder.addHeader(param.key, param.value);
            }
        }

        RequestBody requestBody = RequestBody.create(JSON, body);
        return builder.url(url).put(requestBody).build();
    }

    private Request buildPutRequest(final String url, List<Param> headers, final File file) {

        Request.Builder builder = new Request.Builder();
        if (headers != null) {
            for (Param param : headers) {
                builder.addHeader(param.key, param.value);
            }
        }

        // The file's length becomes the content length. The file is opened only when OkHttp writes
        // the body, so if it is missing at that point the error reaches onFailure as an
        // IOException.
        RequestBody requestBody = RequestBody.create(MEDIA_OBJECT_STREAM, file);
        return builder.url(url).put(requestBody).build();
    }

    /**
     * Mirrors the form POST builder, but uses the PUT method.
     */
    private Request buildPutRequest(final String url, List<Param> headers, List<Param> params) {

        Request.Builder builder = new Request.Builder();
        if (headers != null) {
            for (Param param : headers) {
                builder.addHeader(param.key, param.value);
            }
        }

        FormBody.Builder builderBody = new FormBody.Builder();
        if (params != null) {
            for (Param param : params) {
                builderBody.add(param.key, param.value);
            }
        }

        FormBody body = builderBody.build();
        return builder.url(url).put(body).build();
    }

    /**
     * GET with optional headers. A null list adds none.
     */
    private Request buildGetRequestHeader(final String url, List<Param> headers) {

        Request.Builder builder = new Request.Builder();
        if (headers != null) {
            for (Param param : headers) {
                builder.addHeader(param.key, param.value);
            }
        }

        return builder.url(url).build();
    }


    /**
     * A key/value pair used both as a header and as a form field. Its fields are package-private,
     * so only this package reads them. A Param built with the no-arg constructor has a null key,
     * and addHeader throws a NullPointerException on a null name.
     */
    public static class Param {
        String key;
        String value;

        public Param() {
        }

        public Param(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }

    /**
     * T is not checked. Every success call passes an OkHttpResponseItem or null through a raw
     * reference, so a subclass that declares any other T fails with a ClassCastException in its
     * bridge method.
     */
    public static abstract class ResultCallback<T> {
        public abstract void onSuccess(T response);

        public abstract void onFailure(Exception e);
    }
}
