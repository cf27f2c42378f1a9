/*
 * Checks DhKeyAgreement. Two parties must reach the same secret over the default 1024-bit group,
 * over the 2048-bit alternate group and over a group given as prime and base. A system property
 * decides whether the provider used is the first one found or the named one. Peer values outside
 * the group must be refused.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.Security;

import javax.crypto.interfaces.DHPrivateKey;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.Test;

class DhKeyAgreementTest {

    private static final SecureRandom RANDOM = new SecureRandom();

    private static DhKeyAgreement party(DhKeyAgreement party, int keySize) {
        party.generateKeyPair(RANDOM, keySize);
        BigInteger y = party.getPublicValue();
        // A public value must lie strictly between 1 and the prime.
        assertTrue(y.compareTo(BigInteger.ONE) > 0 && y.compareTo(party.getPrime()) < 0);
        return party;
    }

    private static void assertAgree(DhKeyAgreement a, DhKeyAgreement b) {
        // Each side combines its own private key with the other's public value, and the two byte
        // arrays must be equal.
        assertArrayEquals(a.computeSharedSecret(b.getPublicValue()),
                b.computeSharedSecret(a.getPublicValue()));
    }

    private static DHPrivateKey privateKey(DhKeyAgreement party) throws Exception {
        // Reads the private key by reflection from the field named privateKey, to check its size
        // and which provider made it.
        Field field = DhKeyAgreement.class.getDeclaredField("privateKey");
        field.setAccessible(true);
        return (DHPrivateKey) field.get(party);
    }

    @Test
    void agreesOnTheDefaultGroup() {
        DhKeyAgreement client = party(new DhKeyAgreement(false), 1024);
        DhKeyAgreement server = party(new DhKeyAgreement(false), 1024);
        assertEquals(1024, client.getPrime().bitLength());
        assertEquals(BigInteger.TWO, client.getBase());
        assertAgree(client, server);
    }

    @Test
    void agreesOnAlternateAndGivenGroups() throws Exception {
        DhKeyAgreement client = party(new DhKeyAgreement(true), 512);
        DhKeyAgreement server = party(new DhKeyAgreement(true), 1024);
        // The alternate prime is 2048 bits whatever key size is asked for; in these checks the key
        // size shows only in the private exponent, which is at most 512 bits for 512 and more than
        // 1024 bits for 1024.
        assertEquals(2048, client.getPrime().bitLength());
        assertTrue(privateKey(client).getX().bitLength() <= 512);
        assertTrue(privateKey(server).getX().bitLength() > 1024);
        assertAgree(client, server);

        BigInteger prime = DhKeyAgreement.PRIME_3;
        DhKeyAgreement given = party(new DhKeyAgreement(prime, DhKeyAgreement.PRIME_4), 0);
        assertEquals(768, given.getPrime().bitLength());
        assertAgree(given, party(new DhKeyAgreement(prime, BigInteger.TWO), 0));
    }

    @Test
    void usesTheNamedProvider() throws Exception {
        // Bouncy Castle is put first in the provider list, so a plain lookup finds it.
        Security.insertProviderAt(new BouncyCastleProvider(), 1);
        try {
            DhKeyAgreement first = party(new DhKeyAgreement(false), 512);
            assertEquals("BC", providerOf(first));
            // With the property set, the lookup asks the named provider, SunJCE, even though BC is
            // still first.
            System.setProperty("com.ibm.jsse2.useNamedProvider", "true");
            DhKeyAgreement named = party(new DhKeyAgreement(false), 512);
            assertEquals("SunJCE", providerOf(named));
            assertAgree(named, party(new DhKeyAgreement(false), 512));
        } finally {
            // Clearing the property and removing the provider keep this change from reaching other
            // tests.
            System.clearProperty("com.ibm.jsse2.useNamedProvider");
            Security.removeProvider("BC");
        }
    }

    private static String providerOf(DhKeyAgreement party) throws Exception {
        // Tells the providers apart only by the package of the private key's class.
        return privateKey(party).getClass().getName().startsWith("org.bouncycastle") ? "BC" : "SunJCE";
    }

    @Test
    void refusesPeerValuesOutsideTheGroup() {
        DhKeyAgreement party = party(new DhKeyAgreement(false), 512);
        // 1 and the prime itself both lie outside the range required of public values.
        for (BigInteger peer : new BigInteger[] {BigInteger.ONE, party.getPrime()}) {
            RuntimeException e = assertThrows(RuntimeException.class,
                    () -> party.computeSharedSecret(peer));
            // The failure comes as an unchecked exception that wraps the GeneralSecurityException.
            assertEquals("Could not compute the DH shared secret", e.getMessage());
            assertInstanceOf(GeneralSecurityException.class, e.getCause());
        }
    }
}
