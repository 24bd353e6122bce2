/*
 * Holds the immutable description of one inline-player video, built field by field through
 * Builder. The players read it to choose a player, build the stream request, set captions and ads,
 * and tag the events they report.
 */
package com.evrerel.flagship.features.posttv.model

/** A video for the inline player, built with [Builder]; [id] is the stream (or Vimeo page) URL. */
class Video private constructor(b: Builder) {
    /**
     * This is never null, because setId turns null into an empty string.
     */
    val id: String = b.id
    val contentUrl: String? = b.contentUrl
    val shareUrl: String? = b.shareUrl
    val headline: String? = b.headline
    /**
     * Defaults to 0 when the builder never sets it.
     */
    val duration: Long = b.duration
    val isLive: Boolean = b.isLive
    val pageName: String? = b.pageName
    val videoName: String? = b.videoName
    val videoSection: String? = b.videoSection
    val videoSource: String? = b.videoSource
    /**
     * A value of "vimeo", in any case, makes VideoManager choose the Vimeo player.
     */
    val videoCategory: String? = b.videoCategory
    val shouldPlayAds: Boolean = b.shouldPlayAds
    /**
     * The player uses this as the video id, falling back to id when it is null.
     */
    val contentId: String? = b.contentId
    val subtitleUrl: String? = b.subtitleUrl
    /**
     * Ads are enabled only when this is non-empty and the view's config allows ads.
     */
    val adTagUrl: String? = b.adTagUrl
    val fallbackUrl: String? = b.fallbackUrl
    val source: Any? = b.source

    /**
     * The fields are internal so Video's private constructor can read them. Each setter returns
     * the builder through apply, so calls can be chained.
     */
    class Builder {
        internal var id: String = ""
        internal var contentUrl: String? = null
        internal var shareUrl: String? = null
        internal var headline: String? = null
        internal var duration: Long = 0
        internal var isLive: Boolean = false
        internal var pageName: String? = null
        internal var videoName: String? = null
        internal var videoSection: String? = null
        internal var videoSource: String? = null
        internal var videoCategory: String? = null
        internal var shouldPlayAds: Boolean = false
        internal var contentId: String? = null
        internal var subtitleUrl: String? = null
        internal var adTagUrl: String? = null
        internal var fallbackUrl: String? = null
        internal var source: Any? = null

        fun setId(id: String?) = apply { this.id = id ?: "" }
        fun setContentUrl(contentUrl: String?) = apply { this.contentUrl = contentUrl }
        fun setShareUrl(shareUrl: String?) = apply { this.shareUrl = shareUrl }
        fun setHeadline(headline: String?) = apply { this.headline = headline }
        fun setDuration(duration: Long) = apply { this.duration = duration }
        fun setIsLive(isLive: Boolean) = apply { this.isLive = isLive }
        fun setPageName(pageName: String?) = apply { this.pageName = pageName }
        fun setVideoName(videoName: String?) = apply { this.videoName = videoName }
        fun setVideoSection(videoSection: String?) = apply { this.videoSection = videoSection }
        fun setVideoSource(videoSource: String?) = apply { this.videoSource = videoSource }
        fun setVideoCategory(videoCategory: String?) = apply { this.videoCategory = videoCategory }
        fun setShouldPlayAds(shouldPlayAds: Boolean) = apply { this.shouldPlayAds = shouldPlayAds }
        fun setContentId(contentId: String?) = apply { this.contentId = contentId }
        fun setSubtitleUrl(subtitleUrl: String?) = apply { this.subtitleUrl = subtitleUrl }
        fun setAdTagUrl(adTagUrl: String?) = apply { this.adTagUrl = adTagUrl }
        fun setFallbackUrl(fallbackUrl: String?) = apply { this.fallbackUrl = fallbackUrl }
        fun setSource(source: Any?) = apply { this.source = source }
        /**
         * Values are copied into vals when build runs, so later setter calls do not affect a Video
         * that is already built.
         */
        fun build() = Video(this)
    }
}
