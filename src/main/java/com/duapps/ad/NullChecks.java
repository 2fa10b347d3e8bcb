/*
 * Throws a NullPointerException with no message when the value is null.
 */
package com.duapps.ad;

/**
 * Argument checks.
 */
public final class NullChecks {
    private NullChecks() {
    }

    public static void checkNotNull(Object value) {
        if (value == null) {
            throw new NullPointerException();
        }
    }
}
