package com.evrerel.android.commons.exceptions;

/** Thrown when protected data cannot be decrypted. */
public class EncryptionException extends Exception {
    public EncryptionException(String message, Throwable cause) {
        super(message, cause);
    }
}
