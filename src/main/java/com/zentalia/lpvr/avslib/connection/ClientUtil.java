/*
 * Lazily builds and caches two OkHttp clients behind a holder-class singleton. The first is
 * limited to HTTP/1.1, with 60-second connect, write and read timeouts and a small connection
 * pool. The second is a default client that neither retries connection failures nor follows
 * redirects. release drops only the second client, so the next getClient call builds a fresh one.
 */
package com.zentalia.lpvr.avslib.connection;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;

public class ClientUtil {
    private OkHttpClient http1Client;
    private OkHttpClient plainClient;

    /**
     * The holder idiom: INSTANCE is created when getInstance first touches this class, and JVM
     * class initialization makes that creation happen once.
     */
    private static class SingletonHolder {
        private static final ClientUtil INSTANCE = new ClientUtil();
    }

    private ClientUtil() {}

    public static final ClientUtil getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * The pool keeps at most 5 idle connections, each for up to 5 seconds.
     */
    public OkHttpClient getHttp1Client() {
        if (null == http1Client) {
            http1Client = new OkHttpClient.Builder()
                    .protocols(Arrays.asList(Protocol.HTTP_1_1))
                    .connectTimeout(60L, TimeUnit.SECONDS)
                    .writeTimeout(60L, TimeUnit.SECONDS)
                    .readTimeout(60L, TimeUnit.SECONDS)
                    .connectionPool(new ConnectionPool(5, 5L, TimeUnit.SECONDS))
                    .build();
        }
        return http1Client;
    }

    /**
     * Synchronized, so concurrent first calls share one client instead of each building their own.
     */
    public synchronized OkHttpClient getClient() {
        if (plainClient == null) {
            plainClient = new OkHttpClient.Builder()
                    .retryOnConnectionFailure(false)
                    .followRedirects(false)
                    .followSslRedirects(false)
                    .build();
        }
        return plainClient;
    }

    /**
     * Leaves http1Client in place; System.gc only requests a collection.
     */
    public void release() {
        plainClient = null;
        System.gc();
    }
}
