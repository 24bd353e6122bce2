/*
 * Toggles an embedded gallery inside an article list when it is tapped. Opening is asynchronous:
 * the click queues a native article request for the gallery URL. The nested success listener then
 * trims the returned items, builds child rows, records the open gallery on the adapter, inserts
 * the rows and refreshes the list. The holder's contentRequest field marks a load in flight, so a
 * second tap while loading neither starts a new request nor closes the gallery. The success and
 * error listeners both reset it to null. Closing happens synchronously in the click handler.
 */
package com.lorvalor.rainbow.adapters

import com.android.volley.Response
import com.android.volley.VolleyError
import com.evrerel.util.ReachabilityUtil
import com.lorvalor.rainbow.RainbowApplication
import com.lorvalor.rainbow.activities.BaseMainActivity
import com.lorvalor.rainbow.model.TrackingInfo
import com.lorvalor.rainbow.model.nativecontent.NativeContent
import com.lorvalor.rainbow.network.NativeArticleRequest
import com.lorvalor.rainbow.util.UIUtils
import com.lorvalor.rainbow.util.Utils
import com.lorvalor.rainbow.util.tracking.Measurement
import com.lorvalor.rainbow.views.EmbeddedGalleryView
import com.lorvalor.rainbow.views.ExpandingFlowableListView

import android.view.View

import java.util.Arrays

class EmbeddedGalleryClickListener(private val adapter: ArticleContentAdapter, private val embeddedGalleryItem: ArticleContentAdapter.EmbeddedParentGalleryViewHolder?, private val listView: ExpandingFlowableListView, private val embeddedGalleryView: EmbeddedGalleryView) : View.OnClickListener {

    override fun onClick(v: View) {

        // Determines whether the gallery may be toggled: not in a preview on the
        // main screen, unless the device is a phone
        val fragment = adapter.parentFragment
        // For example, a preview hosted by a BaseMainActivity on a tablet yields false, so taps
        // neither open nor close the gallery; the same preview on a phone yields true.
        val canToggleGallery = !(fragment != null && fragment.getActivity() is BaseMainActivity && adapter.isPreview) || Utils.isPhone(adapter.context)

        // Opening is chosen only when the holder is closed and toggling is allowed; every other
        // case falls to the close branch, which checks the toggle rule again.
        if (!embeddedGalleryItem!!.isOpen && canToggleGallery) {

            // Opens a gallery

            if (!ReachabilityUtil.isConnectedOrConnecting(adapter.context)) {
                // Displays a network unavailable message and does not open a closed gallery
                UIUtils.informNoConnection(adapter.context, false)
                // Returning here leaves contentRequest null, so a later tap with connectivity can
                // still start the request.
                return
            }

            if (embeddedGalleryItem.contentRequest == null) {
                // Uses volley to retrieve gallery json

                embeddedGalleryItem.contentRequest = NativeArticleRequest(embeddedGalleryItem.url, EmbeddedGalleryClickListener.ContentResponseListener(this), EmbeddedGalleryClickListener.ErrorResponseListener(this))
                // The request goes on the application-wide queue; the gallery stays closed until
                // ContentResponseListener runs.
                RainbowApplication.getInstance().requestQueue.add(embeddedGalleryItem.contentRequest)
            }
        } else {

            // Closes a gallery

            if (embeddedGalleryItem.contentRequest == null && canToggleGallery) {
                // Runs only when no request is in flight, so a pending load is never undone by a
                // close; the holder flag and button are then reset to match.
                adapter.closeEmbeddedArticle(embeddedGalleryItem, listView)
                embeddedGalleryItem.isOpen = false
                embeddedGalleryView.setOpenCloseButton(false)
            }
        }
    }

    /**
     * Success callback for the gallery request; it reaches the holder, list and gallery view
     * through the click listener it was built with.
     */
    class ContentResponseListener(private val listener: EmbeddedGalleryClickListener) : Response.Listener<NativeContent> {

        override fun onResponse(o: NativeContent) {

            // The call to volley was successful - modify the gallery data
            // and display it as a part of the article

            var content = o as NativeContent

            // Keeps the extracted items from the fourth one on

            val extractedItems = listener.adapter.getGalleryItems(content)
            if (extractedItems != null) {
                // With 10 extracted items, indices 3 to 9 remain (7 items); with 2 items, minOf
                // gives 2 and the copy is empty rather than out of range.
                content.items = Arrays.copyOfRange(extractedItems, minOf(3, extractedItems.size), extractedItems.size)
            }
            // Existing children and tracking data are kept, so a repeated load does not rebuild
            // them.
            if (listener.embeddedGalleryItem!!.children == null) {
                listener.embeddedGalleryItem.children = listener.adapter.getContentItemsFromArticle(content.getItems(), false, listener.adapter.contentItemFilter)
                listener.embeddedGalleryItem.omnitureData = content.omniture
            }

            // Remembers the open gallery item and its parent list
            listener.adapter.openEmbeddedGalleryParentItem = listener.embeddedGalleryItem

            listener.adapter.openEmbeddedGalleryParent = listener.listView

            // Inserts the embedded content, expands the view and sets pop-out button to close
            listener.adapter.insertEmbeddedContent(listener.embeddedGalleryItem)
            val galleryId = listener.adapter.getItemId(listener.embeddedGalleryItem)
            // The id is added once, so repeated opens leave no duplicates in the open-gallery id
            // list.
            if (!listener.adapter.openEmbeddedGalleryContentIds.contains(galleryId)) {
                listener.adapter.openEmbeddedGalleryContentIds.add(listener.adapter.getItemId(listener.embeddedGalleryItem))
            }
            listener.embeddedGalleryItem.isOpen = true

            listener.embeddedGalleryView.setOpenCloseButton(true)

            // The count is re-synced to the content list size after insertion, before
            // notifyDataSetChanged redraws the list.
            listener.adapter.count = listener.adapter.contentItems!!.size

            // Clearing the in-flight marker here lets the next tap take the close branch.
            listener.embeddedGalleryItem.contentRequest = null

            listener.adapter.notifyDataSetChanged()

            if (listener.adapter.parentFragment != null) {
                listener.adapter.parentFragment?.setGalleryCloseBarVisibility(true)
            }

            val trackingInfo = TrackingInfo()
            trackingInfo.setPageName(listener.embeddedGalleryItem.url)
            trackingInfo.setContentAuthor(listener.embeddedGalleryItem.byline)

            Measurement.trackInlineGallery(listener.adapter.context, "embedded", "collection", listener.adapter.sectionTitle, listener.embeddedGalleryItem.url, "gallery-open")

        }
    }

    /**
     * On failure only the marker is cleared, so the gallery stays closed and a later tap retries
     * the request.
     */
    class ErrorResponseListener(private val listener: EmbeddedGalleryClickListener) : Response.ErrorListener {
        override fun onErrorResponse(error: VolleyError) {
            listener.embeddedGalleryItem!!.contentRequest = null
        }
    }
}
