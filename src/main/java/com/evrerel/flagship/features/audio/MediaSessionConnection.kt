/*
 * One instance per process, made through getInstance, owns a MediaBrowserCompat that starts
 * connecting as soon as it is built. Subscriptions requested before the connection completes are
 * queued and replayed in onConnected. onConnected also creates the controller that
 * transportControls reads, and a suspended or failed connection drops that controller again.
 */
package com.evrerel.flagship.features.audio

import android.content.ComponentName
import android.content.Context
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.session.MediaControllerCompat

/** Shared connection to the music service: browses its catalogue and drives its session. */
class MediaSessionConnection(context: Context, serviceComponent: ComponentName) {
    private val appContext = context.applicationContext
    private var mediaController: MediaControllerCompat? = null
    private val pending = mutableListOf<Pair<String, MediaBrowserCompat.SubscriptionCallback>>()

    private val connectionCallback = object : MediaBrowserCompat.ConnectionCallback() {
        override fun onConnected() {
            mediaController = MediaControllerCompat(appContext, mediaBrowser.sessionToken)
            pending.forEach { (parentId, callback) -> mediaBrowser.subscribe(parentId, callback) }
            pending.clear()
        }

        override fun onConnectionSuspended() {
            mediaController = null
        }

        override fun onConnectionFailed() {
            mediaController = null
        }
    }

    /**
     * Declared after connectionCallback so the callback exists when the browser is built;
     * connect() is asynchronous and reports back through it.
     */
    private val mediaBrowser: MediaBrowserCompat = MediaBrowserCompat(appContext, serviceComponent, connectionCallback, null).apply { connect() }

    /** The session's transport controls; callers reach this only from a loaded subscription. */
    val transportControls: MediaControllerCompat.TransportControls
        get() = mediaController!!.transportControls

    fun subscribe(parentId: String, callback: MediaBrowserCompat.SubscriptionCallback) {
        if (mediaBrowser.isConnected) mediaBrowser.subscribe(parentId, callback) else pending += parentId to callback
    }

    fun unsubscribe(parentId: String, callback: MediaBrowserCompat.SubscriptionCallback) {
        // A queued request is matched by parent id and by the same callback object, so it is
        // dropped before it could be replayed.
        pending.removeAll { it.first == parentId && it.second === callback }
        if (mediaBrowser.isConnected) mediaBrowser.unsubscribe(parentId, callback)
    }

    companion object {
        @Volatile
        private var instance: MediaSessionConnection? = null

        /**
         * Double-checked locking on the volatile field; only the first caller's context and
         * component are ever used.
         */
        fun getInstance(context: Context, serviceComponent: ComponentName) =
            instance ?: synchronized(this) {
                instance ?: MediaSessionConnection(context, serviceComponent).also { instance = it }
            }
    }
}
