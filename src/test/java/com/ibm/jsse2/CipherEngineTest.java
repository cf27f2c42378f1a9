/*
 * Exercises CipherEngine through the bulk ciphers' newCipher. It round-trips one record with every
 * available cipher on both the array and the ByteBuffer path, and checks the padding rules that
 * differ between SSL 3.0 and TLS 1.0. It also covers DES parity fixing and the refusal of ciphers
 * that cannot be made. The padding cases are encrypted with a raw JCA cipher, so their plaintext
 * bytes are exactly as written.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Random;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class CipherEngineTest implements CipherConstants {

    private static final byte[] KEY = new byte[16];
    private static final byte[] IV = new byte[16];

    private static byte[] random(int length) {
        byte[] bytes = new byte[length];
        // Seeded by the length, so the bytes repeat from run to run, and equal lengths give equal
        // bytes.
        new Random(length).nextBytes(bytes);
        return bytes;
    }

    @Test
    void encryptsAndDecryptsRecordsWithEachBulkCipher() throws Exception {
        byte[] message = "a record of 21 bytes!".getBytes(StandardCharsets.US_ASCII);
        CipherSuite.BulkCipher[] ciphers = {B_AES_128, B_AES_256, B_3DES, B_DES, B_RC4_128, B_RC4_40, B_RC2_40, B_NULL};
        for (CipherSuite.BulkCipher bulk : ciphers) {
            byte[] key = random(bulk.keyBlockLength);
            // Stream ciphers and NULL have no IV and get null.
            byte[] iv = bulk.ivLength == 0 ? null : random(bulk.ivLength);
            CipherEngine encrypt = bulk.newCipher(ProtocolVersion.TLS10, key, iv, true);
            CipherEngine decrypt = bulk.newCipher(ProtocolVersion.TLS10, key, iv, false);
            int size = encrypt.getOutputSize(message.length);
            // Block ciphers always add padding, since the formula adds one block before
            // multiplying: 21 bytes become 32 with 16-byte blocks and 24 with 8-byte blocks, while
            // stream ciphers keep 21.
            assertEquals(bulk.ivLength == 0 ? 21 : (21 / bulk.ivLength + 1) * bulk.ivLength, size, bulk.name);

            // Sized to the padded length so the engine can encrypt in place.
            byte[] record = Arrays.copyOf(message, size);
            assertEquals(size, encrypt.update(record, 0, message.length), bulk.name);
            // Only NULL leaves the bytes as they were.
            assertEquals(bulk != B_NULL, !Arrays.equals(message, Arrays.copyOf(record, 21)), bulk.name);
            // Decrypting returns the length with the padding removed, 21.
            assertEquals(message.length, decrypt.decryptUpdate(record, 0, size), bulk.name);
            assertArrayEquals(message, Arrays.copyOf(record, message.length), bulk.name);

            ByteBuffer buffer = ByteBuffer.allocate(40);
            buffer.put(message).flip();
            assertEquals(size, encrypt.update(buffer), bulk.name);
            // The position ends at 32 or 24, past the flipped limit of 21, so update also raises
            // the limit; the 40-byte capacity gives it room.
            assertEquals(size, buffer.position(), bulk.name);
            buffer.position(0);
            // Decrypts from position 0 up to the limit that the encryption left.
            assertEquals(message.length, decrypt.decryptUpdate(buffer), bulk.name);
            assertArrayEquals(message, Arrays.copyOf(buffer.array(), message.length), bulk.name);
        }
    }

    // decrypts a record whose plaintext, padding included, is the given bytes
    private static int decrypt(ProtocolVersion version, byte[] plaintext, boolean useBuffer)
            throws Exception {
        Cipher aes = Cipher.getInstance("AES/CBC/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
        // NoPadding encrypts the given bytes, padding included, exactly as written, so the engine
        // can be shown padding that is wrong.
        byte[] record = aes.doFinal(plaintext);
        CipherEngine engine = B_AES_128.newCipher(version, KEY.clone(), IV, false);
        return useBuffer ? engine.decryptUpdate(ByteBuffer.wrap(record))
                : engine.decryptUpdate(record, 0, record.length);
    }

    @Test
    void checksPaddingByProtocolVersion() throws Exception {
        // The last byte, 2, claims three padding bytes, 13 to 15, but byte 13 is 7.
        byte[] mismatch = new byte[16];
        mismatch[13] = 7;
        mismatch[14] = 2;
        mismatch[15] = 2;
        byte[] longerThanRecord = new byte[16];
        // A padding length of 40 means 41 bytes, more than the 16-byte record.
        longerThanRecord[15] = 40;
        byte[] longerThanBlock = new byte[32];
        // Bytes 12 to 31 hold 19, that is 20 padding bytes: valid for TLS 1.0, leaving 12 data
        // bytes, but longer than one block.
        Arrays.fill(longerThanBlock, 12, 32, (byte) 19);
        for (boolean useBuffer : new boolean[] {false, true}) {
            BadPaddingException e = assertThrows(BadPaddingException.class,
                    () -> decrypt(ProtocolVersion.TLS10, mismatch, useBuffer));
            assertEquals("Padding byte does not match: 7", e.getMessage());
            // SSL 3.0 checks only the length byte, so 16 - 2 - 1 = 13 bytes are kept.
            assertEquals(13, decrypt(ProtocolVersion.SSL30, mismatch, useBuffer));
            for (ProtocolVersion version : new ProtocolVersion[] {ProtocolVersion.TLS10, ProtocolVersion.SSL30}) {
                e = assertThrows(BadPaddingException.class, () -> decrypt(version, longerThanRecord, useBuffer));
                assertEquals("Padding length larger than the record: 40", e.getMessage());
            }
            assertEquals(12, decrypt(ProtocolVersion.TLS10, longerThanBlock, useBuffer));
            e = assertThrows(BadPaddingException.class,
                    () -> decrypt(ProtocolVersion.SSL30, longerThanBlock, useBuffer));
            assertEquals("Padding length larger than a block: 19", e.getMessage());
        }
    }

    @Test
    void setsOddParityOnDesKeys() {
        byte[] key = {0x00, 0x01, 0x02, 0x03, (byte) 0x80, (byte) 0xFE, (byte) 0xFF, 0x7F, 0x55};
        byte[] before = key.clone();
        // Offset 1 leaves byte 0 alone; each later byte keeps its top seven bits and gets a low
        // bit that makes its bit count odd, so 0x03 becomes 0x02 while 0x7F stays.
        CipherEngine.setOddParity(key, 1);
        assertEquals(0x00, key[0]);
        for (int i = 1; i < key.length; i++) {
            assertEquals(1, Integer.bitCount(key[i] & 0xFF) % 2, "byte " + i);
            assertEquals(before[i] & 0xFE, key[i] & 0xFE, "byte " + i);
        }
    }

    @Test
    void refusesBulkCiphersThatCannotBeMade() {
        // IDEA and DES40 fail with the checked NoSuchAlgorithmException rather than a runtime
        // error, and IDEA also reports itself unavailable.
        assertThrows(NoSuchAlgorithmException.class,
                () -> B_IDEA.newCipher(ProtocolVersion.TLS10, new byte[16], new byte[8], true));
        assertThrows(NoSuchAlgorithmException.class,
                () -> B_DES_40.newCipher(ProtocolVersion.TLS10, new byte[8], new byte[8], true));
        assertFalse(B_IDEA.isAvailable());
        assertTrue(B_AES_256.isAvailable());
    }
}
