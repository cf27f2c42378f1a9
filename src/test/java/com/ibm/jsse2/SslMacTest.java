/*
 * Checks SslMac against MACs computed here directly: HMAC over a 13-byte header for TLS 1.0, the
 * two-pass hash with pads for SSL 3.0, and the empty NULL MAC. Each SslMac keeps a sequence number
 * that rises by one on every compute, across both the array and the ByteBuffer overloads. The
 * expected values are therefore computed with 0, 1, 2 in turn.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class SslMacTest implements CipherConstants {

    private static final byte[] DATA = "application data".getBytes(StandardCharsets.US_ASCII);
    private static final byte TYPE = 23;

    // sequence number, type, (version,) length
    private static byte[] header(long sequence, boolean withVersion) {
        // Eight sequence bytes, one type byte, two version bytes when asked for, then two length
        // bytes: 13 in all with the version, 11 without.
        ByteBuffer header = ByteBuffer.allocate(withVersion ? 13 : 11);
        header.putLong(sequence).put(TYPE);
        if (withVersion) {
            // Version bytes 3 and 1, the major and minor bytes of TLS10.
            header.put((byte) 3).put((byte) 1);
        }
        return header.putShort((short) DATA.length).array();
    }

    private static byte[] hmac(String algorithm, byte[] secret, long sequence) throws Exception {
        Mac mac = Mac.getInstance(algorithm);
        mac.init(new SecretKeySpec(secret, algorithm));
        mac.update(header(sequence, true));
        return mac.doFinal(DATA);
    }

    @Test
    void computesTlsRecordMacs() throws Exception {
        byte[] shaSecret = new byte[20];
        byte[] md5Secret = new byte[16];
        for (int i = 0; i < 20; i++) {
            shaSecret[i] = (byte) (i * 7 + 1);
        }
        // The MD5 secret is bytes 2 to 17 of the SHA secret, giving a separate 16-byte key.
        System.arraycopy(shaSecret, 2, md5Secret, 0, 16);

        SslMac sha = M_SHA.newMac(ProtocolVersion.TLS10, shaSecret);
        assertEquals(20, sha.getMacLength());
        assertArrayEquals(hmac("HmacSHA1", shaSecret, 0), sha.compute(TYPE, DATA, 0, DATA.length));
        assertArrayEquals(hmac("HmacSHA1", shaSecret, 1), sha.compute(TYPE, DATA, 0, DATA.length));
        // The third compute goes through the ByteBuffer overload and uses sequence 2, so both
        // overloads share the one counter.
        assertArrayEquals(hmac("HmacSHA1", shaSecret, 2), sha.compute(TYPE, ByteBuffer.wrap(DATA)));

        SslMac md5 = M_MD5.newMac(ProtocolVersion.TLS10, md5Secret);
        assertArrayEquals(hmac("HmacMD5", md5Secret, 0), md5.compute(TYPE, ByteBuffer.wrap(DATA)));
        assertArrayEquals(hmac("HmacMD5", md5Secret, 1), md5.compute(TYPE, DATA, 0, DATA.length));
    }

    private static byte[] sslMac(String algorithm, int padLength, byte[] secret, long sequence)
            throws Exception {
        MessageDigest digest = MessageDigest.getInstance(algorithm);
        // The pads are 40 bytes for SHA-1 and 48 for MD5, as the callers pass them.
        byte[] pad1 = new byte[padLength];
        byte[] pad2 = new byte[padLength];
        Arrays.fill(pad1, (byte) 0x36);
        Arrays.fill(pad2, (byte) 0x5C);
        digest.update(secret);
        digest.update(pad1);
        // The SSL 3.0 header leaves out the version bytes.
        digest.update(header(sequence, false));
        byte[] inner = digest.digest(DATA);
        // The outer hash reuses the digest, which the digest call above has reset.
        digest.update(secret);
        digest.update(pad2);
        return digest.digest(inner);
    }

    @Test
    void computesSsl3RecordMacs() throws Exception {
        byte[] secret = new byte[20];
        Arrays.fill(secret, (byte) 0xA5);
        // MD5 uses the first 16 bytes of the same secret.
        byte[] md5Secret = Arrays.copyOf(secret, 16);

        SslMac sha = M_SHA.newMac(ProtocolVersion.SSL30, secret);
        assertArrayEquals(sslMac("SHA-1", 40, secret, 0), sha.compute(TYPE, DATA, 0, DATA.length));
        assertArrayEquals(sslMac("SHA-1", 40, secret, 1), sha.compute(TYPE, ByteBuffer.wrap(DATA)));

        SslMac md5 = M_MD5.newMac(ProtocolVersion.SSL30, md5Secret);
        assertArrayEquals(sslMac("MD5", 48, md5Secret, 0), md5.compute(TYPE, DATA, 0, DATA.length));
    }

    @Test
    void nullMacIsEmpty() throws Exception {
        SslMac mac = M_NULL.newMac(ProtocolVersion.TLS10, new byte[0]);
        assertEquals(0, mac.getMacLength());
        assertEquals(0, mac.compute(TYPE, DATA, 0, DATA.length).length);
        // The shared INSTANCE also computes an empty MAC, here through the ByteBuffer overload.
        assertEquals(0, SslMac.INSTANCE.compute(TYPE, ByteBuffer.wrap(DATA)).length);
    }
}
