/*
 * Checked exception, with or without a message, that decrypt declares for its Base64 step.
 */
package com.lorvalor.android.paywall.util;

public final class Base64DecoderException extends Exception {

    public Base64DecoderException() {
    }

    public Base64DecoderException(String message) {
        super(message);
    }
}
