/*
 * Runs RecyclerView item moves as a ValueAnimator from 0 to 1, so a view holder can follow the
 * progress while its size changes. animatePreMove calls the base class's animatePreMove. Only when
 * that returns true does it tell an AnimatableViewHolder whether the holder started in the top
 * slot and whether it sits in the header slot. animateMoveImplementation shrinks the translation
 * already on the view toward zero on each frame and passes the progress to the holder. The adapter
 * field has to be assigned from outside; while it is null, the top-model check is skipped.
 */
package com.lorvalor.rainbow.views.animators;

import android.animation.Animator;
import android.animation.ValueAnimator;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.lorvalor.rainbow.views.horoscope.HoroscopeAdapter;
import com.lorvalor.rainbow.views.horoscope.HoroscopeViewHolder;

/**
 * Item animator that takes into account that the size of the view changes on animation and passes
 * the current progress to the view holder.
 *
 * The view's translation when moving is scaled to the progress made at the moment, which accounts
 * for the change of the view's size.
 */
public final class HoroscopeAnimator extends BaseItemAnimator {

    /**
     * Adapter position treated as the header slot. The holder at this position is reported as
     * atTop during updates and as willBeAtTop before the move.
     */
    final int headerCount;

    /**
     * Read only in animatePreMove, to compare a holder's model with lastTopModel; while it is
     * null, that comparison is skipped.
     */
    public HoroscopeAdapter adapter;

    public HoroscopeAnimator(final int headerCount) {
        this.headerCount = headerCount;
    }

    @Override
    protected void animateMoveImplementation(final RecyclerView.ViewHolder holder, int fromX,
                                             int fromY, int toX, int toY) {
        // Captures the offset already on the view, so each frame scales it by (1 - progress); e.g.
        // 120px at progress 0.25 becomes 90px, and reaches 0 at the end.
        final float translateX = holder.itemView.getTranslationX();
        final float translateY = holder.itemView.getTranslationY();

        ValueAnimator animator = ValueAnimator.ofFloat(0.0F, 1.0F);
        animator.setDuration(mMoveDuration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            // Makes dispatchMoveStarting fire once, on the first frame rather than at start().
            boolean started;

            @Override public void onAnimationUpdate(ValueAnimator animation) {
                if (!started) {
                    started = true;
                    dispatchMoveStarting(holder);
                }
                final float progress = (float) animation.getAnimatedValue();
                holder.itemView.setTranslationX(translateX * (1 - progress));
                holder.itemView.setTranslationY(translateY * (1 - progress));

                if (holder instanceof AnimatableViewHolder) {
                    // The adapter position is read on every frame, so atTop follows the holder if
                    // its position changes mid-move.
                    boolean isHeader = holder.getAdapterPosition() == headerCount;
                    ((AnimatableViewHolder) holder).onAnimationUpdate(progress, isHeader);
                }
            }
        });
        animator.addListener(new Animator.AnimatorListener() {

            @Override public void onAnimationStart(Animator animator) {

            }

            // Reports the holder finished and removes it from mMoveAnimations, and only then calls
            // dispatchFinishedWhenDone.
            @Override public void onAnimationEnd(Animator animator) {
                dispatchAnimationFinished(holder);
                mMoveAnimations.remove(holder);
                dispatchFinishedWhenDone();
            }

            // A cancel snaps the view back to zero translation. Android's Animator calls
            // onAnimationEnd after onAnimationCancel, so the finishing steps above still run.
            @Override public void onAnimationCancel(Animator animator) {
                ViewCompat.setTranslationX(holder.itemView, 0);
                ViewCompat.setTranslationY(holder.itemView, 0);
            }

            @Override public void onAnimationRepeat(Animator animator) {

            }
        });
        animator.start();
    }

    @Override protected boolean animatePreMove(RecyclerView.ViewHolder holder, int fromX, int fromY,
                                               int toX, int toY) {
        boolean result = super.animatePreMove(holder, fromX, fromY, toX, toY);
        if (result) {
            // True when the holder shows the sign that was on top before the latest
            // setActiveZodiac, matched by order.
            final boolean topView = (holder instanceof HoroscopeViewHolder)
                    && adapter != null
                    && ((HoroscopeViewHolder) holder).singModel.order == adapter.lastTopModel.order;
            // Uses the layout position, whereas the update listener uses the adapter position.
            final boolean header = holder.getLayoutPosition() == headerCount;
            // Pixel size of a dimension resource, compared below with both fromX and fromY.
            final int headerWidth = holder.itemView.getResources()
                    .getDimensionPixelSize(2131165629);

            // Any one condition is enough: the move started exactly at (headerWidth, headerWidth),
            // the holder is laid out in the header slot, or it holds the previous top sign. The
            // header flag is what gets passed as willBeAtTop.
            final boolean wasAtTop = (fromX == headerWidth && fromY == headerWidth)
                    || header
                    || topView;

            if (holder instanceof AnimatableViewHolder) {
                ((AnimatableViewHolder) holder).onPreAnimation(wasAtTop, header);
            }
        }
        return result;
    }
}
