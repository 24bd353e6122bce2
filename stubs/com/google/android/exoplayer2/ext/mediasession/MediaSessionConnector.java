// Stand-in for ExoPlayer's mediasession extension MediaSessionConnector (not served by Maven Central): turns the
// session's transport controls into player calls and publishes the player's state, queue and metadata to the session.
package com.google.android.exoplayer2.ext.mediasession;

import android.os.Bundle;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;

public final class MediaSessionConnector {
    public final MediaSessionCompat mediaSession;
    private Player player;
    private PlaybackPreparer playbackPreparer;
    private QueueNavigator queueNavigator;
    /**
     * Republishes only on timeline, state, discontinuity and error events, unlike the library's
     * listener, which also reacts to repeat mode, shuffle and playback speed changes.
     */
    private final Player.EventListener playerListener = new Player.EventListener() {
        @Override
        public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
            if (queueNavigator != null) {
                queueNavigator.onTimelineChanged(player);
            }
            invalidate();
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            invalidate();
        }

        @Override
        public void onPositionDiscontinuity(int reason) {
            if (queueNavigator != null) {
                queueNavigator.onCurrentWindowIndexChanged(player);
            }
            invalidate();
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
            invalidate();
        }
    };

    public MediaSessionConnector(MediaSessionCompat mediaSession) {
        this.mediaSession = mediaSession;
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mediaSession.setCallback(new SessionCallback());
    }

    public void setPlayer(Player player) {
        if (this.player != null) {
            this.player.removeListener(playerListener);
        }
        this.player = player;
        if (player != null) {
            player.addListener(playerListener);
        }
        invalidate();
    }

    public void setPlaybackPreparer(PlaybackPreparer playbackPreparer) {
        this.playbackPreparer = playbackPreparer;
    }

    public void setQueueNavigator(QueueNavigator queueNavigator) {
        this.queueNavigator = queueNavigator;
        if (player != null) {
            queueNavigator.onTimelineChanged(player);
        }
    }

    private void invalidate() {
        if (player == null) {
            mediaSession.setPlaybackState(new PlaybackStateCompat.Builder().setState(PlaybackStateCompat.STATE_NONE, 0, 0f).build());
            return;
        }
        int state;
        switch (player.getPlaybackState()) {
            case Player.STATE_BUFFERING:
                state = PlaybackStateCompat.STATE_BUFFERING;
                break;
            case Player.STATE_READY:
                state = player.getPlayWhenReady() ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED;
                break;
            case Player.STATE_ENDED:
                state = PlaybackStateCompat.STATE_PAUSED;
                break;
            default:
                state = PlaybackStateCompat.STATE_NONE;
        }
        long activeItemId = queueNavigator != null ? queueNavigator.getActiveQueueItemId(player) : MediaSessionCompat.QueueItem.UNKNOWN_ID;
        // A fixed set of actions is published whatever the state, with skip actions even when no
        // queue navigator is set, and the speed is only 1 or 0. The library derives the actions
        // from the player, preparer and navigator, and takes the speed from the player's playback
        // parameters.
        mediaSession.setPlaybackState(new PlaybackStateCompat.Builder()
                .setActions(PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_PLAY_PAUSE
                        | PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_SEEK_TO | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID
                        | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS)
                .setActiveQueueItemId(activeItemId)
                .setState(state, player.getCurrentPosition(), state == PlaybackStateCompat.STATE_PLAYING ? 1f : 0f)
                .build());
        mediaSession.setMetadata(metadataFor(activeItemId));
    }

    /** The current window's description as metadata; its extras become metadata entries. */
    private MediaMetadataCompat metadataFor(long activeItemId) {
        Timeline timeline = player.getCurrentTimeline();
        if (activeItemId == MediaSessionCompat.QueueItem.UNKNOWN_ID || timeline.isEmpty()) {
            return null;
        }
        Object tag = timeline.getWindow(player.getCurrentWindowIndex(), new Timeline.Window(), true).tag;
        if (tag instanceof MediaDescriptionCompat) {
            MediaDescriptionCompat description = (MediaDescriptionCompat) tag;
            MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();
            Bundle extras = description.getExtras();
            if (extras != null) {
                for (String key : extras.keySet()) {
                    Object value = extras.get(key);
                    if (value instanceof String) {
                        builder.putString(key, (String) value);
                    } else if (value instanceof CharSequence) {
                        builder.putText(key, (CharSequence) value);
                    } else if (value instanceof Long || value instanceof Integer) {
                        builder.putLong(key, ((Number) value).longValue());
                    }
                }
            }
            put(builder, MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, description.getTitle());
            put(builder, MediaMetadataCompat.METADATA_KEY_TITLE, description.getTitle());
            put(builder, MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, description.getSubtitle());
            put(builder, MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION, description.getDescription());
            put(builder, MediaMetadataCompat.METADATA_KEY_MEDIA_ID, description.getMediaId());
            if (description.getIconUri() != null) {
                builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, description.getIconUri().toString());
            }
            if (description.getMediaUri() != null) {
                builder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, description.getMediaUri().toString());
            }
            if (description.getIconBitmap() != null) {
                builder.putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, description.getIconBitmap());
            }
            if (player.getDuration() != C.TIME_UNSET) {
                builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, player.getDuration());
            }
            return builder.build();
        }
        return null;
    }

    private static void put(MediaMetadataCompat.Builder builder, String key, CharSequence value) {
        if (value != null) {
            builder.putText(key, value);
        }
    }

    private final class SessionCallback extends MediaSessionCompat.Callback {
        @Override
        public void onPlay() {
            if (player == null) {
                return;
            }
            if (player.getPlaybackState() == Player.STATE_IDLE && playbackPreparer != null) {
                playbackPreparer.onPrepare();
            } else if (player.getPlaybackState() == Player.STATE_ENDED) {
                player.seekTo(player.getCurrentWindowIndex(), 0);
            }
            player.setPlayWhenReady(true);
        }

        @Override
        public void onPause() {
            if (player != null) {
                player.setPlayWhenReady(false);
            }
        }

        @Override
        public void onStop() {
            if (player != null) {
                player.stop();
            }
        }

        @Override
        public void onSeekTo(long position) {
            if (player != null) {
                player.seekTo(player.getCurrentWindowIndex(), position);
            }
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            if (player != null && playbackPreparer != null) {
                player.stop();
                player.setPlayWhenReady(true);
                playbackPreparer.onPrepareFromMediaId(mediaId, extras);
            }
        }

        @Override
        public void onSkipToNext() {
            if (player != null && queueNavigator != null) {
                queueNavigator.onSkipToNext(player);
            }
        }

        @Override
        public void onSkipToPrevious() {
            if (player != null && queueNavigator != null) {
                queueNavigator.onSkipToPrevious(player);
            }
        }
    }

    public interface PlaybackPreparer {
        void onPrepare();

        void onPrepareFromMediaId(String mediaId, Bundle extras);
    }

    public interface QueueNavigator {
        void onTimelineChanged(Player player);

        void onCurrentWindowIndexChanged(Player player);

        long getActiveQueueItemId(Player player);

        void onSkipToPrevious(Player player);

        void onSkipToNext(Player player);
    }
}
