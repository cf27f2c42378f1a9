/*
 * Shared constants from which the cipher suites are built; classes implement the interface to name
 * them without qualification, as the tests do. Each bulk cipher carries its name, its key and IV
 * lengths and a flag. Each key exchange carries its name and a flag, and each MAC algorithm its
 * name and digest length.
 */
package com.ibm.jsse2;

/**
 * The bulk ciphers, key exchanges and MAC algorithms of the cipher suites.
 * Key and IV lengths are those of TLS 1.0.
 */
interface CipherConstants {
    CipherSuite.BulkCipher B_NULL = new CipherSuite.BulkCipher("NULL", 0, 0, true);
    /**
     * The export ciphers take one more length than the others; which field each length becomes is
     * decided in BulkCipher.
     */
    CipherSuite.BulkCipher B_RC4_40 = new CipherSuite.BulkCipher("RC4_40", 5, 16, 0, true);
    CipherSuite.BulkCipher B_RC2_40 = new CipherSuite.BulkCipher("RC2_CBC_40", 5, 16, 8, true);
    /**
     * IDEA and DES40 are the two constants given false, and the tests find both unavailable:
     * newCipher throws NoSuchAlgorithmException for them.
     */
    CipherSuite.BulkCipher B_DES_40 = new CipherSuite.BulkCipher("DES40_CBC", 5, 8, 8, false);
    CipherSuite.BulkCipher B_RC4_128 = new CipherSuite.BulkCipher("RC4_128", 16, 0, true);
    CipherSuite.BulkCipher B_DES = new CipherSuite.BulkCipher("DES_CBC", 8, 8, true);
    CipherSuite.BulkCipher B_3DES = new CipherSuite.BulkCipher("3DES_EDE_CBC", 24, 8, true);
    CipherSuite.BulkCipher B_IDEA = new CipherSuite.BulkCipher("IDEA_CBC", 16, 8, false);
    CipherSuite.BulkCipher B_AES_128 = new CipherSuite.BulkCipher("AES_128_CBC", 16, 16, true);
    CipherSuite.BulkCipher B_AES_256 = new CipherSuite.BulkCipher("AES_256_CBC", 32, 16, true);

    CipherSuite.KeyExchange K_NULL = new CipherSuite.KeyExchange("NULL", false);
    CipherSuite.KeyExchange K_RSA = new CipherSuite.KeyExchange("RSA", true);
    CipherSuite.KeyExchange K_RSA_EXPORT = new CipherSuite.KeyExchange("RSA_EXPORT", true);
    CipherSuite.KeyExchange K_DHE_RSA = new CipherSuite.KeyExchange("DHE_RSA", true);
    CipherSuite.KeyExchange K_DHE_DSS = new CipherSuite.KeyExchange("DHE_DSS", true);
    /**
     * Apart from NULL, DH_anon and the two KRB5 exchanges are the ones given false, and the tests
     * find suites using DH_anon or KRB5 refused by name.
     */
    CipherSuite.KeyExchange K_DH_ANON = new CipherSuite.KeyExchange("DH_anon", false);
    CipherSuite.KeyExchange K_KRB5 = new CipherSuite.KeyExchange("KRB5", false);
    CipherSuite.KeyExchange K_KRB5_EXPORT = new CipherSuite.KeyExchange("KRB5_EXPORT", false);

    CipherSuite.MacAlgorithm M_NULL = new CipherSuite.MacAlgorithm("NULL", 0);
    CipherSuite.MacAlgorithm M_MD5 = new CipherSuite.MacAlgorithm("MD5", 16);
    /**
     * The length is what Example uses as digestLength to lay out the key block, 20 bytes for SHA.
     */
    CipherSuite.MacAlgorithm M_SHA = new CipherSuite.MacAlgorithm("SHA", 20);
}
