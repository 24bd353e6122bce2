/*
 * Runs when the tooltip's show animation ends and starts the reverse pop-up animation on the
 * tooltip container. That reverse animation's callback sends an accessibility event from the
 * tooltip message as it starts, and hides the container when it ends.
 */
package com.lorvalor.rainbow.fragments;

import android.view.View;
import android.view.animation.Animation;
import android.widget.TextView;

import com.lorvalor.rainbow.R;
import com.lorvalor.rainbow.util.UIUtils;

/**
 * Hides the tooltip with an inverse popup once its show animation has ended.
 */
final class ArticleFragment$16 extends UIUtils.AnimationCallback {
    final ArticleFragment fragment;


    ArticleFragment$16(ArticleFragment articlefragment) {
        fragment = articlefragment;
    }


    public void onAnimationEnd(Animation animation) {
        // Stops early when the fragment is no longer attached, because the reverse animation needs
        // the activity.
        if (fragment.getActivity() == null)
            return;
        UIUtils.inversePopUpToRight(fragment.getActivity(), fragment.tag.toolTipContainer, new UIUtils.AnimationCallback() {

            public void onAnimationStart(Animation animation) {
                super.onAnimationStart(animation);
                View toolTipMessage = fragment.tag.toolTipContainer.findViewById(R.id.fav_tool_tip);
                // Only a TextView tooltip message sends the accessibility event; any other view
                // type is skipped.
                if (toolTipMessage instanceof TextView)
                    toolTipMessage.sendAccessibilityEvent(1);
            }

            public void onAnimationEnd(Animation animation1) {
                // GONE, not INVISIBLE, so the hidden tooltip no longer takes layout space.
                fragment.tag.toolTipContainer.setVisibility(View.GONE);
            }

        }, 3000L);
    }
}
