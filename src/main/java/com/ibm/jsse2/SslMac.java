package com.ibm.jsse2;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

final class SslMac {

    static final SslMac	INSTANCE;

    private static String[] strings = {
		xorString("Pkw9`ujv8ua%I\rS%dh+\u007fwlp$}?%".toCharArray()),
		xorString("Blr)0`lp$uw%elR|qa\u000eecca>0jw$-0g|p)0dwv-i".toCharArray())
    };

    // currently active MAC algorithm
    private CipherSuite.MacAlgorithm type;
    // whether the TLS form of the MAC is used
    private boolean		isTls;
    // digest length of the specified digest algorithm
    private int			macLength;
    // digest object used for the inner and outer hash
    private MessageDigest	digest;

    // secret value 
    private byte[]		secret;
    // initial value for inner hash computation
    private byte[]		innerPad;
    // initial value for outer hash computation
    private byte[]		outerPad;

    // version of the SSL/TLS protocol that this instance is following
    private ProtocolVersion	version;

    // sequence number, part of every MAC computation
    private long		sequenceNumber;

    // standard padding bytes for inner and outer hash computations
    private static final byte	IPAD_BYTE = 0x36;
    private static final byte	OPAD_BYTE = 0x5C;

    // standard padding for SSL 3 instances for inner and outer hash
    // computations
    // they are repeated again and again in the padding, so precompute them...
    static final byte[]		ipad48 = fillPad(IPAD_BYTE, 48);
    static final byte[]		opad48 = fillPad(OPAD_BYTE, 48);
    static final byte[]		ipad40 = fillPad(IPAD_BYTE, 40);
    static final byte[]		opad40 = fillPad(OPAD_BYTE, 40);

    // standard padding for TLS instances for inner and outer hash
    // computations
    static final byte[]		ipad64 = fillPad(IPAD_BYTE, 64);
    static final byte[]		opad64 = fillPad(OPAD_BYTE, 64);

    // instance of an empty byte array
    private static final byte[]	EMPTY = new byte[0];

    static {
	// the instance for the NULL MAC
	INSTANCE = new SslMac(CipherConstants.M_NULL, null, null);
    }

    // construct a new SslMac instance for the currently active cipher
    // suite and the specified protocol version
    SslMac(CipherSuite.MacAlgorithm type, ProtocolVersion version, byte[] secret) {
	this.type = type;
	this.version = version;
	this.macLength = type.digestLength;
	if (type == CipherConstants.M_NULL) {
	    digest = null;
	}
	else if (type == CipherConstants.M_MD5) {
	    digest = CryptoFactory.createMd5();
	    if (version.code >= ProtocolVersion.TLS10.code) {
		isTls = true;
		innerPad = ipad64.clone();
		outerPad = opad64.clone();
	    }
	    else {
		isTls = false;
		innerPad = ipad48;
		outerPad = opad48;
	    }
	}
	else if (type == CipherConstants.M_SHA) {
	    digest = CryptoFactory.createSha1();
	    if (version.code >= ProtocolVersion.TLS10.code) {
		isTls = true;
		innerPad = ipad64.clone();
		outerPad = opad64.clone();
	    }
	    else {
		isTls = false;
		innerPad = ipad40;
		outerPad = opad40;
	    }
	}
	else {
	    throw new RuntimeException(strings[ 0 ] + type); // should not occur
	}
	
	if (isTls) {
	    // TLS folds the secret into the inner and outer pads
	    for (int i = 0; i < secret.length; i++) {
	        innerPad[ i ] ^= secret[ i ];
	        outerPad[ i ] ^= secret[ i ];
	    }
	}
	
	this.secret = secret;
	this.sequenceNumber = 0;
    }

    // return the digest length of the currently active digest algorithm
    int getMacLength() {
	return macLength;
    }

    final byte[] compute(byte type, byte[] data, int off, int len) {
	return computeMac(type, null, data, off, len);
    }

    final byte[] compute(byte type, ByteBuffer bb) {
	return computeMac(type, bb, null, 0, bb.remaining());
    }

    // compute the MAC as described in the SSLv3 or TLS specs
    private byte[] computeMac(byte type, ByteBuffer bb, byte[] data, int off, int len) {
	if (macLength == 0) {
	    return EMPTY;
	}

	if ((bb != null && data != null) || (bb == null && data == null)) {
	    throw new RuntimeException(strings[ 1 ]);
	}

	if (isTls) {
	    return computeTlsMac(type, bb, data, off, len);
	}
	else {
	    return computeSslMac(type, bb, data, off, len);
	}

    }

    // compute the MAC using the SSL v3 algorithm
    private final byte[] computeSslMac(byte type, ByteBuffer bb,
	    byte[] data, int off, int len) {
	// update digest with secret, pad1, seq #, type, length, data
	// complete first hash and save result
	
	digest.update(this.secret);
	digest.update(this.innerPad);
	digest.update((byte) (this.sequenceNumber >> 56));
	digest.update((byte) (this.sequenceNumber >> 48));
	digest.update((byte) (this.sequenceNumber >> 40));
	digest.update((byte) (this.sequenceNumber >> 32));
	digest.update((byte) (this.sequenceNumber >> 24));
	digest.update((byte) (this.sequenceNumber >> 16));
	digest.update((byte) (this.sequenceNumber >> 8));
	digest.update((byte) (this.sequenceNumber >> 0));
	this.sequenceNumber++;
	digest.update(type);
	
	digest.update((byte) (len >> 8));
	digest.update((byte) (len >> 0));
	
	if (bb != null) {
	    digest.update(bb);
	} else {
	    digest.update(data, off, len);
	}
	byte[] digestBytes = digest.digest();
	
	digest.update(this.secret);
	digest.update(this.outerPad);
	digest.update(digestBytes);
	
	return digest.digest();
    }

    // compute the MAC using the TLS algorithm
    private final byte[] computeTlsMac(byte type, ByteBuffer bb,
	    byte[] data, int off, int len) {
	// update digest with inner pad, seq #, type, version, length, data
	// complete first hash and save result
	
	digest.update(innerPad);
	
	digest.update((byte) (this.sequenceNumber >> 56));
	digest.update((byte) (this.sequenceNumber >> 48));
	digest.update((byte) (this.sequenceNumber >> 40));
	digest.update((byte) (this.sequenceNumber >> 32));
	digest.update((byte) (this.sequenceNumber >> 24));
	digest.update((byte) (this.sequenceNumber >> 16));
	digest.update((byte) (this.sequenceNumber >> 8));
	digest.update((byte) (this.sequenceNumber >> 0));

	this.sequenceNumber++;

	digest.update(type);

	digest.update(version.major);
	digest.update(version.minor);

	digest.update((byte) (len >> 8));
	digest.update((byte) (len >> 0));

	if (bb != null) {
	    digest.update(bb);
	} else {
	    digest.update(data, off, len);
	}

	byte[] digestBytes = digest.digest();

	digest.update(outerPad);
	digest.update(digestBytes);

	return digest.digest();
    }

    // generate padding of len bytes by repeating the pad value pad
    private static byte[] fillPad(byte pad, int len) {
	byte[] b = new byte[ len ];
	while (len-- > 0) {
	    b[ len ] = pad;
	}
	return b;
    }

    // xor and intern a string
    private static String xorString(final char[] chars) {
	for (int i = 0;; i++) {
	    switch (i % 5) {
		case 0:
		    chars[ i ] ^= 0x05;
		    break;
		case 1:
		    chars[ i ] ^= 0x05;
		    break;
		case 2:
		    chars[ i ] ^= 0x04;
		    break;
		case 3:
		    chars[ i ] ^= 0x4c;
		    break;
		default:
		    chars[ i ] ^= 0x10;
		    break;
			}
	    if (chars.length <= i + 1) {
		break;
	    }
	}

	return new String(chars).intern();
    }
}
