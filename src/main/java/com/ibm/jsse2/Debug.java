/*
 * Decides debug output from javax.net.debug, which is read again on every call, so a change to the
 * property takes effect at the next check.
 */
package com.ibm.jsse2;

import java.util.Arrays;
import java.util.List;

/**
 * Debug output, switched on by the system property javax.net.debug, which
 * names components and options, or "all".
 */
public final class Debug {

    private Debug() {
    }

    public static Debug getInstance(String component) {
        // Returns null when the component is off, so callers must check for null before use.
        return isOn(component) ? new Debug() : null;
    }

    public static boolean isOn(String option) {
        String property = System.getProperty("javax.net.debug");
        if (property == null) {
            return false;
        }
        // Lowercases and splits on whitespace, commas and colons: "SSL,handshake:verbose" gives
        // ssl, handshake and verbose.
        List names = Arrays.asList(property.toLowerCase().split("[\\s,:]+"));
        return names.contains("all") || names.contains(option.toLowerCase());
    }
}
