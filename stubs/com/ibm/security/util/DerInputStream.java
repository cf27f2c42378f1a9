/*
 * Stand-in for the outside class com.ibm.security.util.DerInputStream, which no
 * registry serves: reads a DER OCTET STRING, decoded by BouncyCastle.
 */
package com.ibm.security.util;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;

public class DerInputStream {

    private final byte[] data;

    public DerInputStream(byte[] data) {
        this.data = data;
    }

    public byte[] getOctetString() throws IOException {
        try {
            return ASN1OctetString.getInstance(ASN1Primitive.fromByteArray(data)).getOctets();
        } catch (IllegalArgumentException e) {
            throw new IOException(e.getMessage(), e);
        }
    }
}
