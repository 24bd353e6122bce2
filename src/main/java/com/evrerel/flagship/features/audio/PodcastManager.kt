/*
 * Keeps shared podcast playback state in one process-wide instance and turns play, pause and stop
 * requests into media-session transport commands. Each static entry point switches to the
 * application context and obtains a MediaSessionConnection. It then waits for the root "/"
 * children to load before sending its command, and unsubscribes afterwards. Playing also publishes
 * a new MusicSource on musicSourceSubject. It then compares the requested id with the last value
 * of mediaStateSubject to decide whether to resume, restart from zero, leave playback alone or
 * start a new item.
 */
package com.evrerel.flagship.features.audio

import android.content.Context
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.session.PlaybackStateCompat
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.Player
import com.evrerel.flagship.features.audio.config.PodcastConfig
import com.evrerel.flagship.features.audio.service.library.MusicSource
import com.evrerel.flagship.features.audio.service.library.SingleJsonSource
import com.evrerel.flagship.features.audio.utils.InjectorUtils
import java.lang.ref.WeakReference
import rx.subjects.BehaviorSubject

/**
 * The constructor is private, so the only instance comes from getInstance.
 */
class PodcastManager private constructor() {
    @JvmField
    val musicSourceSubject: BehaviorSubject<MusicSource> = BehaviorSubject.create()
    @JvmField
    val mediaStateSubject: BehaviorSubject<MediaItemData> = BehaviorSubject.create()
    @JvmField
    var podcastConfig: PodcastConfig? = null
    @JvmField
    var exoPlayer: WeakReference<ExoPlayer>? = null
    @JvmField
    var shouldPersistentPlayerBeVisible: Boolean = false

    companion object {
        private val TAG = PodcastManager::class.java.simpleName

        @Volatile
        private var INSTANCE: PodcastManager? = null

        /**
         * Double-checked locking: the volatile field makes a finished write visible to other
         * threads, and the second null check inside the lock stops two racing threads from each
         * creating an instance.
         */
        @JvmStatic
        fun getInstance(): PodcastManager =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: PodcastManager().also { INSTANCE = it }
            }

        fun play(context: Context, config: PodcastConfig) {
            val applicationContext = context.applicationContext
            val source = SingleJsonSource(applicationContext, config.initialMediaId)
            // The config is stored on the singleton before playback starts, so readers of
            // podcastConfig see the request being played.
            getInstance().podcastConfig = config
            playInternal(getInstance(), applicationContext, config, source)
        }

        fun pause(context: Context) {
            val applicationContext = context.applicationContext
            pauseInternal(getInstance(), applicationContext)
        }

        @JvmStatic
        fun stop(context: Context) {
            val applicationContext = context.applicationContext
            stopInternal(getInstance(), applicationContext)
        }

        /**
         * The action waits until the children of "/" load, which can only happen once the browser
         * is connected. The flag, guarded by the callback's own lock, means repeated
         * onChildrenLoaded calls run the action at most once.
         */
        private fun subscribe(context: Context, action: (MediaSessionConnection) -> Unit) {
            val connection = InjectorUtils.provideMediaSessionConnection(context)

            connection.subscribe("/", object : MediaBrowserCompat.SubscriptionCallback() {
                private var hasActionCalled: Boolean = false

                override fun onChildrenLoaded(parentId: String, children: MutableList<MediaBrowserCompat.MediaItem>) {
                    synchronized(this) {
                        if (!hasActionCalled) {
                            hasActionCalled = true
                            action.invoke(connection)

                            // Unsubscribe once the action has run
                            connection.unsubscribe("/", this)
                        }
                    }
                }
            })
        }

        private fun playMediaById(manager: PodcastManager, mediaId: String?, connection: MediaSessionConnection) {
            // Pauses whatever is playing, then asks the session for mediaId. A null id is passed
            // through unchanged.
            connection.transportControls.pause()
            connection.transportControls.playFromMediaId(mediaId, null)
        }

        private fun playInternal(
            manager: PodcastManager,
            context: Context,
            config: PodcastConfig,
            source: MusicSource
        ) {
            (context as? PodcastApplication)?.run {
                val activity = currentActivity
                if (activity is PodcastActivity && !activity.isFinishing) {
                    activity.onAudioStarted()
                }
            }
            // BehaviorSubject replays its latest value, so anyone who subscribes later still
            // receives this source.
            manager.musicSourceSubject.onNext(source)
            subscribe(context) { connection ->
                when (manager.mediaStateSubject.value?.playbackState) {
                    PlaybackStateCompat.STATE_CONNECTING,
                    PlaybackStateCompat.STATE_BUFFERING,
                    PlaybackStateCompat.STATE_PLAYING -> {
                        // While connecting, buffering or playing, the same id is left alone; only
                        // a different id restarts playback.
                        if (config.initialMediaId != manager.mediaStateSubject.value?.mediaId) {
                            playMediaById(manager, config.initialMediaId, connection)
                        }
                    }
                    PlaybackStateCompat.STATE_PAUSED -> {
                        when (config.initialMediaId) {
                            manager.mediaStateSubject.value?.mediaId -> {
                                // Suppose the paused id is "a" and the request is "a": a player in
                                // STATE_ENDED is sought to 0, and any other state resumes. A
                                // missing or cleared weak reference compares unequal to
                                // STATE_ENDED, so play() is used. A request for "b" goes to the
                                // else branch.
                                if (manager.exoPlayer?.get()?.playbackState == Player.STATE_ENDED) {
                                    connection.transportControls.seekTo(0)
                                } else {
                                    connection.transportControls.play()
                                }
                            }
                            else -> {
                                playMediaById(manager, config.initialMediaId, connection)
                            }
                        }
                    }
                    else -> {
                        // Every other state, such as none or stopped, starts the requested item.
                        playMediaById(manager, config.initialMediaId, connection)
                    }
                }
            }
        }

        private fun pauseInternal(manager: PodcastManager, context: Context) {
            subscribe(context) { connection ->
                connection.transportControls.pause()
            }
        }

        private fun stopInternal(manager: PodcastManager, context: Context) {
            subscribe(context) { connection ->
                connection.transportControls.stop()
            }
        }
    }
}
