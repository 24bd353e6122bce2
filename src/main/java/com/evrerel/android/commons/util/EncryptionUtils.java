package com.evrerel.android.commons.util;

import com.evrerel.android.commons.exceptions.EncryptionException;

/** Hex helpers and the decryption entry point for values the app keeps encrypted. */
public final class EncryptionUtils {
    private EncryptionUtils() {}

    public static byte[] hexStringToByteArray(String hex) {
        int len = hex.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i + 1 < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4) + Character.digit(hex.charAt(i + 1), 16));
        }
        return data;
    }

    /** No cipher is shipped in this build, so every encrypted value stays unavailable. */
    public static byte[] decrypt(byte[] secret, byte[] data) throws EncryptionException {
        throw new EncryptionException("decryption is not available in this build", new UnsupportedOperationException());
    }
}
