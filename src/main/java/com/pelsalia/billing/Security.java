package com.pelsalia.billing;

import android.text.TextUtils;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks that purchase data was signed by the private key matching the app's Base64-encoded
 * RSA public key (X.509 SubjectPublicKeyInfo), using SHA1withRSA. Anything that cannot be checked
 * - a missing value, a key that does not decode, a signature that does not decode - counts as not
 * verified.
 */
final class Security {
    private static final String TAG = "IabSecurity";

    private Security() {
    }

    static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData)
                || TextUtils.isEmpty(signature)) {
            Log.w(TAG, "Purchase not verified: key, data or signature missing");
            return false;
        }
        PublicKey key;
        try {
            key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey)));
        } catch (Exception e) {
            Log.w(TAG, "Purchase not verified: the public key is not a valid RSA key", e);
            return false;
        }
        try {
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            if (verifier.verify(Base64.decode(signature))) {
                return true;
            }
            Log.w(TAG, "Purchase not verified: signature does not match");
        } catch (Exception e) {
            Log.w(TAG, "Purchase not verified: signature could not be checked", e);
        }
        return false;
    }
}
