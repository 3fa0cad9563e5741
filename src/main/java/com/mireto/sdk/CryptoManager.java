/*
 * Sets up a two-level key scheme and uses it for symmetric encryption: an RSA key pair kept in the
 * Android keystore wraps a random 16-byte AES key, and the wrapped key is stored Base64-encoded in
 * private SharedPreferences. The constructor must run first, because it creates the key pair and
 * the wrapped key when either is missing and loads the keystore field that getAesKey reads. Each
 * encrypt or decrypt call unwraps the AES key again through getAesKey and then runs one AES
 * operation over the whole input. The keystore alias and the preferences entry are the state
 * shared between the constructor and the later calls.
 */
package com.mireto.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.KeyPairGeneratorSpec;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableEntryException;
import java.util.ArrayList;
import java.util.Calendar;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

/**
 * Handles encryption/decryption.
 * Generates RSA key pair and uses it to encrypt an AES key.
 * AES is then used for symmetric encryption.
 */
public class CryptoManager implements CryptoProvider {
    private Context context = null;
    /**
     * Loaded in the constructor; getAesKey reads the RSA private key entry from it, so it relies
     * on the constructor having loaded it first.
     */
    private KeyStore keyStore = null;
    private static final String TAG = "m";

    public CryptoManager(Context c) {
        context = c;

        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            // The Android keystore must be loaded before it can be queried; null means no external
            // stream or password is used.
            keyStore.load(null);
            // The pair is created only once and reused after that, which matters because the
            // stored AES key can be unwrapped only by this same private key.
            if (!keyStore.containsAlias("com.neumob.keys.master.rsa")) {
                // Create RSA key pair
                Calendar start = Calendar.getInstance();
                Calendar end = Calendar.getInstance();
                // The self-signed certificate is valid from now until 30 years later.
                end.add(Calendar.YEAR, 30);
                KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(context)
                        .setAlias("com.neumob.keys.master.rsa")
                        .setSubject(new X500Principal("CN=com.neumob.keys.master.rsa"))
                        .setSerialNumber(BigInteger.TEN)
                        .setStartDate(start.getTime())
                        .setEndDate(end.getTime())
                        .build();
                KeyPairGenerator kpGenerator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
                kpGenerator.initialize(spec);
                // Generating stores the pair in the keystore under the alias, and later code looks
                // it up there by alias.
                kpGenerator.generateKeyPair();  // Don't need result
            }
            SharedPreferences prefs = context.getSharedPreferences("com.neumob.shared_preferences", Context.MODE_PRIVATE);
            String strAesKey = prefs.getString("com.neumob.keys.master.aes", null);
            // An existing wrapped key is kept, so data encrypted in earlier runs can still be
            // decrypted.
            if (strAesKey == null) {
                // Generate a new AES key
                byte[] key = new byte[16];
                SecureRandom secureRandom = new SecureRandom();
                secureRandom.nextBytes(key);

                // Encrypt the AES key with RSA
                KeyStore.PrivateKeyEntry privateEntry =
                        (KeyStore.PrivateKeyEntry) keyStore.getEntry("com.neumob.keys.master.rsa", null);
                Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "AndroidOpenSSL");
                // Wraps with the certificate's public key, so only the private key held in the
                // keystore can recover the AES key.
                cipher.init(Cipher.ENCRYPT_MODE, privateEntry.getCertificate().getPublicKey());
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                CipherOutputStream cipherOutputStream = new CipherOutputStream(bos, cipher);
                cipherOutputStream.write(key);
                // Closing the stream finishes the cipher, so the encrypted bytes are in bos only
                // after this call.
                cipherOutputStream.close();
                byte[] encryptedKey = bos.toByteArray();

                // SharedPreferences holds strings, so the wrapped bytes are Base64-encoded here
                // and decoded again in getAesKey.
                String encoded = Base64.encodeToString(encryptedKey, Base64.DEFAULT);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("com.neumob.keys.master.aes", encoded);
                editor.apply();
            }
        } catch (Exception e) {
            // On any failure the error is logged and reported, and construction still completes.
            SdkLogger.logError(TAG, "Failed to init crypto", e);
            CFMobileSdk.getInstance().reportError(CryptoManager.class, e);
        }
    }

    /**
     * Reverses the constructor's wrapping: decodes the stored string, decrypts it with the
     * keystore private key and wraps the result as an AES key; encrypt and decrypt call it on
     * every use, so each one also does an RSA private-key operation.
     */
    public final Key getAesKey() throws IOException, InvalidKeyException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException, NoSuchPaddingException {
        SharedPreferences prefs = context.getSharedPreferences("com.neumob.shared_preferences", Context.MODE_PRIVATE);
        String strAesKey = prefs.getString("com.neumob.keys.master.aes", null);
        byte[] encryptedKey = Base64.decode(strAesKey, Base64.DEFAULT);
        KeyStore.PrivateKeyEntry privateEntry =
                (KeyStore.PrivateKeyEntry) keyStore.getEntry("com.neumob.keys.master.rsa", null);
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "AndroidOpenSSL");
        cipher.init(Cipher.DECRYPT_MODE, privateEntry.getPrivateKey());
        ByteArrayInputStream bis = new ByteArrayInputStream(encryptedKey);
        CipherInputStream cipherInputStream = new CipherInputStream(bis, cipher);

        // The decrypted length is not known in advance, so bytes are gathered one at a time; a
        // 16-byte key gives a list of 16 entries.
        ArrayList<Byte> values = new ArrayList<Byte>();
        int nextByte;
        // read returns 0 to 255, or -1 at the end; casting to byte restores the signed value, so
        // 255 becomes -1 in the key.
        while ((nextByte = cipherInputStream.read()) != -1) {
            values.add((byte)nextByte);
        }
        byte[] decryptedKey = new byte[values.size()];
        for(int i = 0; i < decryptedKey.length; i++) {
            decryptedKey[i] = values.get(i);
        }

        return new SecretKeySpec(decryptedKey, "AES");
    }

    @Override
    public final byte[] encrypt(byte[] input) throws IOException, InvalidKeyException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // With PKCS7 padding the output is always padded to a multiple of 16 bytes: 20 input bytes
        // give 32, and 16 give 32 because a full block of padding is added.
        Cipher c = Cipher.getInstance("AES/ECB/PKCS7Padding", "BC");
        c.init(Cipher.ENCRYPT_MODE, getAesKey());
        return c.doFinal(input);
    }

    @Override
    public final byte[] decrypt(byte[] input) throws IOException, InvalidKeyException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // Input must come from encrypt with the same stored key; otherwise the padding check
        // usually fails with BadPaddingException.
        Cipher c = Cipher.getInstance("AES/ECB/PKCS7Padding", "BC");
        c.init(Cipher.DECRYPT_MODE, getAesKey());
        return c.doFinal(input);
    }
}
