/*
 * Runs the main reading screen: a horizontal section strip, a paging article view that moves
 * between a half-scale preview and full view, a sliding left menu, and the paywall, promo and
 * text-to-speech hooks. Pinch gestures, the scale animations and the one-step reset all write the
 * shared scale field, then call pager.setScale and onScaleChanged, which slides the top bar and
 * section strip out of view as the scale grows. When an animation finishes, the shared combined
 * listener tells the pager and reacts to reaching full or preview scale. Settled pages are tracked
 * through checkSwipeForAds and trackPageAndOmniture. MarkReadRunnable threads write read state to
 * the cache database and post back to uiHandler, which refreshes the left menu. The back key is
 * routed by the checkBack code, which this class sets to 1 on reaching full scale and to 5 when a
 * jump saves the parent article.
 */
package com.lorvalor.rainbow.activities;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.lorvalor.android.commons.logger.EventTimerLog;
import com.lorvalor.android.paywall.PaywallService;
import com.lorvalor.android.paywall.auth.PaywallLoginActivity;
import com.lorvalor.android.recirculation.carousel.CarouselView;
import com.lorvalor.rainbow.R;
import com.lorvalor.rainbow.RainbowApplication;
import com.lorvalor.rainbow.RainbowPaywallConnector;
import com.lorvalor.rainbow.adapters.SectionsListAdapter;
import com.lorvalor.rainbow.amazon.lwa.config.AmazonFTScreenType;
import com.lorvalor.rainbow.cache.CacheManager;
import com.lorvalor.rainbow.event.BundleSwitchedEvent;
import com.lorvalor.rainbow.event.PaywallClosedEvent;
import com.lorvalor.rainbow.event.PositionToArticleEvent;
import com.lorvalor.rainbow.event.ProgressUpdateEvent;
import com.lorvalor.rainbow.event.TextToSpeechPlayerEvent;
import com.lorvalor.rainbow.event.ThemeChangedEvent;
import com.lorvalor.rainbow.fragments.ArticleFragment;
import com.lorvalor.rainbow.fragments.ContentFragment;
import com.lorvalor.rainbow.model.AdContentStub;
import com.lorvalor.rainbow.model.LoginPromoContentStub;
import com.lorvalor.rainbow.model.NativeContentStub;
import com.lorvalor.rainbow.model.SectionLayout;
import com.lorvalor.rainbow.model.TrackingInfo;
import com.lorvalor.rainbow.support.AmazonFTLoginPromoHelper;
import com.lorvalor.rainbow.util.CarouselHelper;
import com.lorvalor.rainbow.util.KotlinExtensionUtilsKt;
import com.lorvalor.rainbow.util.PaywallUIHelper;
import com.lorvalor.rainbow.util.PrefUtils;
import com.lorvalor.rainbow.util.TextToSpeechController;
import com.lorvalor.rainbow.util.UIUtils;
import com.lorvalor.rainbow.util.Utils;
import com.lorvalor.rainbow.util.ads.AdTracking;
import com.lorvalor.rainbow.util.tracking.Events;
import com.lorvalor.rainbow.util.tracking.Measurement;
import com.lorvalor.rainbow.views.ArticlesPagerAdapter;
import com.lorvalor.rainbow.views.LeftMenuNewGen;
import com.lorvalor.rainbow.views.rainbowviewpager.RainbowViewPager;
import com.lorvalor.rainbow.views.selection.SelectionResetEvent;
import com.elberen.ad.module.AdRequest;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import rx.Observable;
import rx.schedulers.Schedulers;
import rx.subjects.BehaviorSubject;

/**
 * Implements the fragment, carousel, promo and text-to-speech callback interfaces, so those
 * components call back into this activity; most of those callbacks read or move the shared pager,
 * its adapter or the scale state.
 */
public class MainActivity extends BaseMainActivity implements UserGuideView,
        ArticleFragment.ArticleFragmentToActivityCommunicator,
        ArticleFragment.ShowPaywallFullScreen,
        ContentFragment.TabletPagerStateListener, AmazonFTLoginPromoHelper, CarouselHelper.ArticleListInterface,
        TextToSpeechController.OnPlayRequestListener {
    // Common log tag
    private static final String TAG = MainActivity.class.getSimpleName();

    // The parameter used to pass request to show the user guide
    public static final String userGuideParam = NativeFullGalleryActivity.class.getSimpleName() + ".userGuide";

    // we don't want any touched event to go through
    private static final View.OnTouchListener IGNORE_TOUCH_LISTENER = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return true;
        }
    };

    // UI elements
    ToggleButton menuToggle; // show the slider
    /**
     * Left drawer built in onCreate; the menu key, the toggle button and setSlidingMenu all open
     * or close it with animation.
     */
    SlidingMenu slidingMenu;
    LeftMenuNewGen leftMenu;
    /**
     * A null value means no popup is showing; the next touch outside the user guide and onPause
     * both dismiss it and clear this field.
     */
    NoSectionPopupWindow popupWindow;
    /**
     * Adapter for the top strip; its activeSection index is the same section index that
     * goToSection takes, and onPostUpdate replaces its sections list.
     */
    SectionsListAdapter sectionsListAdapter;
    RecyclerView sectionsListView;
    private LinearLayout topNavBar;

    RainbowViewPager pager;
    ArticlesPagerAdapter pagerAdapter;

    private ProgressBar layoutUpdateProgress;
    private TextView blueBadge;
    private View crossPlatformIndicatorRing;
    private View crossPlatformIndicator;

    int pendingPagePos = -1;
    /**
     * Section index that back code 2 in onBackPressed passes to goToSection.
     */
    int previousSectionPosition;


    private View pagerContainer;

    /**
     * Selects what onBackPressed does: 0 finishes, 1 scales out to preview, 2 returns to
     * previousSectionPosition, 3 goes to the first section, 4 toggles the menu and 5 returns to
     * previousArticleUrl. Codes 1 to 5 reset it to 0 when they run.
     */
    int checkBack = 0;
    /**
     * Records which of back codes 1 to 4 ran last; two code-3 presses in a row finish the activity
     * instead of going to section 0 again.
     */
    private int isthiswhatyoudidlastwithback = -1;

    /**
     * Current pager scale, kept between 0.5 (preview) and 1.0 (full view) by the pinch clamp and
     * by every animation target; setPinchViewToggle compares it with exactly 1.0.
     */
    private float scale = 1.0f;

    /**
     * Holds at most one scale animation; each place that starts a new one cancels the previous run
     * first, so two runs never write scale at once.
     */
    private ValueAnimator scaleAnimation;

    private ScaleGestureDetector scaleGestureDetector;

    // shared by all scale animations
    private ScaleAnimationCombinedListener combinedAnimationListener = new ScaleAnimationCombinedListener();

    /**
     * Page to jump to when a scale animation ends below full scale; -1 means none, and the end
     * handler sets it back to -1 after using it.
     */
    int pendingPreviewPage = -1;

    // flag that something changed and the pager must be notified such
    // once it is back to full scale or the page changes.
    boolean dirtyUpdateState;

    /**
     * Set once the login promo page at index 1 is dropped on reaching full scale; from then on
     * canShowArticleTakeOverLoginPromo returns false for this activity instance.
     */
    private boolean articleTakeOverLoginPromoRemoved;

    /**
     * Main-looper handler that MarkReadRunnable threads post to after saving read state; only
     * message code POSTPROCESS_NOTIFY (100) refreshes the left menu, and every message is reported
     * as handled.
     */
    private Handler uiHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == MarkReadRunnable.POSTPROCESS_NOTIFY) {
                // Copied to a local so the null check and the refresh call use the same reference
                // even if the field changes meanwhile.
                LeftMenuNewGen leftMenu1 = leftMenu;
                if (leftMenu1 != null) {
                    Log.d(TAG, "leftMenu refreshMenu");
                    leftMenu1.refreshMenu();
                }
            }
            return true;
        }
    });
    /**
     * Raised only around the programmatic jump to page 0 in resetViewLocation, so checkSwipeForAds
     * skips tracking for that one jump.
     */
    boolean isTrackPagesBlocked = false;

    /**
     * Set by handleSignIn before the login screen opens; onResume clears it on the way back and,
     * if a user is then logged in, emits true on signInObservable.
     */
    private boolean isUserSigningIn;
    private String previousArticleUrl;

    /**
     * Stores the months-and-days string once it is computed, so getNumberOfMonthsAndDays computes
     * it only while this subject has no value yet.
     */
    private BehaviorSubject<String> numberOfMonthsAndDaysSubject = BehaviorSubject.create();
    /**
     * Emits true when the activity started with request code 9898 returns RESULT_OK.
     */
    private BehaviorSubject<Boolean> signUpObservable = BehaviorSubject.create();
    /**
     * Emits true when the user comes back from the login screen logged in; a failed sign-in emits
     * nothing.
     */
    private BehaviorSubject<Boolean> signInObservable = BehaviorSubject.create();

    //clicked article from carousel
    boolean carouselClicked = false;
    /**
     * Zero-based slot in the carousel of the clicked article, or -1 when the launch intent carried
     * no slot; trackPageAndOmniture reports it one-based.
     */
    int carouselClickedPosition;

    /** ---------------------------------------------------------------- */
	/** ----------------- ACTIVITY LIFECYCLE METHODS ------------------- */
	/** ---------------------------------------------------------------- */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created before any view is set, because dispatchTouchEvent calls into it without a null
        // check; onDestroy later clears its view link and sets it to null.
        userGuideController = new UserGuideController(this);
        setContentView(R.layout.activity_main);

        // views
        pagerContainer = findViewById(R.id.pager_container);
        loadingCurtain = findViewById(R.id.loading_curtain);
        // The curtain stays up until updateViewContent or hideLoadingCurtain hides it.
        if (loadingCurtain != null) {
            loadingCurtain.setVisibility(View.VISIBLE);
        }

        sectionsListView = findViewById(R.id.sections_list);
        // Tells RecyclerView the strip's own size does not depend on its items, so item changes do
        // not relayout the strip itself.
        sectionsListView.setHasFixedSize(true);

        topNavBar = findViewById(R.id.top_nav_bar);

        // list header
        sectionsListAdapter = new SectionsListAdapter(this);
        // Horizontal, not reversed, so sections run left to right in adapter order.
        final LinearLayoutManager manager = new LinearLayoutManager(MainActivity.this, LinearLayoutManager.HORIZONTAL, false);
        sectionsListView.setLayoutManager(manager);
        sectionsListView.setAdapter(sectionsListAdapter);
        sectionsListAdapter.onSectionClickListener = new MainActivity$4(this);

        // force bind to update state
        sectionsListAdapter.notifyDataSetChanged();

        pager = findViewById(R.id.pager);
        pager.setPageMargin(10);
        pager.setOnOverscrolledListener(new MainActivity$5(this));

        pager.setOnPageChangeListener(new MainActivity$6(this));

        pager.setOnViewStateChangedListener(new MainActivity$7(this));
        pager.setOnClickInterceptedListener(new MainActivityClickInterceptor(this));
        pager.setOffscreenPageLimit(1);

        // The adapter gets the pager and this activity; its articles list is the one that
        // getContentStub, goToSection and the scale-end handler index into.
        pagerAdapter = new ArticlesPagerAdapter(getSupportFragmentManager(), pager, this);
        pager.setAdapter(pagerAdapter);

        // configure the SlidingMenu
        slidingMenu = new SlidingMenu(this);

        menuToggle = (ToggleButton) findViewById(R.id.drawer_toggle);

        slidingMenu.setMode(SlidingMenu.LEFT);
        // With margin touch mode the drawer opens by dragging only from the screen edge, so
        // horizontal swipes elsewhere still reach the pager.
        slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
        slidingMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT, false);
        slidingMenu.setMenu(R.layout.left_menu_liststyle);
        slidingMenu.setBehindWidthRes(R.dimen.side_menu_width);
        slidingMenu.setDrawerListener(new MainActivityDrawerListener(this));

        slidingMenu.setOnClosedListener(new MainActivity$10(this));

        slidingMenu.setOnCloseListener(new MainActivity$11(this));

        slidingMenu.setOnOpenListener(new MainActivity$12(this));

        menuToggle.setOnClickListener(new MainActivity$13(this));

        // For left menu
        leftMenu = (LeftMenuNewGen) slidingMenu.findViewById(R.id.leftMenu);
        leftMenu.setOnArticleItemClickedListener(new MainActivity$14(this));

        leftMenu.setOnSettingsClickListener(new MainActivity$15(this));

        leftMenu.setOnArticleSelectedListener(new MainActivity$16(this));

        leftMenu.setOnDeleteSavedClickListener(new MainActivity$17(this));

        leftMenu.setOnRefreshClickListener(new MainActivity$18(this));

        leftMenu.setOnSubscribeClickListener(new MainActivity$19(this));
        leftMenu.setOnLoginClickListener(new MainActivity$20(this));

        blueBadge = findViewById(R.id.blueBadge);
        crossPlatformIndicatorRing = findViewById(R.id.cross_platform_access_indicator_circle);
        crossPlatformIndicator = findViewById(R.id.cross_platform_access_indicator);

        leftMenu.setOnSearchClickListener(new MainActivity$21(this));
        leftMenu.setCrossPlatformAccessClickListener(new MainActivity$22(this));
        layoutUpdateProgress = (ProgressBar) findViewById(R.id.layout_update_progress);
        persistentPlayerFrame = findViewById(R.id.persistent_player_frame);
        // Pinch handling: during a gesture the scale is multiplied directly and applied at once;
        // at gesture end it animates to whichever of 0.5 or 1.0 is nearer.
        scaleGestureDetector = new ScaleGestureDetector(this, new ScaleGestureDetector.OnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                scale = scale * detector.getScaleFactor();
                // Clamped to the preview-to-full range; e.g. 0.9 times a factor of 1.2 is 1.08 and
                // is capped at 1.0, while 0.55 times 0.8 is 0.44 and is raised to 0.5.
                scale = Math.min(Math.max(scale, 0.5f), 1.0f);
                pager.setScale(scale);
                onScaleChanged(scale);
                return true;
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                // Returning false rejects the gesture, so no onScale or onScaleEnd follows for a
                // pinch whose focus starts over the login promo page.
                if (canScaleAt(detector.getFocusX(), detector.getFocusY())) {
                    pager.onScaleStart(detector.getFocusX(), detector.getFocusY());
                    return true;
                }
                return false;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                // snap to the closer of the preview and full scale
                float targetScale = scale < 0.75f ? 0.5f : 1.0f;
                // Cancelling makes the combined listener skip the old run's end handling, so only
                // the new run's end reaches the pager.
                if (scaleAnimation != null) {
                    scaleAnimation.cancel();
                }
                scaleAnimation = ValueAnimator.ofFloat(scale, targetScale);
                scaleAnimation.addUpdateListener(combinedAnimationListener);
                scaleAnimation.addListener(combinedAnimationListener);
                // Released exactly on a target, e.g. at 1.0, a zero-length run still fires the end
                // callback so the pager receives onScaleEnd; otherwise, e.g. 0.8 animates to 1.0
                // and 0.7 to 0.5 over 200 ms.
                if (scale == targetScale) {
                    scaleAnimation.setDuration(0);
                } else {
                    scaleAnimation.setDuration(200);
                }
                scaleAnimation.start();
            }
        });

        // Starts the screen in preview: from the initial scale of 1.0 it animates to 0.5, unless
        // the pager already reports preview.
        autoScaleOut();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes a queued full-article guide step and breaks the controller's link to this
        // activity, then drops any queued read-state notifications so they do not refresh the menu
        // after destruction.
        if (userGuideController.handler != null) {
            userGuideController.handler.removeCallbacks(userGuideController.fullArticleGuideRunnable);
        }
        userGuideController.userGuideView = null;
        userGuideController = null;
        uiHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Maps scale to vertical offsets: percentage is (1 - scale) / 0.005, so 1.0 gives 0 and 0.5
     * gives 100. With a 120 px top bar, full scale moves the bar and strip up 120 and the pager to
     * 0, preview leaves them at 0 and the pager at 120, and 0.75 shifts the bar up 60 and the
     * pager to 60.
     */
    protected final void onScaleChanged(float scale) {
        // Every scale change, from pinch or animation, clears the current selection first.
        resetSelection();
        float keepVisible = 100.0f;
        float percentage = (1.0f - scale) / 0.005f;
        float targetAnimationTranslation = -((keepVisible - percentage) * topNavBar.getHeight() / 100.0f);

        sectionsListView.setTranslationY(targetAnimationTranslation);
        topNavBar.setTranslationY(targetAnimationTranslation);
        pager.setTranslationY(topNavBar.getHeight() + targetAnimationTranslation);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // if the user guide is showing
        // pass the event to the close user guide button
        // if the event was not for the button
        // we want to eat the event
        if (!userGuideController.isUserGuideNotInUse()) {
            // Only touches whose x lies strictly inside the close button's horizontal span are
            // offered to it, and y is not checked. Touches outside are eaten, a touch the button
            // handles is eaten, and one it declines returns false, so nothing else receives
            // touches while the guide is in use.
            if (userGuideController.userGuideContainer != null) {
            	final View clickedTarget = userGuideController.userGuideContainer.findViewById(R.id.closeUserGuideButton);
            	final float x = ev.getX();
            	final boolean isWithinPaddedRectRange = x > clickedTarget.getX() && x < (clickedTarget.getX() + clickedTarget.getWidth());
            	if (!isWithinPaddedRectRange || clickedTarget.dispatchTouchEvent(ev)) {
            		return true;
            	}
            }

            return false;
        } else if (popupWindow != null) {
            // Any touch while the popup shows dismisses it, and the touch then continues through
            // normal dispatch.
            popupWindow._window.dismiss();
            popupWindow = null;
        }

        try {
            // Pinches are not fed to the detector while in preview for a user past the free trial
            // and paywalled; an exception here skips only the gesture feed, and the normal
            // dispatch below still runs.
            if (!(getPager().getViewState() == RainbowViewPager.ViewState.PREVIEW && RainbowApplication.getInstance().getPaywallConnector().passedFreeTrialNPaywalled())) {
                scaleGestureDetector.onTouchEvent(ev);
            }
        } catch (Exception e) {}

        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onStop() {
        super.onStop();
        // end() jumps to the final value and runs the end handling, since the flag is not set, so
        // the pager settles at the target scale before the activity stops.
        if (scaleAnimation != null && scaleAnimation.isRunning()) {
            scaleAnimation.end();
            scaleAnimation = null;
        }
    }

    @Override
    public void onPause() {
        if (popupWindow != null) {
            popupWindow._window.dismiss();
            popupWindow = null;
        }

        super.onPause();

        // Pauses the user guide each time the activity leaves the foreground.
        userGuideController.stopUserGuide();

        // cancel the running scale animation when the activity is going away
        if (isFinishing() && scaleAnimation != null) {
            // Here cancel is used, so the end handling is skipped because the activity is
            // finishing.
            scaleAnimation.cancel();
            scaleAnimation = null;
        }
    }

	@Override
    public void onResume() {
		super.onResume();

		// Completes the flow handleSignIn started: the flag is cleared whatever the outcome, and
		// only a logged-in user yields true on signInObservable.
		if (isUserSigningIn) {
            isUserSigningIn = false;
            if (PaywallService.getInstance().isWpUserLoggedIn()) {
                signInObservable.onNext(true);
            }
        }

        // A subscription intent held from earlier is handled now that the activity is in the
        // foreground.
        if (pendingIntentBuySubscription != null) {
            handleBuySubscriptionIntent();
        }

        updateBlueBadge();

        // The menu messages are managed only on Amazon builds and once the left menu exists.
        if (leftMenu != null && Utils.IS_AMAZON_BUILD) {
            // show either the cross platform access message or the days left before expiry
            if (new PaywallUIHelper(leftMenu.getContext()).shouldShowCrossPlatformAccessMessage()) {
                // The stub is inflated once and then dropped, so later resumes only make the
                // inflated view visible again.
                if (leftMenu.crossplatformMessageStub != null) {
                    leftMenu.crossplatformMessage = leftMenu.crossplatformMessageStub.inflate();
                    leftMenu.crossplatformMessageStub = null;
                } else if (leftMenu.crossplatformMessage != null) {
                    leftMenu.crossplatformMessage.setVisibility(View.VISIBLE);
                }
                // The close listener is set again on every resume; closing hides the message and
                // tells the menu no message is showing.
                if (leftMenu.crossplatformMessage != null) {
                    leftMenu.crossplatformMessage.findViewById(R.id.cross_platform_access_close)
                            .setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    leftMenu.crossplatformMessage.setVisibility(View.GONE);
                                    leftMenu.setMessageShowing(false);
                                }
                            });
                }
                leftMenu.setMessageShowing(true);
                // The cross-platform message and the days-to-expire line are never shown together.
                leftMenu.daysToExpire.setVisibility(View.GONE);
            } else {
                if (leftMenu.crossplatformMessage != null) {
                    leftMenu.crossplatformMessage.setVisibility(View.GONE);
                }
                RainbowPaywallConnector paywallConnector = RainbowApplication.getInstance().getPaywallConnector();
                if (leftMenu.daysToExpire != null) {
                    long expDateVariance = paywallConnector.expDateVariance();
                    // The days-to-expire line shows only from 0 to 29 days before expiry, and only
                    // for users who are neither premium nor have ever had the D1 sub; e.g. 12 days
                    // for a trial user shows it, while 30 or a negative value hides it.
                    if (Utils.IS_AMAZON_BUILD && RainbowPaywallConnector.isPaywallEnabled() && expDateVariance >= 0
                            && expDateVariance < 30) {
                        if (!paywallConnector.isPremiumUser() && !paywallConnector.everSubscribedD1Sub()) {
                            leftMenu.daysToExpire.setVisibility(View.VISIBLE);
                            leftMenu.setMessageShowing(true);
                        } else {
                            leftMenu.daysToExpire.setVisibility(View.GONE);
                            leftMenu.setMessageShowing(false);
                        }
                    } else {
                        leftMenu.daysToExpire.setVisibility(View.GONE);
                        leftMenu.setMessageShowing(false);
                    }
                } else {
                    leftMenu.setMessageShowing(false);
                }
            }

            // The login text is hidden for a logged-in user and shown otherwise, whenever the view
            // exists.
            if (leftMenu.tvLogin != null && PaywallService.getInstance().isWpUserLoggedIn()) {
                leftMenu.tvLogin.setVisibility(View.GONE);
            } else if (leftMenu.tvLogin != null) {
                leftMenu.tvLogin.setVisibility(View.VISIBLE);
            }
        }
        RainbowApplication.getInstance().getTextToSpeechController();
        // Passes the text-to-speech button layout and this activity to the controller on every
        // resume.
        TextToSpeechController.onResume(findViewById(R.id.tts_buttons_layout), this);
    }

    @Override
    protected void resetViewLocation() {
        // exit full screen and jump to first article
        if (pager.getViewState() == RainbowViewPager.ViewState.FULLVIEW) {
            // Full view drops straight to 0.5 without animation before the jump.
            resetPagerToMinScale();
        }

        // Skipped when there is no content, since page 0 would not exist.
        if (!isEmptyContent()) {
            isTrackPagesBlocked = true; // need to block 'trackPageAndOmniture' since this is sync all views
            pager.setCurrentItem(0, false);
            isTrackPagesBlocked = false;
        }
    }

    /**
     * Picks exactly one of three states from paywallUIHelper; the blue badge is checked first, so
     * it wins if both conditions hold. The pulse is cleared whenever the ring is hidden.
     */
    void updateBlueBadge() {
        // Show blueBadge for FOM and hide crossplatform_circle and icon.
        if (paywallUIHelper.shouldShowBlueBadgeForDollarOne()) {
            blueBadge.setVisibility(View.VISIBLE);
            crossPlatformIndicatorRing.clearAnimation();
            crossPlatformIndicatorRing.setVisibility(View.GONE);
            crossPlatformIndicator.setVisibility(View.GONE);
        }
        // Show crossplatform_circle and cross-platform icon for SOFT and Hard
        else if (paywallUIHelper.shouldShowCrossPlatformAccessMessage()) {
            blueBadge.setVisibility(View.GONE);
            // The animation is loaded anew on each call, so each resume restarts the pulse.
            final Animation anim = AnimationUtils.loadAnimation(this, R.anim.pulse);
            crossPlatformIndicatorRing.startAnimation(anim);
            crossPlatformIndicatorRing.setVisibility(View.VISIBLE);
            crossPlatformIndicator.setVisibility(View.VISIBLE);
        }
        // Hide all
        else {
            blueBadge.setVisibility(View.GONE);
            crossPlatformIndicatorRing.clearAnimation();
            crossPlatformIndicatorRing.setVisibility(View.GONE);
            crossPlatformIndicator.setVisibility(View.GONE);
        }
    }

	/** ---------------------------------------------------------------- */
	/** ----------------- PUBLIC API METHODS AND BINDERS -------------- */
	/** ---------------------------------------------------------------- */

    @Override
    public final void handleBreakingNewsNotifications(final Intent intent) {
        // An intent without extras is ignored entirely: no tracking, no navigation and no
        // notification cancel.
        Bundle extras = intent == null ? null : intent.getExtras();
        if (extras == null) {
            return;
        }

        Measurement.setAppLaunchSource(Measurement.APP_LAUNCH_SOURCE.PUSH_ALERT);
        Measurement.setPendingPathToView("push");

        // Missing string extras become empty strings and a zero timestamp becomes an empty string,
        // so tracking never receives null for these values.
        final String CONTENT_URL = intent.getDataString() == null ? "" : intent.getDataString();

        final String launchArticleMessage = extras.getString("com.lorvalor.rainbow.action_launch_article_message") == null ? "" : extras.getString("com.lorvalor.rainbow.action_launch_article_message");
        // Bundle.getInt returns 0 when the key is absent, so a missing id makes the later cancel
        // target notification 0.
        final int NOTIFICATION_ID = extras.getInt("com.lorvalor.rainbow.notification_id");
        final String PUSH_ID = extras.getString("com.lorvalor.rainbow.push_id") == null ? "" : extras.getString("com.lorvalor.rainbow.push_id");
        final String PUSH_ANALYTICS_ID = extras.getString("com.lorvalor.rainbow.push_analytics_id") == null ? "" : extras.getString("com.lorvalor.rainbow.push_analytics_id");
        long pushTimeStampValue = extras.getLong("com.lorvalor.rainbow.push_timestamp");
        final String PUSH_TIMESTAMP = pushTimeStampValue == 0 ? "" : String.valueOf(pushTimeStampValue);
        final String PUSH_HEADLINE = extras.getString("com.lorvalor.rainbow.push_headline") == null ? "" : extras.getString("com.lorvalor.rainbow.push_headline");
        final String PUSH_KICKER = extras.getString("com.lorvalor.rainbow.push_kicker") == null ? "" : extras.getString("com.lorvalor.rainbow.push_kicker");

        // Only the view and share-from-notification actions open the article, and the share action
        // passes true as popupNativeArticle's third argument; ACTION_MAIN only tracks the alert
        // tap.
        if (intent.getAction().equalsIgnoreCase(Intent.ACTION_VIEW) ||
                intent.getAction().equalsIgnoreCase("com.lorvalor.rainbow.action_share_from_notification")) {
            PrefUtils.updateActiveNotification(MainActivity.this, NOTIFICATION_ID, false);
            // Clearing the pending intent here is what lets the cancel at the end of this method
            // run for the article actions.
            pendingIntentBreakingNews = null;

            Measurement.trackBreakingNewsNotificationTapped(Measurement.getMeasurementMap(), CONTENT_URL,
                    PUSH_ID, PUSH_ANALYTICS_ID, PUSH_TIMESTAMP, PUSH_HEADLINE, PUSH_KICKER);

            boolean checkFromCache = true;
            popupNativeArticle(CONTENT_URL, checkFromCache, intent.getAction().equalsIgnoreCase("com.lorvalor.rainbow.action_share_from_notification"));
        } else if (intent.getAction().equals(Intent.ACTION_MAIN)) {
            Measurement.trackNewsAlertTapped(Measurement.getMeasurementMap(), launchArticleMessage);
        }

        // The system notification is cancelled only when no breaking-news intent is still pending;
        // the two article actions always clear it above.
        if (pendingIntentBreakingNews == null) {
            final NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.cancel(NOTIFICATION_ID);
        }
    }

    @Override
    protected void handleWidgetLaunchIntent(final Intent intent) {
        final Bundle extras = intent == null ? null : intent.getExtras();
        if (extras == null) {
            return;
        }
        // Cleared only after the extras check, so an intent without extras leaves the pending
        // widget intent set.
        pendingIntentWidgetLaunch = null;

        String contentUrl = intent.getDataString();
        // Goes through the event bus: the PositionToArticleEvent handler either pages to the
        // article or pops it up, and false means no parent article is saved for back.
        EventBus.getDefault().post(new PositionToArticleEvent(contentUrl, false));

        // Tracking info may be absent from the cache; then channel, page name and content type are
        // sent as null.
        TrackingInfo trackingInfo = Measurement.getOmnitureFromCache(contentUrl);
        //Track the widget launch
        Measurement.trackWidgetLaunch(contentUrl, getApplicationContext(),
                Events.EVENT_SCREEN_LAUNCH, "widget", "page-load",
                trackingInfo == null ? null : trackingInfo.getChannel(),
                trackingInfo == null ? null : trackingInfo.getPageName(),
                trackingInfo == null ? null : trackingInfo.getContentType(),
                null,
                null);
    }

    @Override
    protected void handleSearchNews(final Intent intent) {
        // Unlike the widget path, the article always opens as a popup rather than being looked up
        // in the pager first.
        pendingIntentSearchNews = null;
        String contentUrl = intent.getDataString();
        popupNativeArticle(contentUrl);

        TrackingInfo trackingInfo = Measurement.getOmnitureFromCache(contentUrl);
        //Track the launch from search
        Measurement.trackLaunchFromSearch(contentUrl, getApplicationContext(),
                Events.EVENT_SCREEN_LAUNCH, "deep_link", "page-load",
                trackingInfo == null ? null : trackingInfo.getChannel(),
                trackingInfo == null ? null : trackingInfo.getPageName(),
                trackingInfo == null ? null : trackingInfo.getContentType(),
                null,
                null);
    }

    @Override
    protected void handleCarouselLaunchIntent(final Intent intent) {
        pendingIntentCarouselLaunch = null;

        // Get position of article that should be displayed
        String currentOpenedArticleUrl = intent.getDataString();
        // Only an in-range page moves the pager; then the carousel slot (default -1) and the
        // clicked flag are stored, so the next trackPageAndOmniture call reports a carousel action
        // instead of a swipe.
        int desiredPosition = pagerAdapter.getPageForKey(currentOpenedArticleUrl);
        if(desiredPosition >= 0 && desiredPosition < pagerAdapter.getCount()) {
            // Then, navigate the pager to that position
            pager.setCurrentItem(desiredPosition,true);
            carouselClickedPosition = intent.getIntExtra("positionInCarousel", -1);
            carouselClicked = true;
        }
    }

    /** ---------------------------------------------------------------- */
	/** ------------------------- MISC PUBLIC METHODS ------------------ */
	/** ---------------------------------------------------------------- */

    static void resetSelection() {
        // Broadcast on the event bus so every subscriber holding a selection clears it; it reads
        // no activity state, so it is static.
        EventBus.getDefault().post(new SelectionResetEvent());
    }

    /** Clears the selection when the user swipes in preview. */
    void onPagerScrolled() {
        if (pager.getViewState() == RainbowViewPager.ViewState.PREVIEW) {
            resetSelection();
        }
    }

    /** Tracks the page (and an ad shown in full view) once a swipe has settled on it. */
    void checkSwipeForAds(int position) {
        // Blocked only during resetViewLocation's jump to page 0.
        if (!isTrackPagesBlocked) {
            trackPageAndOmniture(position);
        }
    }

    TextToSpeechController getTextToSpeechManager() {
        return RainbowApplication.getInstance().getTextToSpeechController();
    }

    @Override
    public void onPlayRequested(String contentUrl) {
        // The incoming URL is replaced by the URL of the current pager page, and nothing happens
        // while text-to-speech is disabled in preferences.
        Context context = getApplicationContext();
        if(PrefUtils.isTextToSpeechEnabled(context)) {
            TextToSpeechController textToSpeechController = RainbowApplication.getInstance().getTextToSpeechController();
            int pagePosition = pager.getCurrentItem();
            NativeContentStub contentStub = pagePosition < 0 ? null : getContentStub(pagePosition);
            contentUrl = contentStub == null ? null : contentStub.getContentUrl();

            // A new article starts only when the current page has a stub whose URL differs from
            // the one the controller holds; the controller's URL and next-page key are set before
            // the play event is posted. Otherwise resume is posted with the controller's stored
            // URL, which also covers a missing stub.
            boolean shouldStartNewArticle = contentStub != null && !textToSpeechController.isCurrentArticle(contentUrl);
            if(shouldStartNewArticle) {
                textToSpeechController.contentUrl = contentUrl;
                textToSpeechController.nextPageKey = contentStub.makeKey();
                EventBus.getDefault().post(new TextToSpeechPlayerEvent("com.lorvalor.rainbow.action_tts_speech.handle_play_fragment", contentUrl, true));
            } else {
                //If the user switches from and to full screen, he might want to resume the article
                EventBus.getDefault().post(new TextToSpeechPlayerEvent("com.lorvalor.rainbow.action_tts_speech.handle_play_resume_fragment", textToSpeechController.contentUrl, true));
            }
        }
    }

    /** ---------------------------------------------------------------- */
	/** ------------------- ARTICLE FRAGMENT BINDERS ------------------- */
	/** ---------------------------------------------------------------- */

    @Override
    public RainbowViewPager getPager() {
        return pager;
    }

    @Override
    public View getPagerContainer() {
        return pagerContainer;
    }

    @Override
    public void dismissConnectivityDialog() {
        final FragmentManager manager = getSupportFragmentManager();
        final Fragment dialog = manager.findFragmentByTag("no-network-fragment");
        // instanceof is false for null, so this does nothing when no dialog is shown;
        // commitAllowingStateLoss lets the removal run even after state has been saved.
        if (dialog instanceof NoNetworkDialogFragment) {
            manager.beginTransaction().remove(dialog).commitAllowingStateLoss();
        }
    }

	@Override
	protected void hideLoadingCurtain() {
		loadingCurtain.setVisibility(View.GONE);
	}

    @Override
    public String getViewType() {
        // Returns an empty string before the pager exists.
        return pager == null ? "" : AdTracking.getViewTypeString(pager.getViewState());
    }

    /**
     * Animates from the current scale to 1.0 over 200 ms through the combined listener; already
     * being in full view makes it a no-op.
     */
    void autoScaleIn() {
        if (pager.getViewState() == RainbowViewPager.ViewState.FULLVIEW) {
            return;
        }

        if (scaleAnimation != null) {
            scaleAnimation.cancel();
        }

        scaleAnimation = ValueAnimator.ofFloat(scale, 1.0f);
        scaleAnimation.addUpdateListener(combinedAnimationListener);
        scaleAnimation.addListener(combinedAnimationListener);
        scaleAnimation.setDuration(200);
        scaleAnimation.start();
    }

    void autoScaleOut() {
        // Scale out is illegal during preview mode
        if (pager.getViewState() == RainbowViewPager.ViewState.PREVIEW) {
            return;
        }
        if (scaleAnimation != null) {
            scaleAnimation.cancel();
        }

        // From full scale this runs 1.0 to 0.5 over 200 ms; a partial scale such as 0.8 also ends
        // at 0.5.
        scaleAnimation = ValueAnimator.ofFloat(scale, 0.5f);
        scaleAnimation.addUpdateListener(combinedAnimationListener);
        scaleAnimation.addListener(combinedAnimationListener);
        scaleAnimation.setDuration(200);
        scaleAnimation.start();
    }

    /**
     * Does in one step what a scale animation does over time: start the scale at (0, 0), set 0.5,
     * move the bars, then end, so the pager toggles its state as after an animation.
     */
    private void resetPagerToMinScale() {
        // 'minScale' calls are illegal during preview mode
        if (pager.getViewState() == RainbowViewPager.ViewState.PREVIEW) {
            return;
        }
        scale = 0.5f;
        pager.onScaleStart(0, 0);
        pager.setScale(scale);
        onScaleChanged(scale);
        pager.onScaleEnd();
    }

    @Override
    protected void updateViewContent(boolean forceUpdate, boolean singleArticle, boolean showLoadingCurtain, List<NativeContentStub> articles) {
        // Content shown without the curtain marks the adapter stale, so it is refreshed again on
        // the next tracked page or when full scale is reached.
        dirtyUpdateState = !showLoadingCurtain;

        loadingCurtain.setVisibility(showLoadingCurtain ? View.VISIBLE : View.GONE);

        // A single-article update leaves a hidden pager container hidden.
        if (!singleArticle && pagerContainer.getVisibility() != View.VISIBLE) {
            pagerContainer.setVisibility(View.VISIBLE);
        }

        pagerAdapter.setArticles(articles, forceUpdate);
        // The carousel article list is rebuilt from cache after the pager's articles are replaced.
        carouselHelper.generateArticleListFromCache();
        // The first update without the curtain on a device that has never seen the guide marks it
        // shown and starts it; otherwise the one-time opening animation slides the pager in, but
        // only when there are articles. userGuideView must be non-null whenever the controller is.
        if (!showLoadingCurtain && userGuideController != null && !PrefUtils.isUserGuideShown(userGuideController.userGuideView.getActivity())) {
            PrefUtils.setPrefUserGuideShown(userGuideController.userGuideView.getActivity(), true);
            userGuideController.startUserGuide(true);
        } else if (PrefUtils.shouldShowOpeningAnimation(this) && (articles.size() > 0)) {
            PrefUtils.setShouldShowOpeningAnimation(this, false);
            UIUtils.slideInFromLeftAnimation(this, pager, null);
        }

        // When the comics indicator reports a change, the menu button switches to the notify
        // drawable; this method never switches it back.
        if (comicsIC.changeIconOnData(articles)) {
            menuToggle.setBackgroundResource(R.drawable.comics_notify_mainbtn_states);
        }

    }

	/** ---------------------------------------------------------------- */
	/** ---------------------- LISTENERS AND CALLBACKS ------------------ */
	/** ---------------------------------------------------------------- */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // The hardware menu key toggles the drawer with animation and is consumed; every other
            // key goes to the default handling.
            case KeyEvent.KEYCODE_MENU: {
                // toggle the slider
                slidingMenu.toggle(true);
                return true;
            }

            default: {
                return super.onKeyDown(keyCode, event);
            }
        }
    }

    // controls the action on clicking slide menu icon
    final void setSlidingMenu() {
        // Safe to call before onCreate has built the menu; it then does nothing.
        if (slidingMenu != null) {
            slidingMenu.toggle(true);
        }
    }

    public final void startReadTimer(final String contentUrl) {
        // Starts only while the user guide is not in use; each call spawns its own thread, so
        // repeated calls for the same URL each write the read state after the configured delay.
        if (contentUrl != null && userGuideController != null && userGuideController.isUserGuideNotInUse()) {
            MarkReadRunnable runnable = new MarkReadRunnable(uiHandler);
            runnable.contentUrl = contentUrl;
            new Thread(runnable).start(); // spawns a threads that simply marks as 'read' after article load
        }
    }

    // navigates to the section if found in adapter
    boolean goToSection(int pos) {
        if (sectionsListAdapter != null && pagerAdapter != null) {
            // The strip highlights pos even when the method then returns false for an empty
            // section.
            sectionsListAdapter.activeSection = pos;
            sectionsListAdapter.notifyDataSetChanged();
            SectionLayout selectedSection = sectionsListAdapter.getItem(pos);
            if(selectedSection.getArticles().isEmpty()) {
                return false;
            }

            // Start a timed event for section change.
            EventTimerLog.startTimingEvent("section_change_event", "section_change_event");
            // The first two articles of the section are tracked; when there is no second one, its
            // navigation event is still sent with the unknown placeholders.
            NativeContentStub article1 = (NativeContentStub) selectedSection.getArticles().get(0);
            NativeContentStub article2 = null;
            if (selectedSection.getArticles().size() > 1) {
                article2 = (NativeContentStub) selectedSection.getArticles().get(1);
            }

            TrackingInfo trackingInfo = Measurement.getOmnitureFromCache(article1);
            Measurement.trackAction(getApplicationContext(), Events.EVENT_MENU, "", "pinch-view", article1 == null ? "<unknown section>" : article1.getSectionId(),
                    trackingInfo == null ? null : trackingInfo.getPageName() , article1 == null ? "<unknown-type>" : article1.isAdContent() ? "advertisement" : "article", "", article1);

            Measurement.trackNavigation(getApplicationContext(), "menu", "pinch-view", article1 == null ? "<unknown section>" : article1.getSectionId(),
                    trackingInfo == null ? null : trackingInfo.getPageName() , article1 == null ? "<unknown-type>" : article1.isAdContent() ? "advertisement" : "article", "", article1, trackingInfo, false);

            // Track the second article of the section as well.
            trackingInfo = Measurement.getOmnitureFromCache(article2);
            Measurement.trackNavigation(getApplicationContext(), "menu", "pinch-view", article2 == null ? "<unknown section>" : article2.getSectionId(),
                    trackingInfo == null ? null : trackingInfo.getPageName() , article2 == null ? "<unknown-type>" : article2.isAdContent() ? "advertisement" : "article", "", article2, trackingInfo, false);

            // find the first article of the section in the pager
            int counter = 0;
            for (NativeContentStub article : pagerAdapter.articles) {
                final String sectionId = article.getSectionId();
                if (sectionId != null && sectionId.equals(selectedSection.getId())) {
                    // Landing on the breaking-news section also reports a top-nav tap with that
                    // article's title.
                    if (sectionId.equals(RainbowApplication.getInstance().getConfig().getBreakingNewsSectionId())) {
                        Measurement.trackBreakingNewsTopNavTapped(Measurement.getMeasurementMap(), article.getTitle());
                    }
                    // Navigate the pager to the article's position
                    pager.setCurrentItem(counter, false); // 'false': without animation
                    return true;
                }
                counter += 1;
            }

            // Didn't find any existing articles matching the provided section.
            // Stop the section change timer event, and return false.
            EventTimerLog.stopTimingEvent("section_change_event", "section_change_event");
        }
        return false;
    }

    @Override
    protected void updateContent(List<NativeContentStub> articles, boolean isForceUpdate, boolean singleArticle) {
        // Empty content in full view first drops the pager to preview scale, then the base class
        // applies the articles.
        if (isEmptyContent() && pager.getViewState() == RainbowViewPager.ViewState.FULLVIEW) {
            resetPagerToMinScale();
        }
        super.updateContent(articles, isForceUpdate, singleArticle);
    }

    @Override
    public void notifyDataChange(final boolean forceUpdate) {
        // Rebuilds the adapters and, once they report, pushes the articles through the
        // two-argument updateContent with the same forceUpdate.
        updateAdapters(new OnUpdatedListener() {
            @Override
            public void onUpdated(List<NativeContentStub> articles) {
                MainActivity.this.updateContent(articles, forceUpdate);
            }
        }, null);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Reapplies the menu width so a dimension that differs by orientation takes effect after
        // rotation.
        slidingMenu.setBehindWidthRes(R.dimen.side_menu_width);
        if (leftMenu != null) {
            leftMenu.setDeviceConfigMode(newConfig.orientation);
        }
    }

    public void onEventMainThread(PaywallClosedEvent event) {
        // After the paywall closes for a user past the free trial and paywalled, the pager returns
        // to the first section and scales out to preview, where dispatchTouchEvent then blocks
        // pinching.
        if (RainbowApplication.getInstance().getPaywallConnector().passedFreeTrialNPaywalled()) {
            goToSection(0);
            autoScaleOut();
        }
    }

    public void onEventMainThread(BundleSwitchedEvent event) {
        // Clears the pager with an empty, forced update, then refreshes the adapter.
        updateContent(new ArrayList<NativeContentStub>(0), true, false);
        pagerAdapter.notifyDataSetChanged();
    }

    @Override
    public void onEventMainThread(ThemeChangedEvent event) {
        // isThemeChanged is true only while the synchronous notify runs, then lowered again; the
        // carousels are then hidden for the visible preview pages.
        pagerAdapter.isThemeChanged = true;
        pagerAdapter.notifyDataSetChanged();
        pagerAdapter.isThemeChanged = false;
        hideCarousel(pager.getCurrentItem());
        super.onEventMainThread(event);
    }

    /**
     * Update the Left Menu.
     */
    @Override
    protected void onPostUpdate(List<SectionLayout> sections, boolean restoreFromCache) {
        // Nothing is updated once the activity is finishing.
        if (isFinishing()) {
            return;
        }
        leftMenu.setSections(sections, restoreFromCache);

        // update the list header
        sectionsListAdapter.activeSection = sectionsListAdapter.activeSection != 0 ? sectionsListAdapter.activeSection : 0  ;

        // collect the names of the sections that were not there before
        final ArrayList<String> newSectionNames = new ArrayList<String>();
        // Names of sections not already in the adapter's old list, by equals, become updatedItems;
        // on the first update the old list is null, so none are marked new, and null sections are
        // skipped.
        if (sectionsListAdapter.sections != null) {
            for (SectionLayout sectionLayout : sections) {
                if (sectionLayout != null && !sectionsListAdapter.sections.contains(sectionLayout)) {
                    newSectionNames.add(sectionLayout.getName());
                }
            }
        }
        sectionsListAdapter.updatedItems = newSectionNames;
        sectionsListAdapter.sections = sections;
        sectionsListAdapter.notifyDataSetChanged();
    }


    public void onEventMainThread(final PositionToArticleEvent event) {
        // Saving the parent sets back code 5 so the next back press returns to that article's
        // page; handleBackToGoToPinch does not overwrite it.
        if (event.savePreviousArticlePosition) {
            checkBack = 5;
            previousArticleUrl = event.contentUrlOfParentArticle;
        }
        if(event.contentUrl != null) {
            int desiredPagePosition = pagerAdapter.getPageForUrl(event.contentUrl);
            // A URL already in the adapter is paged to with animation; otherwise the article opens
            // as a popup, and a null URL only logs an error.
            if (desiredPagePosition >= 0) {
                // If article is already in adapter - just move to it
                pager.setCurrentItem(desiredPagePosition, true);
            } else {
                // If not - start popupNativeArticle
                popupNativeArticle(event.contentUrl);
            }
        } else {
            Log.e(TAG, "PositionToArticleEvent requires a url");
        }
    }

    @Override
    public void getCarouselArticles(CarouselView.CarouselItemsFetchListener listener, NativeContentStub article) {
        // Looks up the article's page and, when the adapter returns a stub for it, builds the
        // carousel list from that index and section name; otherwise the listener is never called.
        int index = pagerAdapter.getPageForUrl(article.getContentUrl());
        NativeContentStub contentStub = pagerAdapter.getContentStub(index);
        if (contentStub != null) {
            makeArticleListForCarousel(listener, index, contentStub.getSectionName());
        }
    }

    @Override
    protected void showContentDownloadProgress(ProgressUpdateEvent event) {
        // The bar's maximum is fixed at 100 and progress is a percentage: e.g. 3 of 8 tasks gives
        // 37.5, rounded to 38. Progress changes only while tasks remain, so a complete count keeps
        // the last value, and syncFinished hides the bar. Zero total tasks never shows the bar and
        // skips the division.
        if (event != null && layoutUpdateProgress != null) {
            if (event.totalDownloadTasks > 0) {
                layoutUpdateProgress.setMax(100);
                Log.d("Progress", "Setting MAX progress to (100) totalTasks=" + event.totalDownloadTasks);
                layoutUpdateProgress.setVisibility(View.VISIBLE);
            }
            if (event.completedTaskCount < event.totalDownloadTasks) {
                Log.d("Progress", "**** Updating progress ****");
                float percent = (float) event.completedTaskCount / event.totalDownloadTasks * 100.0f;
                Log.d("Progress", String.format(Locale.US, "totalTask=%d \n completedTask=%d \n percent=%d",
                        event.totalDownloadTasks, event.completedTaskCount, Math.round(percent)));
                layoutUpdateProgress.setProgress(Math.round(percent));
            }
            if (event.syncFinished) {
                Log.d("Progress", "**** Sync is Finished hiding progress Bar ****");
                layoutUpdateProgress.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected boolean showDollarOneSubscribeAlert() {
        // The dollar-one alert exists only on Amazon builds.
        if (!Utils.IS_AMAZON_BUILD) {
            return false;
        }
        // Due when the dollar-one offer is active and the stored next-check time has passed; it is
        // still held back while the user guide is in use.
        boolean isAlertDue = PaywallUIHelper.isDollarOneActive()
                && PrefUtils.getNextCheckTime(paywallUIHelper.applicationContext) < System.currentTimeMillis();
        if (isAlertDue && (userGuideController == null || userGuideController.isUserGuideNotInUse())) {
            RainbowApplication application = RainbowApplication.getInstance();
            long expDateVariance = application.getPaywallConnector().expDateVariance();
            // One screen type is chosen: subscribe for users who ever had the D1 sub, dollar
            // upsell while the free trial has not expired, else the expired upsell. A null
            // connector leaves the list empty.
            ArrayList<AmazonFTScreenType> onBoardingScreensType = new ArrayList<>();
            if (application.getPaywallConnector() != null) {
                if (application.getPaywallConnector().everSubscribedD1Sub()) {
                    onBoardingScreensType.add(AmazonFTScreenType.ACQUISITION_SUBSCRIBE);
                } else if (!application.getPaywallConnector().expiredFreeTrial()) {
                    onBoardingScreensType.add(AmazonFTScreenType.ACQUISITION_DOLLAR_UPSELL);
                } else {
                    onBoardingScreensType.add(AmazonFTScreenType.ACQUISITION_DOLLAR_UPSELL_EXPIRED);
                }
            }
            showOnBoardingDialog(onBoardingScreensType);
            // More than 6 days left schedules the next check 6 days (518400000 ms) before trial
            // expiry, e.g. 20 days left sets it about 14 days ahead; otherwise the next check is
            // 24 hours away. The method returns true whenever the dialog was shown.
            if (expDateVariance > 6) {
                // next check six days before the free trial expires
                PrefUtils.setNextCheckTime(getApplicationContext(),
                        PrefUtils.getFreeTrialExpiryDate(getApplicationContext()) - 518400000L);
            } else {
                // next check in one day
                PrefUtils.setNextCheckTime(getApplicationContext(), System.currentTimeMillis() + 86400000L);
            }
            return true;
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 100 comes back from settings and reloads data without forcing it. 9898 is the result of
        // handleSignUp.
        if (requestCode == 100) {
            notifyDataChange(false);
        } else if (requestCode == 9898) {
            // A result arriving while finishing is dropped without clearing the fetch listener.
            if (isFinishing()) {
                return;
            }
            AmazonFTLoginPromoHelper.Companion.setTrackFetchDeviceProfileListener(null);
            // RESULT_OK marks the promo article consumed, which makes canShowAmazonFTLoginPromo
            // false from then on, and emits true on signUpObservable; any other result shows a
            // short toast from a string resource.
            if (resultCode == RESULT_OK) {
                PrefUtils.setAmazonFTLoginPromoArticleConsumed(this, true);
                signUpObservable.onNext(true);
                return;
            }
            KotlinExtensionUtilsKt.toast(this, getString(2131821167), 0);
        }
    }

    @Override
    protected NativeContentStub getCurrentArticle() {
        // use the item before the current one, clamped to the first item
        int index = pager.getCurrentItem();
        // e.g. page 4 returns the stub at index 3, pages 0 and 1 both return index 0, and an empty
        // adapter returns null.
        index -= 1;
        if (index == -1) {
            index = 0;
        }

        if (index >= 0 && index < pagerAdapter.getCount()) {
            return getContentStub(index);
        }

        return null;
    }

    private List<NativeContentStub> getArticleList() {
        // Returns the adapter's own list, not a copy; the scale-end handler removes items from it
        // in place.
        if (pagerAdapter == null) {
            return null;
        }
        return pagerAdapter.articles;
    }

    /**
     * Returns a content stub from the article list for a position. Will return null if items is out of range.
     * @param position
     * @return NativeContentStub
     */
    NativeContentStub getContentStub(int position) {
        List<NativeContentStub> articleList = getArticleList();
        // Covers a missing list and both out-of-range ends, such as -1 from a failed URL lookup.
        if (articleList == null || position < 0 || position >= articleList.size()) {
            return null;
        }

        return articleList.get(position);
    }

    /**
     * Marks the article at the given position as read.
     * @param position
     */
    public void markArticleAsRead(int position) {
        // Unlike startReadTimer, this does not check the user guide and uses the adapter's own
        // stub lookup.
        NativeContentStub contentStub = pagerAdapter.getContentStub(position);
        if(contentStub != null) {
        	final String url = contentStub.getContentUrl();
            if(url != null) {
                MarkReadRunnable runnable = new MarkReadRunnable(uiHandler);
                runnable.contentUrl = url;
                new Thread(runnable).start();
            }
        }
    }

    // a scale gesture may not start on the login promo
    private boolean canScaleAt(float x, float y) {
        // The gesture focus is mapped to a page; a page with no stub gives null, which is not a
        // promo, so scaling is allowed there.
        return !(getContentStub(pager.getPositionForCoordinates(x, y)) instanceof LoginPromoContentStub);
    }

    /**
     * Refreshes a stale adapter once, then sends section-change and browse tracking for the page,
     * one extra browse for the right-hand page in preview, and a NAV_AWAY ad event when an ad page
     * is settled in full view.
     */
    private void trackPageAndOmniture(int position) {
        if (dirtyUpdateState) {
            dirtyUpdateState = false;
            pagerAdapter.notifyDataSetChanged();
        }
        NativeContentStub contentStub = getContentStub(position);
        Measurement.trackSectionChange(getApplicationContext(), position,
                contentStub == null ? "<unknown section>" : contentStub.getSectionId(), pager.getViewState(),
                contentStub);
        TrackingInfo trackingInfo = Measurement.getOmnitureFromCache(contentStub);
        String action;
        // A pending carousel click changes the action to recircmodule_article_end plus the
        // one-based slot, e.g. slot 2 gives recircmodule_article_end3, and the flag is consumed by
        // this one page view.
        if (carouselClicked) {
            action = "recircmodule_article_end" + (carouselClickedPosition + 1);
            pagerAdapter.setFragmentIsOpenedFromCarousel(position, carouselClickedPosition);
            carouselClicked = false;
        } else {
            action = "swipe";
        }
        Measurement.trackBrowse(getApplicationContext(), Events.EVENT_PAGE_VIEW, action,
                pager.getViewState() == RainbowViewPager.ViewState.PREVIEW ? "pinch-view" : "page-load",
                contentStub != null ? contentStub.getSectionId() : "<unknown section>",
                trackingInfo == null ? null : trackingInfo.getPageName(),
                contentStub == null ? "<unknown-type>" : contentStub.isAdContent() ? "advertisement" : "article", "",
                trackingInfo == null ? null : trackingInfo.getChannel(),
                trackingInfo == null ? null : trackingInfo.getSubSection(),
                trackingInfo == null ? null : trackingInfo.getArcId(), trackingInfo, contentStub);
        // in preview the article to the right is visible too
        if (RainbowViewPager.ViewState.PREVIEW == pager.getViewState()) {
            NativeContentStub nextContentStub = getContentStub(position + 1);
            if (nextContentStub != null) {
                TrackingInfo nextTrackingInfo = Measurement.getOmnitureFromCache(nextContentStub);
                Measurement.trackBrowse(getApplicationContext(), Events.EVENT_PAGE_VIEW, action, "pinch-view",
                        nextContentStub.getSectionId(),
                        nextTrackingInfo == null ? null : nextTrackingInfo.getPageName(),
                        nextContentStub.isAdContent() ? "advertisement" : "article", "",
                        nextTrackingInfo == null ? null : nextTrackingInfo.getChannel(),
                        nextTrackingInfo == null ? null : nextTrackingInfo.getSubSection(),
                        nextTrackingInfo == null ? null : nextTrackingInfo.getArcId(), nextTrackingInfo,
                        nextContentStub);
            }
        }
        // Ad leave tracking runs only for ad pages in full view, tagged with the current view
        // type.
        if (contentStub instanceof AdContentStub && RainbowViewPager.ViewState.FULLVIEW == pager.getViewState()) {
            Context context = getApplicationContext();
            AdContentStub adContentStub = (AdContentStub) contentStub;
            String viewType = getViewType();
            if (context != null && adContentStub != null) {
                AdRequest request = new AdRequest();
                request.setAction(AdRequest.Action.NAV_AWAY);
                request.viewType = viewType;
                AdTracking.setGenericAdInfoAndTrack(context, request, adContentStub);
            }
        }
    }

    private static boolean canShowAmazonFTLoginPromo() {
        // True only on Amazon non-phone devices with a free-trial sub, more than 31 days left, no
        // logged-in user and the promo article not yet consumed.
        return Utils.IS_AMAZON_BUILD &&
                !RainbowApplication.getInstance().getIsPhone() &&
                PaywallService.getConnector().getFreeTrialSub() != null &&
                RainbowApplication.getInstance().getPaywallConnector().expDateVariance() > 31 &&
                !PaywallService.getInstance().isWpUserLoggedIn() &&
                !PrefUtils.isAmazonFTLoginPromoArticleConsumed(RainbowApplication.getInstance());
    }

    @Override
    public boolean canShowArticleTakeOverLoginPromo() {
        // only from the third app launch on, and every other launch
        int appLaunchCount = PrefUtils.getPrefAppLaunchedCount(RainbowApplication.getInstance());
        // Only odd counts from 3 pass: launches 3, 5 and 7 qualify, while 1, 4 and 6 do not.
        return !articleTakeOverLoginPromoRemoved && canShowAmazonFTLoginPromo() && appLaunchCount >= 3 && appLaunchCount%2 == 1;
    }

    @Override
    public boolean canShowInlineArticlePromo() {
        // Same gate as the takeover promo but on every launch from the third, and unaffected by
        // the takeover having been removed.
        int appLaunchCount = PrefUtils.getPrefAppLaunchedCount(RainbowApplication.getInstance());
        return canShowAmazonFTLoginPromo() && appLaunchCount >= 3;
    }

    @Override
    public Observable<String> getNumberOfMonthsAndDays() {
        // The first call computes the string on the io scheduler and stores it in the subject;
        // later calls replay the stored value. Two calls made before the first computation
        // finishes both compute.
        if (!numberOfMonthsAndDaysSubject.hasValue()) {
            return Observable.fromCallable(new Callable<String>() {
                @Override
                public String call() throws Exception {
                    long daysToExpire = RainbowApplication.getInstance().getPaywallConnector().expDateVariance();
                    String monthDaysString = AmazonFTLoginPromoHelper.Companion.getNumberOfMonthsAndDays(daysToExpire);
                    numberOfMonthsAndDaysSubject.onNext(monthDaysString);
                    return monthDaysString;
                }
            }).subscribeOn(Schedulers.io());
        }
        return numberOfMonthsAndDaysSubject.asObservable().subscribeOn(Schedulers.io());
    }

    @Override
    public void onFavoriteCheckComplete(boolean isFavorite, final String itemKey) {
    }

    @Override
    public Observable<Boolean> isSignUpSuccessful() {
        // A BehaviorSubject replays its latest emission to new subscribers, so a late subscriber
        // still sees a true that was already sent.
        return signUpObservable.asObservable();
    }

    @Override
    public Observable<Boolean> isSignInSuccessful() {
        return signInObservable.asObservable();
    }

    @Override
    public void handleSignUp() {
        // Request code 9898 is the one onActivityResult matches for this result.
        startActivityForResult(new Intent(this, AmazonFTFetchLWAVerifyActivity.class), 9898);
    }

    @Override
    public void handleSignIn() {
        // No result is requested; onResume detects the return through isUserSigningIn.
        isUserSigningIn = true;
        startActivity(new Intent(this, PaywallLoginActivity.class));
    }

    /**
     * Function for helping hide a Carousel (to solve scaling animation issue)
     */
    void hideCarousel(int position){
        // Acts only in preview, where the page to the right is visible as well.
        if(pager.getViewState() == RainbowViewPager.ViewState.PREVIEW){
            pagerAdapter.setCarouselVisibility(position, false);
            // hide also the carousel of the article to the right
            pagerAdapter.setCarouselVisibility(position + 1 , false);
        }
    }

    /**
     * Verifies if the pager is in preview state
     * @return
     */
    @Override
    public boolean isTabletInPreview() {
        return pager != null && pager.getViewState() == RainbowViewPager.ViewState.PREVIEW;
    }

    @Override
    public void showPaywallDialog() {
        ArrayList<AmazonFTScreenType> onBoardingScreensType = new ArrayList<>();
        // Users who ever subscribed get the default paywall screen, all others the dollar upsell.
        if(RainbowApplication.getInstance().getPaywallConnector().hasUserSubscribedEver()) {
            onBoardingScreensType.add(AmazonFTScreenType.PAYWALL_DEFAULT);
        } else {
            onBoardingScreensType.add(AmazonFTScreenType.PAYWALL_DOLLAR_UPSELL);
        }
        showOnBoardingDialog(onBoardingScreensType);
    }

    @Override
    public Activity getActivity() {
        return this;
    }


    @Override
    public void onBackPressed() {
        // Each of codes 1 to 5 resets checkBack to 0 first, so the following press finishes unless
        // something sets a code again. Code 3 finishes on a second code-3 press in a row; code 5
        // looks up previousArticleUrl's page and moves there without animation.
        switch (checkBack) {
            case 0:
                finish();
                break;
            case 1: //Check if we are in the Pinch view
                checkBack = 0;
                handleAutoScaleOut();
                isthiswhatyoudidlastwithback = 1;
                break;
            case 2:
                checkBack = 0;
                goToSection(previousSectionPosition);
                isthiswhatyoudidlastwithback = 2;
                break;
            case 3:
                checkBack = 0;
                if (isthiswhatyoudidlastwithback == 3) {
                    finish();
                } else {
                    goToSection(0);
                    isthiswhatyoudidlastwithback = 3;
                }
                break;
            case 4:
                checkBack = 0;
                setSlidingMenu();
                isthiswhatyoudidlastwithback = 4;
                break;
            case 5:
                checkBack = 0;
                pager.setCurrentItem(pagerAdapter.getPageForUrl(previousArticleUrl), false);
                break;
            default:
                break;
        }
    }

    protected final void handleBackToGoToPinch() {
        // A saved return-to-article code 5 takes priority and is not replaced by the scale-out
        // code 1.
        if (checkBack != 5) {
            checkBack = 1;
        }
    }

    @Override
    public void showConnectivitySubscribeRating() {
        showConnectivitySubscribeRatingPrompts();
    }

    /**
     * Function for handle the toggle of the pager views (Preview/Full Screen)
     */
    @Override
    public void setPinchViewToggle() {
        //Display pinch view on tap.
        if (scale == 1.0f) {
            handleAutoScaleOut();
        } else {
            autoScaleIn();
        }
        NativeContentStub article = getContentStub(pager.getCurrentItem());
        // Marking read and the tracking label use the view state the pager reports right after the
        // animation was started.
        if (pager.getViewState() == RainbowViewPager.ViewState.FULLVIEW) {
            markArticleAsRead(pager.getCurrentItem());
        }
        TrackingInfo trackingInfo = Measurement.getOmnitureFromCache(article);
        Measurement.trackNavigation(getApplicationContext(), "pinch", pager.getViewState() == RainbowViewPager.ViewState.FULLVIEW ? "page-load" : "pinch-view",
                article == null ? "<unknown section>" : article.getSectionId(), trackingInfo == null ? null : trackingInfo.getPageName(),
                article == null ? "<unknown-type>" : article.isAdContent() ? "advertisement" : "article", "", article, trackingInfo, false);


    }

    /**
     * Function return the main activity Root view
     * @return
     */
    @Override
    public ViewGroup getRootView() {
        return (ViewGroup) findViewById(R.id.main_activity_root);
    }

    private void handleAutoScaleOut() {
        // Even pages anchor the shrink at the pager's right edge and odd pages at its left, both
        // at its top; e.g. page 4 anchors right and page 3 left.
        final int position = pager.getCurrentItem();
        final boolean nextPosition = position % 2 == 0;
        pager.onScaleStart(nextPosition ? pager.getRight() : pager.getLeft(), pager.getTop());
        autoScaleOut();

    }

    /**
     * Capture intent while app is live. We get triggered with user guide.
     */
    @Override
    public void onNewIntent(Intent intent) {
        // Only the user-guide extra is handled here: the menu is closed if open, the pager scaled
        // out and the guide started with false, before the base class sees the intent.
        boolean showUserGuide = intent.getBooleanExtra(userGuideParam, false);
        if (showUserGuide) {
            if (slidingMenu.isMenuShowing()) {
                setSlidingMenu();
            }
            autoScaleOut();
            userGuideController.startUserGuide(false);
        }

        super.onNewIntent(intent);
    }

    /**
     * One instance serves every scale animation as both update and lifecycle listener; because
     * runs are replaced through cancel, its isCanceled flag belongs to the run started last.
     */
    final class ScaleAnimationCombinedListener implements Animator.AnimatorListener, ValueAnimator.AnimatorUpdateListener {

        private boolean isCanceled = false;

        private ScaleAnimationCombinedListener() {
        }

        @Override
        public void onAnimationUpdate(ValueAnimator animator) {
            // Each frame copies the animated value into scale and repeats the pinch path: pager
            // scale, then bar offsets.
            scale = (Float) animator.getAnimatedValue();
            pager.setScale(scale);
            onScaleChanged(scale);
        }

        @Override
        public void onAnimationStart(Animator animation) {
            isCanceled = false;
        }

        @Override
        public void onAnimationEnd(Animator animator) {
            // A cancelled run skips the end handling; Android calls onAnimationEnd after
            // onAnimationCancel, and the next onAnimationStart clears the flag.
            if (isCanceled) {
                return;
            }
            pager.setScale(scale);
            pager.onScaleEnd(); // have to notify the pager of end animation so it can toggle touch

            Log.d(TAG, "onScaleContentFragmentItemsAnimationEnd");
            // At full scale, a login promo at index 1 is removed from the live list and the
            // content updated, and the pager steps back a page unless on page 0; e.g. on page 3 it
            // moves to 2, since pages after the promo shift down.
            if (pager.isMaxScale()) {
                // check to see if we should remove the login promo
                List<NativeContentStub> articleList = getArticleList();
                if (articleList != null && articleList.size() >= 2 && articleList.get(1) instanceof LoginPromoContentStub) {
                    Log.d(TAG, "removeLoginPromoFragment");
                    int position = pager.getCurrentItem();
                    articleList.remove(1);
                    articleTakeOverLoginPromoRemoved = true;
                    updateContent(articleList, false);
                    // move pager to previous location
                    if (position != 0)
                        pager.setCurrentItem(position - 1);
                }
            }

            // Full scale arms back code 1 and refreshes a stale adapter; a preview end applies and
            // clears any pending preview page.
            if (pager.isMaxScale()) {
                handleBackToGoToPinch();

                // changes occured so we need to notify our pager to refresh our views
                if (dirtyUpdateState) {
                    pagerAdapter.notifyDataSetChanged();
                }
            } else {
                if (pendingPreviewPage >= 0) {
                    pager.setCurrentItem(pendingPreviewPage, false);
                    pendingPreviewPage = -1;
                }
            }
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            isCanceled = true;
        }

        @Override
        public void onAnimationRepeat(Animator animator) {
        }

    }

    /**
     * Background job: sleeps for the configured read timeout, records the URL as read in the
     * StoryState table and in the in-memory read-state cache, then posts POSTPROCESS_NOTIFY to the
     * handler.
     */
    static final class MarkReadRunnable implements Runnable {
        private static final int POSTPROCESS_NOTIFY = 100;

        String contentUrl;
        private Handler handler;

        public MarkReadRunnable(Handler handler) {
            this.handler = handler;
        }

        @Override
        public void run() {
            try {
                // Runs at background priority so the wait and the write do not compete with UI
                // work.
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                Log.d(TAG, "MarkReadRunnable " + contentUrl);
                // contentUrl is read after the sleep; each thread has its own runnable, so the URL
                // stored is the one it was started with.
                Thread.sleep(RainbowApplication.getInstance().getConfig().getArticleReadTimeout());
                CacheManager cacheManager = RainbowApplication.getInstance().getCacheManager();
                String url = contentUrl;
                // store the read state of the article
                try {
                    ContentValues values = new ContentValues();
                    values.put("url", url);
                    values.put("state", 1);
                    // CONFLICT_REPLACE replaces a row that breaks a constraint instead of failing
                    // the insert, with state 1 meaning read.
                    CacheManager.getDb(cacheManager._context).insertWithOnConflict("StoryState", null, values,
                            SQLiteDatabase.CONFLICT_REPLACE);
                    cacheManager.getStoryReadStateCache().add(url);
                } catch (Exception e) {
                    // A failed write is only logged at warn level, and the handler is still
                    // notified afterwards.
                    if (Log.isLoggable(CacheManager.TAG, Log.WARN)) {
                        Log.w(CacheManager.TAG,
                                String.format("Error updating the Story State for \"%s\" to %s", url, 1));
                    }
                }
                // notify post process
                if (handler != null) {
                    handler.sendEmptyMessage(POSTPROCESS_NOTIFY);
                }
            } catch (Exception e) {
                // An interrupted sleep or any other failure outside the write is logged and skips
                // both the write and the notification.
                Log.e(TAG, "markReadRunnable", e);
            }
        }
    }
}
