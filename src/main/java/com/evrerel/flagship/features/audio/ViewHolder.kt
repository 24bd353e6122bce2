/*
 * Holds the app-name text view of a subscription list row, and throws on creation if the layout
 * lacks it.
 */
package com.evrerel.flagship.features.audio

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val appName: TextView = view.findViewById<TextView>(R.id.tv_podcast_app_name)!!
}
