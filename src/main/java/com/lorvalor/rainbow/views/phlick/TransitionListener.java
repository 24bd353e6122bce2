package com.lorvalor.rainbow.views.phlick;

/**
 * An interface for listeners, usually the Activity, Fragment, or ViewHolder that contains the phlick image, to inform
 * them of transitions between card and full view and vise-versa.
 */
public interface TransitionListener {

    /**
     * durationMillis is how long the transition to the card view lasts.
     */
    void onTransitionToCard(long durationMillis);

    void onTransitionToFull(long durationMillis);

}
