/*
 * Stand-in for the outside class com.ibm.security.util.BitArray, which no
 * registry serves: the bits of a bit string, bit 0 the high bit of the first byte.
 */
package com.ibm.security.util;

public class BitArray {

    private final byte[] bytes;

    public BitArray(byte[] bytes) {
        this.bytes = bytes.clone();
    }

    public byte[] toByteArray() {
        return bytes.clone();
    }
}
