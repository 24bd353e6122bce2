/*
 * Forwards hex decoding and decryption to the shared library's EncryptionUtils, so callers in the
 * app deal only with the app's own EncryptionException.
 */
package com.lorvalor.util;

import com.lorvalor.rainbow.util.EncryptionException;

/** The app's entry to the shared encryption helpers. */
public final class EncryptionUtils {
    private EncryptionUtils() {}

    public static byte[] hexStringToByteArray(String hex) {
        return com.evrerel.android.commons.util.EncryptionUtils.hexStringToByteArray(hex);
    }

    public static byte[] decrypt(byte[] key, byte[] data) throws EncryptionException {
        try {
            return com.evrerel.android.commons.util.EncryptionUtils.decrypt(key, data);
        } catch (com.evrerel.android.commons.exceptions.EncryptionException e) {
            // Rethrows the library's exception inside the app's exception type, passing the
            // original in.
            throw new EncryptionException(e);
        }
    }
}
