/*
 * Checks TlsPrf.computePrf against a TLS 1.0 PRF computed independently in the test. The secret is
 * split into two halves that share a middle byte when its length is odd. Each half is expanded
 * with P_hash over the label, seed and vbuf joined together, the first with HMAC-MD5 and the
 * second with HMAC-SHA1. The two byte streams are XORed, and the result must match the 104 bytes
 * written into out.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class TlsPrfTest {

    // P_hash of RFC 2246, section 5
    private static byte[] pHash(String algorithm, byte[] secret, byte[] seed, int length)
            throws Exception {
        Mac mac = Mac.getInstance(algorithm);
        mac.init(new SecretKeySpec(secret, algorithm));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] a = seed;
        while (out.size() < length) {
            // Each pass first derives A(i) = HMAC(A(i-1)), then outputs HMAC(A(i) || seed). This
            // works because doFinal resets the Mac, so update and the second doFinal hash only
            // A(i) and the seed.
            a = mac.doFinal(a);
            mac.update(a);
            out.write(mac.doFinal(seed));
        }
        // The loop can overshoot by up to one digest, so the output is cut to length; for 104
        // bytes, MD5 runs 7 blocks (112 bytes) and SHA-1 runs 6 (120 bytes).
        return Arrays.copyOf(out.toByteArray(), length);
    }

    @Test
    void computesTls10Prf() throws Exception {
        // halves of 24 bytes, and of 129 bytes, longer than an HMAC block
        for (int secretLength : new int[] {47, 257}) {
            checkPrf(secretLength);
        }
    }

    private static void checkPrf(int secretLength) throws Exception {
        byte[] secret = new byte[secretLength];
        for (int i = 0; i < secret.length; i++) {
            secret[i] = (byte) (i * 13 + 5);
        }
        byte[] label = "key expansion".getBytes(StandardCharsets.US_ASCII);
        byte[] seed = new byte[32];
        byte[] vbuf = new byte[32];
        Arrays.fill(seed, (byte) 1);
        Arrays.fill(vbuf, (byte) 2);
        // 104 is a whole number of neither 16-byte MD5 nor 20-byte SHA-1 blocks, so the truncation
        // in both streams is exercised.
        byte[] out = new byte[104];

        TlsPrf.computePrf(MessageDigest.getInstance("MD5"), MessageDigest.getInstance("SHA-1"),
                secret, label, seed, vbuf, out);

        ByteArrayOutputStream allSeed = new ByteArrayOutputStream();
        allSeed.write(label);
        allSeed.write(seed);
        allSeed.write(vbuf);
        // The first half takes ceil(n/2) bytes from the front; for 47 that is bytes 0 to 23.
        byte[] md5 = pHash("HmacMD5", Arrays.copyOfRange(secret, 0, (secretLength + 1) / 2), allSeed.toByteArray(), 104);
        // The second half starts at floor(n/2), so for 47 it is bytes 23 to 46: also 24 bytes,
        // with byte 23 in both halves.
        byte[] sha = pHash("HmacSHA1", Arrays.copyOfRange(secret, secretLength / 2, secretLength), allSeed.toByteArray(), 104);
        for (int i = 0; i < 104; i++) {
            md5[i] ^= sha[i];
        }
        assertArrayEquals(md5, out);
    }
}
