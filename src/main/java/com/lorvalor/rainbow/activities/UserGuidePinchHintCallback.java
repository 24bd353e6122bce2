/*
 * Animation callback that plays the pinch-gesture step of the guide once the animation it is
 * attached to ends, reading and writing the controller's package-private fields directly. It fades
 * in the swipe-right hint (type 2), then both pinch indicators, then moves the indicators toward
 * the center hint's bottom and top edges. When that move ends it calls setPinchViewToggle. If the
 * pager is then in full view at stage 4, it moves to stage 5 and plays the same closing chain as
 * the controller's runnable: the what's-new hint, a gradient flash, the sign-up hint, then
 * stopUserGuide.
 */
package com.lorvalor.rainbow.activities;

import android.animation.Animator;
import android.view.View;
import android.view.animation.Animation;

import com.lorvalor.rainbow.R;
import com.lorvalor.rainbow.util.UIUtils;
import com.lorvalor.rainbow.views.rainbowviewpager.RainbowViewPager;

final class UserGuidePinchHintCallback extends UIUtils.AnimationCallback {
    /**
     * Shared by the whole nested chain; each step reads userGuideContainer afresh because
     * stopUserGuide can null it between animations.
     */
    final UserGuideController controller;

    UserGuidePinchHintCallback(UserGuideController controller) {
        this.controller = controller;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        controller.showCenterHint(controller.userGuideView.getActivity().getString(R.string.rainbow_ug_swipe_right), new UIUtils.AnimationCallback() {

            public void onAnimationEnd(final Animation animation) {
                // The overlay can be gone by the time the swipe-right hint finishes, for example
                // after the close button was touched.
                if (controller.userGuideContainer == null) return;
                final View pinchIndicator1 = controller.userGuideContainer.findViewById(R.id.pinchIndicator1);
                final View pinchIndicator2 = controller.userGuideContainer.findViewById(R.id.pinchIndicator2);


                // Only the second indicator's fade carries the callback, so the move starts once
                // that fade ends.
                UIUtils.fadeIn(pinchIndicator1, null, 1000, 0);
                UIUtils.fadeIn(pinchIndicator2, new UIUtils.AnimationCallback() {

                    public void onAnimationEnd(Animation animation) {

                        if (controller.userGuideContainer == null) return;
                        final View hintCenterContainer = controller.userGuideContainer.findViewById(R.id.hintCenterContainer);
                        // Without the center hint there is no edge to move toward, so the guide
                        // stops instead.
                        if (hintCenterContainer == null) {
                            controller.stopUserGuide();
                            return;
                        }

                        // Each indicator's screen Y is read before the move, because the move
                        // amounts below are computed from it.
                        int[] loc1 = new int[2];
                        pinchIndicator1.getLocationOnScreen(loc1);
                        final float pinchIndicator1SourceCurrentY = loc1[1];
                        int[] loc2 = new int[2];
                        pinchIndicator2.getLocationOnScreen(loc2);
                        final float pinchIndicator2SourceCurrentY = loc2[1];
                        // The values passed are the gap from each indicator's screen Y to the
                        // center hint's bottom (first indicator) or top (second): a bottom of 600
                        // and a Y of 900 give -300.
                        UIUtils.animateFromCurrentPositionToOtherNew(pinchIndicator1, pinchIndicator2, 0.0F, (float) hintCenterContainer.getBottom() - pinchIndicator1SourceCurrentY, new UIUtils.AnimatorCallback() {

                            public void onAnimationEnd(Animator animator) {
                                if (controller.userGuideView != null) {
                                    controller.userGuideView.setPinchViewToggle();
                                    // Same test as the controller's runnable: the stage goes from
                                    // 4 to 5 before the chain starts, so a later check in either
                                    // place finds 5 and skips it.
                                    if (controller.userGuideView.getPager().getViewState() == RainbowViewPager.ViewState.FULLVIEW
                                            && controller.userGuideStatus == UserGuideController.USER_GUIDE_PREVIEW_INSTRUCTIONS) {
                                        controller.userGuideStatus = UserGuideController.USER_GUIDE_PINCH_GESTURE_FINAL;
                                        if (controller.userGuideContainer != null) {
                                            final View pinchIao = controller.userGuideContainer.findViewById(R.id.pinchIndicator1);
                                            final View autoFadePinchIao = controller.userGuideContainer.findViewById(R.id.pinchIndicator2);
                                            // Fades the swipe-right center hint (type 1) alongside
                                            // the two indicators.
                                            controller.hideCenterHint(null, 1000, 1);
                                            UIUtils.fadeOut(pinchIao, null, 1000, 1000);
                                            UIUtils.fadeOut(autoFadePinchIao, new UIUtils.AnimationCallback() {

                                                public void onAnimationEnd(Animation animation) {
                                                    controller.showCenterHint(controller.userGuideView.getActivity().getString(R.string.rainbow_ug_whats_new), new UIUtils.AnimationCallback() {

                                                        public void onAnimationEnd(final Animation animation) {


                                                            // The overlay may have been removed while the
                                                            // what's-new hint slid in.
                                                            if (controller.userGuideContainer == null) {
                                                                return;
                                                            } else {
                                                                final View gradContainer = controller.userGuideContainer.findViewById(R.id.ug_gradient_container);
                                                                gradContainer.setVisibility(View.VISIBLE);
                                                                UIUtils.fadeIn(gradContainer, new UIUtils.AnimationCallback() {

                                                                    public void onAnimationEnd(Animation animation) {
                                                                        UIUtils.fadeOut(gradContainer, new UIUtils.AnimationCallback() {

                                                                            public void onAnimationEnd(Animation animation) {


                                                                                // Type 5 hides the top arrow and center together;
                                                                                // the sign-up hint then pops up (type 0) and slides
                                                                                // out (type 3) before the guide stops.
                                                                                controller.hideCenterHint(new UIUtils.AnimationCallback() {

                                                                                    public void onAnimationEnd(Animation animation) {
                                                                                        controller.showCenterHint(controller.userGuideView.getActivity().getString(R.string.rainbow_ug_sign_up), new UIUtils.AnimationCallback() {

                                                                                            public void onAnimationEnd(Animation animation) {
                                                                                                controller.hideCenterHint(new UIUtils.AnimationCallback() {

                                                                                                    public void onAnimationEnd(Animation animation) {
                                                                                                        controller.stopUserGuide();
                                                                                                    }

                                                                                                 }, 2000, 3);
                                                                                            }

                                                                                         }, 200, 0);

                                                                                    }
                                                                                 }, 200, 5);


                                                                            }
                                                                        }, 1000, 500);

                                                                    }
                                                                }, 500, 0);
                                                            }
                                                        }
                                                    }, 200, 4);
                                                }
                                            }, 1000, 1000);

                                        }


                                    }
                                }

                            }
                        }, 500, 0.0F, (float) hintCenterContainer.getTop() - pinchIndicator2SourceCurrentY, 100);

                    }
                }, 1000, 0);
            }
        }, 100, 2);
    }
}
