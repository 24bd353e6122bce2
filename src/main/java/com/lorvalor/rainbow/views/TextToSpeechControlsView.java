package com.lorvalor.rainbow.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvalor.rainbow.R;

/**
 * The article player bar for text to speech: play/pause, previous, next and stop buttons and a label.
 * TextToSpeechController binds its fields and hears its clicks.
 */
public class TextToSpeechControlsView extends LinearLayout {

    /** Told which control (by view id) was clicked. */
    public interface OnTextToSpeechControlClickListener {
        void onTextToSpeechControlClicked(int viewId);
    }

    public boolean playerIsVisible;
    public boolean ttsIsPlaying;
    public boolean labelVisible;
    public LinearLayout ttsLayout;
    public ImageButton ttsPlayBtn;
    public ImageButton ttsNextBtn;
    public ImageButton ttsPreviousBtn;
    public ImageButton ttsStopBtn;
    public TextView ttsLabel;
    private OnTextToSpeechControlClickListener onTextToSpeechControlClickListener;
    public final View.OnClickListener controlClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (onTextToSpeechControlClickListener != null) {
                onTextToSpeechControlClickListener.onTextToSpeechControlClicked(v.getId());
            }
        }
    };

    public TextToSpeechControlsView(Context context) {
        this(context, null);
    }

    public TextToSpeechControlsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        inflate(context, R.layout.tts_controls_view, this);
        ttsLayout = this;
        ttsPlayBtn = (ImageButton) findViewById(R.id.tts_play_pause);
        ttsNextBtn = (ImageButton) findViewById(R.id.tts_play_next);
        ttsPreviousBtn = (ImageButton) findViewById(R.id.tts_play_prev);
        ttsStopBtn = (ImageButton) findViewById(R.id.tts_stop_playback_reset_to_beginning);
        ttsLabel = (TextView) findViewById(R.id.tts_label);
        setVisibility(GONE);
    }

    public void setOnTextToSpeechControlClickListener(OnTextToSpeechControlClickListener listener) {
        onTextToSpeechControlClickListener = listener;
    }

    /** Shows the play icon: playback is paused or stopped. */
    public void setResForTTSPlay() {
        ttsIsPlaying = false;
        if (ttsPlayBtn != null) {
            ttsPlayBtn.setImageResource(R.drawable.tts_play);
            ttsPlayBtn.setContentDescription(getContext().getString(R.string.tts_play));
        }
    }

    /** Shows the pause icon: playback is running. */
    public void setResForTTSPause() {
        ttsIsPlaying = true;
        if (ttsPlayBtn != null) {
            ttsPlayBtn.setImageResource(R.drawable.tts_pause);
            ttsPlayBtn.setContentDescription(getContext().getString(R.string.tts_pause));
        }
    }

    /** Shows or hides the bar, fading when asked to animate. */
    public void setVisibility(boolean visible, boolean animate) {
        playerIsVisible = visible;
        int visibility = visible ? VISIBLE : GONE;
        if (getVisibility() == visibility) {
            return;
        }
        if (animate) {
            AlphaAnimation fade = visible ? new AlphaAnimation(0f, 1f) : new AlphaAnimation(1f, 0f);
            fade.setDuration(200);
            startAnimation(fade);
        }
        setVisibility(visibility);
    }

    /** The bar shows only while text to speech is enabled and the player is visible. */
    public void refreshTTSVisibility(boolean enabled) {
        boolean visible = enabled && playerIsVisible;
        setVisibility(visible ? VISIBLE : GONE);
        if (ttsLabel != null) {
            ttsLabel.setVisibility(visible && labelVisible ? VISIBLE : GONE);
        }
    }
}
