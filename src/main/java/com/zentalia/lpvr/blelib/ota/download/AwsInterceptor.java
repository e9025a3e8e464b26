package com.zentalia.lpvr.blelib.ota.download;

import sdk.common.aws.AwsSigner;
import sdk.common.aws.CredentialsProvider;
import sdk.common.aws.HttpMethod;
import sdk.common.aws.SignedRequest;

import io.Buffer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class AwsInterceptor implements Interceptor {
    private final CredentialsProvider credentialsProvider;
    private final AwsSigner signer;
    private final String host;

    public AwsInterceptor(CredentialsProvider credentialsProvider, String host, String region) {
        this.credentialsProvider = credentialsProvider;
        this.host = host;
        this.signer = new AwsSigner();
        this.signer.setHost(host);
        this.signer.setRegion(region);
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        return chain.proceed(signRequest(chain.request()));
    }

    private Request signRequest(Request request) throws IOException {
        Request.Builder requestBuilder = request.newBuilder();
        SignedRequest<Object> awsRequest = new SignedRequest<>(this.host);
        addQueryParams(awsRequest, applyUrl(requestBuilder, awsRequest, request.url()));
        addMethod(awsRequest, request.method());
        addBody(awsRequest, request.body());
        this.signer.sign(awsRequest, this.credentialsProvider.getCredentials());
        addHeaders(requestBuilder, awsRequest.getHeaders());
        return requestBuilder.build();
    }

    private HttpUrl applyUrl(Request.Builder request, SignedRequest<Object> awsRequest, HttpUrl url) {
        HttpUrl httpUrl = normalizePath(request, url);
        awsRequest.setUri(httpUrl.uri());
        return httpUrl;
    }

    private void addQueryParams(SignedRequest<Object> awsRequest, HttpUrl url) {
        for (String name : url.queryParameterNames()) {
            awsRequest.addQueryParam(name, url.queryParameter(name));
        }
    }

    private void addMethod(SignedRequest<Object> awsRequest, String method) {
        awsRequest.setMethod(HttpMethod.valueOf(method));
    }

    private void addBody(SignedRequest<Object> awsRequest, RequestBody body) throws IOException {
        if (body == null) {
            return;
        }
        Buffer bodyBuffer = new Buffer();
        body.writeTo(bodyBuffer);
        awsRequest.setBody(new ByteArrayInputStream(bodyBuffer.readByteArray()));
        awsRequest.setHeader("Content-Length", String.valueOf(body.contentLength()));
        bodyBuffer.close();
    }

    private void addHeaders(Request.Builder request, Map<String, String> headers) {
        for (Map.Entry<String, String> header : headers.entrySet()) {
            request.header(header.getKey(), header.getValue());
        }
    }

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
