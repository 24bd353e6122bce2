/*
 * Lists subscription apps. Each item is a string holding a display name and a link joined by
 * "@JSON@". Binding splits the string, shows the name, colours the row for day or night mode, and
 * on click asks the PodcastApplication to open the link and reports an ON_SUBSCRIBE event with the
 * name. Items that do not split into exactly two parts are hidden and made unclickable.
 */
package com.evrerel.flagship.features.audio

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.evrerel.flagship.features.audio.config.PodcastEventListener

class SubscriptionLinksRecyclerAdapter(val context: Context?, private val isNightMode: Boolean, private val items: List<String>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        private val TAG = SubscriptionLinksRecyclerAdapter::class.java.simpleName
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val viewHolder = holder as com.evrerel.flagship.features.audio.ViewHolder
        // Example: "AppA@JSON@x" gives ["AppA", "x"]. A string with no separator, or with two,
        // gives one or three parts and falls to the else branch.
        val list = items[position].split("@JSON@")
        if (list.size == 2) {
            viewHolder.appName.text = list[0]
            viewHolder.appName.visibility = View.VISIBLE
            // If the application context is not a PodcastApplication, the safe casts give null and
            // the click does nothing.
            viewHolder.itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    (context?.applicationContext as? PodcastApplication)?.openSubscriptionLink(list[1])
                    (context?.applicationContext as? PodcastApplication)?.podcastEventListener?.onPodcastEvent(PodcastEventListener.EventType.ON_SUBSCRIBE, viewHolder.appName.text)
                }
            })
            // Colours are left unchanged when context is null.
            if (context != null) {
                if (!isNightMode) {
                    viewHolder.itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.white))
                    viewHolder.appName.setTextColor(ContextCompat.getColor(context, R.color.podcast_add_series_text_color))
                } else {
                    viewHolder.itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.black))
                    viewHolder.appName.setTextColor(ContextCompat.getColor(context, R.color.podcast_add_series_text_color_night))
                }
            }
        } else {
            Log.d(TAG, "Subscription link is invalid: $list")
            viewHolder.appName.visibility = View.GONE
            // Clearing the listener stops a recycled holder from opening an earlier item's link.
            viewHolder.itemView.setOnClickListener(null)
        }
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.podcast_app_list_item, parent, false)
        return com.evrerel.flagship.features.audio.ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return items.size
    }

}
