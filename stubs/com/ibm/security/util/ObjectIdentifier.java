/*
 * Stand-in for the outside class com.ibm.security.util.ObjectIdentifier, which
 * no registry serves: an object identifier in its dotted form.
 */
package com.ibm.security.util;

/**
 * Without equals, hashCode or toString, two identifiers with the same dotted form are not equal
 * here, unlike the library class, which compares them by value.
 */
public final class ObjectIdentifier {

    private final String oid;

    public ObjectIdentifier(String oid) {
        this.oid = oid;
    }
}
