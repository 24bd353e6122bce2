/*
 * Wraps java.util.Base64's standard encoder and decoder. decode turns the IllegalArgumentException
 * raised for malformed input into a checked Base64DecoderException that keeps the message.
 */
package com.lorvalor.android.paywall.util;

/** Base64 (standard alphabet) for the paywall's stored values. */
public final class Base64 {
    private Base64() {
    }

    public static String encode(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }

    public static byte[] decode(String s) throws Base64DecoderException {
        try {
            return java.util.Base64.getDecoder().decode(s);
        } catch (IllegalArgumentException e) {
            throw new Base64DecoderException(e.getMessage());
        }
    }
}
