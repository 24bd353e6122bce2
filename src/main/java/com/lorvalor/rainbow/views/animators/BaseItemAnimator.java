package com.lorvalor.rainbow.views.animators;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * DefaultItemAnimator whose moves are prepared by animatePreMove and played by the subclass's
 * animateMoveImplementation, which must drop the holder from mMoveAnimations and call
 * dispatchFinishedWhenDone when its move ends.
 */
public abstract class BaseItemAnimator extends DefaultItemAnimator {

    private static final class MoveInfo {
        final RecyclerView.ViewHolder holder;
        final int fromX, fromY, toX, toY;

        MoveInfo(RecyclerView.ViewHolder holder, int fromX, int fromY, int toX, int toY) {
            this.holder = holder;
            this.fromX = fromX;
            this.fromY = fromY;
            this.toX = toX;
            this.toY = toY;
        }
    }

    protected long mMoveDuration = 250;
    protected final List<RecyclerView.ViewHolder> mMoveAnimations = new ArrayList<>();
    private final List<MoveInfo> mPendingMoves = new ArrayList<>();

    protected abstract void animateMoveImplementation(RecyclerView.ViewHolder holder, int fromX, int fromY, int toX, int toY);

    @Override
    public long getMoveDuration() {
        return mMoveDuration;
    }

    @Override
    public void setMoveDuration(long moveDuration) {
        super.setMoveDuration(moveDuration);
        mMoveDuration = moveDuration;
    }

    @Override
    public boolean animateMove(RecyclerView.ViewHolder holder, int fromX, int fromY, int toX, int toY) {
        return animatePreMove(holder, fromX, fromY, toX, toY);
    }

    /** Puts the view back at its old place and queues the move; false when there is nothing to move. */
    protected boolean animatePreMove(RecyclerView.ViewHolder holder, int fromX, int fromY, int toX, int toY) {
        final View view = holder.itemView;
        fromX += (int) view.getTranslationX();
        fromY += (int) view.getTranslationY();
        endAnimation(holder);
        int deltaX = toX - fromX;
        int deltaY = toY - fromY;
        if (deltaX == 0 && deltaY == 0) {
            dispatchMoveFinished(holder);
            return false;
        }
        view.setTranslationX(-deltaX);
        view.setTranslationY(-deltaY);
        mPendingMoves.add(new MoveInfo(holder, fromX, fromY, toX, toY));
        return true;
    }

    @Override
    public void runPendingAnimations() {
        super.runPendingAnimations();
        List<MoveInfo> moves = new ArrayList<>(mPendingMoves);
        mPendingMoves.clear();
        for (MoveInfo move : moves) {
            mMoveAnimations.add(move.holder);
            animateMoveImplementation(move.holder, move.fromX, move.fromY, move.toX, move.toY);
        }
    }

    @Override
    public void endAnimation(@NonNull RecyclerView.ViewHolder item) {
        for (int i = mPendingMoves.size() - 1; i >= 0; i--) {
            if (mPendingMoves.get(i).holder == item) {
                item.itemView.setTranslationX(0);
                item.itemView.setTranslationY(0);
                mPendingMoves.remove(i);
                dispatchMoveFinished(item);
            }
        }
        if (mMoveAnimations.remove(item)) {
            item.itemView.setTranslationX(0);
            item.itemView.setTranslationY(0);
            dispatchMoveFinished(item);
        }
        super.endAnimation(item);
    }

    @Override
    public void endAnimations() {
        for (MoveInfo move : new ArrayList<>(mPendingMoves)) {
            endAnimation(move.holder);
        }
        for (RecyclerView.ViewHolder holder : new ArrayList<>(mMoveAnimations)) {
            endAnimation(holder);
        }
        super.endAnimations();
    }

    @Override
    public boolean isRunning() {
        return !mPendingMoves.isEmpty() || !mMoveAnimations.isEmpty() || super.isRunning();
    }

    protected void dispatchFinishedWhenDone() {
        if (!isRunning()) {
            dispatchAnimationsFinished();
        }
    }
}
