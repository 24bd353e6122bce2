/*
 * Builds the shared MediaSessionConnection that points at MusicService.
 */
package com.evrerel.flagship.features.audio.utils

import android.content.ComponentName
import android.content.Context
import com.evrerel.flagship.features.audio.MediaSessionConnection
import com.evrerel.flagship.features.audio.service.MusicService

object InjectorUtils {
    @JvmStatic
    fun provideMediaSessionConnection(context: Context): MediaSessionConnection {
        // Passing the application context keeps the connection from holding on to a short-lived
        // activity.
        val appContext = context.applicationContext
        return MediaSessionConnection.getInstance(
            appContext,
            ComponentName(context, MusicService::class.java)
        )
    }
}
