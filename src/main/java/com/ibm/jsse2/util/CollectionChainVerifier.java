package com.ibm.jsse2.util;

import com.ibm.jsse2.Debug;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;
import com.ibm.security.x509.NetscapeCertTypeExtension;
import com.ibm.security.x509.X509CertImpl;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

/**
 * This implementation of ChainVerifier is based on a simple collection of
 * certificates.
 */
public final class CollectionChainVerifier extends ChainVerifier {

	static final String basicConstraintsOid;

	static final String netscapeCertTypeOid;

	static final String keyUsageOid;

	static final String extendedKeyUsageOid;

	static final String nameConstraintsOid;

	static final ObjectIdentifier netscapeCertTypeId;

	private static final String serverAuthCertTypeKey;

	private static final String caCertTypeKey;

	private static final Debug debug;

	private Map certsBySubject;

	private Collection certificates;

	private static String[] strings;

	static {
		String[] decoded = new String[20];
		serverAuthCertTypeKey = decodeString(xorChars("\u0008*Ava\u001a"));
		extendedKeyUsageOid = decodeString(xorChars("Iw\u0018\u00070Bw\u001e\u001e"));
		caCertTypeKey = decodeString(xorChars("\u0014;GLa\u000f\u0006^@e\u00150CN]\u00188"));
		basicConstraintsOid = decodeString(xorChars("Iw\u0018\u00070Bw\u001c\u0010"));
		keyUsageOid = decodeString(xorChars("Iw\u0018\u00070Bw\u001c\u001c"));
		nameConstraintsOid = decodeString(xorChars("Iw\u0018\u00070Bw\u001e\u0019"));
		netscapeCertTypeOid = decodeString(xorChars("Iw\u001c\u001f,Cm\u001d\u00073Uh\u001c\u001a5Hi\u0003\u0018,J"));
		decoded[0] = decodeString(xorChars("8<_]k\u001d0NHv\u001eyNAc\u00127\r@q[<@Yv\u0002"));
		decoded[1] = decodeString(xorChars("\u0011:H\u0009q\u0012>C@l\u001c"));
		decoded[2] = decodeString(xorChars("\u00186IL\"\u00080JGk\u0015>"));
		decoded[3] = decodeString(xorChars("5<YZa\u001a)H\u0009a\u001e+Y\u0009v\u0002)H\u0009f\u0014<^\u0009l\u0014-\rHn\u00176Z\u0009v\u00130^\u0009A:yYF\"\u0012*^\\g[\n~e\"\u0018<_]k\u001d0NHv\u001e*"));
		decoded[4] = decodeString(xorChars("\u000f5^\u0009a\u00170HGv"));
		decoded[5] = decodeString(xorChars("\u000f5^\u0009q\u001e+[Lp"));
		decoded[6] = decodeString(xorChars("\u001c<CLp\u0012:"));
		decoded[7] = decodeString(xorChars(".7FGm\u000c7\rJg\u0009-DOk\u00188YL\"\u000f ]L8["));
		decoded[8] = decodeString(xorChars("5<YZa\u001a)H\u0009a\u001e+Y\u0009v\u0002)H\u0009f\u0014<^\u0009l\u0014-\rHn\u00176Z\u0009v\u00130^\u0009A:yYF\"\u0012*^\\g[*DNl\u00127J\u0009a\u001e+Y@d\u0012:L]g\u0008"));
		decoded[9] = decodeString(xorChars("8\u0018\rJg\u0009-DOk\u00188YL\"\u000b8YA\"\u0017<CNv\u0013yNFl\u0008-_Hk\u0015-\rLz\u0018<HMg\u001f"));
		decoded[10] = decodeString(xorChars("8<_]k\u001d0NHv\u001eyDZ\"\u00156Y\u0009c[\u001al"));
		decoded[11] = decodeString(xorChars("0<T\u0009w\u00088JL\"\u001f6HZ\"\u00156Y\u0009c\u00175B^\"\u0018<_]k\u001d0NHv\u001ey^@e\u00150CN"));
		decoded[12] = decodeString(xorChars("86AEg\u0018-DFl"));
		decoded[13] = decodeString(xorChars("/+XZv\u001e=\rJg\u0009-DOk\u00188YL\"\u00138^\u0009g\u0003)D[g\u001fc"));
		decoded[14] = decodeString(xorChars("/+XZv\u001e=\rJg\u0009-DOk\u00188YL\"\u001f0I\u0009l\u0014-\rZk\u001c7\r]j\u001eyNAc\u00127\u0017"));
		decoded[15] = decodeString(xorChars("\u000f+XZv\u00168CHe\u001e+"));
		decoded[16] = decodeString(xorChars("81L@l[:H[v\u0012?DJc\u000f<\u0017\u0009"));
		decoded[17] = decodeString(xorChars("/+XZv\u001e=\rJg\u0009-DOk\u00188YL\"\u0012*\rGm\u000fyTLv[/LEk\u001fc"));
		decoded[18] = decodeString(xorChars("56\r]p\u000e*YLf[:H[v\u0012?DJc\u000f<\rOm\u000e7I\u0009d\u0014+\r]j\u001eyNAc\u00127"));
		decoded[19] = decodeString(xorChars("=6XGf[-_\\q\u000f<I\u0009a\u001e+Y@d\u0012:L]gA"));
		strings = decoded;
		netscapeCertTypeId = NetscapeCertTypeExtension.NetscapeCertType_Id;
		debug = Debug.getInstance(decodeString(xorChars("\u0008*A")));
	}

	CollectionChainVerifier(String certType, Collection certificates) {
		super(strings[12], certType);
		this.certificates = certificates;
		certsBySubject = new HashMap();
		for (Iterator iterator = certificates.iterator(); iterator.hasNext();) {
			X509Certificate cert = (X509Certificate) iterator.next();
			X500Principal subject = cert.getSubjectX500Principal();
			Collection certs = (Collection) certsBySubject.get(subject);
			if (certs == null) {
				certs = new ArrayList(2);
				certsBySubject.put(subject, certs);
			}
			certs.add(cert);
		}
	}

	@Override
	public Collection getCertificates() {
		return certificates;
	}

	@Override
	X509Certificate[] verifyChain(X509Certificate[] chain,
			Collection authTypes, Object context) throws CertificateException {
		if (chain == null || chain.length == 0) {
			throw new CertificateException(strings[0]);
		}
		Date validityDate = validationDate != null
				? validationDate
				: new Date();
		// (0) ensure aware of full chain
		chain = completeChain(chain, validityDate);
		/* (1) verify that the cert chain is valid */
		/*
		 * (a) checks that each cert in the chain is signed by the next cert in
		 * the chain.
		 */
		for (int i = chain.length - 2; i >= 0; i--) {
			X509Certificate IssuerCert = chain[i + 1], SubjectCert = chain[i];
			try {
				SubjectCert.checkValidity(validityDate);
			} catch (CertificateExpiredException e) {
				throw new ChainVerificationException(ChainVerificationException.CERT_EXPIRED,
						SubjectCert);
			} catch (CertificateNotYetValidException e) {
				throw new ChainVerificationException(ChainVerificationException.CERT_NOT_YET_VALID,
						SubjectCert);
			}
			X500Principal issuer = SubjectCert.getIssuerX500Principal();
			X500Principal issuerSubject = IssuerCert.getSubjectX500Principal();
			if (!issuer.equals(issuerSubject)) {
				throw new ChainVerificationException(ChainVerificationException.ISSUER_MISMATCH,
						SubjectCert);
			}
			/* verify the signature of the cert using the issuer's public key */
			try {
				SubjectCert.verify(IssuerCert.getPublicKey());
			} catch (GeneralSecurityException e) {
				throw new ChainVerificationException(ChainVerificationException.BAD_SIGNATURE,
						SubjectCert, e);
			}
			/*
			 * (b) make sure that anything labeled as a CA is allowed to be a
			 * CA, and that we don't exceed the pathLenConstraint.
			 */
			// the end-entity cert at index 0 is not a CA
			if (i != 0) {
				// check CA semantics on the i'th cert in the chain
				checkCertExtensions(SubjectCert, i);
			}
		}
		/*
		 * (2) check the top cert of the chain is still within its validity
		 * period.
		 */
		int top = chain.length - 1;
		X509Certificate topCert = chain[top];
		try {
			topCert.checkValidity(validityDate);
		} catch (CertificateExpiredException e) {
			throw new ChainVerificationException(ChainVerificationException.CERT_EXPIRED,
					topCert);
		} catch (CertificateNotYetValidException e) {
			throw new ChainVerificationException(ChainVerificationException.CERT_NOT_YET_VALID,
					topCert);
		}
		/*
		 * (3) if the chain is bigger than length 1 and the top cert is v3,
		 * check its CA extensions.
		 */
		if (top != 0 && topCert.getVersion() == 3)
			checkCertExtensions(topCert, chain.length - 1);
		return chain;
	}

	/**
	 * Checks that an X.509 certificate may act as a CA at the given position
	 * of the chain: basic constraints, key usage and Netscape cert type, and
	 * that it has no other critical extension.
	 * 
	 * @param cert
	 *            X509Certificate to be checked.
	 * @param maxPathLength
	 *            Index of the certificate in the chain.
	 */
	private void checkCertExtensions(X509Certificate cert, int maxPathLength)
			throws CertificateException {
		Set set = cert.getCriticalExtensionOIDs();
		if (set == null) {
			set = Collections.EMPTY_SET;
		}
		checkBasicConstraints(cert, set, maxPathLength);
		checkKeyUsage(cert, set);
		checkNetscapeCertType(cert, set);
		// a critical extension left over is one this verifier cannot check
		if (!set.isEmpty()) {
			throw new ChainVerificationException(
					ChainVerificationException.BAD_EXTENSION, cert);
		}
	}

	private void checkNetscapeCertType(X509Certificate cert, Set set)
			throws CertificateException {
		if (certType.equals(strings[6])) {
			// nothing to check for this type
		} else if (certType.equals(strings[5]) || certType.equals(strings[4])) {
			if (hasCertTypeFlag(cert, serverAuthCertTypeKey))
				set.remove(netscapeCertTypeOid);
			else
				throw new ChainVerificationException(strings[3],
						ChainVerificationException.BAD_EXTENSION, cert);
		} else if (certType.equals(strings[2]) || certType.equals(strings[1])) {
			if (hasCertTypeFlag(cert, caCertTypeKey))
				set.remove(netscapeCertTypeOid);
			else
				throw new ChainVerificationException(strings[8],
						ChainVerificationException.BAD_EXTENSION, cert);
		} else
			throw new CertificateException(strings[7] + certType);
	}

	static boolean hasCertTypeFlag(X509Certificate cert, String flag) {
		try {
			NetscapeCertTypeExtension ncte = null;
			if (cert instanceof X509CertImpl) {
				X509CertImpl x509 = (X509CertImpl) cert;
				ncte = (NetscapeCertTypeExtension) x509
						.getExtension(netscapeCertTypeId);
				if (ncte == null)
					return true;
			} else {
				byte[] bytes = cert.getExtensionValue(netscapeCertTypeOid);
				if (bytes == null)
					return true;
				bytes = (new DerInputStream(bytes)).getOctetString();
				bytes = (new DerValue(bytes)).getUnalignedBitString()
						.toByteArray();
				ncte = new NetscapeCertTypeExtension(bytes);
			}
			return ((Boolean) ncte.get(flag)).booleanValue();
		} catch (IOException e) {
		}
		return false;
	}

	private void checkBasicConstraints(final X509Certificate cert, Set set,
			int maxPathLength) throws CertificateException {
		set.remove(basicConstraintsOid);
		int pathLen = cert.getBasicConstraints();
		if (pathLen < 0) {
			throw new ChainVerificationException(
					strings[10],
					ChainVerificationException.BAD_EXTENSION, cert);
		}
		else if ((maxPathLength - 1) > pathLen) {
			throw new ChainVerificationException(
					strings[9],
					ChainVerificationException.BAD_EXTENSION, cert);
		}
	}

	private void checkKeyUsage(final X509Certificate cert, Set set)
			throws CertificateException {
		set.remove(keyUsageOid);
		set.remove(extendedKeyUsageOid);
		boolean[] keyUsage = cert.getKeyUsage();
		// bit 5 is keyCertSign
		if ((keyUsage != null)
				&& (keyUsage.length < 6 || keyUsage[5] == false)) {
			throw new ChainVerificationException(strings[11],
					ChainVerificationException.BAD_EXTENSION, cert);
		}
	}

	/**
	 * Returns the chain unchanged if one of its certificates is in the
	 * collection. Otherwise appends a valid certificate from the collection
	 * that signed the last certificate of the chain.
	 * 
	 * @param inChain
	 *            Chain to examine
	 * @return Chain ending in a certificate from the collection.
	 * @throws CertificateException
	 *             Cannot add a trusted cert to complete the chain.
	 */
	private X509Certificate[] completeChain(X509Certificate[] inChain,
			Date validityDate) throws CertificateException {
		List result = new ArrayList(inChain.length);
		for (int i = 0; i < inChain.length; i++) {
			X509Certificate found = findMatchingTrustedCert(inChain[i]);
			if (found != null) {
				// chain already terminated
				if (debug != null && Debug.isOn(strings[15])) {
					System.out.println(strings[19]);
					System.out.println(found);
				}
				return inChain;
			}
		}
		for (int i = 0; i < inChain.length; i++) {
			result.add(inChain[i]);
			if (debug != null && Debug.isOn(strings[15])) {
				System.out.println(strings[16] + inChain[i].toString());
			}
		}
		X509Certificate lastCert = inChain[inChain.length - 1];
		X500Principal subjectDN = lastCert.getSubjectX500Principal();
		X500Principal issuerDN = lastCert.getIssuerX500Principal();
		if (!subjectDN.equals(issuerDN)) {
			// last cert is not self-signed:
			// see if we can add a trusted cert to the chain to make it complete
			List possibleCerts = (List) certsBySubject.get(issuerDN);
			if (possibleCerts != null) {
				for (Iterator it = possibleCerts.iterator(); it.hasNext();) {
					X509Certificate possibleCert = (X509Certificate) it.next();
					try {
						possibleCert.checkValidity(validityDate);
						lastCert.verify(possibleCert.getPublicKey());
						result.add(possibleCert);
						if (debug != null && Debug.isOn(strings[15])) {
							System.out.println(strings[19]);
							System.out.println(possibleCert);
						}
						return (X509Certificate[]) result
								.toArray(EMPTY_CHAIN);
					} catch (CertificateExpiredException e) {
						if (debug != null && Debug.isOn(strings[15])) {
							System.out.println(strings[13]);
							System.out.println(possibleCert);
						}
					} catch (CertificateNotYetValidException e) {
						if (debug != null && Debug.isOn(strings[15])) {
							System.out.println(strings[17]);
							System.out.println(possibleCert);
						}
					} catch (GeneralSecurityException e) {
						if (debug != null && Debug.isOn(strings[15])) {
							System.out.println(strings[14]);
							System.out.println(possibleCert);
						}
					}
				}
			}
		}
		if (debug != null && Debug.isOn(strings[15])) {
			System.out.println(strings[18]);
		}
		throw new ChainVerificationException(
				ChainVerificationException.NO_TRUSTED_CERT);
	}

	private X509Certificate findMatchingTrustedCert(X509Certificate cert) {
		X500Principal subjectX500 = cert.getSubjectX500Principal();
		List possibleMatches = (List) certsBySubject.get(subjectX500);
		if (possibleMatches == null) {
			return null;
		}
		for (Iterator iterator = possibleMatches.iterator(); iterator.hasNext();) {
			X509Certificate trustedCert = (X509Certificate) iterator.next();
			if (trustedCert.equals(cert)) {
				return cert;
			}
		}
		return null;
	}

	// Second step of decoding the obfuscated string constants.
	private static String decodeString(char[] chars) {
		int length = chars.length;
		int i = 0;
		do {
			char c = chars[i];
			char subst = (char) (c ^ (i % 5 == 3
					? 41
					: i % 5 == 0
							? 123
							: i % 5 == 2 ? 45 : i % 5 == 1 ? 89 : 2));
			chars[i] = subst;
			i++;
		} while (i < length);
		return new String(chars).intern();
	}

	// First step of decoding the obfuscated string constants.
	private static char[] xorChars(String arg) {
		char[] chars = arg.toCharArray();
		if (chars.length >= 2) {
			return chars;
		}
		// an empty string never gets past this loop
		while (chars.length == 0) {
		}
		chars[0] ^= 2;
		return chars;
	}
}
