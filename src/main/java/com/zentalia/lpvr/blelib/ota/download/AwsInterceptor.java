/*
 * Signs each request that passes through an OkHttp chain with AWS Signature Version 4. signRequest
 * copies the OkHttp request into an AWS SDK DefaultRequest: the endpoint, the query parameters,
 * the method and the body. AWS4Signer then computes the signature headers from the current
 * credentials, and they are copied back onto a builder of the original request. The URL gets a
 * trailing slash first, so the path that is signed is the path that is sent. Bodies are read fully
 * into memory to be signed.
 */
package com.zentalia.lpvr.blelib.ota.download;

import com.amazonaws.DefaultRequest;
import com.amazonaws.auth.AWS4Signer;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.http.HttpMethodName;

import okio.Buffer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class AwsInterceptor implements Interceptor {
    private final AWSCredentialsProvider credentialsProvider;
    private final AWS4Signer signer;
    private final String host;

    /**
     * host serves both as the signer's service name and as each DefaultRequest's service name;
     * region selects the signing region.
     */
    public AwsInterceptor(AWSCredentialsProvider credentialsProvider, String host, String region) {
        this.credentialsProvider = credentialsProvider;
        this.host = host;
        this.signer = new AWS4Signer();
        this.signer.setServiceName(host);
        this.signer.setRegionName(region);
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        return chain.proceed(signRequest(chain.request()));
    }

    /**
     * The URL, method and body must be set before sign is called, and the signature headers only
     * exist after it, so they are copied last. The builder keeps everything else from the incoming
     * request.
     */
    private Request signRequest(Request request) throws IOException {
        Request.Builder requestBuilder = request.newBuilder();
        DefaultRequest<Object> awsRequest = new DefaultRequest<>(this.host);
        addQueryParams(awsRequest, applyUrl(requestBuilder, awsRequest, request.url()));
        addMethod(awsRequest, request.method());
        addBody(awsRequest, request.body());
        this.signer.sign(awsRequest, this.credentialsProvider.getCredentials());
        addHeaders(requestBuilder, awsRequest.getHeaders());
        return requestBuilder.build();
    }

    /**
     * normalizePath may rewrite the builder's URL. The same URL becomes the AWS endpoint and is
     * returned, so the query parameters are read from the URL that is sent.
     */
    private HttpUrl applyUrl(Request.Builder request, DefaultRequest<Object> awsRequest, HttpUrl url) {
        HttpUrl httpUrl = normalizePath(request, url);
        awsRequest.setEndpoint(httpUrl.uri());
        return httpUrl;
    }

    /**
     * queryParameter returns the first value for a name, so only the first value of a repeated
     * parameter is added.
     */
    private void addQueryParams(DefaultRequest<Object> awsRequest, HttpUrl url) {
        for (String name : url.queryParameterNames()) {
            awsRequest.addParameter(name, url.queryParameter(name));
        }
    }

    /**
     * The OkHttp method string, such as GET, must match an HttpMethodName constant, or valueOf
     * throws IllegalArgumentException.
     */
    private void addMethod(DefaultRequest<Object> awsRequest, String method) {
        awsRequest.setHttpMethod(HttpMethodName.valueOf(method));
    }

    /**
     * A request without a body, such as a plain GET, is signed with no content.
     */
    private void addBody(DefaultRequest<Object> awsRequest, RequestBody body) throws IOException {
        if (body == null) {
            return;
        }
        Buffer bodyBuffer = new Buffer();
        body.writeTo(bodyBuffer);
        awsRequest.setContent(new ByteArrayInputStream(bodyBuffer.readByteArray()));
        awsRequest.addHeader("Content-Length", String.valueOf(body.contentLength()));
        bodyBuffer.close();
    }

    /**
     * header() replaces any value already set under the same name, so the signer's headers
     * override the originals.
     */
    private void addHeaders(Request.Builder request, Map<String, String> headers) {
        for (Map.Entry<String, String> header : headers.entrySet()) {
            request.header(header.getKey(), header.getValue());
        }
    }

    /**
     * OkHttp always reports at least one path segment, and the last one is empty when the path
     * ends with a slash, so the index pathSize() - 1 is valid. A URL that already ends in a slash
     * comes back unchanged. Otherwise the new URL is also set on the builder.
     */
    private HttpUrl normalizePath(Request.Builder request, HttpUrl url) {
        // Append an empty path segment so the url ends with a slash (e.g. http://example.com to http://example.com/)
        if (url.pathSegments().get(url.pathSize() - 1).isEmpty()) {
            return url;
        }

        url = url.newBuilder().addPathSegment("").build();
        request.url(url);
        return url;
    }
}
