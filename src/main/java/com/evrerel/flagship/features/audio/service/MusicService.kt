/*
 * Runs a media browser service that plays podcast audio through an audio-focus-aware ExoPlayer,
 * exposes it through a MediaSession and keeps a notification in step with playback. onCreate
 * builds the session, its controller, the notification helpers and the caller validator, then
 * subscribes to PodcastManager's music source stream; each emitted source is bound into the
 * MediaSessionConnector with a playback preparer and queue navigator, and browsers are told the
 * root changed. onGetRoot grades callers and caches the verdict per package and UID, and
 * onLoadChildren turns the source catalog into MediaItems with extra metadata copied into their
 * extras. MediaControllerCallback reacts to session state and metadata changes by moving the
 * service in and out of the foreground and publishing MediaItemData to
 * PodcastManager.mediaStateSubject. A player listener starts or stops a PodcastTracker
 * subscription as playback becomes active or inactive.
 */
package com.evrerel.flagship.features.audio.service

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.media.AudioManager
import android.os.Bundle
import android.os.Process
import android.support.v4.media.MediaBrowserCompat.MediaItem
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.text.TextUtils
import androidx.core.app.NotificationManagerCompat
import androidx.media.AudioAttributesCompat
import androidx.media.MediaBrowserServiceCompat
import androidx.media.session.MediaButtonReceiver
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.evrerel.flagship.features.audio.MediaItemData
import com.evrerel.flagship.features.audio.PodcastManager
import com.evrerel.flagship.features.audio.R
import com.evrerel.flagship.features.audio.config.PodcastEventListener
import com.evrerel.flagship.features.audio.config.PodcastTracker
import com.evrerel.flagship.features.audio.service.audiofocus.AudioFocusExoPlayerDecorator
import com.evrerel.flagship.features.audio.service.extensions.getSubscriptionLinks
import com.evrerel.flagship.features.audio.service.library.MusicSource
import java.lang.ref.WeakReference
import java.util.LinkedHashSet
import rx.Subscription

class MusicService : MediaBrowserServiceCompat() {

    private lateinit var mediaSession: MediaSessionCompat
    private lateinit var mediaSessionConnector: MediaSessionConnector
    private lateinit var mediaController: MediaControllerCompat
    private lateinit var packageValidator: PackageValidator

    private lateinit var notificationManager: NotificationManagerCompat
    private lateinit var notificationBuilder: NotificationBuilder

    private lateinit var becomingNoisyReceiver: BecomingNoisyReceiver
    /**
     * Assigned only inside the music source subscription; onLoadChildren checks
     * ::mediaSource.isInitialized first, because reading it before the first emission throws.
     */
    private lateinit var mediaSource: MusicSource

    /**
     * Records whether startForeground is in effect, so updateNotification calls it once per
     * playing stretch and only leaves the foreground when it had entered it.
     */
    private var isForegroundService = false
    private var musicSourceSubscription: Subscription? = null
    /**
     * Null or unsubscribed whenever no tracking is running; the player listener relies on this to
     * avoid stacking tracker subscriptions.
     */
    private var podcastTrackingSub: Subscription? = null

    private val audioAttributes = AudioAttributesCompat.Builder()
            .setContentType(AudioAttributesCompat.CONTENT_TYPE_MUSIC)
            .setUsage(AudioAttributesCompat.USAGE_MEDIA)
            .build()


    /**
     * Created on first access during onCreate, and every use goes through
     * AudioFocusExoPlayerDecorator built from the media attributes above and the system
     * AudioManager; the same instance is reused for every music source emission.
     */
    private val exoPlayer: ExoPlayer by lazy {

        val audioFocus = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val attributes = audioAttributes
        val defaultPlayer = ExoPlayerFactory.newSimpleInstance(
                this, DefaultRenderersFactory(this), DefaultTrackSelector(), DefaultLoadControl()
        )

        AudioFocusExoPlayerDecorator(attributes, audioFocus, defaultPlayer)
    }

    override fun onCreate() {
        super.onCreate()

        // Build a PendingIntent that can be used to launch the UI.
        val sessionActivityPendingIntent = PendingIntent.getActivity(
                this, 0, packageManager?.getLaunchIntentForPackage(packageName) ?: Intent(), PendingIntent.FLAG_IMMUTABLE
        )

        // Create a new MediaSession.
        mediaSession = MediaSessionCompat(this, "MusicService")
                .apply {
                    setSessionActivity(sessionActivityPendingIntent)
                    // The session must be active for controllers and media buttons to reach it.
                    isActive = true
                }

        // Publishing the token in onCreate is what lets MediaBrowser clients connect to this
        // service.
        sessionToken = mediaSession.sessionToken

        // A controller on the service's own session; its callback is the only place the
        // notification and foreground state are changed.
        mediaController = MediaControllerCompat(this, mediaSession).also {
            it.registerCallback(MediaControllerCallback())
        }

        notificationBuilder = NotificationBuilder(this)
        notificationManager = NotificationManagerCompat.from(this)

        mediaSessionConnector = MediaSessionConnector(mediaSession)

        becomingNoisyReceiver =
                BecomingNoisyReceiver(this, mediaSession.sessionToken)

        // Supplies the per-package cache, certificate whitelist and platform signature that
        // onGetRoot consults.
        packageValidator = PackageValidator(this, R.xml.allowed_media_browser_callers)

        val podcastManager = PodcastManager.getInstance()

        // ExoPlayer will manage the MediaSession for us.
        musicSourceSubscription = podcastManager.musicSourceSubject.subscribe {
            // Each emission replaces the source and rebinds the connector, so a new catalog takes
            // effect without recreating the player.
            mediaSource = it

            val userAgent = Util.getUserAgent(this, "uamp.next")
            val dataSourceFactory = DefaultDataSourceFactory(this, userAgent, null)
            val playbackPreparer = UampPlaybackPreparer(mediaSource, exoPlayer, dataSourceFactory)

            // Once the player is attached, the connector mirrors player state into the session,
            // which in turn fires MediaControllerCallback.
            mediaSessionConnector.setPlayer(exoPlayer)
            mediaSessionConnector.setPlaybackPreparer(playbackPreparer)
            mediaSessionConnector.setQueueNavigator(UampQueueNavigator(mediaSession))

            // Subscribed browsers are asked to reload the browsable root, so onLoadChildren runs
            // again against the new source.
            notifyChildrenChanged("/")
        }

        // A weak reference does not keep the player reachable on its own once the service drops
        // it.
        podcastManager.exoPlayer = WeakReference(exoPlayer)

        exoPlayer.addListener(object : Player.DefaultEventListener() {

            // Player errors go to the configured event listener; nothing happens when
            // podcastConfig or its listener is null.
            override fun onPlayerError(error: ExoPlaybackException) {
                podcastManager.podcastConfig?.eventListener
                        ?.onPodcastEvent(PodcastEventListener.EventType.ON_ERROR, error)
            }

            override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                val tracker = PodcastTracker.getInstance()
                when (playbackState) {
                    Player.STATE_BUFFERING -> {
                        // Tracking is left untouched while buffering.
                    }
                    Player.STATE_READY -> {
                        if (playWhenReady) {
                            // The check is true when the subscription is null or already
                            // unsubscribed, so repeated READY callbacks while playing start at
                            // most one tracker subscription; pausing clears it and resuming starts
                            // a fresh one.
                            if (podcastTrackingSub?.isUnsubscribed != false) {
                                podcastTrackingSub = tracker.observable.subscribe()
                            }
                        } else {
                            podcastTrackingSub?.unsubscribe()
                            podcastTrackingSub = null
                        }
                    }
                    else -> {
                        // IDLE and ENDED both stop tracking; BUFFERING above keeps whatever is
                        // running.
                        podcastTrackingSub?.unsubscribe()
                        podcastTrackingSub = null
                    }
                }
            }
        })
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Media-button intents delivered through startService are routed into the session's
        // callbacks here.
        MediaButtonReceiver.handleIntent(mediaSession, intent)
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onTaskRemoved(rootIntent: Intent) {
        super.onTaskRemoved(rootIntent)

        // Resetting the player and removing the notification when the task is swiped away;
        // stop(true) also drops the loaded media.
        exoPlayer.stop(true)
        stopForeground(true)
    }

    override fun onDestroy() {
        // Service is being killed, so make sure we release our resources
        mediaSession.run {
            isActive = false
            release()
        }
        // Unsubscribing the source stream stops later emissions from rebinding the connector to
        // the released player.
        musicSourceSubscription?.unsubscribe()
        podcastTrackingSub?.unsubscribe()
        becomingNoisyReceiver.unregister()
        exoPlayer.release()
        musicSourceSubscription = null
        podcastTrackingSub = null
    }


    override fun onGetRoot(
            clientPackageName: String,
            clientUid: Int,
            rootHints: Bundle?
    ): BrowserRoot? {

        // To ensure you are not allowing any arbitrary app to browse your app's contents, you
        // need to check the origin. Results are cached per package and UID.
        val validator = packageValidator
        // A cached verdict is reused only when its stored UID equals clientUid; otherwise the full
        // check below runs.
        val (checkedUid, checkedResult) = validator.callerChecked[clientPackageName] ?: Pair(0, false)
        var isKnownCaller = checkedResult
        if (checkedUid != clientUid) {
            // A package the system cannot resolve ends in the IllegalStateException below rather
            // than an empty root.
            val packageInfo = validator.getPackageInfo(clientPackageName)
            val callerPackageInfo = if (packageInfo == null) {
                null
            } else {
                val appName = packageInfo.applicationInfo!!.loadLabel(validator.packageManager).toString()
                val uid = packageInfo.applicationInfo!!.uid
                val signature = PackageValidator.getSignature(packageInfo)
                val requestedPermissions = packageInfo.requestedPermissions
                val permissionFlags = packageInfo.requestedPermissionsFlags
                val activePermissions = LinkedHashSet<String>()
                // Permissions and their flags are parallel arrays; a permission counts only when
                // its flag has the granted bit, e.g. names [A, B] with flags [GRANTED, 0] give
                // {A}.
                requestedPermissions?.forEachIndexed { index, permission ->
                    if (permissionFlags!![index] and PackageInfo.REQUESTED_PERMISSION_GRANTED != 0) {
                        activePermissions.add(permission)
                    }
                }
                PackageValidator.CallerPackageInfo(
                        appName, clientPackageName, uid, signature, activePermissions.toSet()
                )
            } ?: throw IllegalStateException("Caller wasn't found in the system?")

            // A package whose recorded UID differs from the binder caller's UID throws instead of
            // being graded.
            if (callerPackageInfo.uid != clientUid) {
                throw IllegalStateException("Caller's package UID doesn't match caller's actual UID?")
            }

            val callerSignature = callerPackageInfo.signature
            // Whitelisted when any stored signature for this package name equals the caller's
            // signature.
            val isPackageInWhitelist = validator.certificateWhitelist[clientPackageName]?.signatures?.firstOrNull {
                it.signature == callerSignature
            } != null

            // A caller is known if it is this app, whitelisted, the system UID, platform-signed,
            // or holds either of the two listed permissions as granted.
            isKnownCaller = when {
                clientUid == Process.myUid() -> true
                isPackageInWhitelist -> true
                clientUid == Process.SYSTEM_UID -> true
                callerSignature == validator.platformSignature -> true
                callerPackageInfo.permissions.contains("android.permission.MEDIA_CONTENT_CONTROL") -> true
                callerPackageInfo.permissions.contains("android.permission.BIND_NOTIFICATION_LISTENER_SERVICE") -> true
                else -> false
            }
            // The cache is rewritten with the current UID, so the same package under a new UID is
            // checked again.
            validator.callerChecked[clientPackageName] = Pair(clientUid, isKnownCaller)
        }

        // Unknown callers still connect but get the empty root, which onLoadChildren answers with
        // an empty list.
        if (!isKnownCaller) {
            // If the request comes from an untrusted package, return an empty browser root.
            // If you return null, then the media browser will not be able to connect and
            // no further calls will be made to other media browsing methods.
            return BrowserRoot(UAMP_EMPTY_ROOT, null)
        }

        return BrowserRoot(UAMP_BROWSABLE_ROOT, null)
    }

    /**
     * Apart from the empty root, parentMediaId is not inspected: every other id receives the whole
     * catalog.
     */
    override fun onLoadChildren(
            parentMediaId: String,
            result: Result<MutableList<MediaItem>>
    ) {
        // Callers given the empty root can browse nothing.
        if (parentMediaId == UAMP_EMPTY_ROOT) {
            result.sendResult(mutableListOf())
            return
        }
        // If the MediaSource is ready, the results will be set synchronously here.
        // Otherwise, the result will be sent asynchronously later.
        val resultsSent = if (::mediaSource.isInitialized) {
            // The Boolean returned by whenReady is taken as whether the lambda already ran and
            // sent a result.
            mediaSource.whenReady { successfullyInitialized ->
                if (successfullyInitialized) {
                    // Item flags come from a long metadata entry narrowed to Int.
                    val children = mediaSource.catalog.map { item ->
                        MediaItem(
                            item.description,
                            item.getLong("com.evrerel.flagship.features.audio.service.METADATA_KEY_UAMP_FLAGS").toInt()
                        )
                    }
                    // The second pass pairs each MediaItem with catalog[idx], relying on map
                    // keeping order; every write uses ?. so an item whose description has no
                    // extras bundle gets none of these fields.
                    children.forEachIndexed { idx, children ->
                        val metadata = mediaSource.catalog[idx]

                        // Duration is always copied, while the string fields below are copied only
                        // when present.
                        val cDuration = metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION)
                        children.description.extras?.putLong(
                            MediaMetadataCompat.METADATA_KEY_DURATION,
                            cDuration
                        )

                        val cDate = metadata.getString(MediaMetadataCompat.METADATA_KEY_DATE)
                        cDate?.let {
                            children.description.extras?.putString(
                                MediaMetadataCompat.METADATA_KEY_DATE,
                                cDate
                            )
                        }

                        val mediaSlug = metadata.getString("com.evrerel.flagship.features.audio.service.METADATA_KEY_SERIES_SLUG")
                        mediaSlug?.let {
                            children.description.extras?.putString(
                                "com.evrerel.flagship.features.audio.service.METADATA_KEY_SERIES_SLUG",
                                mediaSlug
                            )
                        }

                        val cSlug = metadata.getString("com.evrerel.flagship.features.audio.service.METADATA_KEY_PODCAST_SLUG")
                        cSlug?.let { slug ->
                            children.description.extras?.putString(
                                "com.evrerel.flagship.features.audio.service.METADATA_KEY_PODCAST_SLUG",
                                slug
                            )
                        }

                        val rawSubLinks =
                            metadata.getString("com.evrerel.flagship.features.audio.service.METADATA_SUBSCRIPTION_LINKS")
                        // Links are stored only when getSubscriptionLinks returns non-null, copied
                        // into an ArrayList as putStringArrayList requires.
                        rawSubLinks.getSubscriptionLinks()?.let { links ->
                            children.description.extras?.putStringArrayList(
                                "com.evrerel.flagship.features.audio.service.METADATA_SUBSCRIPTION_LINKS",
                                ArrayList(links)
                            )
                        }

                    }
                    result.sendResult(children.toMutableList())
                } else {
                    // A source that failed to initialize answers with an error instead of an empty
                    // list.
                    result.sendError(null)
                }
            }
        } else {
            // Set the result to be sent later.
            false
        }

        // A result not sent before returning must be detached, or sending it later from the
        // whenReady lambda is rejected by MediaBrowserServiceCompat.
        if (!resultsSent) {
            // If the results are not ready, the service must "detach" the results before
            // the method returns. After the source is ready, the lambda above will run
            // and the caller will be notified that the results are ready.
            result.detach()
        }
    }

    /**
     * Returned from [onGetRoot] to client can access the Service.
     */
    companion object {
        const val UAMP_USER_AGENT = "uamp.next"

        const val UAMP_BROWSABLE_ROOT = "/"
        /**
         * Kept distinct from the browsable root "/" so onLoadChildren can recognise restricted
         * callers.
         */
        const val UAMP_EMPTY_ROOT = "@empty@"

        /**
         * Both startForeground and notify use this id, so updates replace the same notification.
         */
        const val NOW_PLAYING_NOTIFICATION = 45881
    }

    /**
     * A wrapper for our MediaSessionCompat and MediaPlayer. In UAMP, this mostly
     * handles the communication between the two - listening for changes from one
     * to trigger the other and vice-versa - but media apps may perform much more
     * complex tasks with this object like loading content or analytics.
     */
    private inner class MediaControllerCallback : MediaControllerCompat.Callback() {

        private val manager = PodcastManager.getInstance()

        /**
         * Null states are ignored.
         */
        override fun onPlaybackStateChanged(playbackState: PlaybackStateCompat?) {
            playbackState?.let { updateNotification(it, null) }
        }

        /**
         * Metadata changes reuse the controller's last playback state; with no state yet, nothing
         * is updated.
         */
        override fun onMetadataChanged(metadata: MediaMetadataCompat?) {
            mediaController.playbackState?.let { updateNotification(it, metadata) }
        }

        private fun updateNotification(state: PlaybackStateCompat, metadata: MediaMetadataCompat?) {
            val updatedState = state.state
            // Without session metadata the method returns before touching the receiver, foreground
            // state or published data.
            if (mediaController.metadata == null) return
            // A null notification marks playback as over (state NONE or player ENDED) and drives
            // the stop decisions below.
            val notification = if (updatedState == PlaybackStateCompat.STATE_NONE || exoPlayer.playbackState == Player.STATE_ENDED) null else {
                notificationBuilder.buildNotification(mediaController, mediaSession.sessionToken)
            }
            when (updatedState) {

                PlaybackStateCompat.STATE_BUFFERING, PlaybackStateCompat.STATE_PLAYING -> {
                    becomingNoisyReceiver.register()
                    if (!isForegroundService) {
                        // Starting the service as well keeps it running after browser clients
                        // unbind, since a bound-only service would be destroyed.
                        startService(Intent(applicationContext, this@MusicService.javaClass))
                        startForeground(NOW_PLAYING_NOTIFICATION, notification)
                        isForegroundService = true
                    } else if (notification != null) {
                        notificationManager.notify(NOW_PLAYING_NOTIFICATION, notification)
                    }

                    manager.shouldPersistentPlayerBeVisible = true
                    val md = metadata?.description
                    // Calls from onPlaybackStateChanged pass null metadata, so only the state of
                    // the last published item is refreshed.
                    if (metadata == null || md == null) {
                        onNextState(updatedState)
                        return
                    }
                    // Items with a blank media id are not published; nullable fields below become
                    // the text "null" through toString.
                    if (!TextUtils.isEmpty(md.mediaId?.trim())) {
                        val mediaId = md.mediaId.toString()
                        val url = md.mediaUri.toString()
                        val title = md.title.toString()
                        val description = md.subtitle.toString()
                        val imageUrl = md.iconUri.toString()
                        val date = metadata.getString(MediaMetadataCompat.METADATA_KEY_DATE)
                        val duration = metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION)
                        val slug = metadata.getString("com.evrerel.flagship.features.audio.service.METADATA_KEY_SERIES_SLUG")
                        val cSlug = metadata.getString("com.evrerel.flagship.features.audio.service.METADATA_KEY_PODCAST_SLUG")
                        val subsLinks = metadata.getString("com.evrerel.flagship.features.audio.service.METADATA_SUBSCRIPTION_LINKS")
                            .getSubscriptionLinks()
                        val mediaItemData = MediaItemData(
                                mediaId,
                                url,
                                title,
                                description,
                                imageUrl,
                                date,
                                duration,
                                slug,
                                cSlug,
                                subsLinks,
                                md.iconBitmap,
                                updatedState
                        )

                        manager.mediaStateSubject.onNext(mediaItemData)
                    }
                }

                else -> {
                    // Any other state (paused, stopped, error, none) unregisters the receiver and
                    // publishes the new state; foreground changes happen only if the service was
                    // in the foreground.
                    becomingNoisyReceiver.unregister()
                    onNextState(updatedState)
                    if (isForegroundService) {
                        // Leaving the foreground but keeping the notification: a pause gives a
                        // non-null notification that is reposted and can be dismissed, while state
                        // NONE or an ended player yields null, stops the service and removes the
                        // notification.
                        stopForeground(false)
                        isForegroundService = false

                        // If playback has ended, also stop the service.
                        if (updatedState == PlaybackStateCompat.STATE_NONE || exoPlayer.playbackState == Player.STATE_ENDED) {
                            stopSelf()
                        }

                        if (notification != null) {
                            notificationManager.notify(NOW_PLAYING_NOTIFICATION, notification)
                        } else {
                            stopForeground(true)
                        }
                    }
                }

            }
        }

        /**
         * The default reads the subject's current value at call time; with no value yet nothing is
         * emitted. The same object is updated in place and re-emitted, except that an item whose
         * mediaUrl equals the string compared on the next line keeps its previous playbackState.
         */
        private fun onNextState(state: Int, mediaItemData: MediaItemData? = manager.mediaStateSubject.value) {
            mediaItemData?.let {
                if(it.mediaUrl != "wash-post-android-error-999"){
                    it.playbackState = state
                }
                manager.mediaStateSubject.onNext(it)
            }
        }

    }
}
