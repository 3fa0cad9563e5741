package com.mireto.sdk;

import android.text.TextUtils;

import com.mireto.cproxy.CProxyJNI;

import java.security.KeyStore;
import java.security.Principal;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

// Prepares certificates and trust managers, then enables SSL termination.
public final class SslAcceleratorInitTask implements Runnable {

    public final SslAccelerator sslAccelerator;
    public final ProxyConfig config;

    public SslAcceleratorInitTask(SslAccelerator sslAccelerator, ProxyConfig config) {
        this.sslAccelerator = sslAccelerator;
        this.config = config;
    }

    /**
     * Order matters: host patterns, then certificate check or regeneration, then trust setup, all
     * under the accelerator lock. After that it enables native termination and warms up hosts.
     */
    @Override
    public final void run() {
        try {
            SslAccelerator accelerator = sslAccelerator;
            int genNumber = config.certGeneration;
            String[] hosts = config.sslHosts;
            synchronized (accelerator) {
                SdkLogger.logInfo("SSLAccelerator",
                        "Initializing SSL Acceleration with genNumber: " + genNumber + ", hosts: " + TextUtils.join(",", hosts));
                KeyManager keyManager = accelerator.keyManager;
                try {
                    // Builds the cipher first so a failure is reported under KeyManager. The run
                    // continues anyway.
                    new CryptoManager(keyManager.context);
                } catch (Exception e) {
                    SdkLogger.logError("KeyManager", "Failed to initialize KeyManager", e);
                    CFMobileSdk.getInstance().reportError(keyManager.getClass(), e);
                }
                // Patterns are appended, so running the task twice adds duplicates.
                for (String host : hosts) {
                    accelerator.hostPatterns.add(SslAccelerator.toHostPattern(host));
                }

                // Regenerate when the generation changed or a stored entry is missing or no longer valid
                keyManager = accelerator.keyManager;
                SdkLogger.logInfo("KeyManager", "Checking for valid certificates");
                boolean certificatesValid;
                // Certificates are reused only if the generation matches and all four entries
                // exist and decrypt.
                if (genNumber == keyManager.getGenNumber()
                        && keyManager.readEntry(KeyManager.KEY_KEY_CA) != null
                        && keyManager.readEntry(KeyManager.KEY_CERTIFICATE_CA) != null
                        && keyManager.readEntry(KeyManager.KEY_KEY) != null
                        && keyManager.readEntry(KeyManager.KEY_CERTIFICATE) != null) {
                    // Only the leaf certificate is dropped here. The stored key is kept and passed
                    // back into generation.
                    if (!KeyManager.isCertificateValid(keyManager.readCertificate(KeyManager.KEY_CERTIFICATE))) {
                        SdkLogger.logInfo("KeyManager", "SSL Certificate is not valid, will regenerate");
                        keyManager.deleteEntry(KeyManager.KEY_CERTIFICATE);
                        certificatesValid = false;
                    } else {
                        certificatesValid = true;
                    }
                    if (!KeyManager.isCertificateValid(keyManager.readCertificate(KeyManager.KEY_CERTIFICATE_CA))) {
                        SdkLogger.logInfo("KeyManager", "CA Certificate is not valid, will regenerate");
                        keyManager.deleteEntry(KeyManager.KEY_CERTIFICATE_CA);
                        // The leaf is dropped along with an invalid CA, so it is issued again
                        // together with the new CA.
                        keyManager.deleteEntry(KeyManager.KEY_CERTIFICATE);
                        certificatesValid = false;
                    }
                } else {
                    certificatesValid = false;
                }
                if (!certificatesValid) {
                    accelerator.keyManager.generateCertificates(genNumber, hosts);
                }

                // Trust the SDK's root CA in addition to the system trust store
                try {
                    SdkLogger.logInfo("SSLAccelerator", "Initializing Neumob Trust Manager");
                    // The SDK CA goes first and the system store second; the composite stops at
                    // the first manager that accepts. Without a CA certificate, trust stays
                    // system-only.
                    X509Certificate certificate = accelerator.keyManager.readCertificate(KeyManager.KEY_CERTIFICATE_CA);
                    if (certificate != null) {
                        if (certificate.getSubjectX500Principal() != null) {
                            certificate.getSubjectX500Principal().getName();
                        } else if (certificate.getIssuerX500Principal() != null) {
                            certificate.getIssuerX500Principal().getName();
                        }
                        Principal issuer;
                        // The keystore alias comes from the issuer DN, falling back to the subject
                        // DN.
                        if (certificate.getIssuerDN() != null) {
                            issuer = certificate.getIssuerDN();
                        } else {
                            if (certificate.getSubjectDN() == null) {
                                throw new Exception("Cannot get alias for cert: " + certificate.toString());
                            }
                            issuer = certificate.getSubjectDN();
                        }
                        String alias = issuer.getName();
                        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                        // Loading with null creates an empty keystore to hold just the SDK CA.
                        keyStore.load(null);
                        keyStore.setCertificateEntry(alias, certificate);
                        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance("X509");
                        trustManagerFactory.init(keyStore);
                        TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
                        ArrayList<X509TrustManager> list = new ArrayList<>();
                        list.add((X509TrustManager) trustManagers[0]);
                        list.add(accelerator.createSystemTrustManager());
                        accelerator.trustManager.setTrustManagers(list);
                    }
                } catch (Exception e) {
                    SdkLogger.logError("SSLAccelerator", "Failed to initialize Neumob TrustManager", e);
                    CFMobileSdk.getInstance().reportError(accelerator.getClass(), e);
                }
            }

            // This part runs outside the lock.
            genNumber = config.certGeneration;
            hosts = config.sslHosts;
            SdkLogger.logInfo("SSLAccelerator", "Enabling SSL Termination");
            String sslKey = accelerator.keyManager.readEntry(KeyManager.KEY_KEY);
            String sslCertificate = accelerator.keyManager.readEntry(KeyManager.KEY_CERTIFICATE);
            if (sslKey != null && sslCertificate != null) {
                int result = CProxyJNI.enableSslSafe(accelerator.keyManager.readEntry(KeyManager.KEY_KEY),
                        accelerator.keyManager.readEntry(KeyManager.KEY_CERTIFICATE));
                // -2 is logged without any retry.
                if (result == -2) {
                    SdkLogger.logError("SSLAccelerator", "Failed to enable SSL termination, CPX error: " + result);
                } else {
                    // CProxy rejected the certificate: regenerate everything and retry once
                    if (result >= 100 && result <= 105) {
                        SdkLogger.logDebug("SSLAccelerator",
                                "CProxy didn't accept the SSL Certificate, will regenerate all of them, CPX error: "
                                + result);
                        KeyManager keys = accelerator.keyManager;
                        keys.deleteEntry(KeyManager.KEY_KEY_CA);
                        keys.deleteEntry(KeyManager.KEY_CERTIFICATE_CA);
                        keys.deleteEntry(KeyManager.KEY_KEY);
                        keys.deleteEntry(KeyManager.KEY_CERTIFICATE);
                        keys.generateCertificates(genNumber, hosts);
                        result = CProxyJNI.enableSslSafe(accelerator.keyManager.readEntry(KeyManager.KEY_KEY),
                                accelerator.keyManager.readEntry(KeyManager.KEY_CERTIFICATE));
                    }
                    if (result != 0) {
                        SdkLogger.logError("SSLAccelerator", "Failed to enable SSL termination, CPX error: " + result);
                    } else {
                        accelerator.enabled = true;
                    }
                }
            } else {
                // Missing key material counts as a setup failure. Warm-up below then returns early
                // unless the accelerator was already enabled.
                CFMobileSdk.getInstance().reportEvent("Failed to fetch SSL keys", InitMetricsStore.InitErrorType.SETUP_FAILURE);
            }
            sslAccelerator.warmUpTls();
        } catch (Exception ex) {
            SdkLogger.logError("SSLAccelerator", "InitAndEnable Failed", ex);
        }
    }
}
