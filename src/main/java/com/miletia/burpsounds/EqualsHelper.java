/*
 * A helper with no state that compares two values without failing on null.
 */
package com.miletia.burpsounds;

/**
 * Null-safe comparison of two values.
 */
final class EqualsHelper {

    private EqualsHelper() {
    }

    /**
     * True when both are null or a.equals(b).
     */
    static boolean areEqual(Object a, Object b) {
        return (a == null) ? (b == null) : a.equals(b);
    }
}
