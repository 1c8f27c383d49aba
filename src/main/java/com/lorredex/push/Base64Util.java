package com.lorredex.push;

import android.util.Base64;

/**
 * Base64 for stored values, with the flags of {@link Base64} (e.g. {@link Base64#NO_WRAP},
 * {@link Base64#DEFAULT}); the platform coder does the work, so stored values keep their exact
 * form.
 */
final class Base64Util {
    private Base64Util() {
    }

    /**
     * Decode a value with flags compatible with the ones it was encoded with, e.g. NO_WRAP on
     * both.
     */
    static byte[] encode(byte[] input, int flags) {
        return Base64.encode(input, flags);
    }

    static byte[] decode(String input, int flags) {
        // Input that is not Base64 throws IllegalArgumentException.
        return Base64.decode(input, flags);
    }
}
