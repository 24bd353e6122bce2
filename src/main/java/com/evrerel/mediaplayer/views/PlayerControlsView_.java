/*
 * Produces a ready PlayerControlsView by inflating the media_player_controls layout into itself,
 * binding the widget fields by id and wiring click listeners. The path runs from build, through
 * the constructor registering this view on its own OnViewChangedNotifier, to onFinishInflate
 * inflating once and notifying, which calls onViewChanged. Share, pause, PiP and title-text
 * presses go straight to the ControlsCallback if one is set, while closed-captions and rotate
 * presses go through the base class handlers.
 */
package com.evrerel.mediaplayer.views;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evrerel.mediaplayer.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class PlayerControlsView_
    extends PlayerControlsView
    implements HasViews, OnViewChangedListener
{

    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    /**
     * Private, so build is the way to get an instance with its layout inflated.
     */
    private PlayerControlsView_(Context context) {
        super(context);
        // Swaps in this view's notifier so the registration lands on it, then restores the
        // previous notifier so whatever was current before is left as it was.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public static PlayerControlsView build(Context context) {
        PlayerControlsView_ instance = new PlayerControlsView_(context);
        // Called directly because a view created in code is not inflated from XML, so nothing else
        // would trigger inflation.
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        // Stops the layout from being inflated a second time if onFinishInflate runs again.
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.media_player_controls, this);
            // Calls onViewChanged on this view, which binds fields only after the layout's
            // children exist.
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T internalFindViewById(int id) {
        // Unchecked cast: a view of the wrong type fails with ClassCastException where the result
        // is assigned.
        return ((T) findViewById(id));
    }

    /**
     * An id missing from the layout leaves its field null, which the base class methods check for;
     * listeners are attached only to views that are found.
     */
    public void onViewChanged(HasViews hasViews) {
        titleText = ((TextView) hasViews.internalFindViewById(R.id.playerTitleText));
        pauseButton = ((ImageView) hasViews.internalFindViewById(R.id.controls_pause_btn));
        timeline = ((SeekBar) hasViews.internalFindViewById(R.id.time_line));
        currentTimeText = ((TextView) hasViews.internalFindViewById(R.id.video_current_time));
        closedCaptionsButton = ((ImageView) hasViews.internalFindViewById(R.id.controls_cc_btn));
        shareButton = ((ImageView) hasViews.internalFindViewById(R.id.controls_share_btn));
        rotateButton = ((ImageView) hasViews.internalFindViewById(R.id.controls_rotate_btn));
        pipButton = ((ImageView) hasViews.internalFindViewById(R.id.controls_pip_btn));
        primaryControlsLayout = ((ViewGroup) hasViews.internalFindViewById(R.id.layout_primary_controls));
        subtitlesText = ((TextView) hasViews.internalFindViewById(R.id.subtitlesText));
        {
            View view = hasViews.internalFindViewById(R.id.controls_share_btn);
            if (view!= null) {
                view.setOnClickListener(new OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        // A press before setControlsCallback is ignored.
                        if (PlayerControlsView_.this.controlsCallback != null) {
                            PlayerControlsView_.this.controlsCallback.onShareButtonClicked();
                        }
                    }

                });
            }
        }
        {
            View view = hasViews.internalFindViewById(R.id.controls_cc_btn);
            if (view!= null) {
                view.setOnClickListener(new OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        // Handled inside the view; it is not passed to the callback.
                        PlayerControlsView_.this.onClosedCaptionsButtonClicked();
                    }

                });
            }
        }
        {
            View view = hasViews.internalFindViewById(R.id.controls_rotate_btn);
            if (view!= null) {
                view.setOnClickListener(new OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        // Goes through the base handler so the rotate icon can update before the
                        // callback runs.
                        PlayerControlsView_.this.onRotateButtonClicked();
                    }

                });
            }
        }
        {
            View view = hasViews.internalFindViewById(R.id.playerTitleText);
            if (view!= null) {
                view.setOnClickListener(new OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        if (PlayerControlsView_.this.controlsCallback != null) {
                            // A press on the title text reports mute, since the mute icon is drawn
                            // on the title.
                            PlayerControlsView_.this.controlsCallback.onMuteButtonClicked();
                        }
                    }

                });
            }
        }
        {
            View view = hasViews.internalFindViewById(R.id.controls_pause_btn);
            if (view!= null) {
                view.setOnClickListener(new OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        if (PlayerControlsView_.this.controlsCallback != null) {
                            PlayerControlsView_.this.controlsCallback.onPauseButtonClicked();
                        }
                    }

                });
            }
        }
        {
            View view = hasViews.internalFindViewById(R.id.controls_pip_btn);
            if (view!= null) {
                view.setOnClickListener(new OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        if (PlayerControlsView_.this.controlsCallback != null) {
                            PlayerControlsView_.this.controlsCallback.onPIPButtonClicked();
                        }
                    }

                });
            }
        }
    }

}
