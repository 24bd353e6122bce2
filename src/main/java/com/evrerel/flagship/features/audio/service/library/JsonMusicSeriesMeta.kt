/*
 * Series data for an episode; Builder.from requires seriesName and seriesSlug, while images and
 * links may be null.
 */
package com.evrerel.flagship.features.audio.service.library

class JsonMusicSeriesMeta {
    internal var seriesName: String? = null
    internal var seriesSlug: String? = null
    internal var images: JsonMusicSeriesImages? = null
    internal var subscriptionLinks: JsonMusicSubscriptionLinks? = null
}
