/*
 * Wraps a SimpleExoPlayer and delegates everything to it except play, pause and stop, which are
 * tied to audio focus. Only one focus request is ever built, and it is reused for both requesting
 * and abandoning. shouldPlayWhenReady records whether playback should resume after a transient
 * loss.
 */
package com.evrerel.flagship.features.audio.service.audiofocus

import android.media.AudioManager
import androidx.media.AudioAttributesCompat
import androidx.media.AudioFocusRequestCompat
import androidx.media.AudioManagerCompat
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.SimpleExoPlayer

/**
 * An ExoPlayer that holds audio focus while it plays: play asks for focus first, pause and stop give
 * it up, and a focus loss pauses (a transient loss resumes once focus comes back).
 */
class AudioFocusExoPlayerDecorator(
    private val audioAttributes: AudioAttributesCompat,
    private val audioManager: AudioManager,
    private val player: SimpleExoPlayer
) : ExoPlayer by player {

    /**
     * This is cleared whenever focus is abandoned, so a later gain after a pause or stop does not
     * restart playback.
     */
    private var shouldPlayWhenReady = false
    /**
     * Built lazily on the first play, then reused so that abandoning matches the original request.
     */
    private var focusRequest: AudioFocusRequestCompat? = null

    private val focusListener = AudioManager.OnAudioFocusChangeListener { change ->
        when (change) {
            AudioManager.AUDIOFOCUS_GAIN -> if (shouldPlayWhenReady) player.playWhenReady = true
            // Ducking is handled like a transient loss: the current state is saved and playback
            // pauses.
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                shouldPlayWhenReady = player.playWhenReady
                player.playWhenReady = false
            }
            // A permanent loss goes through setPlayWhenReady(false), which also abandons focus.
            AudioManager.AUDIOFOCUS_LOSS -> setPlayWhenReady(false)
        }
    }

    override fun setPlayWhenReady(playWhenReady: Boolean) {
        if (playWhenReady) {
            val request = focusRequest ?: AudioFocusRequestCompat.Builder(AudioManagerCompat.AUDIOFOCUS_GAIN)
                .setAudioAttributes(audioAttributes)
                .setOnAudioFocusChangeListener(focusListener)
                .build().also { focusRequest = it }
            shouldPlayWhenReady = true
            // If focus is not granted, the player is left unchanged.
            if (AudioManagerCompat.requestAudioFocus(audioManager, request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                player.playWhenReady = true
            }
        } else {
            // Focus is abandoned before pausing. If it was never requested, there is nothing to
            // abandon.
            abandonFocus()
            player.playWhenReady = false
        }
    }

    override fun stop() {
        abandonFocus()
        player.stop()
    }

    override fun stop(reset: Boolean) {
        abandonFocus()
        player.stop(reset)
    }

    private fun abandonFocus() {
        shouldPlayWhenReady = false
        focusRequest?.let { AudioManagerCompat.abandonAudioFocusRequest(audioManager, it) }
    }
}
