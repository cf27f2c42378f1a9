/*
 * Runs one application-data record through the client and server halves of a TLS 1.0 exchange.
 * Both sides make hello randoms and Diffie-Hellman key pairs, and each derives the same key block
 * from its own view of the shared secret. The client appends a MAC and encrypts, and the server
 * decrypts, strips the padding and checks the MAC. The three helpers at the end cut the key block
 * into pieces using the TLS 1.0 layout, so the chosen suite's cipher and MAC lengths decide every
 * offset. The record is built and processed in place in one byte array.
 */
package com.ibm.jsse2;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HexFormat;

/**
 * Protects one record the way the provider does, and checks it on the other
 * side: Example MESSAGE [CIPHER_SUITE]
 */
public class Example {

    /**
     * Content type fed to both MAC computations; the two sides must use the same value or the
     * check below fails.
     */
    private static final byte APPLICATION_DATA = 23;

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: Example MESSAGE [CIPHER_SUITE]");
            System.exit(2);
        }
        CipherSuite suite;
        try {
            // Only the second argument picks the suite; forName throws IllegalArgumentException
            // for names it refuses, which ends the program with status 1.
            suite = CipherSuite.forName(args.length > 1 ? args[1] : "TLS_DHE_RSA_WITH_AES_128_CBC_SHA");
        } catch (IllegalArgumentException e) {
            System.err.println(e.getMessage());
            System.exit(1);
            // Never reached, but the compiler does not know that System.exit never returns, and
            // suite would otherwise not be definitely assigned.
            return;
        }
        System.out.println("Cipher suite: " + suite);

        // the hello randoms and the Diffie-Hellman exchange
        SecureRandom random = new SecureRandom();
        byte[] clientRandom = new byte[32];
        byte[] serverRandom = new byte[32];
        random.nextBytes(clientRandom);
        random.nextBytes(serverRandom);
        DhKeyAgreement client = new DhKeyAgreement(false);
        DhKeyAgreement server = new DhKeyAgreement(false);
        client.generateKeyPair(random, 1024);
        server.generateKeyPair(random, 1024);
        // Each side uses only its own key pair and the other's public value; when the exchange
        // works, both shared secrets and so both key blocks are equal, which is what lets the
        // server below read the client's keys from serverKeys.
        byte[] clientKeys = keyBlock(suite, client.computeSharedSecret(server.getPublicValue()),
                clientRandom, serverRandom);
        byte[] serverKeys = keyBlock(suite, server.computeSharedSecret(client.getPublicValue()),
                clientRandom, serverRandom);

        // the client MACs and encrypts the message
        byte[] message = args[0].getBytes(StandardCharsets.UTF_8);
        byte[] mac = suite.macAlgorithm.newMac(ProtocolVersion.TLS10, clientMacSecret(suite, clientKeys))
                .compute(APPLICATION_DATA, message, 0, message.length);
        CipherEngine encrypt = suite.bulkCipher.newCipher(ProtocolVersion.TLS10,
                clientWriteKey(suite, clientKeys), clientIv(suite, clientKeys), true);
        // Sized for the encrypted output, padding included, and starting with the message; for the
        // default suite a 2-byte message plus a 20-byte MAC gives 22 bytes, padded to 32.
        byte[] record = Arrays.copyOf(message, encrypt.getOutputSize(message.length + mac.length));
        System.arraycopy(mac, 0, record, message.length, mac.length);
        // Encrypts in place and returns the record length, the only valid extent of record
        // afterwards.
        int recordLength = encrypt.update(record, 0, message.length + mac.length);
        System.out.println("Record: " + HexFormat.of().formatHex(record, 0, recordLength));

        // the server decrypts it, removes the padding and checks the MAC
        CipherEngine decrypt = suite.bulkCipher.newCipher(ProtocolVersion.TLS10,
                clientWriteKey(suite, serverKeys), clientIv(suite, serverKeys), false);
        // Decrypts in place and returns the length left once the padding is removed, that is
        // message plus MAC.
        int plainLength = decrypt.decryptUpdate(record, 0, recordLength);
        SslMac check = suite.macAlgorithm.newMac(ProtocolVersion.TLS10, clientMacSecret(suite, serverKeys));
        // The last MAC-length bytes are the MAC and the rest is data; the fresh SslMac starts its
        // sequence at the same point as the client's.
        int dataLength = plainLength - check.getMacLength();
        byte[] expected = check.compute(APPLICATION_DATA, record, 0, dataLength);
        // MessageDigest.isEqual does not stop at the first differing byte.
        if (!MessageDigest.isEqual(expected, Arrays.copyOfRange(record, dataLength, plainLength))) {
            System.err.println("MAC does not match");
            System.exit(1);
        }
        System.out.println("Message: " + new String(record, 0, dataLength, StandardCharsets.UTF_8));
    }

    // the master secret, then the key block of TLS 1.0 (RFC 2246, 6.3 and 8.1);
    // the further derivation of the export suites' keys is left out
    private static byte[] keyBlock(CipherSuite suite, byte[] premaster,
            byte[] clientRandom, byte[] serverRandom) {
        byte[] master = new byte[48];
        TlsPrf.computePrf(CryptoFactory.createMd5(), CryptoFactory.createSha1(), premaster,
                "master secret".getBytes(StandardCharsets.US_ASCII), clientRandom, serverRandom, master);
        // Room for both MAC secrets, both keys and both IVs; for AES_128_CBC with SHA that is 2 *
        // (20 + 16 + 16) = 104 bytes.
        byte[] keyBlock = new byte[2 * (suite.macAlgorithm.digestLength
                + suite.bulkCipher.keyBlockLength + suite.bulkCipher.ivLength)];
        // The randoms go server first here but client first for the master secret, as TLS 1.0
        // requires; both sides must keep this order or their keys differ.
        TlsPrf.computePrf(CryptoFactory.createMd5(), CryptoFactory.createSha1(), master,
                "key expansion".getBytes(StandardCharsets.US_ASCII), serverRandom, clientRandom, keyBlock);
        return keyBlock;
    }

    // client MAC secret, server MAC secret, client key, server key, client IV, server IV
    private static byte[] clientMacSecret(CipherSuite suite, byte[] keyBlock) {
        // The client MAC secret is the first digestLength bytes, 0 to 19 for SHA.
        return Arrays.copyOf(keyBlock, suite.macAlgorithm.digestLength);
    }

    private static byte[] clientWriteKey(CipherSuite suite, byte[] keyBlock) {
        // Skips both MAC secrets; with SHA and AES_128 the client key is bytes 40 to 55.
        int start = 2 * suite.macAlgorithm.digestLength;
        return Arrays.copyOfRange(keyBlock, start, start + suite.bulkCipher.keyBlockLength);
    }

    private static byte[] clientIv(CipherSuite suite, byte[] keyBlock) {
        // Stream and null ciphers have no IV, and newCipher is then given null.
        if (suite.bulkCipher.ivLength == 0) {
            return null;
        }
        // Skips the MAC secrets and keys; with SHA and AES_128 the client IV is bytes 72 to 87.
        int start = 2 * (suite.macAlgorithm.digestLength + suite.bulkCipher.keyBlockLength);
        return Arrays.copyOfRange(keyBlock, start, start + suite.bulkCipher.ivLength);
    }
}
