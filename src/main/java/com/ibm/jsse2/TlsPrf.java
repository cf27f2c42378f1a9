package com.ibm.jsse2;

import java.security.DigestException;
import java.security.MessageDigest;

class TlsPrf
{
    static final byte[] EMPTY_BYTES_A = new byte[] {};
	static final byte[] EMPTY_BYTES_B = new byte[] {};
	static final byte[] EMPTY_BYTES_C = new byte[] {};
	static final byte[] EMPTY_BYTES_D = new byte[] {};
	static final byte[] EMPTY_BYTES_E = new byte[] {};
	static final byte[] EMPTY_BYTES_F = new byte[] {};
	static final byte[] EMPTY_BYTES_G = new byte[] {};

    /*
     * Pseudo-random function for TLS
     */
    static final void computePrf (
		MessageDigest md1,
		MessageDigest md2,
		byte[] secret,
		byte[] label,
		byte[] seed,
		byte[] vbuf,
		byte[] buf)
	{
		// The secret gets split. If its odd length,
		// last byte of first half is first byte of second half.

		int length = 0;
		int offset = 0;

		if (secret != null) {
			offset = length = (secret.length / 2);
			if (secret.length % 2 != 0) ++length;
		}

		byte[] p_md1 = pHash (
			md1, 16, buf.length,
			secret, 0, length, label, seed, vbuf);

		byte[] p_md2 = pHash (
			md2, 20, buf.length,
			secret, offset, length, label, seed, vbuf);

		for (int i = 0; i < buf.length; ++i) {
			p_md1[i] ^= p_md2[i];
		}
		System.arraycopy (p_md1, 0, buf, 0, buf.length);
	}

    /*
     * P_hash function of the TLS PRF, with the HMAC steps written out.
     */
    private static final byte[] pHash (
		MessageDigest md,
		int macLength, int dataLength,
		byte[] secret, int offset, int length,
		byte[] label, byte[] seed,
		byte[] vbuf)
	{
		byte[] ipad = SslMac.ipad64.clone();
		// an HMAC key longer than the block is hashed first
		if (length > ipad.length) {
			md.update(secret, offset, length);
			secret = md.digest();
			offset = 0;
			length = secret.length;
		}
		byte[] opad = SslMac.opad64.clone();
		for (int i = 0; i < length; ++i) {
			ipad[i] ^= secret[i + offset];
			opad[i] ^= secret[i + offset];
		}

		// We will round up to fit complete blocks; it's slightly
		// simpler that way.
		int num_blocks = dataLength / macLength;
		if (dataLength % macLength != 0) ++num_blocks;

		byte[] a = null;
		byte[] result = new byte[num_blocks * macLength];
		int resultOffset = 0;

		// Do a loop/process ... until we've got enough data.
		for (int i = 0; i < num_blocks; ++i) {
			//      A(0) = seed;
			//      A(N) = HMAC_hash(secret, A(N-1))

			// Perform the "inside" part of the HMACs we're using.

			md.update(ipad);
			byte[] tmp;
			if (a == null) {
				// For the first pass, A(0) is label + seed + vbuf.

				md.update(label);
				md.update(seed);
				tmp = md.digest(vbuf);
			} else {
				// Otherwise we do the "main work" on the "a" value.
				tmp = md.digest(a);
			}

			// Save A(i) for the next iteration.
			md.update(opad);
			a = md.digest(tmp);

			md.update(ipad);
			md.update(a);
			md.update(label);
			md.update(seed);
			byte[] p = md.digest(vbuf);
			md.update(opad);
			md.update(p);
			try {
				md.digest(result, resultOffset, result.length - resultOffset);
			} catch (DigestException ex) {
				throw new IllegalArgumentException(errorMessage);
			}

			resultOffset += macLength;
		}
		return result;
    }

	private static String errorMessage = xorString("".toCharArray());

	private static String xorString(char[] chars) {
		for (int index = 0; index < chars.length; index++) {
			int key;
			switch (index % 5) {
				case 0:
					key = 0x09;
					break;
				case 1:
					key = 0x33;
					break;
				case 2:
					key = 0x63;
					break;
				case 3:
					key = 0x4e;
					break;
				default:
					key = 0x2b;
					break;
			}
			chars[index] = (char) (chars[index] ^ key);
		}
		return new String(chars).intern();
	}

}
