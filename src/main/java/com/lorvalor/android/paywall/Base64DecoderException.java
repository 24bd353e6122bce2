package com.lorvalor.android.paywall;

/**
 * Thrown when the Base64 decoding fails.
 */
public class Base64DecoderException extends Exception {
    public Base64DecoderException() {
    }

    /**
     * The message is passed unchanged to Exception.
     */
    public Base64DecoderException(String s) {
        super(s);
    }
}
