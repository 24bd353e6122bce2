/*
 * Shows a hint overlay when a view is clicked, fades it in, keeps it up for two seconds and then
 * fades it out and removes it from layout. The overlay must contain a view with the id
 * double_tap_overlay_text. The exit message is shown only on the first tap ever recorded in
 * preferences, and later taps show the overlay with empty text. The fade-out is started from the
 * fade-in's end callback, so the two animations run one after the other rather than together.
 */
package com.lorvalor.rainbow.adapters;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.lorvalor.rainbow.R;
import com.lorvalor.rainbow.util.PrefUtils;
import com.lorvalor.rainbow.util.UIUtils;

public final class DoubleTapOverlayListener implements View.OnClickListener {

    private final View overlay;

    public DoubleTapOverlayListener(View overlay) {
        this.overlay = overlay;
    }

    @Override
    public final void onClick(View view) {
        overlay.setVisibility(View.VISIBLE);
        TextView doubleTapOverlayText = overlay.findViewById(R.id.double_tap_overlay_text);
        Context context = overlay.getContext();
        // Clearing the flag right away means the message appears once, even if the animation never
        // finishes.
        if (PrefUtils.isFirstFullscreenTap(context)) {
            PrefUtils.setFirstFullscreenTap(context, false);
            doubleTapOverlayText.setText(R.string.double_tap_to_exit_message);
        } else {
            // Setting null text clears any message left over from an earlier tap, since the same
            // overlay view is reused.
            doubleTapOverlayText.setText(null);
        }
        final Animation fadeIn = AnimationUtils.loadAnimation(overlay.getContext(), android.R.anim.fade_in);
        final Animation fadeOut = AnimationUtils.loadAnimation(overlay.getContext(), android.R.anim.fade_out);
        // Keep the overlay visible for a while before fading it out
        fadeOut.setStartOffset(2000L);
        // GONE, not INVISIBLE, so that once the fade-out ends the overlay takes no space and stops
        // getting touches.
        fadeOut.setAnimationListener(new UIUtils.AnimationCallback() {
            @Override
            public void onAnimationEnd(Animation animation) {
                overlay.setVisibility(View.GONE);
            }
        });

        fadeIn.setAnimationListener(new UIUtils.AnimationCallback() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // Chaining here lets the 2000 ms start offset count from the end of the fade-in,
                // not from the click.
                overlay.startAnimation(fadeOut);
            }
        });
        overlay.startAnimation(fadeIn);
    }
}
