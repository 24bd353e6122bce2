/*
 * Builds an EndScreenView from its layout in code. build() creates the view through the private
 * constructor, which registers it with its own notifier. It then calls onFinishInflate by hand,
 * since nothing inflates this view from XML; that inflates the layout once and fires
 * onViewChanged. There the seven child views are looked up, both replay controls are routed to
 * onReplayAction, and init() is called last to attach the thumbnail callbacks, background and
 * title font.
 */
package com.evrerel.mediaplayer.views;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrerel.mediaplayer.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class EndScreenView_ extends EndScreenView implements HasViews, OnViewChangedListener {

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private boolean alreadyInflated_ = false;

    private EndScreenView_(Context context) {
        super(context);
        init_();
    }

    public static EndScreenView build(Context context) {
        EndScreenView_ instance = new EndScreenView_(context);
        // A view created in code never gets onFinishInflate from the framework, so this call is
        // needed; without it the child fields stay null.
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        // The flag keeps a later framework call from inflating a second copy of the layout.
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.end_screen_view, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // Swaps in this view's notifier so that the static registration below adds this listener
        // to it, then puts the previous notifier back.
        OnViewChangedNotifier previousNotifier_ = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier_);
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T internalFindViewById(int id) {
        return (T) findViewById(id);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        thumbnailContainer = (LinearLayout) hasViews.internalFindViewById(R.id.thumbnailContainer);
        replayViewContainer = (LinearLayout) hasViews.internalFindViewById(R.id.replayViewContainer);
        primaryThumbnailView = (EndScreenThumbnailView) hasViews.internalFindViewById(R.id.primaryThumbnailView);
        secondaryThumbnailView = (EndScreenThumbnailView) hasViews.internalFindViewById(R.id.secondaryThumbnailView);
        replayVideoBtn = (ImageButton) hasViews.internalFindViewById(R.id.replayVideoBtn);
        replayVideoTextBtn = (TextView) hasViews.internalFindViewById(R.id.replayVideoTextBtn);
        title = (TextView) hasViews.internalFindViewById(R.id.title);
        if (replayVideoBtn != null) {
            replayVideoBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    EndScreenView_.this.onReplayAction();
                }
            });
        }
        if (replayVideoTextBtn != null) {
            replayVideoTextBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    EndScreenView_.this.onReplayAction();
                }
            });
        }
        // init() dereferences primaryThumbnailView, secondaryThumbnailView and title, so all three
        // must be present in the layout.
        init();
    }

}
