/*
 * Checks the cipher suite registry: lookup by name and by two-byte code, the enabled list and its
 * priority order, and refusal of names that are unknown or not enabled. It also checks the
 * per-version AES rule and the smaller list produced under the strict export checks.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

class CipherSuiteTest implements CipherConstants {

    @Test
    void looksSuitesUpByNameAndCode() {
        CipherSuite suite = CipherSuite.forName("SSL_RSA_WITH_AES_128_CBC_SHA");
        // The TLS_ and SSL_ spellings of a name give the same object.
        assertSame(suite, CipherSuite.forName("TLS_RSA_WITH_AES_128_CBC_SHA"));
        assertSame(suite, CipherSuite.forCode(0x00, 0x2F));
        // The two code bytes combine high then low, so 0x00 and 0x2F give 0x002F.
        assertEquals(0x002F, suite.code);
        assertSame(K_RSA, suite.keyExchange);
        assertSame(B_AES_128, suite.bulkCipher);
        assertSame(M_SHA, suite.macAlgorithm);
        assertSame(M_MD5, CipherSuite.forName("SSL_RSA_WITH_RC4_128_MD5").macAlgorithm);
        // An unknown code still yields a suite, named from its bytes in lowercase hex and not
        // enabled, rather than null.
        assertEquals("Unknown 0x12:0xab", CipherSuite.forCode(0x12, 0xAB).name);
        assertFalse(CipherSuite.forCode(0x12, 0xAB).enabled);
    }

    @Test
    void listsOnlyEnabledSuitesByPriority() {
        // Sorted on a copy, so the collection returned by all is left as it is.
        List suites = new ArrayList(CipherSuite.all());
        Collections.sort(suites);
        assertEquals("SSL_RSA_WITH_RC4_128_MD5", suites.get(0).toString());
        for (int i = 0; i < suites.size(); i++) {
            CipherSuite suite = (CipherSuite) suites.get(i);
            assertTrue(suite.enabled);
            // Priorities never rise along the sorted list, so the natural order puts the highest
            // priority first.
            assertTrue(i == 0 || ((CipherSuite) suites.get(i - 1)).priority >= suite.priority);
        }
        assertTrue(suites.contains(CipherSuite.forName("SSL_DHE_DSS_WITH_RC4_128_SHA")));
        assertFalse(suites.contains(CipherSuite.NULL_SUITE));
        assertFalse(suites.contains(CipherSuite.forCode(0x00, 0x34)));
    }

    @Test
    void refusesNullUnknownAndDisabledNames() {
        assertThrows(IllegalArgumentException.class, () -> CipherSuite.forName(null));
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> CipherSuite.forName("TLS_RSA_WITH_NOTHING"));
        // The message shows the name with its TLS_ prefix turned into SSL_.
        assertEquals("Unsupported cipher suite SSL_RSA_WITH_NOTHING", e.getMessage());
        assertThrows(IllegalArgumentException.class,
                () -> CipherSuite.forName("SSL_DH_anon_WITH_AES_128_CBC_SHA"));
        assertThrows(IllegalArgumentException.class,
                () -> CipherSuite.forName("SSL_KRB5_WITH_RC4_128_SHA"));
    }

    @Test
    void allowsAesOnlyFromTls10() {
        CipherSuite aes = CipherSuite.forName("SSL_DHE_RSA_WITH_AES_256_CBC_SHA");
        CipherSuite rc4 = CipherSuite.forName("SSL_RSA_WITH_RC4_128_SHA");
        assertTrue(aes.isUsable());
        assertTrue(rc4.isUsable());
        assertTrue(aes.isAllowed(ProtocolVersion.TLS10));
        // AES needs at least THRESHOLD, which is TLS 1.0, so it is refused under SSL 3.0, where
        // RC4 is still allowed.
        assertFalse(aes.isAllowed(ProtocolVersion.SSL30));
        assertTrue(rc4.isAllowed(ProtocolVersion.SSL30));
        assertFalse(CipherSuite.forCode(0x00, 0x08).isUsable());
    }

    @Test
    void strictExportChecksKeepOnlyCountrySupportedSuites() throws Exception {
        URL classes = CipherSuite.class.getProtectionDomain().getCodeSource().getLocation();
        System.setProperty("com.ibm.jsse2.diagnostics", "true");
        // A separate loader, whose parent is the platform loader, loads a second copy of
        // CipherSuite from the same classes, so it shares no package classes with the test's own
        // copy.
        try (URLClassLoader loader = new URLClassLoader(new URL[] {classes},
                ClassLoader.getPlatformClassLoader())) {
            // Passing true initialises that copy now, while the diagnostics property is set.
            Method all = Class.forName(CipherSuite.class.getName(), true, loader)
                    .getDeclaredMethod("all");
            all.setAccessible(true);
            Collection names = new ArrayList();
            // The suites belong to the other loader's class and cannot be cast to this
            // CipherSuite, so only toString is used.
            for (Object suite : (Collection) all.invoke(null)) {
                names.add(suite.toString());
            }
            assertTrue(names.contains("SSL_RSA_WITH_AES_128_CBC_SHA"));
            assertTrue(names.contains("SSL_RSA_WITH_3DES_EDE_CBC_SHA"));
            assertFalse(names.contains("SSL_RSA_WITH_RC4_128_MD5"));
            // The strict checks keep exactly ten suites, with AES and 3DES among them but not
            // RC4_128_MD5.
            assertEquals(10, names.size());
        } finally {
            System.clearProperty("com.ibm.jsse2.diagnostics");
        }
        // The test's own copy, made without the property, still lists more than ten.
        assertTrue(CipherSuite.all().size() > 10);
    }
}
