/*
 * Fixed set of protocol versions; the constructor is private, so NONE, SSL30 and TLS10 are the
 * only instances and can be compared by identity, with THRESHOLD and DEFAULT as aliases of TLS10.
 */
package com.ibm.jsse2;

/**
 * An SSL/TLS protocol version.
 */
final class ProtocolVersion {
    static final ProtocolVersion NONE = new ProtocolVersion(0, 0, 0);
    static final ProtocolVersion SSL30 = new ProtocolVersion(1, 3, 0);
    static final ProtocolVersion TLS10 = new ProtocolVersion(2, 3, 1);

    // the lowest version that the AES suites are allowed under
    static final ProtocolVersion THRESHOLD = TLS10;
    static final ProtocolVersion DEFAULT = TLS10;

    // major << 8 | minor, NONE below all
    final int code;
    // orders the versions
    final int rank;
    // the major and the minor version byte
    final byte major;
    final byte minor;

    private ProtocolVersion(int rank, int major, int minor) {
        this.rank = rank;
        // TLS10 gets code 0x0301, that is 769, and SSL30 gets 0x0300.
        this.code = (major << 8) | minor;
        this.major = (byte) major;
        this.minor = (byte) minor;
    }
}
