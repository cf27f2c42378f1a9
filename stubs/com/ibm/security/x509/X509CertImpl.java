/*
 * Stand-in for the outside class com.ibm.security.x509.X509CertImpl, which no
 * registry serves: a certificate that hands out its decoded extensions. The
 * JDK's certificates are not of this class.
 */
package com.ibm.security.x509;

import java.security.cert.X509Certificate;

import com.ibm.security.util.ObjectIdentifier;

/**
 * Abstract here, unlike the library class, which is concrete.
 */
public abstract class X509CertImpl extends X509Certificate {

    public abstract Object getExtension(ObjectIdentifier id);
}
