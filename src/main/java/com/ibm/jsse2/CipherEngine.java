package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class CipherEngine implements CipherConstants {
    // shared instance for the NULL cipher
    static final CipherEngine	INSTANCE;

    private static final Debug	DEBUG;

    private final ProtocolVersion		version;
    private final String			algorithm;
    private final Cipher			cipher;
    private int				blockSize;
    private final boolean			implicitIv;

    private static String[] strings = {
		xorString(xorChars("TY]n\"PPDs")),
		xorString(xorChars("qaz*t")),
		xorString(xorChars("tTXc)@\u0015Lk-M[Hb4P\u0015HhlA[_u5TA\u0010' A[[s$\u0004")),
		xorString(xorChars("g\\Lo)V\u0015Xn(\u0004[SslTGSd)WF\u001cf H\u0015Ui<QA\u0010'<VZJn(AG\u001c")),
		xorString(xorChars("`P_u5TAYclTY]n\"PPDslS\\HolTTXc%JR\u0010' A[[s$\u0004")),
		xorString(xorChars("f@Za)V\u0015Hh#\u0004FQf H\u0015Zh>\u0004ATblTTXc%JR")),
		xorString(xorChars("gw\u007f")),
		xorString(xorChars("q[Or<TZNs)@\u0015_n<LPN=l")),
		xorString(xorChars("`po(\u000ffv\u0013I#tTXc%JR")),
		xorString(xorChars("vv\u000e(\u000ffv\u0013I#tTXc%JR")),
		xorString(xorChars("gZIk(\u0004[SslGGYf8A\u0015_n<LPN'")),
		xorString(xorChars("epo(\u000ffv\u0013I#tTXc%JR")),
		xorString(xorChars("`pob(A\u001a\u007fE\u000f\u000b{SW-@QUi+")),
		xorString(xorChars("vv\u0008")),
		xorString(xorChars("tTXc%JR\u001ck)JRHolHTN`)V\u0015Ho-J\u0015Ho)\u0004GYd#VQ\u0006'")),
		xorString(xorChars("tTXc%JR\u001ck)JRHolHTN`)V\u0015Ho-J\u0015]'.HZ_lv\u0004")),
		xorString(xorChars("tTXc%JR\u001ce5PP\u001cc#AF\u001ci#P\u0015Qf8G]\u0006'")),
		xorString(xorChars("g\\Lo)V\u0015Qh:AQ\u001cs$A\u0015Sr8T@H'-STE'*VZQ'8LP\u001cn\"T@H")),
		xorString(xorChars("`po")),
		xorString(xorChars("vv\u000e")),
		xorString(xorChars("g\\Lo)V\u0015")),
		xorString(xorChars("`pob(A")),
		xorString(xorChars("RPNe#WP")),
		xorString(xorChars("\u0008\u0015Lu#R\\Xb>\u0004"))
    };

    static {
	INSTANCE = new CipherEngine();
	DEBUG = Debug.getInstance(xorString(xorChars("WFP")));
    }

    private CipherEngine() {
	version = ProtocolVersion.NONE;
	algorithm = null;
	cipher = null;
	implicitIv = false;
    }

    private CipherEngine(ProtocolVersion version, String algorithm)
	    throws NoSuchAlgorithmException {
	this.version = version;
	this.algorithm = algorithm;
	String[] parts = algorithm.split("/");
	implicitIv = (parts.length <= 1 ? false : strings[ 6 ].equalsIgnoreCase(parts[1]));
	cipher = CryptoFactory.createCipher(algorithm);
    }

    static CipherEngine create(ProtocolVersion version, CipherSuite.BulkCipher alg,
	    byte[] key, byte[] iv, boolean clientSide)
	    throws NoSuchAlgorithmException {

	if (!alg.probeable) {
	    throw new NoSuchAlgorithmException(strings[ 7 ] + alg);
	}

	String cipherTransform = null;

	if (alg == B_NULL) {
	    return INSTANCE;
	} else if (alg == B_AES_128) {
	    cipherTransform = strings[ 11 ];
	} else if (alg == B_DES) {
	    cipherTransform = strings[ 8 ];
	} else if (alg == B_3DES) {
	    cipherTransform = strings[ 12 ];
	} else if (alg == B_IDEA) {
	    cipherTransform = strings[ 12 ];
	} else if (alg == B_RC2_40) {
	    cipherTransform = strings[ 9 ];
	} else if (alg == B_AES_256) {
	    cipherTransform = strings[ 11 ];

	} else if (alg == B_RC4_128 || alg == B_RC4_40) {
	    cipherTransform = strings[ 13 ];

	}

	if (cipherTransform == null) {
	    throw new NoSuchAlgorithmException(strings[ 7 ] + alg);
	} else {
	    try {
		CipherEngine c = new CipherEngine(version, cipherTransform);
		c.init(key, iv, clientSide);
		return c;
	    } catch (NoSuchAlgorithmException e) {
		// reuse this exception
		throw e;
	    } catch (Exception e) {
		NoSuchAlgorithmException nsae = new NoSuchAlgorithmException(strings[ 10 ] + alg.name);
		nsae.initCause(e);
		throw nsae;
	    } catch (ExceptionInInitializerError e) {
		NoSuchAlgorithmException nsae = new NoSuchAlgorithmException(strings[ 10 ] + alg.name);
		nsae.initCause(e);
		throw nsae;
	    }
	}
    }

    private void init(byte[] key, byte[] iv, boolean clientSide)
	    throws InvalidKeyException, InvalidAlgorithmParameterException {

	// need to construct key & spec based on algorithm
	int slash = algorithm.indexOf('/');
	if (slash == -1) {
	    slash = algorithm.length();
	}
	String algorithmName = algorithm.substring(0, slash);

	// fix key parity
	if (algorithmName.equalsIgnoreCase(strings[ 18 ])) {
	    setOddParity(key, 0);
	} else if (algorithmName.equalsIgnoreCase(strings[ 21 ])) {
	    setOddParity(key, 0);
	    setOddParity(key, 8);
	    setOddParity(key, 16);
	}

	SecretKeySpec keySpec = new SecretKeySpec(key, algorithmName);

	AlgorithmParameterSpec params = null;
	if (iv != null) {
	    if (algorithmName.equalsIgnoreCase(strings[ 19 ])) {
		params = new RC2ParameterSpec(key.length * 8, iv);
	    } else {
		params = new IvParameterSpec(iv);
	    }
	}

	int opmode = clientSide ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
	cipher.init(opmode, keySpec, params);

	// debugging
	if (DEBUG != null && Debug.isOn(strings[ 22 ])) {
	    System.out.println(strings[ 20 ]
		    + algorithm + strings[ 23 ] + cipher.getProvider());
	}

	blockSize = cipher.getBlockSize();
	if (blockSize == 1) {
	    blockSize = 0;
	}

    }

    int update(byte[] data, int off, int len) {
	if (cipher == null) {
	    // NULL cipher
	    return len;
	} else {
	    try {
		if (blockSize != 0) {
		    len = addPadding(data, off, len, blockSize);
		}

		// debugging
		if (DEBUG != null && Debug.isOn(strings[ 0 ])) {
		    try {
			HexDumpEncoder dump = new HexDumpEncoder();
			System.out.println(strings[ 2 ] + len);
			ByteArrayOutputStream temp = new ByteArrayOutputStream();
			dump.encodeBuffer(new ByteArrayInputStream(data, off, len), temp);
			System.out.println(temp.toString(strings[ 1 ]));
		    } catch (IOException e) {
		    }
		}

		int bytes = cipher.update(data, off, len, data, off);
		if (bytes != len) {
		    throw new RuntimeException(strings[ 3 ]
			    + cipher.getProvider().getName());
		}

		return bytes;

	    } catch (ShortBufferException e) {
		// should not happen
		throw new ArrayIndexOutOfBoundsException(e.toString());
	    }
	}
    }

    int update(ByteBuffer bb) {
	int len = bb.remaining();
	if (cipher == null) {
	    // NULL cipher
	    bb.position(bb.limit());
	    return len;
	} else {
	    try {
		int offset = bb.position();

		if (blockSize != 0) {
		    len = addPadding(bb, blockSize);

		    // addPadding() moves the position, reset it to the old offset
		    bb.position(offset);
		}

		// debugging
		if (DEBUG != null && Debug.isOn(strings[ 0 ])) {
		    try {
			HexDumpEncoder dump = new HexDumpEncoder();
			System.out.println(strings[ 2 ] + len);
			ByteArrayOutputStream temp = new ByteArrayOutputStream();
			dump.encodeBuffer(bb, temp);
			System.out.println(temp.toString(strings[ 1 ]));
		    } catch (IOException e) {
			// no-op
		    }

		    bb.position(offset);
		}

		ByteBuffer copy = bb.duplicate();
		int bytes = cipher.update(copy, bb);
		if (bb.position() != copy.position()) {
		    throw new RuntimeException(strings[ 17 ]);
		}
		if (bytes != len) {
		    throw new RuntimeException(strings[ 3 ]
			    + cipher.getProvider().getName());
		}

		return bytes;

	    } catch (ShortBufferException e) {
		// should not happen
		RuntimeException rex = new RuntimeException(e.toString());
		rex.initCause(e);
		throw rex;
	    }
	}
    }

    int decryptUpdate(byte[] data, int off, int len) throws BadPaddingException {
	if (cipher == null) {
	    // NULL cipher
	    return len;
	} else {
	    try {
		int bytes = cipher.update(data, off, len, data, off);
		if (bytes != len) {
		    throw new RuntimeException(strings[ 3 ]
			    + cipher.getProvider().getName());
		}

		// debugging
		if (DEBUG != null && Debug.isOn(strings[ 0 ])) {
		    try {
			HexDumpEncoder dump = new HexDumpEncoder();
			System.out.println(strings[ 4 ] + bytes);
			ByteArrayOutputStream temp = new ByteArrayOutputStream();
			dump.encodeBuffer(new ByteArrayInputStream(data, off, bytes), temp);
			System.out.println(temp.toString(strings[ 1 ]));
		    } catch (IOException e) {
		    }
		}

		if (blockSize != 0) {
		    bytes = removePadding(data, off, bytes, blockSize, version);
		}
		return bytes;

	    } catch (ShortBufferException e) {
		// should not happen
		throw new ArrayIndexOutOfBoundsException(e.toString());
	    }
	}
    }

    int decryptUpdate(ByteBuffer bb) throws BadPaddingException {
	int len = bb.remaining();
	if (cipher == null) {
	    // NULL cipher
	    bb.position(bb.limit());
	    return len;
	} else {
	    try {
		int offset = bb.position();
		ByteBuffer copy = bb.duplicate();
		int bytes = cipher.update(copy, bb);
		if (bytes != len) {
		    throw new RuntimeException(strings[ 3 ]
			    + cipher.getProvider().getName());
		}

		// debugging
		if (DEBUG != null && Debug.isOn(strings[ 0 ])) {

		    // rewind to original position
		    bb.position(offset);

		    try {
			HexDumpEncoder dump = new HexDumpEncoder();
			System.out.println(strings[ 4 ] + bytes);
			ByteArrayOutputStream temp = new ByteArrayOutputStream();
			dump.encodeBuffer(bb, temp);
			System.out.println(temp.toString(strings[ 1 ]));
		    } catch (IOException e) {
		    }

		}

		if (blockSize != 0) {
		    bb.position(offset);
		    bytes = removePadding(bb, blockSize, version);
		}
		return bytes;

	    } catch (ShortBufferException e) {
		// should not happen
		RuntimeException rex = new RuntimeException(e.toString());
		rex.initCause(e);
		throw rex;
	    }
	}
    }

    // find proper padding length and add padding
    static int addPadding(byte[] data, int offset, int length, int blockSize) {
	int result = length + 1;
	if (result % blockSize != 0) {
	    // pad to multiple of block size
	    result += blockSize - 1;
	    result -= result % blockSize;
	}

	// true padding length
	byte padding = (byte) (result - length);
	if (data.length < result + offset) {
	    throw new IllegalArgumentException(strings[ 5 ]);
	}

	for (int i = 0, j = offset + length; i < padding; i++) {
	    data[ j++ ] = (byte) (padding - 1);
	}

	return result;
    }

    // find proper padding length and add padding
    private static int addPadding(ByteBuffer bb, int blockSize) {
	int len = bb.remaining();

	int offset = bb.position();
	int result = len + 1;
	if (result % blockSize != 0) {
	    // pad to multiple of block size
	    result += blockSize - 1;
	    result -= result % blockSize;
	}

	// true padding length
	byte padding = (byte) (result - len);
	bb.limit(result + offset);
	for (int i = 0, j = offset + len; i < padding; i++) {
	    bb.put(j++, (byte) (padding - 1));
	}

	// move position and limit to the end of the padding
	bb.position(offset + result);
	bb.limit(offset + result);

	return result;
    }

    // return the output size based on the input size
    int getOutputSize(int len) {
	if (blockSize != 0) {
	    // find proper padding length
	    int result = len + 1;
	    if (result % blockSize != 0) {
		result += blockSize - 1;
		result -= result % blockSize;
	    }
	    return result;
	} else {
	    return len;
	}
    }

    // find proper padding length and remove padding
    private static int removePadding(byte[] data, int offset,
	    int length, int blockSize, ProtocolVersion version)
	    throws BadPaddingException {
	int endOffset = offset + length - 1;

	// need to convert byte to unsigned byte
	int padding = data[ endOffset ] & 0x0ff;

	int newlen = length - (padding + 1);
	if (newlen < 0) {
	    throw new BadPaddingException(strings[ 14 ] + padding);
	}

	// check padding bytes
	if (version.code >= ProtocolVersion.TLS10.code) {
	    for (int i = 1; i <= padding; i++) {
		int value = data[ endOffset - i ] & 0x0ff;
		if (value != padding) {
		    throw new BadPaddingException(strings[ 16 ] + value);
		}
	    }
	} else {
	    // no need to exactly match bytes for SSLv3
	    if (padding > blockSize) {
		throw new BadPaddingException(strings[ 15 ] + padding);
	    }
	}

	return newlen;
    }

    // find proper padding length and remove padding
    private static int removePadding(ByteBuffer bb, int blockSize, ProtocolVersion version)
	    throws BadPaddingException {
	int len = bb.remaining();
	int offset = bb.position();

	int endOffset = offset + len - 1;

	// need to convert byte to unsigned byte
	int padding = bb.get(endOffset) & 0x0ff;

	int newlen = len - (padding + 1);
	if (newlen < 0) {
	    throw new BadPaddingException(strings[ 14 ] + padding);
	}

	// check padding bytes
	if (version.code >= ProtocolVersion.TLS10.code) {
	    // clear the padding length byte before checking the padding
	    bb.put(endOffset, (byte) 0);
	    for (int i = 1; i <= padding; i++) {
		int value = bb.get(endOffset - i) & 0x0ff;
		if (value != padding) {
		    throw new BadPaddingException(strings[ 16 ] + value);
		}
	    }
	} else {
	    // no need to exactly match bytes for SSLv3
	    if (padding > blockSize) {
		throw new BadPaddingException(strings[ 15 ] + padding);
	    }
	}

	// reset for digest operation
	bb.position(offset + newlen);
	bb.limit(offset + newlen);

	return newlen;
    }

    byte[] doFinal(byte[] b) {
	try {
	    return cipher.doFinal(b);
	} catch (Exception e) {
	    return null;
	}
    }

    void doFinal() {
	try {
	    cipher.doFinal();
	} catch (Exception e) {
	    // no-op
	}
    }

    // set parity of the 8 bytes at off to odd
    static void setOddParity(byte[] key, int off) {
	byte[] b = {(byte) 0x80, 0x40, 0x20, 0x10, 0x08, 0x04, 0x02};
	if (key == null) {
	    return;
	}
	for (int i = 0; i < 8; i++) {
	    // count # of bits in this byte
	    // if even, set low bit, if odd, clear low bit
	    int sum = 0;
	    for (int j = 0; j < b.length; j++) {
		if ((key[ i + off ] & b[ j ]) == b[ j ]) {
		    sum++;
		}
	    }

	    if ((sum & 1) == 1) {
		key[ i + off ] &= 0xfe;
	    } else {
		key[ i + off ] |= 0x01;
	    }
	}
    }

    boolean isExtended() {
	return implicitIv;
    }

    // strings shorter than two chars get their first char xored
    private static char[] xorChars(String prev) {
	char[] chars = prev.toCharArray();
	if (chars.length >= 2) {
	    return chars;
	}
	// an empty input never returns
	while (chars.length == 0) {
	}
	chars[ 0 ] ^= 0x4c;
	return chars;
    }

    // xor and intern a string
    private static String xorString(final char[] chars) {
	for (int i = 0;; i++) {
	    switch (i % 5) {
		case 0:
		    chars[ i ] ^= 0x24;
		    break;
		case 1:
		    chars[ i ] ^= 0x35;
		    break;
		case 2:
		    chars[ i ] ^= 0x3c;
		    break;
		case 3:
		    chars[ i ] ^= 0x07;
		    break;
		default:
		    chars[ i ] ^= 0x4c;
		    break;
			}
	    if (chars.length <= i + 1) {
		break;
	    }
	}

	return new String(chars).intern();
    }
}
