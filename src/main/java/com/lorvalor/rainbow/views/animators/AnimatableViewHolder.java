/*
 * Lets a view holder follow a move animation's start and progress.
 */
package com.lorvalor.rainbow.views.animators;

public interface AnimatableViewHolder {

    void onPreAnimation(boolean wasAtTop, boolean willBeAtTop);

    void onAnimationUpdate(float progress, boolean atTop);

}
