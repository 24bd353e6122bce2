/*
 * Base for reading one model type from a database cursor, with helpers that return null for
 * missing or NULL columns and decrypt stored text through EncryptUtil. Matching static encrypt
 * methods produce base64 AES text for writing such columns.
 */
package com.lorvalor.android.paywall.newdata.delegate;

import android.database.Cursor;

import com.lorvalor.android.paywall.util.Base64;
import com.lorvalor.android.paywall.util.Base64DecoderException;
import com.lorvalor.android.paywall.util.EncryptUtil;

import java.security.GeneralSecurityException;
import java.util.List;

import javax.crypto.Cipher;

/** Reads one model type from a cursor; the paywall's columns are stored encrypted (EncryptUtil). */
public abstract class CursorDelegate<T> {
    protected static final String TAG = "CursorDelegate";
    /**
     * Not closed here; the caller that supplied the cursor keeps ownership.
     */
    protected final Cursor cursor;

    public CursorDelegate(Cursor cursor) {
        this.cursor = cursor;
    }

    public abstract T getObject();

    public abstract List<T> getObjectList();

    protected String getString(String column) {
        int index = cursor.getColumnIndex(column);
        // getColumnIndex returns -1 for an unknown column, so a missing column and an SQL NULL
        // both give null.
        return index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
    }

    protected String getStringDecrypt(String column) throws GeneralSecurityException, Base64DecoderException {
        String value = getString(column);
        // Null passes through without decrypting.
        return value == null ? null : EncryptUtil.decrypt(value);
    }

    protected Long getLongDecrypt(String column) throws GeneralSecurityException, Base64DecoderException {
        String value = getStringDecrypt(column);
        // Long.valueOf throws NumberFormatException if the decrypted text is not a decimal number.
        return value == null ? null : Long.valueOf(value);
    }

    public static String encrypt(String value) throws GeneralSecurityException {
        if (value == null) return null;
        Cipher cipher = Cipher.getInstance("AES");
        // Uses the key from EncryptUtil.generateKey, then base64-encodes the cipher bytes so they
        // fit a text column.
        cipher.init(Cipher.ENCRYPT_MODE, EncryptUtil.generateKey());
        return Base64.encode(cipher.doFinal(value.getBytes()));
    }

    public static String encrypt(Long value) throws GeneralSecurityException {
        // Converts the number to decimal text first so getLongDecrypt can parse it back.
        return value == null ? null : encrypt(String.valueOf(value));
    }
}
