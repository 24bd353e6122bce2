/*
 * Converts subscription rows to and from encrypted column values. getObject decrypts each column
 * of the cursor's current row into a Subscription, and the static getContentValues encrypts a
 * Subscription's fields under the same column names for a write. Boolean fields travel as the
 * encrypted text "true" or "false". A decryption, decoding or encryption failure is turned into an
 * unchecked RuntimeException.
 */
package com.lorvalor.android.paywall.newdata.delegate;

import android.content.ContentValues;
import android.database.Cursor;

import com.lorvalor.android.paywall.PaywallService;
import com.lorvalor.android.paywall.newdata.model.Subscription;
import com.lorvalor.android.paywall.util.Base64DecoderException;

import java.security.GeneralSecurityException;
import java.util.List;

public class PaywallSubscriptionCursorDelegate extends CursorDelegate<Subscription> {
    public PaywallSubscriptionCursorDelegate(Cursor cursor) {
        super(cursor);
    }

    @Override
    public Subscription getObject() {
        // A failure on any single column aborts the whole row, so callers get either a fully
        // populated Subscription or an exception, never a partial object.
        try {
            Subscription subscription = new Subscription();
            subscription.setExpirationDate(getLongDecrypt("pw_sub_expiry"));
            subscription.setReceiptInfo(getStringDecrypt("pw_sub_receipt_info"));
            subscription.setReceiptNumber(getStringDecrypt("pw_sub_receipt_number"));
            // The one transaction column supplies both the start date and the transaction date.
            // getContentValues writes only the transaction date, so after a write and read the two
            // are always equal.
            Long tDate = getLongDecrypt("pw_sub_transaction");
            subscription.setStartDate(tDate);
            subscription.setTransactionDate(tDate);
            subscription.setStoreSKU(getStringDecrypt("pw_sub_store_sku"));
            subscription.setStoreUID(getStringDecrypt("pw_sub_store_uid"));
            // The decrypted text is compared to "true", so any other value reads as false.
            subscription.setValidity("true".equals(getStringDecrypt("pw_sub_validity")));
            subscription.setSynced("true".equals(getStringDecrypt("pw_sub_synced")));
            subscription.setVerified("true".equals(getStringDecrypt("pw_sub_verified")));
            subscription.setSubState(getStringDecrypt("pw_sub_state"));
            subscription.setExistingSubType(getStringDecrypt("pw_existing_sub"));
            subscription.setUpgrade("true".equals(getStringDecrypt("pw_sub_upgrade")));
            return subscription;
        } catch (GeneralSecurityException e) {
            // Decryption and decoding errors are logged with their cause before being rethrown,
            // because the RuntimeException message alone does not carry the original exception.
            PaywallService.getConnector().logE(TAG, "Security error", e);
            throw new RuntimeException("Decrypt error");
        } catch (Base64DecoderException e) {
            PaywallService.getConnector().logE(TAG, "Decode error", e);
            throw new RuntimeException("Decrypt error");
        }
    }

    /**
     * Writes the columns getObject reads, under identical names. Booleans are encrypted as "true"
     * or "false" so that getObject's equals check restores them. For example, isSynced() true is
     * stored as encrypt("true") and read back as true.
     */
    public static ContentValues getContentValues(Subscription subscription) {
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("pw_sub_expiry", encrypt(subscription.getExpirationDate()));
            contentValues.put("pw_sub_receipt_info", encrypt(subscription.getReceiptInfo()));
            contentValues.put("pw_sub_receipt_number", encrypt(subscription.getReceiptNumber()));
            contentValues.put("pw_sub_store_sku", encrypt(subscription.getStoreSKU()));
            contentValues.put("pw_sub_store_uid", encrypt(subscription.getStoreUID()));
            contentValues.put("pw_sub_transaction", encrypt(subscription.getTransactionDate()));
            contentValues.put("pw_sub_validity", encrypt(subscription.getValidity() ? "true" : "false"));
            contentValues.put("pw_sub_synced", encrypt(subscription.isSynced() ? "true" : "false"));
            contentValues.put("pw_sub_verified", encrypt(subscription.isVerified() ? "true" : "false"));
            contentValues.put("pw_sub_state", encrypt(subscription.getSubState()));
            contentValues.put("pw_existing_sub", encrypt(subscription.getExistingSubType()));
            contentValues.put("pw_sub_upgrade", encrypt(subscription.isUpgrade() ? "true" : "false"));
            return contentValues;
        } catch (GeneralSecurityException e) {
            // Encryption errors become unchecked here without logging, unlike the read path.
            throw new RuntimeException("Encrypt error");
        }
    }

    @Override
    public List<Subscription> getObjectList() {
        return null;
    }

    public Subscription getSingleObject() {
        // Only the first row is read; an empty cursor yields null.
        if (cursor.moveToFirst()) {
            return getObject();
        } else {
            return null;
        }
    }

    public void close() {
        this.cursor.close();
    }
}
