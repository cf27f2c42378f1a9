/*
 * Builds certificate errors from a small set of reason codes whose texts are kept in REASONS,
 * optionally naming the failing certificate's subject and a cause.
 */
package com.ibm.jsse2.util;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * A certificate chain failed one of the checks of a ChainVerifier.
 */
public class ChainVerificationException extends CertificateException {

    static final int CERT_EXPIRED = 1;
    static final int CERT_NOT_YET_VALID = 2;
    static final int ISSUER_MISMATCH = 3;
    static final int BAD_SIGNATURE = 4;
    static final int BAD_EXTENSION = 5;
    static final int NO_TRUSTED_CERT = 6;

    /**
     * Indexed by the reason constants, with slot 0 unused; a reason outside 0 to 6 throws
     * ArrayIndexOutOfBoundsException.
     */
    private static final String[] REASONS = {
        null,
        "Certificate has expired",
        "Certificate is not yet valid",
        "Issuer does not match the next certificate's subject",
        "Signature does not verify with the issuer's key",
        "Certificate extension does not allow this chain",
        "No trusted certificate found for the chain"
    };

    ChainVerificationException(int reason) {
        super(REASONS[reason]);
    }

    ChainVerificationException(int reason, X509Certificate cert) {
        // The message is the reason text, a colon and the subject, such as "Certificate has
        // expired: " followed by the subject's name.
        this(REASONS[reason], reason, cert);
    }

    ChainVerificationException(int reason, X509Certificate cert, Throwable cause) {
        this(reason, cert);
        // The cause is set after construction; the chained constructors set none, so initCause
        // does not find one already present.
        initCause(cause);
    }

    ChainVerificationException(String message, int reason, X509Certificate cert) {
        // cert must not be null, since its subject is read here.
        super(message + ": " + cert.getSubjectX500Principal());
    }
}
