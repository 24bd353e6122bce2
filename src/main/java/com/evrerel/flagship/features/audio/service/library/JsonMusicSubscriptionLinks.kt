/*
 * Optional per-service URLs; each non-null one becomes a "name@JSON@url" entry in the joined
 * subscription-links string.
 */
package com.evrerel.flagship.features.audio.service.library

class JsonMusicSubscriptionLinks {
    internal var alexa: String? = null
    internal var googlePlay: String? = null
    internal var iheartRadio: String? = null
    internal var radioPublic: String? = null
    internal var spotify: String? = null
    internal var stitcher: String? = null
    internal var tuneIn: String? = null
}
