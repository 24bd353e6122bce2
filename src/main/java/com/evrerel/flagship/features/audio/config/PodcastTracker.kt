/*
 * Reports playback progress to the event listener in the manager's podcastConfig. One lazily
 * created tracker exposes an Observable that waits one second and then samples the player
 * position, repeating five seconds after each sample. Subscribing resets progress when the media
 * id has changed, and unsubscribing takes one final sample.
 */
package com.evrerel.flagship.features.audio.config

import android.util.Log
import com.google.android.exoplayer2.Player
import com.evrerel.flagship.features.audio.PodcastManager
import java.util.concurrent.TimeUnit
import rx.Observable
import rx.schedulers.Schedulers

internal class PodcastTracker private constructor() {

    /**
     * Cold stream: each subscriber starts its own sampling loop, but all of them share
     * highestPercent and mediaId.
     */
    val observable: Observable<Unit>
    /**
     * This is the largest percent sampled for the current media, and 0.0 means nothing has played
     * yet.
     */
    private var highestPercent: Double = 0.0
    private var mediaId: String? = null
    private val manager = PodcastManager.getInstance()

    init {
        val obs = Observable.fromCallable(fun() {
            trackProgress(this)
        }).repeatWhen(fun(o): Observable<Long> {
            return o.concatMap(fun (x) : Observable<Long> {
                return Observable.timer(5, TimeUnit.SECONDS)
            })
        })

        observable = obs
                .delaySubscription(1, TimeUnit.SECONDS, Schedulers.computation())
                .doOnSubscribe {
                    val mediaId = manager.mediaStateSubject.value?.mediaId
                    // Any change of media id, including to or from null, restarts milestone
                    // tracking.
                    if (mediaId != this.mediaId) {
                        //new mediaId
                        highestPercent = 0.0;
                        this.mediaId = mediaId
                    }
                }
                .doOnUnsubscribe {
                    // Last sample, so progress since the previous tick is still reported.
                    trackProgress(this)
                };
    }

    companion object {

        private val TAG = PodcastTracker::class.java.simpleName

        private fun trackProgress(tracker: PodcastTracker) {
            try {
                // Both values are null when exoPlayer or what it holds is null.
                val duration = tracker.manager.exoPlayer?.get()?.let { it.duration.toDouble() }
                val currentPosition = tracker.manager.exoPlayer?.get()?.let { it.currentPosition.toDouble() }

                if (duration != null && currentPosition != null) {
                    val currentPercent = currentPosition / duration * 100.0
                    val listener = tracker.manager.podcastConfig?.eventListener
                    // Play started fires only while no positive percent has been recorded.
                    if (currentPercent > 0 && tracker.highestPercent == 0.0) {
                        listener?.onPodcastEvent(PodcastEventListener.EventType.ON_PLAY_STARTED, null)
                    }

                    // At 30 s of 100 s the percent is 30, and if highestPercent is 20, only the 25
                    // milestone fires.
                    if (currentPercent >= 25 && tracker.highestPercent < 25) {
                        //track 25 percent
                        trackPercent(25, listener)
                    }

                    if (currentPercent >= 50 && tracker.highestPercent < 50) {
                        //track 50 percent
                        trackPercent(50, listener)
                    }

                    if (currentPercent >= 75 && tracker.highestPercent < 75) {
                        //track 75 percent
                        trackPercent(75, listener)
                    }
                    // The 100 event depends on the ended state, not on the percent, so it is sent
                    // on every sample while the player stays ended.
                    if (tracker.manager.exoPlayer?.get()?.let { it.playbackState == Player.STATE_ENDED } == true) {
                        trackPercent(100, listener)
                    }
                    // Keeps the maximum, so seeking back never re-fires milestones already passed.
                    tracker.highestPercent = if (currentPercent > tracker.highestPercent) currentPercent else tracker.highestPercent
                } else {
                    Log.d(TAG, "ExoPlayer error")
                }
            } catch (e: Exception) {
                // Errors from the player or listener are logged and swallowed, so the loop keeps
                // running.
                Log.d(TAG, "Tracking error", e)
            }
        }

        private fun trackPercent(percent: Byte, listener: PodcastEventListener?) {
            listener?.onPodcastEvent(PodcastEventListener.EventType.ON_PERCENTAGE_PLAYED, percent)
        }

        @Volatile private var instance: PodcastTracker? = null

        /**
         * Double-checked locking on the volatile field creates at most one tracker.
         */
        fun getInstance(): PodcastTracker {
            instance?.let {
                return it
            }

            synchronized(this) {
                instance?.let {
                    return it
                }
                instance = PodcastTracker()
                return instance!!
            }
        }
    }
}
