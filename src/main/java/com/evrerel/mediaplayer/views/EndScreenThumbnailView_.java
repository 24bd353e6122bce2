/*
 * Wires EndScreenThumbnailView to its layout. On the first onFinishInflate it inflates the layout
 * into itself and fires its own notifier. That calls back onViewChanged, which looks up the
 * thumbnail and title, routes taps on either one to onVideoPlayAction, and then runs the parent's
 * init(). The listener is registered in the constructors, so it exists before inflation happens.
 */
package com.evrerel.mediaplayer.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrerel.mediaplayer.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class EndScreenThumbnailView_ extends EndScreenThumbnailView implements HasViews, OnViewChangedListener {

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Keeps the layout from being inflated twice if onFinishInflate is called again.
     */
    private boolean alreadyInflated_ = false;

    public EndScreenThumbnailView_(Context context) {
        super(context);
        init_();
    }

    public EndScreenThumbnailView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.end_screen_thumbnail_view, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // Temporarily installs this view's own notifier so that the registration below is added to
        // it, then restores the previous notifier so other views keep theirs.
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
        videoThumbnail = (ImageView) hasViews.internalFindViewById(R.id.videoThumbnail);
        videoTitle = (TextView) hasViews.internalFindViewById(R.id.videoTitle);
        // Either view may be absent from the layout; only the ones that are found get the tap
        // handler.
        if (videoThumbnail != null) {
            videoThumbnail.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    EndScreenThumbnailView_.this.onVideoPlayAction();
                }
            });
        }
        if (videoTitle != null) {
            videoTitle.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    EndScreenThumbnailView_.this.onVideoPlayAction();
                }
            });
        }
        // Runs last because init() needs videoTitle to have been found already.
        init();
    }
}
