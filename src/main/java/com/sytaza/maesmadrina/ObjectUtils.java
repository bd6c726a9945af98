/*
 * Null-tolerant equality check, used where either compared value may be null.
 */
package com.sytaza.maesmadrina;

final class ObjectUtils {
    private ObjectUtils() {
    }

    /**
     * True when both are null or a equals b.
     */
    static boolean areEqual(Object a, Object b) {
        return a == b || a != null && a.equals(b);
    }
}
