/*
 * Maps signed-in user rows to and from encrypted column values. getObject decrypts each column of
 * the cursor's current row into a WpUser, and the static getContentValues encrypts a WpUser's
 * fields under the same column names for storage. The credit-card expiry flag is stored as
 * encrypted "true" or "false" text. The subscription status column may be read back as plain text
 * if it cannot be decrypted. Failures otherwise surface as RuntimeException.
 */
package com.lorvalor.android.paywall.newdata.delegate;

import android.content.ContentValues;
import android.database.Cursor;

import com.lorvalor.android.paywall.newdata.model.WpUser;
import com.lorvalor.android.paywall.util.Base64DecoderException;

import java.security.GeneralSecurityException;
import java.util.List;

public class PaywallUserCursorDelegate extends CursorDelegate<WpUser> {
    final static String TAG = PaywallArticleCursorDelegate.class.getSimpleName();

    public PaywallUserCursorDelegate(Cursor cursor) {
        super(cursor);
    }

    @Override
    public WpUser getObject() {
        try {
            WpUser user = new WpUser();
            user.setDisplayName(getStringDecrypt("pw_display_name"));
            user.setUserId(getStringDecrypt("pw_id"));
            user.setUuid(getStringDecrypt("pw_uuid"));
            user.setSecureLoginID(getStringDecrypt("pw_secure_login_id"));
            user.setAccessLevel(getStringDecrypt("pw_access_level"));
            user.setAccessExpiry(getStringDecrypt("pw_expiry"));
            user.setAccessPurchaseLocation(getStringDecrypt("pw_store"));
            user.setSignedInThrough(getStringDecrypt("pw_fb_or_wp"));
            // Only a decrypted value of exactly "true" sets the flag; anything else gives false.
            user.setCCExpired("true".equals(getStringDecrypt("pw_cc_expired")));
            user.setPartnerId(getStringDecrypt("pw_partner_id"));
            user.setPartnerName(getStringDecrypt("pw_partner_name"));
            // The status column has its own catch, so a value that fails Base64 decoding or
            // decryption is read as raw text instead of failing the whole user. This lets rows
            // whose status was stored unencrypted still load.
            try {
                user.setSubStatus(getStringDecrypt("pw_sub_status"));
            } catch (Base64DecoderException | GeneralSecurityException e) {
                user.setSubStatus(getString("pw_sub_status"));
            }

            return user;
        } catch (GeneralSecurityException e) {
            // A failure on any other column still aborts the whole row.
            throw new RuntimeException("Decoding error");
        } catch (Base64DecoderException e) {
            throw new RuntimeException("Decoding error");
        }
    }

    public static ContentValues getContentValues(WpUser wpUser) {
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("pw_display_name", encrypt(wpUser.getDisplayName()));
            contentValues.put("pw_id", encrypt(wpUser.getUserId()));
            contentValues.put("pw_uuid", encrypt(wpUser.getUuid()));
            contentValues.put("pw_secure_login_id", encrypt(wpUser.getSecureLoginID()));
            // The logged-in marker is written as a plain integer 1, not encrypted, and getObject
            // never reads it back.
            contentValues.put("pw_logged_in", 1);
            contentValues.put("pw_access_level", encrypt(wpUser.getAccessLevel()));
            contentValues.put("pw_expiry", encrypt(wpUser.getAccessExpiry()));
            contentValues.put("pw_store", encrypt(wpUser.getAccessPurchaseLocation()));
            contentValues.put("pw_fb_or_wp", encrypt(wpUser.getSignedInThrough()));
            contentValues.put("pw_sub_status", encrypt(wpUser.getSubStatus()));
            // Written as "true" or "false" text so that the equals check in getObject restores the
            // boolean.
            contentValues.put("pw_cc_expired", encrypt(wpUser.isCCExpired() ? "true" : "false"));
            contentValues.put("pw_partner_id", encrypt(wpUser.getPartnerId()));
            contentValues.put("pw_partner_name", encrypt(wpUser.getPartnerName()));
            return contentValues;
        } catch (GeneralSecurityException e) {
            // The encryption failure is rethrown unchecked without its cause attached.
            throw new RuntimeException("Encoding exception");
        }

    }

    @Override
    public List<WpUser> getObjectList() {
        return null;
    }

    public WpUser getSingleObject() {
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
