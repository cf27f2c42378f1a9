/*
 * Stand-in for the outside class com.ibm.security.util.DerValue, which no
 * registry serves: reads a DER BIT STRING, decoded by BouncyCastle.
 */
package com.ibm.security.util;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1BitString;
import org.bouncycastle.asn1.ASN1Primitive;

public class DerValue {

    private final byte[] data;

    public DerValue(byte[] data) {
        this.data = data;
    }

    // the bits of a BIT STRING, whose length need not be a multiple of 8
    public BitArray getUnalignedBitString() throws IOException {
        try {
            return new BitArray(ASN1BitString.getInstance(ASN1Primitive.fromByteArray(data)).getBytes());
        } catch (IllegalArgumentException e) {
            throw new IOException(e.getMessage(), e);
        }
    }
}
