/*
 * Carries the starting media id, an optional event listener and an optional data map; Builder
 * collects these and build passes them to a new instance.
 */
package com.evrerel.flagship.features.audio.config

class PodcastConfig internal constructor (
        val initialMediaId: String,
        val eventListener: PodcastEventListener?,
        private val data: Map<Any, Any>?
){
    data class Builder(
            private var initialMediaId: String,
            private var eventListener: PodcastEventListener? = null,
            private var data: Map<Any, Any>? = null) {

        /**
         * Returns this Builder so calls can be chained.
         */
        fun eventListener(eventListener: PodcastEventListener) = apply { this.eventListener = eventListener }

        fun build() = PodcastConfig(initialMediaId, eventListener, data)
    }

}
