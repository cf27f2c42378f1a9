/*
 * Thin factories over the JCA lookups, so the rest of the package gets ciphers and the two digests
 * of the TLS 1.0 PRF without handling each checked exception itself.
 */
package com.ibm.jsse2;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

/**
 * Creates the ciphers and digests of the record layer.
 */
final class CryptoFactory {

    private CryptoFactory() {
    }

    static Cipher createCipher(String transformation)
            throws NoSuchAlgorithmException {
        try {
            return Cipher.getInstance(transformation);
        } catch (NoSuchPaddingException e) {
            // Folds the padding failure into NoSuchAlgorithmException, keeping the original as its
            // cause, so callers catch one type.
            NoSuchAlgorithmException nsae = new NoSuchAlgorithmException(e.getMessage());
            nsae.initCause(e);
            throw nsae;
        }
    }

    static MessageDigest createMd5() {
        return createDigest("MD5");
    }

    static MessageDigest createSha1() {
        return createDigest("SHA-1");
    }

    private static MessageDigest createDigest(String algorithm) {
        try {
            return MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            // Unchecked, so createMd5 and createSha1 need no throws clause; it fires only if the
            // platform lacks the digest.
            throw new RuntimeException(e);
        }
    }
}
