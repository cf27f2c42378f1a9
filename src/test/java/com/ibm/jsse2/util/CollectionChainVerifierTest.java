/*
 * Builds P-256 EC certificates with BouncyCastle and runs CollectionChainVerifier over them: a
 * self-signed root, which is the only trusted certificate, an intermediate it signs, and a leaf
 * the intermediate signs. Each test pins the exact exception message for one failure, so the
 * wording in the verifier is part of what is tested. The static fields are initialised in
 * declaration order when the class loads, so every key exists before the certificate it signs.
 */
package com.ibm.jsse2.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.misc.MiscObjectIdentifiers;
import org.bouncycastle.asn1.misc.NetscapeCertType;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;

class CollectionChainVerifierTest {

    private static final long DAY = 24L * 60 * 60 * 1000;
    /**
     * Read once, so the certificates' validity windows and the validationDate offsets in the tests
     * share one reference time.
     */
    private static final long NOW = System.currentTimeMillis();
    private static final KeyPair ROOT_KEY = keyPair();
    private static final KeyPair CA_KEY = keyPair();
    private static final KeyPair LEAF_KEY = keyPair();
    /**
     * A basic constraints value with cA true and no path length limit.
     */
    private static final BasicConstraints CA = new BasicConstraints(true);
    private static final KeyUsage CERT_SIGN = new KeyUsage(KeyUsage.keyCertSign);

    private static final X509Certificate ROOT = cert("root", ROOT_KEY, "root", ROOT_KEY, 3650, CA, CERT_SIGN);
    private static final X509Certificate INTERMEDIATE = cert("ca", CA_KEY, "root", ROOT_KEY, 3650, CA, CERT_SIGN);
    /**
     * No extensions, and valid only from one day before NOW to one day after; a validation date
     * two days either way falls outside it.
     */
    private static final X509Certificate LEAF = cert("leaf", LEAF_KEY, "ca", CA_KEY, 1);
    /**
     * getCertificates must return this same instance.
     */
    private static final Collection TRUSTED = List.of(ROOT);

    /**
     * Checked exceptions are wrapped, so the method can be called from static initialisers.
     */
    private static KeyPair keyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(256);
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // a certificate valid from days ago to days ahead, with the given extensions
    private static X509Certificate cert(String subject, KeyPair key, String issuer, KeyPair issuerKey,
            int days, Object... extensions) {
        try {
            // The validity window runs days before and days after NOW. The serial is the low 16
            // bits of the subject's hashCode, so certificates with the same subject name, such as
            // forged and INTERMEDIATE, get the same serial.
            JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(
                    new X500Name("CN=" + issuer), BigInteger.valueOf(subject.hashCode() & 0xffff),
                    new Date(NOW - days * DAY), new Date(NOW + days * DAY),
                    new X500Name("CN=" + subject), key.getPublic());
            // BasicConstraints and KeyUsage are added as critical and an Extension keeps its own
            // criticality. Any other value is cast to NetscapeCertType and added as non-critical,
            // so an unexpected type fails the cast and surfaces as IllegalStateException.
            for (Object extension : extensions) {
                if (extension instanceof BasicConstraints) {
                    builder.addExtension(Extension.basicConstraints, true, (BasicConstraints) extension);
                } else if (extension instanceof KeyUsage) {
                    builder.addExtension(Extension.keyUsage, true, (KeyUsage) extension);
                } else if (extension instanceof Extension) {
                    builder.addExtension((Extension) extension);
                } else {
                    builder.addExtension(MiscObjectIdentifiers.netscapeCertType, false, (NetscapeCertType) extension);
                }
            }
            return new JcaX509CertificateConverter().getCertificate(
                    builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(issuerKey.getPrivate())));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Same names, key and issuer as INTERMEDIATE, so only the given extensions differ between the
     * two.
     */
    private static X509Certificate ca(Object... extensions) {
        return cert("ca", CA_KEY, "root", ROOT_KEY, 3650, extensions);
    }

    /**
     * Trusts only ROOT and passes null for both of verifyChain's other arguments. Because of
     * varargs, passing no certificates gives an empty array, while an explicit (X509Certificate[])
     * null gives a null array.
     */
    private static String reject(String certType, X509Certificate... chain) {
        CollectionChainVerifier verifier = new CollectionChainVerifier(certType, TRUSTED);
        return assertThrows(CertificateException.class, () -> verifier.verifyChain(chain, null, null))
                .getMessage();
    }

    @Test
    void completesChainWithTrustedRoot() throws Exception {
        CollectionChainVerifier verifier = new CollectionChainVerifier("tls server", TRUSTED);
        assertSame(TRUSTED, verifier.getCertificates());
        // When the chain ends below the anchor, a new array is returned with ROOT appended.
        X509Certificate[] chain = verifier.verifyChain(new X509Certificate[] {LEAF, INTERMEDIATE}, null, null);
        assertArrayEquals(new X509Certificate[] {LEAF, INTERMEDIATE, ROOT}, chain);
        X509Certificate[] complete = {LEAF, INTERMEDIATE, ROOT};
        // When the chain already ends in the trusted root, the same array instance comes back.
        assertSame(complete, verifier.verifyChain(complete, null, null));
    }

    @Test
    void rejectsBrokenChains() {
        assertEquals("Certificate chain is empty", reject("tls server"));
        assertEquals("Certificate chain is empty", reject("tls server", (X509Certificate[]) null));
        // LEAF's issuer CN=ca does not match ROOT's subject CN=root; the message names the
        // certificate whose issuer fails to match.
        assertEquals("Issuer does not match the next certificate's subject: CN=leaf",
                reject("tls server", LEAF, ROOT));
        // Same names as INTERMEDIATE but a fresh key, so LEAF's signature cannot verify against
        // it.
        X509Certificate forged = cert("ca", keyPair(), "root", ROOT_KEY, 3650, CA, CERT_SIGN);
        assertEquals("Signature does not verify with the issuer's key: CN=leaf",
                reject("tls server", LEAF, forged));
        X509Certificate other = cert("other", keyPair(), "other", keyPair(), 3650, CA);
        // LEAF's issuer CN=ca also fails to match CN=other here, but the expected message is the
        // missing trust anchor, not the name mismatch.
        assertEquals("No trusted certificate found for the chain",
                reject("tls server", LEAF, other));
        // Claims CN=root as issuer but is signed with an unrelated key, so it does not chain to
        // the trusted ROOT.
        assertEquals("No trusted certificate found for the chain",
                reject("tls server", LEAF, cert("ca", CA_KEY, "root", keyPair(), 3650, CA)));
    }

    @Test
    void rejectsCertificatesOutsideTheirValidity() {
        CollectionChainVerifier verifier = new CollectionChainVerifier("tls server", TRUSTED);
        X509Certificate[] chain = {LEAF, INTERMEDIATE};
        // validationDate can be set on the verifier; two days past NOW is beyond LEAF's one-day
        // notAfter.
        verifier.validationDate = new Date(NOW + 2 * DAY);
        assertEquals("Certificate has expired: CN=leaf",
                assertThrows(ChainVerificationException.class, () -> verifier.verifyChain(chain, null, null))
                        .getMessage());
        // Two days before NOW is earlier than LEAF's notBefore.
        verifier.validationDate = new Date(NOW - 2 * DAY);
        assertEquals("Certificate is not yet valid: CN=leaf",
                assertThrows(ChainVerificationException.class, () -> verifier.verifyChain(chain, null, null))
                        .getMessage());
    }

    @Test
    void rejectsCasThatMayNotSign() throws Exception {
        assertEquals("Certificate is not a CA: CN=ca",
                reject("tls server", LEAF, ca(new BasicConstraints(false), CERT_SIGN)));
        assertEquals("Key usage does not allow certificate signing: CN=ca",
                reject("tls server", LEAF, ca(CA, new KeyUsage(KeyUsage.digitalSignature))));
        // Path length 0 lets this CA sign only end-entity certificates. That is why leaf, lower,
        // limited is rejected while LEAF directly under limited is accepted.
        X509Certificate limited = ca(new BasicConstraints(0), CERT_SIGN);
        KeyPair lowerKey = keyPair();
        X509Certificate lower = cert("lower", lowerKey, "ca", CA_KEY, 3650, CA, CERT_SIGN);
        X509Certificate leaf = cert("leaf", LEAF_KEY, "lower", lowerKey, 1);
        assertEquals("CA certificate path length constraint exceeded: CN=ca",
                reject("tls server", leaf, lower, limited));
        new CollectionChainVerifier("tls server", TRUSTED).verifyChain(new X509Certificate[] {LEAF, limited}, null, null);
        // A critical extension whose OID the verifier does not handle must reject the chain even
        // though every other check passes.
        Extension unknown = new Extension(new ASN1ObjectIdentifier("1.2.3.4"), true, new DEROctetString(new byte[] {5, 0}));
        assertEquals("Certificate extension does not allow this chain: CN=ca",
                reject("tls server", LEAF, ca(CA, CERT_SIGN, unknown)));
        // An unrecognised certificate type string is rejected even when the chain itself is valid.
        assertEquals("Unknown certificate type: smtp", reject("smtp", LEAF, INTERMEDIATE));
    }

    @Test
    void checksNetscapeCertTypeByCertificateType() throws Exception {
        // Only the objectSigningCA bit is set, so the CA may not issue certificates for a TLS
        // server.
        X509Certificate signingCa = ca(CA, CERT_SIGN, new NetscapeCertType(NetscapeCertType.objectSigningCA));
        assertEquals("Netscape cert type does not allow this CA to issue SSL certificates: CN=ca",
                reject("tls server", LEAF, signingCa));
        X509Certificate sslCa = ca(CA, CERT_SIGN, new NetscapeCertType(NetscapeCertType.sslCA));
        assertEquals("Netscape cert type does not allow this CA to issue signing certificates: CN=ca",
                reject("code signing", LEAF, sslCa));
        // Neither generic nor jce signing rejects a CA marked only for object signing.
        for (String certType : new String[] {"generic", "jce signing"}) {
            new CollectionChainVerifier(certType, TRUSTED).verifyChain(new X509Certificate[] {LEAF, signingCa}, null, null);
        }
        // An sslCA certificate is accepted for a TLS client as well as a server.
        new CollectionChainVerifier("tls client", TRUSTED).verifyChain(new X509Certificate[] {LEAF, sslCa}, null, null);
    }
}
