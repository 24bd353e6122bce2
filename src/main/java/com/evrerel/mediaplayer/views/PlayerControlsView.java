/*
 * Drives a player controls overlay: it holds the control widgets, shows or hides them according to
 * a PlayerControlConfig, keeps the timeline and time text in step with playback, and passes button
 * presses to a ControlsCallback. The widget fields start null and are bound by a subclass after
 * inflation, so most methods skip any widget that is absent. setControlConfig must run before the
 * configure and show methods, which read the config without a null check. Mute state is drawn as
 * an icon at the right of the title text, and the rotate icon's state is tracked in expanded.
 */
package com.evrerel.mediaplayer.views;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evrerel.mediaplayer.R;
import com.evrerel.mediaplayer.model.PlayerControlConfig;
import com.evrerel.mediaplayer.util.CommonUtil;
import com.evrerel.mediaplayer.util.Logger;

public class PlayerControlsView extends FrameLayout {
    protected ViewGroup primaryControlsLayout;
    protected ImageView pauseButton;
    protected SeekBar timeline;
    protected TextView currentTimeText;
    protected ImageView closedCaptionsButton;
    protected TextView subtitlesText;
    /**
     * Only disableSubtitles sets this, and nothing here clears it, so it keeps
     * toggleSubtitlesVisibility from showing subtitles again.
     */
    private boolean subtitlesDisabled;
    protected ImageView shareButton;
    protected ImageView rotateButton;
    protected ImageView pipButton;
    protected TextView titleText;
    private boolean muted = false;
    /**
     * Whether the rotate icon shows the collapse state; it is set from rotateIconState 1 or 2, and
     * flipped on each click when the state is 0.
     */
    private boolean expanded = false;
    private PlayerControlConfig controlConfig;
    /**
     * Package-private so the subclass's click listeners can read it; it stays null until
     * setControlsCallback, and clicks that need it are dropped until then.
     */
    ControlsCallback controlsCallback;

    /**
     * Reachable only through the one-argument constructor, which passes a null attribute set.
     */
    private PlayerControlsView(Context context, AttributeSet set) {
        super(context, set);
    }

    public PlayerControlsView(Context context) {
        this(context, null);
    }

    /**
     * Runs the rotate, share and mute steps in that order, then sets the PiP button; each step
     * reads controlConfig.
     */
    public final void configurePlayerControls() {
        Logger.d("configuring the player controls");

        configureRotateButton();
        configureShareButton();
        configureMuteButton();

        // When the rotate button is enabled and present, the PiP button is shown with its icon on
        // API 26 and above and hidden below that.
        if (controlConfig.showRotateButton && rotateButton != null) {
            if (Build.VERSION.SDK_INT >= 26) {
                pipButton.setVisibility(VISIBLE);
                pipButton.setImageResource(R.drawable.ic_picture_in_picture_alt_white_24dp);
            } else {
                pipButton.setVisibility(GONE);
            }
        }
    }

    public void setControlConfig(PlayerControlConfig controlConfig) {
        this.controlConfig = controlConfig;
    }

    public void setControlsCallback(ControlsCallback controlsCallback) {
        this.controlsCallback = controlsCallback;
    }

    public interface ControlsCallback {
        void onMuteButtonClicked();
        void onPauseButtonClicked();
        void onShareButtonClicked();
        void onRotateButtonClicked();
        void onPIPButtonClicked();
    }

    /*********** Control Visibility ***********/

    public final void showPrimaryControls() {
        // Showing needs the config to allow controls, while hiding needs no config at all.
        if (controlConfig.showControls && primaryControlsLayout != null) {
            primaryControlsLayout.setVisibility(VISIBLE);
        }
    }

    public final void hidePrimaryControls() {
        if (primaryControlsLayout != null) {
            primaryControlsLayout.setVisibility(GONE);
        }
    }

    /**
     * True while the primary controls layout is shown, as showPrimaryControls and hidePrimaryControls set it.
     */
    public final boolean isShowingPrimaryControls() {
        return primaryControlsLayout != null && primaryControlsLayout.getVisibility() == VISIBLE;
    }

    /******* Playback controls *******/

    public void setPauseButtonImage(int drawableId) {
        if (pauseButton != null) {
            pauseButton.setImageResource(drawableId);
        }
    }

    public final void configureTimeline(SeekBar.OnSeekBarChangeListener seekBarChangeListener, int duration) {
        if (timeline != null) {
            // A negative duration hides the timeline and clears the time text, but the max and
            // listener are still set, so a later setTimeViews with a positive duration can show it
            // again.
            if (duration < 0) {
                timeline.setVisibility(INVISIBLE);
                if (currentTimeText != null) {
                    currentTimeText.setText("");
                }
            }
            // Progress runs from 0 to 1000 whatever the media length; setTimeViews scales the
            // position into this range.
            timeline.setMax(1000);
            timeline.setOnSeekBarChangeListener(seekBarChangeListener);
        }
    }

    /******** Title Text *********/

    public final void showTitleText() {
        if (controlConfig.showTitle && titleText != null) {
            titleText.setVisibility(VISIBLE);
        }
    }

    public final void hideTitleText() {
        if (titleText != null) {
            titleText.setVisibility(INVISIBLE);
        }
    }

    public void setTitleText(String value) {
        if (titleText != null) {
            titleText.setText(value);
        }
    }

    public final void resetTimeline() {
        if (timeline != null) {
            timeline.setProgress(0);
        }
    }

    public final void setTimeViews(int duration, int currentPosition) {
        // Time text updates when the duration is positive, or whenever custom times are on; in
        // that mode a zero or negative duration still shows the position.
        if (currentTimeText != null && duration > 0 && !controlConfig.showCustomTimes) {
            currentTimeText.setText(CommonUtil.stringForTime(currentPosition));
        } else if (controlConfig.showCustomTimes && currentTimeText != null) {
            currentTimeText.setText(CommonUtil.stringForTime(currentPosition));
        }

        // A positive duration is needed both to divide and to make a timeline that
        // configureTimeline hid visible again.
        if (timeline != null && duration > 0) {
            timeline.setVisibility(VISIBLE);
            // The long multiply keeps 1000 × position from overflowing int once the position
            // passes about 2,147,483 ms; for example, 30,000 of 120,000 gives 250, a quarter of
            // the bar.
            long pos = 1000L * currentPosition / duration;
            timeline.setProgress((int) pos);
        }
    }

    /***** Share button *****/

    public final void configureShareButton() {
        if (controlConfig.showShareButton && shareButton != null) {
            shareButton.setVisibility(VISIBLE);
        }
    }

    /***** Full Screen Button *****/

    public final void configureRotateButton() {
        if (controlConfig.showRotateButton && rotateButton != null) {
            rotateButton.setVisibility(VISIBLE);
            // State 1 shows the expand icon and state 2 the collapse icon; any other value, such
            // as 0, leaves the icon and the flag as they are, and clicks then toggle them.
            switch (controlConfig.rotateIconState) {
                case 1:
                    expanded = false;
                    rotateButton.setImageResource(R.drawable.ic_full_screen_expand);
                    break;
                case 2:
                    expanded = true;
                    rotateButton.setImageResource(R.drawable.ic_full_screen_collapse);
                    break;
            }
        }
    }

    /******** Mute Button ************/

    public final void configureMuteButton() {
        // The title text is required because the mute icon is its right-hand compound drawable;
        // with mute enabled it resets to the unmuted icon, otherwise every compound drawable is
        // cleared.
        if (titleText == null) {
            return;
        }
        if (controlConfig.showMute) {
            showMuteOffImage();
        } else {
            titleText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
    }

    /**
     * The icon and the muted flag are set together so that getMuteResource matches what is drawn.
     */
    public final void showMuteOnImage() {
        titleText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.mute, 0);
        muted = true;
    }

    public final void showMuteOffImage() {
        titleText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.mute_off, 0);
        muted = false;
    }

    /*********** Button click handlers ******************/

    public final void onRotateButtonClicked() {
        if (controlsCallback != null) {
            // Only state 0 flips the icon here; with state 1 or 2 the icon stays fixed and only
            // the callback runs, and without a callback nothing happens.
            if (controlConfig.rotateIconState == 0) {
                rotateButton.setImageResource(expanded ? R.drawable.ic_full_screen_expand :
                        R.drawable.ic_full_screen_collapse);
                expanded = !expanded;
            }
            controlsCallback.onRotateButtonClicked();
        }
    }

    public int getMuteResource() {
        return muted ? R.drawable.mute : R.drawable.mute_off;
    }

    /******************* Subtitle support ******************/

    public final void disableSubtitles() {
        subtitlesDisabled = true;
        if (subtitlesText != null) {
            subtitlesText.setVisibility(INVISIBLE);
        }
        if (closedCaptionsButton != null) {
            closedCaptionsButton.setVisibility(GONE);
        }
    }

    /**
     * A request to show is ignored after disableSubtitles; a request to hide only hides the text
     * and leaves the closed-captions button visible.
     */
    public final void toggleSubtitlesVisibility(boolean visible) {
        if (visible) {
            if (!subtitlesDisabled) {
                if (subtitlesText != null) {
                    subtitlesText.setVisibility(VISIBLE);
                }
                if (closedCaptionsButton != null) {
                    closedCaptionsButton.setVisibility(VISIBLE);
                    // Activated marks the button as on, the same state
                    // onClosedCaptionsButtonClicked mirrors.
                    closedCaptionsButton.setActivated(true);
                }
            }
        } else if (subtitlesText != null) {
            subtitlesText.setVisibility(INVISIBLE);
        }
    }

    public final boolean shouldShowSubtitles() {
        return (subtitlesText != null && subtitlesText.getVisibility() == VISIBLE);
    }

    /**
     * This depends on the closed-captions button being shown, so it turns false after
     * disableSubtitles.
     */
    public final boolean hasSubtitles() {
        return (closedCaptionsButton != null && closedCaptionsButton.getVisibility() == VISIBLE);
    }

    public void setSubtitlesText(String subtitle) {
        // A null subtitle leaves the previous text in place.
        if (subtitle != null && subtitlesText != null) {
            subtitlesText.setText(subtitle);
        }
    }

    public final void onClosedCaptionsButtonClicked() {
        if (subtitlesText != null) {
            // Flips the text's visibility, then the button's activated state copies it; visible
            // text becomes invisible and the button inactive.
            subtitlesText.setVisibility(subtitlesText.getVisibility() == VISIBLE ? INVISIBLE : VISIBLE);
            closedCaptionsButton.setActivated(subtitlesText.getVisibility() == VISIBLE);
        }
    }
}
