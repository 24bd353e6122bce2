/*
 * Turns Base64 text back into plain text by AES decryption under a PBKDF2-derived key. decrypt
 * calls generateKey each time, and the key always comes out the same because the password, salt,
 * iterations and length are fixed. Failures reach the caller as checked exceptions.
 */
package com.lorvalor.android.paywall.util;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public final class EncryptUtil {

    /**
     * Decrypt String.
     *
     * @param encrypted the encrypted String
     * @return the decrypted String
     */
    public static String decrypt(String encrypted) throws InvalidKeySpecException, NoSuchAlgorithmException,
            NoSuchPaddingException, InvalidKeyException, Base64DecoderException, BadPaddingException,
            IllegalBlockSizeException {
        Key key = generateKey();
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, key);
        // Input must be Base64 text, and it is decoded before any cipher work.
        byte[] encryptedBytes = Base64.decode(encrypted);
        byte[] decryptedBytes = cipher.doFinal(encryptedBytes);
        // The bytes become a String in the platform default charset.
        return new String(decryptedBytes);
    }

    /**
     * Generate the AES key.
     *
     * @return AES key
     */
    public static Key generateKey() throws NoSuchAlgorithmException, InvalidKeySpecException {
        // 128 iterations and a 256-bit length give a 32-byte key, the AES-256 key size.
        PBEKeySpec keySpec = new PBEKeySpec("PAYWALL_KEY_PLACEHOLDER".toCharArray(),
                "PAYWALL_KEY_PLACEHOLDER".getBytes(), 128, 256);
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        SecretKey secretKey = keyFactory.generateSecret(keySpec);
        return new SecretKeySpec(secretKey.getEncoded(), "AES");
    }
}
