/*
 * Base class for verifiers that check X509 chains for one certificate type. Subclasses supply the
 * trusted certificates and the check itself, and can report a failed check with a
 * ChainVerificationException, which is a CertificateException.
 */
package com.ibm.jsse2.util;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;

/**
 * Verifies certificate chains for one certificate type against a set of
 * trusted certificates.
 */
public abstract class ChainVerifier {

    /**
     * One shared zero-length array; having no elements, it cannot be changed.
     */
    static final X509Certificate[] EMPTY_CHAIN = new X509Certificate[0];

    // the certificate type that chains are verified for
    final String certType;

    // the date at which the certificates must be valid, null meaning now
    Date validationDate;

    /**
     * @param type
     *            the kind of verifier
     * @param certType
     *            the certificate type that chains are verified for
     */
    ChainVerifier(String type, String certType) {
        this.certType = certType;
    }

    public abstract Collection getCertificates();

    /**
     * Takes the chain, the accepted authentication types and a caller context, and either returns
     * a chain or throws CertificateException.
     */
    abstract X509Certificate[] verifyChain(X509Certificate[] chain,
            Collection authTypes, Object context) throws CertificateException;
}
