/*
 * Polls a TrackingTextureVideoView on one background thread and reports the watched percentage to
 * a WapoPlayerCallback while the video plays. Each monitor call cancels the previous task and
 * schedules a new one. The new task runs at once and then every tenth of the duration, or every
 * 5000 ms when the duration is unknown. The task ends itself by throwing once the view is gone or
 * more than 75% has played, and stop cancels it.
 */
package com.evrerel.mediaplayer.views;

import com.evrerel.mediaplayer.util.Logger;

import java.lang.ref.WeakReference;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class VideoMonitorImpl  implements VideoMonitor {

    private final ScheduledExecutorService executor = newIdleEndingExecutor();
    private final int DELAY = 5000;
    private ScheduledFuture monitoringFuture;
    private VideoMonitoring videoMonitoring;

    public final void monitor(final WapoPlayer.WapoPlayerCallback wapoPlayerCallback, final TrackingTextureVideoView trackingTextureVideoView) {
        if (this.monitoringFuture != null && !this.monitoringFuture.isCancelled()) {
            // cancel(true) also interrupts a run that is in progress.
            this.monitoringFuture.cancel(true);
        }
        this.videoMonitoring = new VideoMonitoring(wapoPlayerCallback, trackingTextureVideoView);
        // A 60000 ms video is polled every 6000 ms; before prepare getDuration returns -1, so the
        // period is 5000 ms.
        final int duration = trackingTextureVideoView != null && trackingTextureVideoView.getDuration() > 0 ? (trackingTextureVideoView.getDuration() / 10) : DELAY;
        this.monitoringFuture = this.executor.scheduleAtFixedRate(this.videoMonitoring, 0L, (long)duration, TimeUnit.MILLISECONDS);
    }

    public final void stop() {
        if (this.monitoringFuture != null && !this.monitoringFuture.isCancelled() ) {
          this.monitoringFuture.cancel(true);
      }
    }

    /**
     * Single-thread scheduler whose thread ends after DELAY ms without work and whose cancelled
     * tasks leave the queue at once, so an idle monitor holds no thread.
     */
    private ScheduledExecutorService newIdleEndingExecutor() {
        final ScheduledThreadPoolExecutor scheduler = new ScheduledThreadPoolExecutor(1);
        scheduler.setRemoveOnCancelPolicy(true);
        scheduler.setKeepAliveTime(DELAY, TimeUnit.MILLISECONDS);
        scheduler.allowCoreThreadTimeOut(true);
        return scheduler;
    }

    /**
     * Holds the view and the callback weakly so polling does not keep either alive.
     */
    final class VideoMonitoring implements Runnable
    {
        private WeakReference<WapoPlayer.WapoPlayerCallback> wapoPlayerCallback;
        private WeakReference<TrackingTextureVideoView> trackingTextureVideoView;

        public VideoMonitoring(final WapoPlayer.WapoPlayerCallback wapoPlayerCallback, final TrackingTextureVideoView trackingTextureVideoView) {
            this.wapoPlayerCallback = new WeakReference<>(wapoPlayerCallback);
            this.trackingTextureVideoView = new WeakReference<>(trackingTextureVideoView);
        }

        @Override
        public final void run() {
            final TrackingTextureVideoView trackingTextureVideoView =this. trackingTextureVideoView.get();
            // Throwing from a scheduled task stops its further runs
            if (trackingTextureVideoView == null) {
                throw new RuntimeException("Finish monitoring");
            }
            // Outside the playback states these read -1 and 0, so nothing is reported.
            final int duration = trackingTextureVideoView.getDuration();
            final int currentPosition = trackingTextureVideoView.getCurrentPosition();
            final WapoPlayer.WapoPlayerCallback wapoPlayerCallback = this.wapoPlayerCallback.get();
            final boolean hasProgress = this.wapoPlayerCallback != null && duration > 0 && currentPosition > 0;
            if (hasProgress) {
                // For example, 46000 ms of 60000 ms is about 76.7%; that is reported if the video
                // is playing, and then the task ends.
                final float percentage = currentPosition * 100.0f / duration;
                if (wapoPlayerCallback != null) {
                    Logger.d("isPlaying %d", trackingTextureVideoView.state);
                    // Reports only while the player is really playing and the state is 2, so
                    // paused time is polled but not reported.
                    final boolean isPlaying = trackingTextureVideoView.isInPlaybackState() && trackingTextureVideoView.mMediaPlayer.isPlaying() && trackingTextureVideoView.getState() == 2;
                    if (isPlaying) {
                        wapoPlayerCallback.videoPercentageWatched(percentage);
                    }
                }
                // Past 75% the task ends even if nothing was reported, for example while paused.
                if (percentage > 75.0f) {
                    throw new RuntimeException("Finish monitoring");
                }
            }
        }
    }
}
