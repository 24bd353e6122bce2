/*
 * Stores bitmaps by URL as byte-array entries in the application's shared cache, and decodes them
 * back to bitmaps on lookup. The write is skipped when either the URL or the bitmap is null.
 */
package com.lorvalor.rainbow.cache

import android.graphics.Bitmap
import com.android.volley.Cache
import com.lorvalor.rainbow.RainbowApplication
import com.lorvalor.rainbow.util.BitmapUtils
import com.lorvalor.rainbow.views.LiveImageView

class LiveImageViewCacheManagerImpl : LiveImageView.LiveImageCacheManager {
    override fun saveBitmap(url: String?, bitmap: Bitmap?) {
        if (url != null && bitmap != null) {
            val entry = Cache.Entry()
            val data = BitmapUtils.bitmapToByteArray(bitmap)
            entry.data = data
            // three days
            entry.softTtl = 259200000L
            // Soft and hard TTL are both 259200000 ms, so the entry goes stale and expires at the
            // same moment.
            entry.ttl = 259200000L
            entry.serverDate = System.currentTimeMillis()
            entry.responseHeaders = mapOf("Content-Type" to "image/image")
            val cacheEntry = CacheEntry(entry)
            cacheEntry.setBinary(bitmap)
            val rainbowApplication = RainbowApplication.getInstance()
            // The entry is stored under the URL itself, which is the same key retrieveBitmap
            // reads.
            rainbowApplication.cacheManager.put(url, entry)
        }
    }

    override fun retrieveBitmap(url: String?): Bitmap? {
        // A null URL returns null without reading the cache.
        return url?.let {
            val rainbowApplication = RainbowApplication.getInstance()
            val entry = rainbowApplication.cacheManager[url]
            if (entry?.data == null) {
                // Because let is inline, this return exits retrieveBitmap itself, so a missing
                // entry or missing data yields null and no decode is tried.
                return null
            }
            return BitmapUtils.decodeSampledBitmap(entry.data)
        }
    }
}
