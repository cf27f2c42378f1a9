package com.ibm.jsse2;

import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

final class CipherSuite implements Comparable, CipherConstants {
    private static final boolean strictExportChecks;

    static final int MAJOR_VERSION = 1;

    static final int PRIORITY_LIMIT = 300;

    static final boolean SUPPORTED_BY_DEFAULT = false;

    private static final Map suitesByCode = new HashMap();
    private static final Map suitesByName = new HashMap();

    final String name;
    final int code;
    final int priority;
    final KeyExchange keyExchange;
    final BulkCipher bulkCipher;
    final MacAlgorithm macAlgorithm;
    final boolean exportable;
    final boolean enabled;

    static final CipherSuite NULL_SUITE;

    static final CipherSuite EMPTY_RENEGOTIATION_SUITE;

    private static String[] messages = new String[14];

    static {
        messages[0] = xorString(xorChars("DAXkt\rA"));
        messages[1] = xorString(xorChars(",\u0014Ffp\u000b\u0000Bo9\u000b\u0008Fb|\u001aAE\u007fp\u001c\u0004\u0016iv\u000c\u0004\u0016"));
        messages[2] = xorString(xorChars("=\u000f]dv\u001f\u000f\u0016:a"));
        messages[3] = xorString(xorChars("RQN"));
        messages[4] = xorString(xorChars("72~K"));
        messages[5] = xorString(xorChars("72uYO"));
        messages[6] = xorString(xorChars("7,r?"));
        messages[7] = xorString(xorChars("7/cFU"));
        messages[8] = xorString(xorChars("&\u000e\u0016GX+AWf~\u0007\u0013_~q\u0005A]dv\u001f\u000f\u0016lv\u001aAUci\u0000\u0004D*j\u001d\u0008Bo9"));
        messages[9] = xorString(xorChars("+\u0008Fb|\u001aAE\u007fp\u001c\u0004\u0016dx\u0005\u0004\u0016gl\u001b\u0015\u0016dv\u001cATo9\u0006\u0014Zf"));
        messages[10] = xorString(xorChars(";2z"));
        messages[11] = xorString(xorChars("DAYx9\u000c\u0008Ek{\u0004\u0004R*{\u0011ABb|H\u0012Bxp\u000b\u0015\u0016oa\u0018\u000eD~9\u000b\u0009Sir\u001b"));
        messages[12] = xorString(xorChars("<-eU"));
        messages[13] = xorString(xorChars("=\u000fE\u007fi\u0018\u000eD~|\u000cAUci\u0000\u0004D*j\u001d\u0008Bo9"));
    }

    static {
        strictExportChecks = Diagnostics.isEnabled();

        registerSuite(xorString(xorChars(";2zUW=-zUN!5~UW=-zUW=-z")), 0x0000, 1, K_NULL, B_NULL, false, false);
        registerSuite(xorString(xorChars("<-eU\\%1bSF:$xO^'5\u007fKM!.xUP&'yUJ+2`")), 0x00FF, 2, K_NULL, B_NULL, false, false);
        registerSuite(xorString(xorChars(";2zUK; i]P<)iXZ\\>\u00078!7,r?")), 0x0004, 950, K_RSA, B_RC4_128, true, false);
        registerSuite(xorString(xorChars(";2zUK; i]P<)iXZ\\>\u00078!72~K")), 0x0005, 940, K_RSA, B_RC4_128, true, false);
        registerSuite(xorString(xorChars(";2zUK; i]P<)iK\\;>\u00078!7\"tIF;)w")), 0x002F, 830, K_RSA, B_AES_128, true, true);
        registerSuite(xorString(xorChars(";2zUK; i]P<)iK\\;>\u0004?/7\"tIF;)w")), 0x0035, 828, K_RSA, B_AES_256, true, true);
        registerSuite(xorString(xorChars(";2zU] $iXJ)>aCM >wOJ7P\u00042F+#uUJ  ")), 0x0033, 825, K_DHE_RSA, B_AES_128, true, true);
        registerSuite(xorString(xorChars(";2zU] $iXJ)>aCM >wOJ7S\u0003<F+#uUJ  ")), 0x0039, 823, K_DHE_RSA, B_AES_256, true, true);
        registerSuite(xorString(xorChars(";2zU] $iNJ;>aCM >wOJ7P\u00042F+#uUJ  ")), 0x0032, 820, K_DHE_DSS, B_AES_128, true, true);
        registerSuite(xorString(xorChars(";2zU] $iNJ;>aCM >wOJ7S\u0003<F+#uUJ  ")), 0x0038, 818, K_DHE_DSS, B_AES_256, true, true);
        registerSuite(xorString(xorChars(";2zUK; i]P<)i9]-2iO]->uHZ72~K")), 0x000A, 650, K_RSA, B_3DES, true, true);
        registerSuite(xorString(xorChars(";2zUK; iLP82i]P<)i9]-2iO]->uHZ72~K")), 0xFEFF, 645, K_RSA, B_3DES, true, true);
        registerSuite(xorString(xorChars(";2zU] $iXJ)>aCM >\u0005N\\;>sN\\7\"tIF;)w")), 0x0016, 640, K_DHE_RSA, B_3DES, true, true);
        registerSuite(xorString(xorChars(";2zU] $iNJ;>aCM >\u0005N\\;>sN\\7\"tIF;)w")), 0x0013, 630, K_DHE_DSS, B_3DES, true, true);
        registerSuite(xorString(xorChars(";2zU] $iNJ;>aCM >dI-7P\u00042F;)w")), 0x0066, 600, K_DHE_DSS, B_RC4_128, true, false);
        registerSuite(xorString(xorChars(";2zUK; i]P<)iN\\;>uHZ72~K")), 0x0009, 550, K_RSA, B_DES, true, false);
        registerSuite(xorString(xorChars(";2zUK; iLP82i]P<)iN\\;>uHZ72~K")), 0xFEFE, 545, K_RSA, B_DES, true, false);
        registerSuite(xorString(xorChars(";2zU] $iXJ)>aCM >rOJ7\"tIF;)w")), 0x0015, 540, K_DHE_RSA, B_DES, true, false);
        registerSuite(xorString(xorChars(";2zU] $iNJ;>aCM >rOJ7\"tIF;)w")), 0x0012, 530, K_DHE_DSS, B_DES, true, false);
        registerSuite(xorString(xorChars(";2zUK; iOA8.d^F?(bBF:\"\u0002U-X>{N,")), 0x0003, 350, K_RSA_EXPORT, B_RC4_40, true, false);
        registerSuite(xorString(xorChars(";2zUK; iOA8.d^F?(bBF,$e>)7\"tIF;)w")), 0x0008, 340, K_RSA_EXPORT, B_DES_40, true, false);
        registerSuite(xorString(xorChars(";2zUK; iOA8.d^F?(bBF:\"\u0004UZ*\"i>)7,r?")), 0x0006, 337, K_RSA_EXPORT, B_RC2_40, true, false);
        registerSuite(xorString(xorChars(";2zU] $iXJ)>sRI'3bUN!5~U]-2\u0002:F+#uUJ  ")), 0x0014, 335, K_DHE_RSA, B_DES_40, true, false);
        registerSuite(xorString(xorChars(";2zU] $iNJ;>sRI'3bUN!5~U]-2\u0002:F+#uUJ  ")), 0x0011, 330, K_DHE_DSS, B_DES_40, true, false);
        registerSuite(xorString(xorChars(";2zUR:#\u0003UN!5~UK+Ui;+P>eBX")), 0x0020, 100, K_KRB5, B_RC4_128, true, false);
        registerSuite(xorString(xorChars(";2zUR:#\u0003UN!5~UK+Ui;+P>{N,")), 0x0024,  90, K_KRB5, B_RC4_128, true, false);
        registerSuite(xorString(xorChars(";2zUR:#\u0003UN!5~U*,$eU\\,$iI[+>eBX")), 0x001F,  80, K_KRB5, B_3DES, true, false);
        registerSuite(xorString(xorChars(";2zUR:#\u0003UN!5~U*,$eU\\,$iI[+>{N,")), 0x0023,  75, K_KRB5, B_3DES, true, false);
        registerSuite(xorString(xorChars(";2zUR:#\u0003UN!5~U]-2iI[+>eBX")), 0x001E,  70, K_KRB5, B_DES, true, false);
        registerSuite(xorString(xorChars(";2zUR:#\u0003UN!5~U]-2iI[+>{N,")), 0x0022,  65, K_KRB5, B_DES, true, false);
        registerSuite(xorString(xorChars(";2zUR:#\u0003U\\01yXM76\u007f^Q73u>F\\QiYQ)")), 0x0028,  60, K_KRB5_EXPORT, B_RC4_40, true, false);
        registerSuite(xorString(xorChars(";2zUR:#\u0003U\\01yXM76\u007f^Q73u>F\\QiG]]")), 0x002B,  50, K_KRB5_EXPORT, B_RC4_40, true, false);
        registerSuite(xorString(xorChars(";2zUR:#\u0003U\\01yXM76\u007f^Q7%sYF+#uU-X>eBX")), 0x0026,  40, K_KRB5_EXPORT, B_DES_40, true, false);
        registerSuite(xorString(xorChars(";2zUR:#\u0003U\\01yXM76\u007f^Q7%sYF+#uU-X>{N,")), 0x0029,  30, K_KRB5_EXPORT, B_DES_40, true, false);
        registerSuite(xorString(xorChars(";2zUK; i]P<)iDL$-iG]]")), 0x0001, 250, K_RSA, B_NULL, true, false);
        registerSuite(xorString(xorChars(";2zUK; i]P<)iDL$-iYQ)")), 0x0002, 240, K_RSA, B_NULL, true, false);
        registerSuite(xorString(xorChars(";2zU] >Wdv\u0006>aCM >wOJ7P\u00042F+#uUJ  ")), 0x0034, 190, K_DH_ANON, B_AES_128, true, true);
        registerSuite(xorString(xorChars(";2zU] >Wdv\u0006>aCM >wOJ7S\u0003<F+#uUJ  ")), 0x003A, 185, K_DH_ANON, B_AES_256, true, true);
        registerSuite(xorString(xorChars(";2zU] >Wdv\u0006>aCM >dI-7P\u00042F%%\u0003")), 0x0018, 182, K_DH_ANON, B_RC4_128, true, false);
        registerSuite(xorString(xorChars(";2zU] >Wdv\u0006>aCM >\u0005N\\;>sN\\7\"tIF;)w")), 0x001B, 180, K_DH_ANON, B_3DES, true, true);
        registerSuite(xorString(xorChars(";2zU] >Wdv\u0006>aCM >rOJ7\"tIF;)w")), 0x001A, 150, K_DH_ANON, B_DES, true, false);
        registerSuite(xorString(xorChars(";2zU] >Wdv\u0006>sRI'3bUN!5~UK+Ui>)7,r?")), 0x0017, 130, K_DH_ANON, B_RC4_40, true, false);
        registerSuite(xorString(xorChars(";2zU] >Wdv\u0006>sRI'3bUN!5~U]-2\u0002:F+#uUJ  ")), 0x0019, 120, K_DH_ANON, B_DES_40, true, false);

        // Known codes without a supported algorithm
        registerCode(xorString(xorChars(";2zUK; i]P<)iC]- iI[+>eBX")), 0x0007);
        registerCode(xorString(xorChars(";2zU] >rYJ7$nZV:5i]P<)iN\\;U\u0006UZ*\"iYQ)")), 0x000B);
        registerCode(xorString(xorChars(";2zU] >rYJ76\u007f^Q7%sYF+#uUJ  ")), 0x000C);
        registerCode(xorString(xorChars(";2zU] >rYJ76\u007f^Q7RrOJ7$rOF+#uUJ  ")), 0x000D);
        registerCode(xorString(xorChars(";2zU] >dYX7$nZV:5i]P<)iN\\;U\u0006UZ*\"iYQ)")), 0x000E);
        registerCode(xorString(xorChars(";2zU] >dYX76\u007f^Q7%sYF+#uUJ  ")), 0x000F);
        registerCode(xorString(xorChars(";2zU] >dYX76\u007f^Q7RrOJ7$rOF+#uUJ  ")), 0x0010);
        registerCode(xorString(xorChars(";2zU_'3bOC2 iNT;>aCM >x_U$>eBX")), 0x001C);
        registerCode(xorString(xorChars(";2zU_'3bOC2 iNT;>aCM >pEK<$lPX7\"tIF;)w")), 0x001D);
        registerCode(xorString(xorChars(";2zUK; iOA8.d^(XS\u0002UN!5~U]-2iI[+>eBX")), 0x0062);
        registerCode(xorString(xorChars(";2zU] $iNJ;>sRI'3b;)ZUi]P<)iN\\;>uHZ72~K")), 0x0063);
        registerCode(xorString(xorChars(";2zUK; iOA8.d^(XS\u0002UN!5~UK+Ui?/72~K")), 0x0064);
        registerCode(xorString(xorChars(";2zU] $iNJ;>sRI'3b;)ZUi]P<)iXZ\\>\u0003<F;)w")), 0x0065);
        registerCode(xorString(xorChars("&$bYZ)1sUK; iLP82i]P<)i9]-2iO]->uHZ72~K")), 0xFFE0);
        registerCode(xorString(xorChars("&$bYZ)1sUK; iLP82i]P<)iN\\;>uHZ72~K")), 0xFFE1);

        registerCode(xorString(xorChars(";2zUR:#\u0003UN!5~UP,$wUZ*\"iYQ)")), 0x0021);
        registerCode(xorString(xorChars(";2zUR:#\u0003UN!5~UP,$wUZ*\"iG]]")), 0x0025);
        registerCode(xorString(xorChars(";2zUR:#\u0003U\\01yXM76\u007f^Q73u8F+#uU-X>eBX")), 0x0027);
        registerCode(xorString(xorChars(";2zUR:#\u0003U\\01yXM76\u007f^Q73u8F+#uU-X>{N,")), 0x002A);

        NULL_SUITE = forCode(0x00, 0x00);

        EMPTY_RENEGOTIATION_SUITE = forCode(0x00, 0xff);
    }

    private CipherSuite(String givenName, int givenCode,
            int givenPriority, KeyExchange givenKeyExchange,
            BulkCipher givenBulkCipher,
            boolean supportedByProduct, boolean supportedByCountry) {

        name = givenName;
        code = givenCode;
        priority = givenPriority;
        keyExchange = givenKeyExchange;
        bulkCipher = givenBulkCipher;
        exportable = bulkCipher.exportable;

        if (name.endsWith(messages[6])) {
            macAlgorithm = M_MD5;
        } else if (name.endsWith(messages[4])) {
            macAlgorithm = M_SHA;
        } else if (name.endsWith(messages[7])) {
            macAlgorithm = M_NULL;
        } else if (name.endsWith(messages[5])) {
            macAlgorithm = M_NULL;
        } else {
            throw new IllegalArgumentException(messages[8] + name);
        }

        boolean isEnabled = supportedByProduct;
        isEnabled &= keyExchange.needsCertificate;
        isEnabled &= bulkCipher.probeable;
        if (strictExportChecks) {
            isEnabled &= supportedByCountry;
        }
        enabled = isEnabled;
    }

    private CipherSuite(String name, int code) {
        this.name = name;
        this.code = code;
        enabled = false;
        priority = 0;
        keyExchange = null;
        bulkCipher = null;
        macAlgorithm = null;
        exportable = false;
    }

    boolean isUsable() {
        return enabled && bulkCipher.isAvailable();
    }

    boolean isAllowed(ProtocolVersion version) {
        if (version.rank >= ProtocolVersion.THRESHOLD.rank) {
            return true;
        }
        if(bulkCipher == B_AES_128 || bulkCipher == B_AES_256){
            return false;
        }
        return true;
    }

    /**
     * Orders suites by descending priority.
     */
    public int compareTo(Object o) {
        CipherSuite that = (CipherSuite) o;
        return that.priority - this.priority;
    }

    public String toString() {
        return name;
    }

    static CipherSuite forName(String name) {
        if (name == null) throw new IllegalArgumentException(messages[9]);
        if (name.startsWith(messages[12])) {
            name = messages[10] + name.substring(3);
        }
        CipherSuite result = (CipherSuite) suitesByName.get(name);
        if (result == null || result.enabled == false) {
            throw new IllegalArgumentException(messages[13]
                + name + ((Diagnostics.isEnabled()) ? messages[11] :""));
        }
        return result;
    }

    static CipherSuite forCode(int v0, int v1) {
        int i0 = v0 & 0xFF;  // Mask byte 0
        int i1 = v1 & 0xFF;  // Mask byte 1
        int code = (i0 << 8) | i1;
        CipherSuite result = (CipherSuite) suitesByCode.get(code);
        if (result == null) {
            // Holders for the String representation of the bytes
            String s0 = Integer.toString(i0, 16);
            String s1 = Integer.toString(i1, 16);
            result = new CipherSuite(messages[2] + s0 + messages[3] + s1, code);
        }

        return result;
    }

    static Collection all() {
        return suitesByName.values();
    }

    private static void registerSuite(String name, int code,
            int priority, KeyExchange keyExchange,
            BulkCipher cipher, boolean supportedByProduct, boolean supportedByCountry) {

        CipherSuite result = new CipherSuite(name, code,
                priority, keyExchange, cipher, supportedByProduct, supportedByCountry);

        if (suitesByCode.put(code, result) != null) {
            throw new RuntimeException(messages[1] + code + messages[0] + name);
        }

        if (result.enabled) {
            if (suitesByName.put(name, result) != null) {
                throw new RuntimeException(messages[1] + code + messages[0] + name);
            }
        }
    }

    private static void registerCode(String name, int code) {

        CipherSuite result = new CipherSuite(name, code);

        if (suitesByCode.put(code, result) != null) {
            throw new RuntimeException(messages[1] + code + messages[0] + name);
        }
    }

    static final class BulkCipher {
        private static final Map availabilityCache;

        final String name;
        final boolean probeable;
        final int keyLength;
        final int keyBlockLength;
        final int ivLength;
        final boolean exportable;

        private static String probeMessage;

        static {
            probeMessage = decodeString("".toCharArray());
            availabilityCache = new HashMap(8);
        }

        /**
         * Constructs a BulkCipher which is not exportable
         */
        BulkCipher(String name, int keyLength, int ivLength,
                boolean probeable) {
            this.name = name;
            this.keyLength = keyLength;
            this.ivLength = ivLength;
            this.probeable = probeable;
            keyBlockLength = keyLength;
            this.exportable = false;
        }

        /**
         * Constructs a BulkCipher which is exportable
         */
        BulkCipher(String name, int keyExportLength, int fullKeyLength,
                int ivLength, boolean probeable) {
            this.name = name;
            this.keyLength = keyExportLength;
            this.ivLength = ivLength;
            this.probeable = probeable;
            keyBlockLength = fullKeyLength;
            this.exportable = true;
        }

        CipherEngine newCipher(ProtocolVersion requestedVersion,
                byte[] key, byte[] iv, boolean encrypting)
        throws NoSuchAlgorithmException {
            return CipherEngine.create(requestedVersion, this,
                    key, iv, encrypting);
        }

        boolean isAvailable() {
            if (probeable == false) {
                return false;
            }

            if (this == B_AES_256) {
                return probeAvailable(this);
            }
            return true;
        }

        synchronized static void ensureLoaded() {
        }

        // Tries to create the cipher once and caches whether that worked.
        private synchronized static boolean probeAvailable(
                BulkCipher cipher) {
            Boolean flag = (Boolean) availabilityCache.get(cipher);
            CipherEngine tmp = null;
            if (flag == null) {
                try {
                    byte[] key = new byte[cipher.keyBlockLength];
                    byte[] iv = new byte[cipher.ivLength];
                    tmp = cipher.newCipher(
                            ProtocolVersion.DEFAULT,
                            key, iv, true);
                    flag = Boolean.TRUE;
                } catch (NoSuchAlgorithmException ex) {
                    flag = Boolean.FALSE;
                }
                availabilityCache.put(cipher, flag);
                if (tmp != null) {
                    tmp.doFinal(probeMessage.getBytes());
                }
            }
            return flag.booleanValue();
        }

        private static String decodeString(char[] chars) {
            for (int index = 0; index < chars.length; index++) {
                int key;
                switch (index % 5) {
                    case 0:
                        key = 0x7b;
                        break;
                    case 1:
                        key = 0x15;
                        break;
                    case 2:
                        key = 0x2d;
                        break;
                    case 3:
                        key = 0x7b;
                        break;
                    default:
                        key = 0x6b;
                        break;
                }
                chars[index] = (char) (chars[index] ^ key);
            }
            return new String(chars).intern();
        }

        public String toString() {
            return name;
        }
    }

    static final class MacAlgorithm {
        final String name;
        final int digestLength;

        MacAlgorithm(String name, int digestLength) {
            this.name = name;
            this.digestLength = digestLength;
        }

        SslMac newMac(ProtocolVersion requestedVersion,
                byte[] macSecret) throws NoSuchAlgorithmException {
            return new SslMac(this, requestedVersion, macSecret);
        }

        public String toString() {
            return name;
        }
    }

    static final class KeyExchange {
        final String name;
        final boolean needsCertificate;

        KeyExchange(String name, boolean needsCertificate) {
            this.name = name;
            this.needsCertificate = needsCertificate;
        }

        public String toString() {
            return name;
        }
    }

    private static char[] xorChars(String text) {
        char[] chars = text.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 0x19;
        }
        return chars;
    }

    private static String xorString(char[] chars) {
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 0x68;
                    break;
                case 1:
                    key = 0x61;
                    break;
                case 2:
                    key = 0x36;
                    break;
                case 3:
                    key = 0x0a;
                    break;
                default:
                    key = 0x19;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }
}
