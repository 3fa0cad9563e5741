package com.mireto.sdk;

import android.content.Context;

import com.mireto.cproxy.CProxyJNI;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;

/**
 * Keeps the SSL keys and certificates as encrypted files in app-private storage, one file per key
 * name. The generation number that produced them is stored in shared preferences.
 */
public final class KeyManager {
    static final String KEY_CERTIFICATE = "com.neumob.ssl.sslcert.certificate";
    static final String KEY_CERTIFICATE_CA = "com.neumob.ssl.rootca.certificate";
    static final String KEY_KEY = "com.neumob.ssl.sslcert.key";
    static final String KEY_KEY_CA = "com.neumob.ssl.rootca.key";

    public final Context context;

    public KeyManager(Context context) {
        this.context = context;
    }

    public static boolean isCertificateValid(X509Certificate certificate) {
        if (certificate == null) {
            return false;
        }

        try {
            certificate.checkValidity();
            return true;
        } catch (CertificateExpiredException e) {
            SdkLogger.logInfo("KeyManager", "Certificate is expired");
        } catch (CertificateNotYetValidException ex) {
            SdkLogger.logInfo("KeyManager", "Certificate is not yet valid");
        }
        return false;
    }

    /**
     * Returns 0 when no generation has been stored yet, so a fresh install counts as generation 0.
     */
    public final int getGenNumber() {
        return context.getSharedPreferences("com.neumob.shared_preferences", Context.MODE_PRIVATE)
                .getInt("com.neumob.keys.gen_number", 0);
    }


    /**
     * Returns the decrypted entry as text, or null when the file is missing or when reading or
     * decryption fails. A missing file is expected before the first generation and is not
     * reported; other failures are logged and reported.
     */
    public final String readEntry(String key) {
        try {
            FileInputStream ins = context.openFileInput(key);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            int b;
            // The whole file is buffered before decrypting, because the cipher takes one complete
            // array.
            try {
                while ( (b = ins.read()) != -1) {
                    buffer.write(b);
                }
            } finally {
                ins.close();
            }
            byte[] bytes = new CryptoManager(context).decrypt(buffer.toByteArray());
            String s = new String(bytes);
            return s;
        } catch (FileNotFoundException fnfe) {
            new StringBuilder().append("File not found for '").append(key).append("'");
            Throwable[] throwables = new Throwable[1];
            throwables[0] = fnfe;
        } catch (Exception e) {
            SdkLogger.logError("KeyManager", "Failed to get entry for '" + key + "'", e);
            CFMobileSdk.getInstance().reportError(KeyManager.class, e);
        }
        return null;
    }

    public final void deleteEntry(String key) {
        context.deleteFile(key);
    }


    /**
     * Synchronized so two generations on this KeyManager cannot interleave their writes. Entries
     * that are missing are passed to the native call as null.
     */
    public final synchronized void generateCertificates(final int genNumber, final String[] hosts) {
        try {
            SdkLogger.logInfo("KeyManager", "Generating certificates");
            String rootKey = readEntry(KEY_KEY_CA);
            String rootCertificate = readEntry(KEY_CERTIFICATE_CA);
            String key = readEntry(KEY_KEY);
            String[] res = CProxyJNI.generateCertificates(hosts, key, rootKey, rootCertificate);
            // Anything other than four results skips every write and leaves the stored generation
            // number unchanged. The order is key, CA key, certificate, CA certificate.
            if (res.length != 4)
                return;
            writeEntryChecked(KEY_KEY, res[0]);
            writeEntryChecked(KEY_CERTIFICATE, res[2]);
            // A null CA result leaves the stored CA entry as it is.
            if (res[1] != null)
                writeEntryChecked(KEY_KEY_CA, res[1]);
            if (res[3] != null)
                writeEntryChecked(KEY_CERTIFICATE_CA, res[3]);
            // Recorded only after the writes, so a throw or a short result keeps the old
            // generation and the next run checks again.
            context.getSharedPreferences("com.neumob.shared_preferences", Context.MODE_PRIVATE)
                    .edit().putInt("com.neumob.keys.gen_number", genNumber).apply();
            SdkLogger.logInfo("KeyManager", "Certificate generation completed");
        } catch (Exception e) {
            SdkLogger.logError("KeyManager", "Failed to generate certificates", e);
            CFMobileSdk.getInstance().reportError(getClass(), e);
        }
    }


    /**
     * Returns null for a missing entry or one that does not parse as X.509. Parse errors are
     * logged and reported.
     */
    public final X509Certificate readCertificate(String key) {
        try {
            String cert = readEntry(key);
            if (cert == null) {
                return null;
            }
            ByteArrayInputStream stringIs = new ByteArrayInputStream(cert.getBytes("UTF-8"));
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            X509Certificate certificate = (X509Certificate) cf.generateCertificate(stringIs);
            return certificate;
        } catch (Exception e) {
            SdkLogger.logError("KeyManager", "Failed to get Certificate for '" + key + "'", e);
            CFMobileSdk.getInstance().reportError(KeyManager.class, e);
        }
        return null;
    }


    /**
     * Replaces any existing file for the key. Failures, including a null data string, are logged
     * and reported, and never reach the caller.
     */
    public final void writeEntry(String key, String data) {
        try {
            writeEntryChecked(key, data);
        } catch (Exception e) {
            SdkLogger.logError("KeyManager", "Failed to set entry for '" + key + "'", e);
            CFMobileSdk.getInstance().reportError(KeyManager.class, e);
        }
    }

    private void writeEntryChecked(String key, String data) throws Exception {
        byte[] encrypted = new CryptoManager(context).encrypt(data.getBytes());
        FileOutputStream fos = context.openFileOutput(key, Context.MODE_PRIVATE);
        try {
            fos.write(encrypted);
            fos.flush();
        } finally {
            fos.close();
        }
    }
}
