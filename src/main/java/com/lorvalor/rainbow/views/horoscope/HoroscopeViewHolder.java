/*
 * Holds one HoroscopeCellView and, during an item animation, resizes it from the size it had
 * before toward its newly measured size. onPreAnimation must run first: it records whether this
 * holder animates, captures the start and end sizes, and lays the view out at the start size. Each
 * onAnimationUpdate then interpolates the bounds with the top-left corner fixed and drives the
 * cell's transition progress.
 */
package com.lorvalor.rainbow.views.horoscope;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.lorvalor.rainbow.views.animators.AnimatableViewHolder;

public final class HoroscopeViewHolder extends RecyclerView.ViewHolder implements AnimatableViewHolder {
    final HoroscopeCellView view;
    /**
     * When false, onAnimationUpdate leaves the view untouched.
     */
    private boolean willBeScaled;

    /**
     * itemView must be a HoroscopeCellView, or the cast throws ClassCastException.
     */
    public HoroscopeViewHolder(View itemView, HoroscopeDateTextView.TextResizable monthResizable) {
        super(itemView);
        HoroscopeCellView cellView = (HoroscopeCellView) itemView;
        this.view = cellView;
        cellView.setTextResizable(monthResizable);
    }

    @Override
    public final void onPreAnimation(boolean isScaled, boolean isExpanding) {
        willBeScaled = isScaled;
        if (!isScaled)
            return;

        // Progress starts at 0 when expanding and at 1 when collapsing, matching the direction
        // used in onAnimationUpdate.
        view.setTransitionProgress(isExpanding ? 0 : 1);

        preAnimationWidth = view.getPrevWidth();
        preAnimationHeight = view.getPrevHeight();

        // The current measured size is the end size of the animation.
        width = view.getMeasuredWidth();
        height = view.getMeasuredHeight();

        view.layout(
                view.getLeft(),
                view.getTop(),
                view.getLeft() + preAnimationWidth,
                view.getTop() + preAnimationHeight
        );
    }

    private int width, height;
    private int preAnimationWidth, preAnimationHeight;

    public SignModel singModel;

    @Override
    public final void onAnimationUpdate(float value, boolean isExpanding) {
        if (!willBeScaled)
            return; // nothing to animate here

        if (isExpanding) {
            view.setTransitionProgress(value);
        } else {
            view.setTransitionProgress(1f - value);
        }

        // Size moves linearly from the previous size to the measured one. With previous width 300,
        // measured 600 and value 0.5, dWidth is -150 and the width becomes 450.
        int dWidth = (int) ((preAnimationWidth - width) * value);
        int dHeight = (int) ((preAnimationHeight - height) * value);

        view.layout(
                view.getLeft(),
                view.getTop(),
                view.getLeft() + preAnimationWidth - dWidth,
                view.getTop() + preAnimationHeight - dHeight
        );
    }

    public final void setOnClickListener(View.OnClickListener listener) {
        this.itemView.setOnClickListener(listener);
    }
}
