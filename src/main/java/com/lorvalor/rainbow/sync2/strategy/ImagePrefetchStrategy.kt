/*
 * Hands each queued image request in the sync context to the application's request queue while
 * background image downloads are allowed; it always returns null.
 */
package com.lorvalor.rainbow.sync2.strategy

import com.lorvalor.rainbow.RainbowApplication
import com.lorvalor.rainbow.sync2.Syncer2

class ImagePrefetchStrategy : Syncer2.SyncerStrategy<Any?>() {
    override fun run(syncer2: Syncer2): Any? {
        val app = RainbowApplication.getInstance()
        val context = syncer2.syncContext
        val imageRequestList = context.imageRequestsList
        for (imageRequest in imageRequestList) {
            // The permission is checked before each request rather than once for the whole list.
            if (context.canDownloadImagesInBackground()) {
                app.requestQueue.add(imageRequest)
            }
        }
        return null
    }
}
