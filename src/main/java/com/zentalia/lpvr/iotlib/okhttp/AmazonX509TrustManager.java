/*
 * Checks TLS server certificate chains by first rejecting a null or empty chain or authentication
 * type, then handing the chain to the platform's default X509 trust manager. That trust manager is
 * looked up again on every check. Any failure during the lookup is raised as a
 * CertificateException, so callers only ever deal with that one exception type.
 */
package com.zentalia.lpvr.iotlib.okhttp;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class AmazonX509TrustManager implements X509TrustManager {

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) {
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
        // An empty authType is refused here as well, so the delegate is never reached with missing
        // input.
        if (chain == null || chain.length == 0 || authType == null || authType.isEmpty()) {
            throw new CertificateException("Empty certificate chain or authentication type");
        }
        // Validate the server chain against the platform's trusted CAs
        defaultTrustManager().checkServerTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }

    /**
     * Initialising the factory with a null KeyStore makes it use the platform's default trusted
     * CAs. The first X509TrustManager it yields is returned, and a lookup error is wrapped so that
     * checkServerTrusted throws only CertificateException.
     */
    private static X509TrustManager defaultTrustManager() throws CertificateException {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    return (X509TrustManager) manager;
                }
            }
        } catch (GeneralSecurityException e) {
            throw new CertificateException(e);
        }
        throw new CertificateException("No default X509TrustManager");
    }
}
