package com.pelsalia.kaavefali;

import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import cz.msebera.android.httpclient.conn.ssl.SSLSocketFactory;

/**
 * TLS socket factory for the HTTP clients: TLS 1.2 on every Android version, trusting the
 * certificates of the given store, or the platform's CAs when the store is empty.
 */
public class KFSSLSocketFactory extends SSLSocketFactory {

    public KFSSLSocketFactory(KeyStore trustStore) throws GeneralSecurityException {
        super(createContext(trustStore), new String[] { "TLSv1.2" }, null, BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
    }

    private static SSLContext createContext(KeyStore trustStore) throws GeneralSecurityException {
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init(trustStore.size() > 0 ? trustStore : null);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trustManagerFactory.getTrustManagers(), null);
        return context;
    }
}
