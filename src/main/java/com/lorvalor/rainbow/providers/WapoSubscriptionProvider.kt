/*
 * Exposes the user's subscription and login details to another app through a read-only content
 * provider query that returns a one-row cursor. query builds a ten-column MatrixCursor, sets
 * hasRainbowApp, then fills the migration flags from UnificationPrefs when a context exists, the
 * token and login ids from PaywallService, and the receipt fields from the billing helper's cached
 * subscription. Any column whose source is missing stays null in the row. The insert, delete,
 * update and getType methods do nothing.
 */
package com.lorvalor.rainbow.providers

import android.content.ContentProvider
import android.content.ContentValues
import android.content.UriMatcher
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.util.Log
import com.lorvalor.android.paywall.PaywallService
import com.lorvalor.rainbow.unification.UnificationPrefs

class WapoSubscriptionProvider : ContentProvider() {
    /**
     * Starting at NO_MATCH makes any unregistered path return -1, which falls to the else branch
     * of query.
     */
    private val uriMatcher = UriMatcher(UriMatcher.NO_MATCH)

    override fun onCreate(): Boolean {
        uriMatcher.addURI(
            AUTHORITY,
            "userSubInfo",
            MATCH_CODE
        )
        // Registering the same path again replaces the code stored for it, so the last call leaves
        // userSubInfo matching as 10. query accepts every code from 1 to 10, so the path still
        // matches.
        uriMatcher.addURI(AUTHORITY, "userSubInfo", 2)
        uriMatcher.addURI(AUTHORITY, "userSubInfo", 3)
        uriMatcher.addURI(AUTHORITY, "userSubInfo", 4)
        uriMatcher.addURI(AUTHORITY, "userSubInfo", 5)
        uriMatcher.addURI(AUTHORITY, "userSubInfo", 6)
        uriMatcher.addURI(AUTHORITY, "userSubInfo", 7)
        uriMatcher.addURI(AUTHORITY, "userSubInfo", 8)
        uriMatcher.addURI(AUTHORITY, "userSubInfo", 9)
        uriMatcher.addURI(AUTHORITY, "userSubInfo", 10)
        return true
    }

    override fun query(
        uri: Uri, strings: Array<String>?, s: String?,
        strings1: Array<String>?, s1: String?
    ): Cursor? {
        // Only AUTHORITY/userSubInfo matches. Any other URI gets a null cursor.
        return when (uriMatcher.match(uri)) {
            MATCH_CODE, 2, 3, 4, 5, 6, 7, 8, 9, 10 -> {
                Log.d(TAG, "Login info queried by Classic")
                val matrixCursor = MatrixCursor(
                    arrayOf(
                        "tokenResponseJson",
                        "wapoLoginId",
                        "wapoSecureLoginId",
                        "receiptId",
                        "sku",
                        "transactionDate",
                        "iapToken",
                        "hasRainbowApp",
                        "hasMigrated",
                        "shouldTransferUserInfo"
                    )
                )

                // The cursor holds exactly one row. Columns never passed to add stay null.
                val rowBuilder = matrixCursor.newRow()
                // This value is set to 1 whenever the path matches, whatever the other sources
                // return.
                rowBuilder.add("hasRainbowApp", 1)

                // With no context, both hasMigrated and shouldTransferUserInfo stay null rather
                // than 0.
                context?.let {
                    UnificationPrefs()
                    rowBuilder.add(
                        "hasMigrated",
                        if (UnificationPrefs.isUnificationDialogShown(it)) 1 else 0
                    )
                    UnificationPrefs()
                    rowBuilder.add(
                        "shouldTransferUserInfo",
                        if (UnificationPrefs.shouldTransferUserInfo(it)) 1 else 0
                    )
                }

                // The token and login ids are read only when the service instance exists. If no
                // user is logged in, both id columns stay null.
                PaywallService.getInstance()?.let {
                    it.tokenResponseJson?.let {
                        tokenResponseJson ->
                        rowBuilder.add("tokenResponseJson", tokenResponseJson)
                    }
                    PaywallService.getLoggedInUser()?.let {
                        rowBuilder.add("wapoLoginId", it.uuid)
                        rowBuilder.add("wapoSecureLoginId", it.secureLoginID)
                    }
                }

                // This block is independent of getInstance, so receipt data can appear even when
                // the login columns are empty.
                PaywallService.getBillingHelper()?.let {

                    // The four receipt columns are set together from one cached subscription, or
                    // none of them are set.
                    it.cachedSubscription()?.let { subscription ->
                        rowBuilder.add("receiptId", subscription.receiptInfo)
                        rowBuilder.add("sku", subscription.storeSKU)
                        rowBuilder.add("transactionDate", subscription.transactionDate)
                        rowBuilder.add("iapToken", subscription.storeUID)
                    }
                }
                return matrixCursor
            }
            else -> {
                return null
            }
        }
    }

    override fun getType(uri: Uri): String? {
        // No MIME type is reported for any URI.
        return null
    }

    override fun insert(uri: Uri, contentValues: ContentValues?): Uri? {
        return null
    }

    override fun delete(uri: Uri, s: String?, strings: Array<String>?): Int {
        // Both delete and update return -1 instead of a count of changed rows.
        return -1
    }

    override fun update(uri: Uri, contentValues: ContentValues?, s: String?, strings: Array<String>?): Int {
        return -1
    }

    companion object {
        const val TAG = "WapoSubscriptionProvider"
        const val AUTHORITY = "com.lorvalor.rainbow.providers.WapoSubscriptionProvider"
        const val MATCH_CODE = 1
    }
}
