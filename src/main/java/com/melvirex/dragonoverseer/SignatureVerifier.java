package com.melvirex.dragonoverseer;

import android.text.TextUtils;
import android.util.Base64;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

/**
 * Static helpers that check an RSA signature against a Base64 X.509 public key and Base64
 * signature.
 */
public class SignatureVerifier {

    /**
     * Converts Base64-encoded key string into a PublicKey object
     * @param base64PublicKey Base64-encoded public key
     */
    public static PublicKey parsePublicKey(final String base64PublicKey)
            throws IOException {
        // Malformed Base64 in the key is not caught here, so the decoder's
        // IllegalArgumentException reaches the caller; only a bad key spec becomes an IOException.
        try {
            final byte[] decodedKey = Base64.decode(base64PublicKey, Base64.DEFAULT);
            final KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (NoSuchAlgorithmException e) {
            // "RSA" is guaranteed to be available.
            throw new RuntimeException(e);
        } catch (InvalidKeySpecException e) {
            final String msg = "Invalid key specification: " + e;
            throw new IOException(msg);
        }
    }

    /**
     * Verifies that the signature matches the computed signature on the data.
     * Returns true if the data is correctly signed.
     *
     * @param publicKey public key to verify with
     * @param signedData signed data
     * @param signature Base64-encoded signature
     * @return true if the signature is valid, false if the signature is invalid
     */
    public static boolean verifySignature(final PublicKey publicKey,
                                          final String signedData, final String signature) {
        byte[] signatureBytes;
        try {
            signatureBytes = Base64.decode(signature, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            // A signature that is not valid Base64 counts as a failed check rather than an error.
            return false;
        }
        try {
            Signature signature2 = Signature.getInstance("SHA1withRSA");
            signature2.initVerify(publicKey);
            // getBytes() uses the platform default charset, so the signer must have signed the
            // same byte encoding of signedData.
            signature2.update(signedData.getBytes());
            if (!signature2.verify(signatureBytes)) {
                return false;
            }
            return true;
        } catch (NoSuchAlgorithmException e) {
            // "RSA" is guaranteed to be available.
            throw new RuntimeException(e);
        } catch (InvalidKeyException e) {
        } catch (SignatureException e) {
        }
        // A rejected key or a malformed signature also ends here, so callers see false for any
        // verification failure.
        return false;
    }

    public static boolean verifySignatureWithKey(final String key, final String signData, final String signature) throws IOException {
        // Empty or null arguments are rejected before key parsing, so they return false instead of
        // throwing.
        if(TextUtils.isEmpty(signData) || TextUtils.isEmpty(key) || TextUtils.isEmpty(signature)) {
            return false;
        }

        PublicKey publicKey = SignatureVerifier.parsePublicKey(key);
        return SignatureVerifier.verifySignature(publicKey, signData, signature);
    }
}
