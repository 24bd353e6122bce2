package com.evrerel.flagship.features.posttv.listeners

/** Loading and error state of a player. */
interface VideoListener {
    fun setIsLoading(isLoading: Boolean)

    fun onError(message: String)
}
