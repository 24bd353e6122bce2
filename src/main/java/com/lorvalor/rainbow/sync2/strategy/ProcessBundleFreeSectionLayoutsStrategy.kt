/*
 * For one section's layout, queues a native-article fetch for each article whose last-modified
 * time is newer than the cached copy. Each fetched article is handed to a new background thread,
 * which collects image URLs from its items. Images from the first two items are sent straight to
 * the shared request queue. Gallery images and images from later items are added to the sync
 * context's image request list. Images are considered only if the device was on Wi‑Fi when run
 * started and the sync context allows background image downloads.
 */
package com.lorvalor.rainbow.sync2.strategy

import android.graphics.Bitmap
import android.os.Process
import android.util.Log
import com.android.volley.Request
import com.android.volley.Response
import com.evrerel.util.ReachabilityUtil
import com.lorvalor.android.commons.logger.RemoteLog
import com.lorvalor.network.requests.AnimatedImageRequest
import com.lorvalor.rainbow.RainbowApplication
import com.lorvalor.rainbow.cache.CacheEntry
import com.lorvalor.rainbow.model.SectionLayout
import com.lorvalor.rainbow.model.SyncerTimingBean
import com.lorvalor.rainbow.model.nativecontent.GalleryItem
import com.lorvalor.rainbow.model.nativecontent.ImageItem
import com.lorvalor.rainbow.model.nativecontent.NativeContent
import com.lorvalor.rainbow.model.nativecontent.VideoItem
import com.lorvalor.rainbow.network.NativeArticleRequest
import com.lorvalor.rainbow.support.BitmapRecyclingAndLoggingImageResponseListener
import com.lorvalor.rainbow.sync2.Syncer2
import java.util.LinkedList

class ProcessBundleFreeSectionLayoutsStrategy(private val sectionId: String, private val sectionLayout: SectionLayout) : Syncer2.SyncerStrategy<Any?>(), SyncerTimingBeanStrategy {

    /**
     * Filled in during run and exposed through getSyncerTimingBean, so callers can read it after
     * the strategy has run.
     */
    private val syncerTimingBean: SyncerTimingBean = SyncerTimingBean()

    override fun getSyncerTimingBean(): SyncerTimingBean = syncerTimingBean

    override fun run(syncer2: Syncer2): Any? {
        Log.d("Syncer2", "ProcessBundleFreeSectionLayoutsStrategy section: " + sectionId)
        val syncContextInstance = syncer2.syncContext
        val cacheManager = syncContextInstance.cacheManager
        // Bundle.getBoolean returns false when the extra is absent, so a run without it counts as
        // not triggered by push.
        syncerTimingBean.isTriggeredByPush = syncer2.extras.getBoolean("EXTRA_FROM_PUSH")
        // if wifi, use low priority; otherwise no image priority (images are skipped)
        val imageDownloadPriority = if (ReachabilityUtil.isOnWiFi(syncer2.context)) Request.Priority.LOW else null
        // Articles always use LOW priority, whatever the connection type, so article fetches are
        // never skipped the way images are.
        val articleDownloadPriority = Request.Priority.LOW
        Log.d("Syncer2", "ProcessBundleFreeSectionLayoutsStrategy section: " + sectionId + " ImageDownloadPriority is " + imageDownloadPriority)
        Log.d("Syncer2", "ProcessBundleFreeSectionLayoutsStrategy section: " + sectionId + " ArticleDownloadPriority is " + articleDownloadPriority)

        val dataProcessingStartTime = System.currentTimeMillis()
        val imagesProcessingStartTime = System.currentTimeMillis()

        val articles = sectionLayout.articles
        for (article in articles) {
            val url = article.contentUrl

            // is it newer?
            var cachedTime:Long = 0L
            // A null contentUrl skips the cache lookup, leaving cachedTime at 0.
            val cachedEntry = if (url != null) cacheManager[url, false] else null
            if (cachedEntry is CacheEntry) {
                // Only a NativeContent binary carries a modification time; any other cached binary
                // leaves cachedTime at 0 and forces a refetch.
                if (cachedEntry.binary is NativeContent) {
                    cachedTime = (cachedEntry.binary as NativeContent).lmt.time
                }
            }
            val newTime = article.lmt

            // An equal or older lmt means the cached content is current, so no request is made.
            if (newTime > cachedTime) {
                val request = NativeArticleRequest(url, Response.Listener<NativeContent> { nativeContent ->
                    val thread = Thread(object : Runnable {
                        override fun run() {
                            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)
                            extractImagesAndDownload(nativeContent, imageDownloadPriority, syncer2)
                        }
                    }, "th-pbfsls-run-onresponse")
                    thread.start()
                }, Response.ErrorListener { _ ->
                    if (syncer2 != null && syncer2.context != null) {
                        // Failures are only reported remotely; the article is not retried within
                        // this run.
                        RemoteLog.e("error download nc " + sectionId + " article " + url, syncer2.context, "syncer")
                    }
                })
                // Dropping the cached copy makes a newer lmt fetch fresh content rather than a
                // stored copy of the old response.
                RainbowApplication.getInstance().requestQueue.cache.remove(request.cacheKey)
                request.priority = articleDownloadPriority
                RainbowApplication.getInstance().requestQueue.add(request)
            }
        }

        // Both timers start before the loop and stop right after it, so they measure only the time
        // to queue requests, not the downloads that finish later.
        syncerTimingBean.dataProcessingTime = System.currentTimeMillis() - dataProcessingStartTime
        syncerTimingBean.imageProcessingTime = System.currentTimeMillis() - imagesProcessingStartTime

        return null
    }

    /**
     * Sorts a fetched article's images into immediate and deferred lists, then sends or parks them
     * according to the sync context and the priority chosen in run.
     */
    private fun extractImagesAndDownload(nativeContent: NativeContent?, imageDownloadPriority: Request.Priority?, syncer: Syncer2?) {
        val imagesToDownloadImmediately = LinkedList<ImageItem>()
        val deferredImages = LinkedList<ImageItem>()

        if (nativeContent != null) {
            // A null item list gives a length of 0, so no images are collected.
            val len = nativeContent.items?.size ?: 0
            for (i in 0 until len) {

                val entry = nativeContent.items[i]
                var imgItem:Any? = null
                if (entry is ImageItem) {
                    // Live images are never collected.
                    if (!entry.isLiveImage) {
                        imgItem = ImageItem(entry.imageURL, entry.imageWidth, entry.imageHeight)
                    }
                } else if (entry is VideoItem) {
                    // Video thumbnails are downloaded as images; null width or height stays null
                    // after the Float conversion.
                    imgItem = ImageItem(entry.imageURL, entry.imageWidth?.toFloat(), entry.imageHeight?.toFloat())
                } else if (entry is GalleryItem) {
                    if (entry.images != null) {
                        // Every gallery image is deferred, even when the gallery is one of the
                        // first two items.
                        for (img in entry.images) {
                            val galleryImageItem = ImageItem(img.imageURL, img.imageWidth?.toFloat(), img.imageHeight?.toFloat())
                            deferredImages.add(galleryImageItem)
                        }
                    }
                }
                // the first two items are downloaded right away, the rest is deferred
                if (imgItem is ImageItem) {
                    // i is the item's position among all items, not among images. For items [text,
                    // text, image], the image sits at index 2 and is deferred, even though it is
                    // the first image.
                    if (i > 1) {
                        deferredImages.add(imgItem)
                    } else {
                        imagesToDownloadImmediately.add(imgItem)
                    }
                }
            }
        }

        val syncContextInstance = syncer?.syncContext
        // This check runs after extraction, so with no context or no permission the collected
        // lists are simply dropped.
        if (syncContextInstance == null || !syncContextInstance.canDownloadImagesInBackground()) {
            return
        }
        // A null priority means the device was not on Wi‑Fi when run started, so neither list is
        // requested.
        if (imageDownloadPriority != null) {
            for (imageItem in imagesToDownloadImmediately) {
                if (imageItem.imageURL != null) {
                    val imgUrl = imageItem.imageURL
                    val width = syncContextInstance.imageDownloadWidth
                    val height = syncContextInstance.imageDownloadWidth
                    // The same object serves as both success and error listener in the request
                    // below.
                    val listener = BitmapRecyclingAndLoggingImageResponseListener("Syncer2", "downloaded image for " + sectionId + " and url " + width + " " + height + " " + imgUrl, "error downloading image for " + sectionId + " and " + imgUrl)
                    val bitmapReccyclingRequest = AnimatedImageRequest(
                            imgUrl,
                            listener,
                            width,
                                    height,
                            Bitmap.Config.RGB_565,
                            1,
                            listener)
                    bitmapReccyclingRequest.priority = imageDownloadPriority
                    // Immediate images go straight onto the application's shared request queue.
                    RainbowApplication.getInstance().requestQueue.add(bitmapReccyclingRequest)
                }
            }
            for (imageItem in deferredImages) {
                if (imageItem.imageURL != null) {
                    val imgUrl = imageItem.imageURL
                    val width = syncContextInstance.imageDownloadWidth
                    val height = syncContextInstance.imageDownloadWidth
                    val imageRequestList = syncContextInstance.imageRequestsList
                    val listener = BitmapRecyclingAndLoggingImageResponseListener("Syncer2", "downloaded image for " + sectionId + " and url " + width + " " + height + " " + imgUrl, "error downloading image for " + sectionId + " and " + imgUrl)
                    val bitmapReccyclingRequest = AnimatedImageRequest(
                            imgUrl,
                            listener,
                            width,
                                    height,
                            Bitmap.Config.RGB_565,
                            1,
                            listener)
                    bitmapReccyclingRequest.priority = imageDownloadPriority
                    // Deferred images are not queued here; they are held in the sync context's
                    // request list with the same priority.
                    imageRequestList.add(bitmapReccyclingRequest)
                }
            }
        }
    }
}
