package com.lorvalor.rainbow.views.horoscope;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;

import com.lorvalor.rainbow.R;
import com.lorvalor.rainbow.views.animators.AnimatableViewHolder;
import com.lorvalor.rainbow.views.animators.BaseItemAnimator;

/**
 * Item animator for the horoscope list. The item at position headerCount is the "rainbow hero",
 * and animatable holders are told whether their move starts from the top-left.
 */
public class HoroscopeAnimator extends BaseItemAnimator {

    private final int headerCount;
    private HoroscopeAdapter adapter;

    public HoroscopeAnimator(int headerCount) {
        this.headerCount = headerCount;
    }

    @Override
    protected boolean animatePreMove(final RecyclerView.ViewHolder holder, int fromX, int fromY, int toX, int toY) {

        boolean result = super.animatePreMove(holder, fromX, fromY, toX, toY);

        if (result) {

            boolean isFirstPos = false;
            // Without an adapter set, the first-position check is skipped and isFirstPos stays
            // false.
            if (holder instanceof HoroscopeViewHolder && adapter != null) {
                HoroscopeViewHolder vh = (HoroscopeViewHolder) holder;
                int modelOrder = vh.getSingModel().order;
                int lastModelOrder = adapter.getLastTopModel().order;

                // A holder whose model order equals the adapter's last top model counts as
                // starting from the first position.
                isFirstPos = modelOrder == lastModelOrder;
            }
            // Layout position equal to the header count is the first item after the headers.
            boolean isRainbowHero = holder.getLayoutPosition() == headerCount;

            //if source is origin( 0, 0) or rainbow hero (0, header)
            int horoscopeItemMargin = holder.itemView.getResources().getDimensionPixelSize(R.dimen.sign_margin);

            //Move animation starts from top left corner
            boolean isMoveFromTopLeft = (fromX == horoscopeItemMargin && fromY == horoscopeItemMargin) || isRainbowHero || isFirstPos;

            // Holders are told before the move starts so they can prepare for the top-left or hero
            // case.
            if (holder instanceof AnimatableViewHolder) {
                ((AnimatableViewHolder) holder).onPreAnimation(isMoveFromTopLeft, isRainbowHero);
            }
        }

        return result;
    }

    @Override
    protected void animateMoveImplementation(final RecyclerView.ViewHolder holder, int fromX, int fromY, int toX, int toY) {
        // The current offsets are captured once. The update listener scales them toward zero, so
        // the item ends at its laid-out position.
        final float startTranslationX = holder.itemView.getTranslationX();
        final float startTranslationY = holder.itemView.getTranslationY();


        final ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(getMoveDuration());

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            boolean started;

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Move start is dispatched only once, on the first animation frame.
                if (!started) {
                    started = true;
                    dispatchMoveStarting(holder);
                }

                float alpha = (Float) animation.getAnimatedValue();
                // For example, a start offset of 100px at alpha 0.25 gives 75px.
                holder.itemView.setTranslationX(startTranslationX * (1f - alpha));
                holder.itemView.setTranslationY(startTranslationY * (1f - alpha));


                if (holder instanceof AnimatableViewHolder) {
                    // This uses the adapter position, while animatePreMove uses the layout
                    // position.
                    boolean isRainbowHero = holder.getAdapterPosition() == headerCount;
                    ((AnimatableViewHolder) holder).onAnimationUpdate(alpha, isRainbowHero);
                }
            }
        });

        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator arg0) {

            }

            @Override
            public void onAnimationRepeat(Animator arg0) {
            }

            @Override
            public void onAnimationEnd(Animator arg0) {
                // The finished move is reported first, then the base animator does its own
                // end-of-move handling.
                dispatchMoveFinished(holder);
                baseMoveFinished(holder);

                if (holder instanceof AnimatableViewHolder) {
                    ((AnimatableViewHolder) holder).onAnimationEnd();
                }
            }

            @Override
            public void onAnimationCancel(Animator arg0) {
                // A cancelled move snaps the item back to its laid-out position. Holders still get
                // onAnimationEnd.
                ViewCompat.setTranslationX(holder.itemView, 0f);
                ViewCompat.setTranslationY(holder.itemView, 0f);

                if (holder instanceof AnimatableViewHolder) {
                    ((AnimatableViewHolder) holder).onAnimationEnd();
                }
            }
        });

        animator.start();
    }

    public void setAdapter(HoroscopeAdapter adapter) {
        this.adapter = adapter;
    }

}
