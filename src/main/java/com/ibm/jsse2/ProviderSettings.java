/*
 * Read on every call, so tests can switch providers by setting the property; only true, in any
 * case, turns it on.
 */
package com.ibm.jsse2;

/**
 * Provider settings. When the system property com.ibm.jsse2.useNamedProvider
 * is true, the algorithms are asked of the provider that the callers name
 * instead of the first provider that has them.
 */
final class ProviderSettings {

    private ProviderSettings() {
    }

    static boolean useNamedProvider() {
        return Boolean.getBoolean("com.ibm.jsse2.useNamedProvider");
    }
}
