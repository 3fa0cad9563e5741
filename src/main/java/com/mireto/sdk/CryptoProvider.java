package com.mireto.sdk;

import java.io.IOException;
import java.security.GeneralSecurityException;

/**
 * Symmetric encryption of small blobs, such as the SSL keys and certificates KeyManager stores.
 */
public interface CryptoProvider {

    byte[] encrypt(byte[] input) throws IOException, GeneralSecurityException;

    byte[] decrypt(byte[] input) throws IOException, GeneralSecurityException;
}
