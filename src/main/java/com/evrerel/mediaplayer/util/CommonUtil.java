package com.evrerel.mediaplayer.util;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import java.util.Locale;

/** Small view and time helpers of the player module. */
public final class CommonUtil {
    private CommonUtil() {
    }

    /** Makes the view visible and fades it in from transparent; the callback hears the animation. */
    public static void fadeIn(View view, AnimationCallback callback, long durationMs, long delayMs) {
        AlphaAnimation animation = new AlphaAnimation(0f, 1f);
        animation.setDuration(durationMs);
        animation.setStartOffset(delayMs);
        if (callback != null) {
            animation.setAnimationListener(callback);
        }
        view.setVisibility(View.VISIBLE);
        view.startAnimation(animation);
    }

    /** Formats milliseconds as m:ss, or h:mm:ss from one hour on. */
    public static String stringForTime(int timeMs) {
        int totalSeconds = Math.max(timeMs, 0) / 1000;
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;
        return hours > 0 ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
                : String.format(Locale.US, "%d:%02d", minutes, seconds);
    }

    /** Animation listener whose subclasses override only what they need. */
    public abstract static class AnimationCallback implements Animation.AnimationListener {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }
}
