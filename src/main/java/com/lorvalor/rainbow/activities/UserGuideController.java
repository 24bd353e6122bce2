/*
 * Drives the guide overlay shown over the pager. It inflates an overlay into the host's root view,
 * then plays a chain of hint animations in which each step starts from the previous animation's
 * end callback. userGuideStatus records the stage and is read by the delayed
 * fullArticleGuideRunnable. That runnable plays the closing hints when the pager is in full view
 * at stage 4, and on every run it slides in a swipe hint and advances the pager one page.
 * stopUserGuide tears the overlay down and nulls userGuideContainer, which showCenterHint,
 * hideCenterHint and several callbacks check before touching views. Until startUserGuide has built
 * the overlay through addUserGuideView, both hint methods return at once.
 */
package com.lorvalor.rainbow.activities;

import android.os.Build;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.TextView;

import com.lorvalor.rainbow.R;
import com.lorvalor.rainbow.util.UIUtils;
import com.lorvalor.rainbow.views.rainbowviewpager.RainbowViewPager;

/*
Handles logic for playing through the user guide
 */
public final class UserGuideController {

    /**
     * Stage codes stored in userGuideStatus; 0 and 7 both count as not in use for
     * isUserGuideNotInUse, and the code also writes the bare value 3, which has no constant here.
     */
    static final int USER_GUIDE_NOT_IN_USE = 0;
    static final int USER_GUIDE_SWIPE_LEFT_RIGHT = 1;
    static final int USER_GUIDE_TAP_ARTICLE = 2;
    static final int USER_GUIDE_PREVIEW_INSTRUCTIONS = 4;
    static final int USER_GUIDE_PINCH_GESTURE_FINAL = 5;
    static final int USER_GUIDE_NOT_ACTIVE = 7;

    View userGuideContainer;
    UserGuideView userGuideView;
    /**
     * Starts at 7, the same value as USER_GUIDE_NOT_ACTIVE, so stopUserGuide does nothing before a
     * guide has started.
     */
    int userGuideStatus = 7;
    /**
     * Built on the constructing thread's Looper; fullArticleGuideRunnable is the only task posted
     * to it, so removeCallbacks in stopUserGuide cancels just that pending run.
     */
    Handler handler = new Handler();
    Runnable fullArticleGuideRunnable = new Runnable() {
        @Override
        public void run() {
            if (userGuideView != null) {
                // Called on every run, before the view state is read.
                userGuideView.setPinchViewToggle();
                // The closing sequence runs only in full view at stage 4, and the stage becomes 5
                // before it starts, so a later run finds 5 and skips it.
                if (userGuideView.getPager().getViewState() == RainbowViewPager.ViewState.FULLVIEW && userGuideStatus == 4) {
                    userGuideStatus = 5;
                    if (userGuideContainer != null) {
                        final View pinchIndicator1 = userGuideContainer.findViewById(R.id.pinchIndicator1);
                        final View pinchIndicator2 = userGuideContainer.findViewById(R.id.pinchIndicator2);

                        // Fades the center hint (type 1) while both pinch indicators fade; only
                        // the second indicator's fade carries the callback that continues the
                        // chain.
                        hideCenterHint(null, 1000, 1);
                        UIUtils.fadeOut(pinchIndicator1, null, 1000, 1000);
                        UIUtils.fadeOut(pinchIndicator2, new UIUtils.AnimationCallback() {

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                // Type 4 slides in the top arrow and the center hint together, and
                                // the gradient flash waits for that to end.
                                showCenterHint(
                                        userGuideView.getActivity().getString(R.string.rainbow_ug_whats_new),
                                        new UIUtils.AnimationCallback() {
                                            @Override
                                            public void onAnimationEnd(Animation animation) {
                                                if (userGuideContainer == null) return;
                                                final View gradContainer = userGuideContainer.findViewById(R.id.ug_gradient_container);
                                                // The gradient layer is made visible before fading
                                                // in, and it fades out again once the fade-in ends.
                                                gradContainer.setVisibility(View.VISIBLE);
                                                UIUtils.fadeIn(gradContainer, new UIUtils.AnimationCallback() {
                                                    @Override
                                                    public void onAnimationEnd(Animation animation) {
                                                        UIUtils.fadeOut(gradContainer, new UIUtils.AnimationCallback() {
                                                            @Override
                                                            public void onAnimationEnd(Animation animation) {
                                                                // Type 5 shrinks both the top arrow and the center
                                                                // hint, with the listener on the center hint, and
                                                                // then the sign-up hint pops up (type 0).
                                                                hideCenterHint((new UIUtils.AnimationCallback() {
                                                                    @Override
                                                                    public void onAnimationEnd(Animation animation) {
                                                                        showCenterHint(userGuideView.getActivity().getString(R.string.rainbow_ug_sign_up), (new UIUtils.AnimationCallback() {
                                                                            @Override
                                                                            public void onAnimationEnd(Animation animation) {

                                                                                // The sign-up hint slides out (type 3, duration
                                                                                // 2000) and the guide then stops itself.
                                                                                hideCenterHint(new UIUtils.AnimationCallback() {
                                                                                    @Override
                                                                                    public void onAnimationEnd(Animation animation) {
                                                                                        stopUserGuide();
                                                                                    }
                                                                                }, 2000, 3);
                                                                            }
                                                                        }), 200, 0);

                                                                    }
                                                                }), 200, 5);

                                                            }
                                                        }, 1000, 500);
                                                    }
                                                }, 500, 0);

                                            }
                                        },
                                        200,
                                        4);

                            }
                        }, 1000, 1000);

                    }
                }
            }


            // Runs on every invocation, whether or not the closing sequence above started: the
            // center hint slides out (type 0), the stage becomes 3, and a swipe hint slides in on
            // the arrow container (type 1).
            hideCenterHint(new UIUtils.AnimationCallback() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    if (userGuideContainer == null) return;
                    userGuideStatus = 3;
                    showCenterHint(
                            userGuideView.getActivity().getString(R.string.rainbow_ug_swipe_left),
                            new UIUtils.AnimationCallback() {

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    // This delay uses a new Handler rather than the handler field,
                                    // so removeCallbacks in stopUserGuide does not cancel it; the
                                    // checks below cover a guide stopped during the one second.
                                    new Handler().postDelayed(new Runnable() {

                                        @Override
                                        public void run() {
                                            // The host view or the overlay may be gone by now, so
                                            // nothing is touched.
                                            if (userGuideView == null || userGuideContainer == null) return;
                                            if (userGuideView.getPager() == null) {
                                                stopUserGuide();
                                                return;
                                            }
                                            int currentItem = userGuideView.getPager().getCurrentItem();
                                            int count = userGuideView.getPager().getAdapter().getCount();
                                            // Moves one page forward, and past the end steps back
                                            // to the second-to-last page instead: count 5 and
                                            // current item 4 give 5, then 3; count 1 gives -1,
                                            // which stops the guide.
                                            int newItem = currentItem + 1;
                                            if (newItem >= count) {
                                                newItem = userGuideView.getPager().getAdapter().getCount() - 2;
                                            }
                                            if (newItem >= 0 && newItem < count) {
                                                userGuideView.getPager().setCurrentItem(newItem);
                                            } else {
                                                stopUserGuide();
                                            }
                                        }
                                    }, 1000);

                                }
                            }, 200, 1);
                }
            }, 2000, 0);

        }
    };

    /**
     * Stores the host that supplies the activity, pager and root view; no overlay exists until
     * startUserGuide runs.
     */
    public UserGuideController(UserGuideView view) {
        userGuideView = view;
    }

    /**
     * True before any start and after stopUserGuide finishes (7), and also during its teardown
     * (0).
     */
    public boolean isUserGuideNotInUse() {
        return USER_GUIDE_NOT_ACTIVE == userGuideStatus || USER_GUIDE_NOT_IN_USE == userGuideStatus;
    }

    /**
     * Returns without doing anything when the pager's adapter has one page or none, since the
     * swipe step would have no other page; with a null pager or adapter it goes on.
     */
    public void startUserGuide(final boolean initial) {
        final RainbowViewPager pager = userGuideView.getPager();
        final View pagerContainer = userGuideView.getPagerContainer();

        if (pager != null && pager.getAdapter() != null && pager.getAdapter().getCount() <= 1) {
            return;
        }

        // Shows the pager, builds or reuses the overlay with its background color, and dismisses
        // the connectivity dialog before any hint plays.
        pagerContainer.setVisibility(View.VISIBLE);
        addUserGuideView(true);
        userGuideView.dismissConnectivityDialog();
        // The initial run slides the pager in and pops up the tap-article hint (duration 1800);
        // the stage reaches 2 and the runnable is posted 1200 ms later, both only once that hint's
        // animation ends.
        if (initial) {
            userGuideStatus = USER_GUIDE_SWIPE_LEFT_RIGHT;
            UIUtils.slideInFromLeftAnimation(userGuideView.getActivity(), pager, new UIUtils.AnimationCallback() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    showCenterHint(userGuideView.getActivity().getString(R.string.rainbow_ug_tap_article), new UIUtils.AnimationCallback() {

                        @Override

                        public void onAnimationEnd(Animation animation) {

                            userGuideStatus = USER_GUIDE_TAP_ARTICLE;
                            handler.postDelayed(fullArticleGuideRunnable, 1200);


                        }
                    }, 1800, 0);
                }
            });
        } else {

            startTapArticle();

        }

    }

    /**
     * Acts only while a guide runs and its overlay exists, so after the first call, repeats from
     * the close button or either closing chain do nothing.
     */
    public void stopUserGuide() {

        if (userGuideStatus != USER_GUIDE_NOT_ACTIVE && userGuideContainer != null) {

            // Set to 0 first so isUserGuideNotInUse already reports true during teardown; 7 is
            // written once the overlay is gone.
            userGuideStatus = USER_GUIDE_NOT_IN_USE;
            handler.removeCallbacks(fullArticleGuideRunnable);

            final View pinchIndicator1 = userGuideContainer.findViewById(R.id.pinchIndicator1);
            final View pinchIndicator2 = userGuideContainer.findViewById(R.id.pinchIndicator2);

            final View hintArrowMainContainer = userGuideContainer.findViewById(R.id.hintArrowMainContainer);

            hintArrowMainContainer.setVisibility(View.GONE);

            UIUtils.fadeOut(pinchIndicator1, null, 0, 1000);
            UIUtils.fadeOut(pinchIndicator2, null, 0, 1000);

            // Leaves userGuideContainer null, so later animation callbacks that check it stop
            // there.
            removeUserGuideView();

            userGuideStatus = USER_GUIDE_NOT_ACTIVE;
            userGuideView.showConnectivitySubscribeRating();
        }
    }

    /**
     * From API 16 on, the overlay is detached from its parent; on older versions it is only hidden
     * and stays in the hierarchy. Either way the field is cleared, so the next addUserGuideView
     * inflates a new overlay.
     */
    private void removeUserGuideView() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            ((ViewGroup) userGuideContainer.getParent()).removeView(userGuideContainer);
        } else {
            userGuideContainer.setVisibility(View.GONE);
        }
        userGuideContainer = null;
    }

    /**
     * Inflates the overlay only when none exists: inflating with the root as parent but
     * attachToRoot false gives it the root's layout params, and addView then attaches it. The
     * close button stops the guide on any touch event and consumes it.
     */
    private void addUserGuideView(boolean colorize) {
        if (userGuideContainer == null) {
            ViewGroup rootView = userGuideView.getRootView();
            userGuideContainer = LayoutInflater.from(userGuideView.getActivity()).inflate(R.layout.userguide_overlay, rootView, false);
            rootView.addView(userGuideContainer);
            userGuideContainer.findViewById(R.id.closeUserGuideButton).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    stopUserGuide();
                    return true;
                }
            });
        }
        if (colorize) {
            userGuideContainer.setBackgroundColor(userGuideView.getActivity().getResources().getColor(R.color.ug_background));
        }
    }

    /**
     * Shows message, parsed as HTML, in the center hint text and, for type 1, in the arrow hint
     * text. Type 0 pops up the center hint, 1 slides the arrow container in from the right, 2
     * fades the center hint in, 3 slides it in, and 4 slides in the top arrow and the center hint.
     * Other types animate nothing. Callers chain their next step through the listener.
     */
    public void showCenterHint(String message, final Animation.AnimationListener animationListener, long duration, final int type) {
        if (userGuideContainer == null) return;
        final View hintCenterContainer = userGuideContainer.findViewById(R.id.hintCenterContainer);
        final View hintArrowMainContainer = userGuideContainer.findViewById(R.id.hintArrowMainContainer);
        final View top_arrow = userGuideContainer.findViewById(R.id.top_arrow);

        if (hintCenterContainer == null) return;
        TextView textView = (TextView) userGuideContainer.findViewById(R.id.hintText);
        textView.setText(Html.fromHtml(message));

        TextView arrowView = (TextView) userGuideContainer.findViewById(R.id.arrowHintText);

        View view = null;

        switch (type) {

            case 2:
                view = hintCenterContainer;
                UIUtils.fadeIn(view, animationListener, 500, duration);
                break;
            case 0:
                view = hintCenterContainer;
                UIUtils.popUp(userGuideView.getActivity(), view, animationListener, duration);
                break;
            case 1:
                view = hintArrowMainContainer;
                arrowView.setText(Html.fromHtml(message));
                UIUtils.slideInFromRight(userGuideView.getActivity(), view, animationListener, duration);
                break;
            case 3:
                view = hintCenterContainer;
                UIUtils.slideIn(userGuideView.getActivity(), view, animationListener, duration);
                break;
            case 4:
                view = hintCenterContainer;
                UIUtils.slideIn(userGuideView.getActivity(), top_arrow, null, duration);
                // Type 4 hands the listener to the center hint only, so it fires once.
                UIUtils.slideIn(userGuideView.getActivity(), hintCenterContainer, animationListener, duration);
                break;


        }

        // Announces the message for accessibility on the view chosen for the animation.
        UIUtils.sendAccessibilityMessage(view, message);
    }

    /**
     * Sets stage 2 at once, unlike the initial path, which sets it after the hint ends; then pops
     * up the tap-article hint (duration 1300) and posts the runnable 1200 ms after it ends.
     */
    private void startTapArticle() {
        userGuideStatus = USER_GUIDE_TAP_ARTICLE;
        showCenterHint(userGuideView.getActivity().getString(R.string.rainbow_ug_tap_article), new UIUtils.AnimationCallback() {

            public void onAnimationEnd(final Animation animation) {


                handler.postDelayed(fullArticleGuideRunnable, 1200);

            }
        }, 1300, 0);
    }

    /**
     * Type codes differ from showCenterHint's: 0 and 3 slide the center hint out to the left, 1
     * fades it, 2 shrinks it, 4 slides out the arrow container that showCenterHint shows with type
     * 1, and 5 shrinks the top arrow and center hint with the listener on the center hint. Other
     * types do nothing and never call the listener.
     */
    public void hideCenterHint(Animation.AnimationListener animationListener, long duration, int type) {
        if (userGuideContainer == null) return;
        final View hintCenterContainer = userGuideContainer.findViewById(R.id.hintCenterContainer);
        final View hintArrowMainContainer = userGuideContainer.findViewById(R.id.hintArrowMainContainer);
        final View top_arrow = userGuideContainer.findViewById(R.id.top_arrow);

        if (hintCenterContainer == null) return;

        View view;
        switch (type) {
            case 2:
                view = hintCenterContainer;
                UIUtils.inversePopUp(userGuideView.getActivity(), view, animationListener, duration);
                break;
            case 1:
                view = hintCenterContainer;
                UIUtils.fadeOut(view, animationListener, duration, 500);
                break;
            case 0:
                view = hintCenterContainer;
                UIUtils.slideOutToLeft(userGuideView.getActivity(), view, animationListener, duration);
                break;
            case 4:
                view = hintArrowMainContainer;
                UIUtils.slideOutToLeft(userGuideView.getActivity(), view, animationListener, duration);
                break;
            case 3:
                view = hintCenterContainer;
                UIUtils.slideOutToLeft(userGuideView.getActivity(), view, animationListener, duration);
                break;
            case 5:
                UIUtils.inversePopUp(userGuideView.getActivity(), top_arrow, null, duration);
                UIUtils.inversePopUp(userGuideView.getActivity(), hintCenterContainer, animationListener, duration);
                break;

        }
    }

}
