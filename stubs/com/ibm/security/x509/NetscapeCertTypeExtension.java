/*
 * Stand-in for the outside class com.ibm.security.x509.NetscapeCertTypeExtension,
 * which no registry serves: the named bits of a Netscape cert type extension.
 */
package com.ibm.security.x509;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import com.ibm.security.util.ObjectIdentifier;

public class NetscapeCertTypeExtension {

    public static final ObjectIdentifier NetscapeCertType_Id =
            new ObjectIdentifier("2.16.840.1.113730.1.1");

    // the bit names, bit 0 first; bit 4 is reserved
    private static final List NAMES = Arrays.asList("ssl_client", "ssl_server",
            "s_mime", "object_signing", null, "ssl_ca", "s_mime_ca", "object_signing_ca");

    private final byte[] bits;

    public NetscapeCertTypeExtension(byte[] bits) {
        this.bits = bits.clone();
    }

    public Boolean get(String name) throws IOException {
        int bit = NAMES.indexOf(name);
        if (name == null || bit < 0) {
            throw new IOException("Unknown Netscape cert type: " + name);
        }
        int index = bit / 8;
        return Boolean.valueOf(index < bits.length && (bits[index] & (0x80 >> (bit % 8))) != 0);
    }
}
