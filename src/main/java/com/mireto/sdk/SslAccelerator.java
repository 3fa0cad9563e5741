package com.mireto.sdk;

import android.content.Context;

import com.mireto.cproxy.CProxyJNI;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.ProxySelector;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class SslAccelerator {
    public KeyManager keyManager = null;

    /**
     * Keyed by the hostname exactly as passed, while matching uses the lowercased form. Nothing
     * here removes entries, so later pattern changes do not alter answers that are already cached.
     */
    public final ConcurrentHashMap<String, Boolean> hostCache = new ConcurrentHashMap<>();

    public final List<Pattern> hostPatterns = new ArrayList<>();

    public CompositeTrustManager trustManager = null;
    public SSLContext sslContext = null;
    public SSLSocketFactory socketFactory = null;
    public boolean enabled = false;
    public ProxyConfig config = null;

    /**
     * Starts out trusting only the system store. If setup fails, sslContext stays null, so
     * shouldTerminate returns false and getSocketFactory returns null.
     */
    public SslAccelerator(Context context) {
        keyManager = new KeyManager(context);

        try {
            SdkLogger.logInfo("SSLAccelerator", "Initializing SSLContext");
            ArrayList<X509TrustManager> list = new ArrayList<>();
            list.add(createSystemTrustManager());
            trustManager = new CompositeTrustManager();
            trustManager.setTrustManagers(list);
            sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[]{trustManager}, null);
        } catch (Exception e) {
            SdkLogger.logError("SSLAccelerator", "Failed to initialize SSLContext", e);
            CFMobileSdk.getInstance().reportError(SslAccelerator.class, e);
        }
    }

    /**
     * Builds an anchored, lowercase regex. For example, "*.example.com" becomes
     * ^[a-zA-Z0-9-_\.]+\.example\.com$. That matches "a.b.example.com", because the wildcard class
     * includes dots, but it does not match "example.com". Other regex characters are copied
     * unescaped.
     */
    public static Pattern toHostPattern(String hostPattern) {
        StringBuilder regExp = new StringBuilder();
        regExp.append("^");
        for (char ch : hostPattern.toLowerCase().toCharArray()) {
            switch (ch) {
                case '*':
                    regExp.append("[a-zA-Z0-9-_\\.]+");
                    break;
                case '.':
                    regExp.append("\\.");
                    break;
                default:
                    regExp.append(ch);
            }
        }
        regExp.append("$");

        return Pattern.compile(regExp.toString());
    }

    /**
     * Does nothing unless there are hosts, SSL is on in the config, the accelerator is enabled and
     * no refresh is pending.
     */
    public final void warmUpTls() {
        if (config == null || config.sslHosts == null || config.sslHosts.length == 0 ||
                !config.sslEnabled || !enabled ||  CFMobileSdk.getInstance().pendingRefresh) {
            return;
        }

        try {
            for (int index = 0; index < config.sslHosts.length; index++) {
                String host = config.sslHosts[index];
                // Each host has its own try, so one failing host does not stop warm-up of the
                // rest.
                try {
                    URL url = new URL("https://" + host + "/_neumob_/_keepalive_");

                    ProxyRouter pRouter = CFMobileSdk.getInstance().proxySelector;
                    // Wildcard entries have no concrete host to connect to.
                    if (host.contains("*") || pRouter == null) {
                        continue;
                    }
                    ProxySelector proxySelector = ProxySelector.getDefault();
                    boolean usesProxy = proxySelector != null &&
                            proxySelector instanceof ProxyRouter &&
                            pRouter.usesHttpProxy(url);
                    // Only warm up hosts that are routed through the SDK's proxy
                    if (!usesProxy)
                        continue;


                    HttpsURLConnection httpsURLConnection = (HttpsURLConnection) url.openConnection();
                    // Only the connect timeout is set; reads use the connection's default.
                    httpsURLConnection.setConnectTimeout(CProxyJNI.serverTimeoutMs);
                    httpsURLConnection.setRequestProperty("Connection", "Keep-Alive");
                    httpsURLConnection.setUseCaches(false);
                    httpsURLConnection.connect();
                    // Reading the response code makes the request actually go out. The connection
                    // is not disconnected, so it can stay alive for reuse.
                    httpsURLConnection.getResponseCode();
                    SdkLogger.logInfo("SSLAccelerator", "TLS warmup for host: " + host);
                } catch (MalformedURLException e) {
                    SdkLogger.logInfo("SSLAccelerator", "Invalid TLS host: " + host);
                } catch (IOException e) {
                    SdkLogger.logError("SSLAccelerator", "Exception creating SDK <-> CPX request: " + e.getMessage(), e);
                }

            }
        } catch (Exception e) {
            CFMobileSdk.getInstance().reportError(SslAccelerator.class, e);
        }
    }

    /**
     * Returns false when disabled, when there is no context, for a null hostname, or on any error.
     * Error results are not cached.
     */
    public final boolean shouldTerminate(String hostname) {
        try {
            if (!enabled || sslContext == null) {
                return false;
            } else if (hostname == null) {
                return false;
            }

            // Nothing here removes entries, so get after containsKey does not return null.
            if (hostCache.containsKey(hostname)) {
                return hostCache.get(hostname);
            }

            for (Pattern pattern : hostPatterns) {
                if (pattern.matcher(hostname.toLowerCase()).matches()) {
                    hostCache.put(hostname, true);
                    return true;
                }
            }

            hostCache.put(hostname, false);
        } catch (Exception e) {
            SdkLogger.logError("SSLAccelerator", "shouldTerminate Failed, Host: " + hostname, e);
            CFMobileSdk.getInstance().reportError(SslAccelerator.class, e);
        }
        return false;
    }

    public final void disable() {
        // The flag is cleared before the native call, so new lookups stop terminating even if that
        // call is slow.
        enabled = false;
        CProxyJNI.disableSslSafe();
    }

    /**
     * Creates the factory lazily on first use, and returns null if the context never initialized.
     */
    public final SSLSocketFactory getSocketFactory() {
        try {
            if (sslContext == null) {
                SdkLogger.logError("SSLAccelerator", "SSL Context is not initialized");
                return null;
            }
            if (socketFactory == null) {
                initSocketFactory();
            }
            return socketFactory;
        } catch (Exception e) {
            SdkLogger.logError("SSLAccelerator", "getSSLSocketFactory Failed", e);
            CFMobileSdk.getInstance().reportError(SslAccelerator.class, e);
        }
        return null;
    }

    /**
     * Requires exactly one X509 default manager; any other setup throws IllegalStateException to
     * the caller. A GeneralSecurityException is reported and then surfaces as an AssertionError,
     * so this never returns null.
     */
    public final X509TrustManager createSystemTrustManager() {
        try {
            // Get the default trust manager
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init((KeyStore) null);
            TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
            if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager)) {
                throw new IllegalStateException("Unexpected default trust managers:" + Arrays.toString(trustManagers));
            }
            return (X509TrustManager) trustManagers[0];
        } catch (GeneralSecurityException e) {
            SdkLogger.logError("SSLAccelerator", "Failed to get system default TrustManager", e);
            CFMobileSdk.getInstance().reportError(SslAccelerator.class, e);
        }
        throw new AssertionError();
    }

    public final synchronized void initSocketFactory() {
        // Checked again under the lock so that only one factory is ever created.
        if (socketFactory == null) {
            socketFactory = sslContext.getSocketFactory();
        }
    }

    /**
     * Accepts a server chain when any manager in the list accepts it, trying them in list order.
     * The list is swapped as a whole, so a check sees either the old list or the new one. An empty
     * list fails with "No TrustManager available"; otherwise the last manager's exception is
     * thrown.
     */
    public final class CompositeTrustManager implements X509TrustManager {
        public final AtomicReference<ArrayList<X509TrustManager>> trustManagers = new AtomicReference<>();

        public final void setTrustManagers(ArrayList<X509TrustManager> tm) {
            trustManagers.set(tm);
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
            // Not implemented
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            ArrayList<X509TrustManager> tmClone = trustManagers.get();
            CertificateException lastException = new CertificateException("No TrustManager available");
            for (X509TrustManager tm : tmClone) {
                try {
                    tm.checkServerTrusted(chain, authType);
                    lastException = null;
                    break;
                } catch (CertificateException e) {
                    lastException = e;
                }
            }

            if (lastException != null) {
                throw lastException;
            }
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }
}
