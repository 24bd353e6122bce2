// Stand-in for ExoPlayer's mediasession extension TimelineQueueNavigator (not served by Maven Central): publishes
// one queue item per timeline window, described by the subclass.
package com.google.android.exoplayer2.ext.mediasession;

import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaSessionCompat;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;

import java.util.ArrayList;
import java.util.List;

public abstract class TimelineQueueNavigator implements MediaSessionConnector.QueueNavigator {
    private final MediaSessionCompat mediaSession;
    private long activeQueueItemId = MediaSessionCompat.QueueItem.UNKNOWN_ID;

    public TimelineQueueNavigator(MediaSessionCompat mediaSession) {
        this.mediaSession = mediaSession;
    }

    public abstract MediaDescriptionCompat getMediaDescription(Player player, int windowIndex);

    @Override
    public void onTimelineChanged(Player player) {
        Timeline timeline = player.getCurrentTimeline();
        List<MediaSessionCompat.QueueItem> queue = new ArrayList<>();
        // Every window becomes a queue item, unlike the library, which publishes at most a window
        // of items around the current one (ten by default).
        for (int i = 0; i < timeline.getWindowCount(); i++) {
            queue.add(new MediaSessionCompat.QueueItem(getMediaDescription(player, i), i));
        }
        mediaSession.setQueue(queue);
        onCurrentWindowIndexChanged(player);
    }

    @Override
    public void onCurrentWindowIndexChanged(Player player) {
        activeQueueItemId = player.getCurrentTimeline().isEmpty()
                ? MediaSessionCompat.QueueItem.UNKNOWN_ID : player.getCurrentWindowIndex();
    }

    @Override
    public long getActiveQueueItemId(Player player) {
        return activeQueueItemId;
    }

    @Override
    public void onSkipToPrevious(Player player) {
        // The player's position and repeat mode are ignored here, unlike the library, which
        // restarts the current window after its first few seconds and can wrap around.
        if (player.getCurrentWindowIndex() > 0) {
            player.seekTo(player.getCurrentWindowIndex() - 1, 0);
        } else {
            player.seekTo(0);
        }
    }

    @Override
    public void onSkipToNext(Player player) {
        if (player.getCurrentWindowIndex() + 1 < player.getCurrentTimeline().getWindowCount()) {
            player.seekTo(player.getCurrentWindowIndex() + 1, 0);
        }
    }
}
