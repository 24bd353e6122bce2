/*
 * Builds the allowed-caller table from an XML resource when it is constructed. It also reads the
 * platform's signing-certificate digest and offers package lookups for checking callers. Package
 * info comes from getPackageInfo, and getSignature turns it into a lowercase SHA-256 hex string.
 * That string can be compared with the normalised keys in certificateWhitelist.
 */
package com.evrerel.flagship.features.audio.service

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.res.XmlResourceParser
import androidx.annotation.XmlRes
import org.xmlpull.v1.XmlPullParser
import java.security.MessageDigest

/**
 * Knows which callers may browse the music service: the signatures allowed per package come from an
 * XML list (`<signature name package><key>hex SHA-256</key></signature>`), and the platform's own
 * signature is read from the "android" package. MusicService applies the rules.
 */
class PackageValidator(context: Context, @XmlRes xmlResId: Int) {
    private val context = context.applicationContext
    val packageManager: PackageManager = this.context.packageManager
    /**
     * The parser is closed in finally, so it is released even if parsing throws.
     */
    val certificateWhitelist: Map<String, KnownCallerInfo> = context.resources.getXml(xmlResId).let { parser ->
        try {
            buildCertificateWhitelist(parser)
        } finally {
            parser.close()
        }
    }
    /**
     * This is computed once, at construction, from the "android" package.
     */
    val platformSignature: String = getPackageInfo("android")?.let { getSignature(it) } ?: ""
    val callerChecked = mutableMapOf<String, Pair<Int, Boolean>>()

    @Suppress("DEPRECATION")
    @SuppressLint("PackageManagerGetSignatures")
    fun getPackageInfo(callingPackage: String): PackageInfo? = try {
        // Signatures and permissions are both requested, combined with a bitwise or. A package
        // that is not installed yields null instead of an exception.
        packageManager.getPackageInfo(callingPackage, PackageManager.GET_SIGNATURES or PackageManager.GET_PERMISSIONS)
    } catch (e: PackageManager.NameNotFoundException) {
        null
    }

    private fun buildCertificateWhitelist(parser: XmlResourceParser): Map<String, KnownCallerInfo> {
        // Keeps entries in the order they appear in the XML.
        val whitelist = LinkedHashMap<String, KnownCallerInfo>()
        var current: KnownCallerInfo? = null
        var event = parser.next()
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG && parser.name == "signature") {
                val packageName = parser.getAttributeValue(null, "package")
                // A second signature tag for the same package adds its keys to the existing entry.
                // The name from the first tag is kept.
                current = whitelist.getOrPut(packageName) {
                    KnownCallerInfo(parser.getAttributeValue(null, "name") ?: packageName, packageName, mutableSetOf())
                }
            } else if (event == XmlPullParser.START_TAG && parser.name == "key") {
                // A key with no release attribute counts as false.
                val release = parser.getAttributeBooleanValue(null, "release", false)
                // Removing whitespace and lowercasing turns "AB CD\n12" into "abcd12", which
                // matches getSignature's output. A key outside any signature tag has no current
                // entry and is dropped.
                current?.signatures?.add(KnownSignature(parser.nextText().replace("\\s".toRegex(), "").lowercase(), release))
            } else if (event == XmlPullParser.END_TAG && parser.name == "signature") {
                // Ending the signature tag clears current, so later stray keys are not attached to
                // it.
                current = null
            }
            event = parser.next()
        }
        return whitelist
    }

    /**
     * signatures is mutable so the parser can add keys one at a time. A set merges duplicates with
     * the same value and release flag.
     */
    data class KnownCallerInfo(val name: String, val packageName: String, val signatures: MutableSet<KnownSignature>)

    data class KnownSignature(val signature: String, val release: Boolean)

    /**
     * signature is nullable because getSignature returns null unless there is exactly one signer.
     */
    data class CallerPackageInfo(
        val name: String,
        val packageName: String,
        val uid: Int,
        val signature: String?,
        val permissions: Set<String>
    )

    companion object {
        /** The lowercase hex SHA-256 of the package's only signing certificate, or null. */
        @Suppress("DEPRECATION")
        fun getSignature(packageInfo: PackageInfo): String? {
            val signatures = packageInfo.signatures
            // A package with several signers, or none, has no single digest to compare.
            if (signatures == null || signatures.size != 1) return null
            // Each byte becomes two lowercase hex digits, for example 0x0a becomes "0a". The
            // 32-byte SHA-256 digest therefore gives 64 characters.
            return MessageDigest.getInstance("SHA-256").digest(signatures[0].toByteArray())
                .joinToString("") { "%02x".format(it) }
        }
    }
}
