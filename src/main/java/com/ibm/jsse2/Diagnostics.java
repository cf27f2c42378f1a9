/*
 * Reads its switch afresh on each call; only the value true, in any case, turns it on.
 */
package com.ibm.jsse2;

/**
 * Diagnostics mode, which applies the strict export checks. Off unless the
 * system property com.ibm.jsse2.diagnostics is true.
 */
final class Diagnostics {

    private Diagnostics() {
    }

    static boolean isEnabled() {
        return Boolean.getBoolean("com.ibm.jsse2.diagnostics");
    }
}
