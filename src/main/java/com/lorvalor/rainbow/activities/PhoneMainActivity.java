/*
 * Runs the phone main screen. It ties a two-page slider (the live article feed and the saved
 * articles) to a top bar, a tab strip, a navigation drawer, a pull-to-refresh layout and an
 * optional upsell panel, and keeps them in step as the user scrolls, swipes and moves between card
 * (browse) and full-article views. onCreate wires every listener once. The slider callbacks (item
 * change, view-state change, scroll, transition) then update shared fields such as
 * currentFragmentPosition, carouselClicked, pushClicked and isTopbarShowing, which later callbacks
 * read. The top bar moves through one shared ValueAnimator plus a Handler runnable that hides it 4
 * seconds after it is shown. Widget, push, search and carousel launches either jump to an
 * already-loaded page or fetch the article, and most transitions report to Measurement.
 */
package com.lorvalor.rainbow.activities;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.view.GestureDetectorCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.lorvalor.android.commons.logger.EventTimerLog;
import com.lorvalor.android.commons.logger.RemoteLog;
import com.lorvalor.android.paywall.PaywallService;
import com.lorvalor.android.paywall.auth.PaywallLoginActivity;
import com.lorvalor.android.recirculation.carousel.CarouselView;
import com.lorvalor.rainbow.R;
import com.lorvalor.rainbow.RainbowApplication;
import com.lorvalor.rainbow.RainbowPaywallConnector;
import com.lorvalor.rainbow.adapters.PhlickFragmentViewHolder;
import com.lorvalor.rainbow.event.BundleSwitchedEvent;
import com.lorvalor.rainbow.event.ForceRefreshContentEvent;
import com.lorvalor.rainbow.event.ProgressUpdateEvent;
import com.lorvalor.rainbow.event.TextToSpeechPlayerEvent;
import com.lorvalor.rainbow.event.ThemeChangedEvent;
import com.lorvalor.rainbow.fragments.ArticleFragment;
import com.lorvalor.rainbow.model.ComicsContentStub;
import com.lorvalor.rainbow.model.HoroscopeContentStub;
import com.lorvalor.rainbow.model.NativeContentStub;
import com.lorvalor.rainbow.model.SectionLayout;
import com.lorvalor.rainbow.model.TrackingInfo;
import com.lorvalor.rainbow.model.nativecontent.NativeContent;
import com.lorvalor.rainbow.support.ExteriorTrackingLibHelper;
import com.lorvalor.rainbow.text.WpTextAppearanceSpan;
import com.lorvalor.rainbow.util.CarouselHelper;
import com.lorvalor.rainbow.util.PaywallUIHelper;
import com.lorvalor.rainbow.util.PrefUtils;
import com.lorvalor.rainbow.util.TextToSpeechController;
import com.lorvalor.rainbow.util.ThemeHelper;
import com.lorvalor.rainbow.util.Utils;
import com.lorvalor.rainbow.util.tracking.Events;
import com.lorvalor.rainbow.util.tracking.Measurement;
import com.lorvalor.rainbow.views.ArticleFragmentAdapter;
import com.lorvalor.rainbow.views.DoubleTranslateYLayout;
import com.lorvalor.rainbow.views.LeftMenuNewGenPhone;
import com.lorvalor.rainbow.views.SwipeRefreshLayout;
import com.lorvalor.rainbow.views.TabsView;
import com.lorvalor.rainbow.views.phlick.OnItemChangeListener;
import com.lorvalor.rainbow.views.phlick.OnViewStateChangedListener;
import com.lorvalor.rainbow.views.phlick.PhlickSavedSliderAdapter;
import com.lorvalor.rainbow.views.phlick.PhlickSavedSliderView;
import com.lorvalor.rainbow.views.phlick.PhlickView;
import com.lorvalor.rainbow.views.phlick.ScrollListener;
import com.lorvalor.rainbow.views.phlick.TransitionListener;
import com.lorvalor.rainbow.views.selection.SelectionResetEvent;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Phone main activity. It handles taps on the top-bar buttons, receives favorite-check results
 * from article fragments, supplies article lists to the recirculation carousel, and turns
 * text-to-speech play requests into playback of the article currently on screen.
 */
@SuppressWarnings("ALL")
public class PhoneMainActivity extends BaseMainActivity implements View.OnClickListener, TopBarActivity,
        ArticleFragment.ArticleFragmentToActivityCommunicator, CarouselHelper.ArticleListInterface,
        TextToSpeechController.OnPlayRequestListener {

    /**
     * Log tag for the debug output in showContentDownloadProgress and dispatchTouchEvent; it is
     * built from BaseMainActivity's simple name, not from this class.
     */
    private static final String TAG = BaseMainActivity.class.getSimpleName();

    /**
     * Logo in the top bar; a tap scrolls the browse list to its first card, or the visible article
     * back to its top (see onClick).
     */
    View topBarLogoButton;
    /**
     * Top Bar is assumed to be hidden if this is false.
     */
    private boolean isTopbarShowing = false;
    /**
     * Root drawer layout hosting the left menu; the menu key, the toggle button, section clicks
     * and back presses all open or close it through the LEFT gravity.
     */
    public DrawerLayout drawerLayout;
    View topBar;
    ToggleButton menuToggle;
    private ProgressBar layoutUpdateProgress;
    LeftMenuNewGenPhone leftMenu;
    TextView blueBadge;
    View crossPlatformIndicatorRing;
    View crossPlatformIndicator;
    View backButton;
    private View menuButtonsLayout;
    /**
     * Bookmark state of the article at currentFragmentPosition, shown by the bookmark icon; a tap
     * flips it at once, and checkCurrentArticleFavoriteStatus and onFavoriteCheckComplete later
     * overwrite it with the fragment's real state.
     */
    private boolean isCurrentFragmentArticleBookmarked;
    private DoubleTranslateYLayout upsellLayout;
    private FrameLayout menuWrapper;
    private View wormhole;
    private TextView wormholeHeadline, wormholeTitle;
    /**
     * Receives every touch from dispatchTouchEvent so that vertical drags outside browse view can
     * slide the top bar (see MyGestureListener).
     */
    private GestureDetectorCompat gestureDetector;
    /**
     * Pixel heights of the top bar for browse and full-article layouts, read from dimensions in
     * onCreate; setTopBarAnimationState interpolates the bar's bottom edge between them.
     */
    private int TOPBAR_HEIGHT_BROWSE;
    int TOPBAR_HEIGHT_FULL;
    /**
     * Current bar height; translations are clamped to the range -topbarHeight..0, where 0 is fully
     * shown and -topbarHeight fully hidden.
     */
    int topbarHeight;
    PhlickSavedSliderView phlickView;
    PhlickSavedSliderAdapter adapter;
    /**
     * Posts refreshProgressRunnable as a 15-second fallback that stops the pull-to-refresh spinner
     * if no content update arrives first.
     */
    Handler pullToRefreshHanlder;
    /**
     * Schedules hideTopBarRunnable; every showTopBar and some animateTopBarToFit calls cancel and
     * re-post it, so the bar hides 4 seconds after the last such call.
     */
    private Handler topBarHandler;
    TabsView tabsView;
    SwipeRefreshLayout pullToRefreshLayout;

    private Button upsellLayoutSubscribe, upsellLayoutLogin;
    private ArticleFragment.DollarUpsellTouchListener dollarUpsellListener;
    private ArticleFragment.UpsellOnClickListener upsellOnClickListener;

    /**
     * The one animator shared by showTopBar and hideTopBarRunnable; while it runs, showTopBar and
     * translateTopBar do nothing, so finger drags and new show requests cannot fight an animation
     * in progress.
     */
    private ValueAnimator animator;

    /**
     * Hides the top bar by animating it from wherever it is to one full bar height above its
     * resting place.
     */
    private Runnable hideTopBarRunnable = new Runnable() {
        @Override
        public void run() {
            // The start offset is captured once, so the animation interpolates from a fixed point
            // even if the bar moves during it.
            final float translationY = topBar.getTranslationY();
            // Animates a 0..1 fraction; the update listener maps it onto the actual offsets.
            animator = ValueAnimator.ofFloat(0, 1);
            // Cleared at the start, not at the end, so a setTopBarHeight call during the animation
            // already parks the bar at the new hidden offset.
            isTopbarShowing = false;
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float value = (Float) animation.getAnimatedValue();
                    // Slide the top bar from its current offset to fully hidden
                    float transParent = PhoneMainActivity.this.topbarHeight;
                    // Linear interpolation from the captured offset to -topbarHeight. Example:
                    // height 120 and start -30 give -75 at fraction 0.5 and -120 at fraction 1.
                    value = translationY + (-transParent - translationY) * value;
                    topBar.setTranslationY(value);
                }
            });
            animator.start();
        }
    };

    /**
     * Position of the item the slider last settled on; it stays -1 until the first onItemChange,
     * and getCurrentArticleFragment and onFavoriteCheckComplete look up the current article with
     * it.
     */
    int currentFragmentPosition = -1;
    /**
     * One-shot flags. handleCarouselLaunchIntent sets carouselClicked and
     * handleBreakingNewsNotifications sets pushClicked; the next onItemChange reads each to pick
     * the tracking title, then clears it.
     */
    boolean carouselClicked = false, pushClicked = false;
    /**
     * Position the launched article had inside the carousel, taken from the "positionInCarousel"
     * intent extra with -1 as default, then handed to the article fragment on the next item
     * change.
     */
    int carouselClickedPosition;

    /**
     * When true, trackPagesInView returns before doing anything.
     */
    private boolean isTrackPagesBlocked = false;

    /**
     * Builds the screen in a fixed order: views and handlers, the slider adapter and its
     * listeners, the tab strip, the drawer and left-menu callbacks, pull-to-refresh, the initial
     * top-bar height, and the optional upsell panel. It ends by showing the top bar and enabling
     * swipes. Fields such as topBar, tabsView and pullToRefreshLayout must be assigned before
     * setTopBarHeight and showHomeAsMenu run near the end.
     */
    @Override
    @SuppressWarnings("CheckResult")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the layout explicitly through the superclass implementation before any findViewById
        // call below.
        super.setContentView(R.layout.activity_main_phone);

        // The listener holds only a weak reference to this activity.
        gestureDetector = new GestureDetectorCompat(this, new MyGestureListener(this));

        // Both heights must be read before setTopBarHeight and showHomeAsMenu use them further
        // down.
        TOPBAR_HEIGHT_BROWSE = getResources().getDimensionPixelSize(R.dimen.topbar_height_browse);
        TOPBAR_HEIGHT_FULL = getResources().getDimensionPixelSize(R.dimen.topbar_height_full);

        // Both handlers are created on the UI thread, so the runnables they post touch views on
        // that thread.
        pullToRefreshHanlder = new Handler();
        topBarHandler = new Handler();
        topBar = findViewById(R.id.top_bar);
        // The loading curtain starts visible and stays up until hideLoadingCurtain or
        // updateViewContent hides it.
        loadingCurtain = findViewById(R.id.loading_curtain);
        loadingCurtain.setVisibility(View.VISIBLE);

        backButton = findViewById(R.id.topbar_back);
        menuButtonsLayout = findViewById(R.id.layout_menu_buttons);
        findViewById(R.id.iv_share).setOnClickListener(this);
        findViewById(R.id.iv_bookmark).setOnClickListener(this);
        // The comments icon is made visible and clickable only on API 16 and above; on older
        // versions it keeps its layout visibility and has no listener.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            findViewById(R.id.iv_comments).setVisibility(View.VISIBLE);
            findViewById(R.id.iv_comments).setOnClickListener(this);
        }
        backButton.setOnClickListener(this);

        topBarLogoButton = findViewById(R.id.topbar_logo);
        topBarLogoButton.setOnClickListener(this);
        // The progress bar lives inside the top bar and is driven by showContentDownloadProgress.
        layoutUpdateProgress = (ProgressBar) topBar.findViewById(R.id.layout_update_progress);

        wormhole = findViewById(R.id.wormhole_bar);
        wormholeHeadline = (TextView) wormhole.findViewById(R.id.wormhole_headline);
        wormholeTitle = (TextView) wormhole.findViewById(R.id.wormhole_bar_title);

        phlickView = (PhlickSavedSliderView) findViewById(R.id.phlick_saved_slider);
        // Resolves the theme-dependent app background; onEventMainThread(ThemeChangedEvent)
        // repeats this after a theme switch.
        int backgroundId = new ThemeHelper(this).resolveResource(R.color.background_app);
        phlickView.setBackgroundResource(backgroundId);
        phlickView.setHasFixedSize(true);

        // One adapter feeds both slider pages; its _liveArticlesAdapter, _savedArticlesAdapter and
        // _savedArticlesListAdapter are used directly elsewhere in this class.
        adapter = new PhlickSavedSliderAdapter(getSupportFragmentManager(), this);

        // Handles the controls on saved-article rows: removing a favorite and sharing.
        adapter._savedArticlesListAdapter.controlsClickListener = new PhlickSavedSliderAdapter.ControlsClickListener() {
            @Override
            public void onFavorites(NativeContent content, NativeContentStub savedArticleStub) {
                // The section id stays null when the row has no stub; the cache entry is still
                // updated by content url.
                String sectionId = null;
                if (savedArticleStub != null) {
                    sectionId = savedArticleStub.getSectionId();
                }

                // Passing false unmarks the entry as saved, and notifyDataChange(false) then
                // rebuilds the lists without a forced update, so the row disappears from the saved
                // page.
                RainbowApplication.getInstance().getCacheManager()
                        .updateSavedEntry(content.getContentUrl(), sectionId, false);
                notifyDataChange(false);
            }


            @Override
            public void onShare(NativeContent content, NativeContentStub stub) {
                // A null content (for example an ad row) yields a placeholder title and a null
                // url, which ends in the error toast below.
                String uniqueTitle = content == null ? "<null article or advertisement>" : content.getTitle();
                String uniqueUrl = content == null ? null : content.getShareUrl();

                // Prefer the source url over the share url when present
                if (content != null && !TextUtils.isEmpty(content.getSourceUrl())) {
                    uniqueUrl = content.getSourceUrl();
                }

                // With both the share url and the source url empty, the failure is logged
                // remotely, a toast is shown and nothing is shared.
                if (TextUtils.isEmpty(uniqueUrl)) {
                    RemoteLog.e("Unable to share article, missing url", PhoneMainActivity.this);
                    Toast.makeText(PhoneMainActivity.this, "Unable to share article at this time.",
                            Toast.LENGTH_SHORT).show();
                    return;
                }

                // A non-null content can still return a null title; a placeholder keeps the share
                // text non-null.
                if (uniqueTitle == null) {
                    uniqueTitle = "<null title>";
                }

                // The share call gets a placeholder section when no stub is given.
                String sectionId = "<unknown section>";
                if (stub != null) {
                    sectionId = stub.getSectionId();
                }
                Utils.share(PhoneMainActivity.this, uniqueUrl, uniqueTitle,
                        getString(R.string.share_content_title_phone), content, true, sectionId);
            }
        };

        phlickView.setAdapter(adapter);
        phlickView.setOnViewStateChangedListener(new PhlickStateChangedListener());
        phlickView.setTransitionListener(transitionListener);
        // Runs each time the slider settles on an item. It records the position, refreshes the
        // bookmark icon, pauses media in every other article fragment, updates the menu highlight,
        // reports the section change and, for most titles, a page view, and finally consumes the
        // carousel and push flags.
        phlickView.setOnItemChangeListener(new OnItemChangeListener() {

            @Override
            public void onItemChange(final int item, int direction) {
                currentFragmentPosition = item;
                checkCurrentArticleFavoriteStatus();
                String measOverwriteId = null;
                NativeContentStub stub = null;

                // With an empty adapter the stub stays null, so later steps fall back to
                // placeholder tracking values.
                if (adapter != null && adapter.getItemCount() > 0) {
                    stub = adapter.getItem(item);
                    measOverwriteId = stub == null ? null : stub.makeKey();
                }

                if (adapter != null) {
                    List<Fragment> fragments = adapter.getFragments();
                    if (fragments != null) {
                        String tag;
                        // With no key the tag is empty, so every ArticleFragment whose tag is not
                        // empty is paused.
                        if (measOverwriteId == null) {
                            tag = "";
                        } else {
                            // Fragment tags use this prefix plus the stub key;
                            // getCurrentArticleFragment and onFavoriteCheckComplete build tags the
                            // same way.
                            tag = "RecyclerViewFragmentAdapterfragTag:" + measOverwriteId;
                        }

                        for (Fragment fragment : fragments) {
                            if (!(fragment instanceof ArticleFragment)) {
                                continue;
                            }
                            // Each ArticleFragment except the one for the new item pauses its
                            // active content, so audio or video from a page that was swiped away
                            // does not keep playing.
                            if (!tag.equals(fragment.getTag())) {
                                ((ArticleFragment) fragment).pauseAllActiveContent();
                            }
                        }
                    }
                }

                // 2: change from the menu, 1: swipe or scroll
                if (direction == 2 || direction == 1) {
                    highlightCurrentSectionInMenu();
                }

                String section = null;

                if (stub != null) {
                    section = stub.getSectionId();
                }

                // The section change is reported on every item change, with a placeholder when the
                // section is unknown.
                Measurement.trackSectionChangePhone(getApplicationContext(), item,
                        section == null ? "<unknown section>" : section, phlickView, stub);

                boolean isFullView = phlickView.getPhlickView().isFullView();

                // In full view the menu buttons are refreshed for the new article and the bar is
                // slid back in, with its 4-second hide timer restarted.
                if (isFullView) {
                    handleMenuButtonsVisibility(stub);
                    showTopBar(null);
                }

                // The carousel flag wins over direction. Example: direction 1 gives "swipe" in
                // full view and "scroll" in browse view; any other direction without a carousel
                // launch keeps "app-open".
                String title = "app-open";
                if (carouselClicked) {
                    title = "recircmodule_article_end";
                } else if (direction == 2) {
                    title = "menu-left";
                } else if (direction == 1) {
                    title = isFullView ? "swipe" : "scroll";
                }


                TrackingInfo cachedTrackingInfo = Measurement.getOmnitureFromCache(stub);
                // In full view a SelectionResetEvent is posted on the event bus at each item
                // change.
                if (isFullView) {
                    EventBus.getDefault().post(new SelectionResetEvent());
                }

                /*
                 * No page view for menu changes, nor for the app-open change that follows a push tap
                 */
                if (!title.equals("menu-left") && !(title.equals("app-open") && pushClicked) ) {
                    // Both branches send the same page view and differ only in the fourth
                    // argument: "page-load" in full view, "bright-view" in browse view.
                    if (isFullView) {
                        Measurement.trackBrowse(getApplicationContext(),
                                Events.EVENT_PAGE_VIEW, title, "page-load", stub != null ?
                                        stub.getSectionId() : "<unknown section>", cachedTrackingInfo == null ?
                                        null : cachedTrackingInfo.getPageName(), stub == null ? "<unknown-type>" :
                                        stub.isAdContent() ? "advertisement" : "article", "", cachedTrackingInfo == null ? null :
                                        cachedTrackingInfo.getChannel(), cachedTrackingInfo == null ? null :
                                        cachedTrackingInfo.getSubSection(), cachedTrackingInfo == null ? null :
                                        cachedTrackingInfo.getArcId(), cachedTrackingInfo, stub);
                    } else {
                        Measurement.trackBrowse(getApplicationContext(),
                                Events.EVENT_PAGE_VIEW, title, "bright-view", stub != null ?
                                        stub.getSectionId() : "<unknown section>", cachedTrackingInfo == null ?
                                        null : cachedTrackingInfo.getPageName(), stub == null ? "<unknown-type>" :
                                        stub.isAdContent() ? "advertisement" : "article", "", cachedTrackingInfo == null ? null :
                                        cachedTrackingInfo.getChannel(), cachedTrackingInfo == null ? null :
                                        cachedTrackingInfo.getSubSection(), cachedTrackingInfo == null ? null :
                                        cachedTrackingInfo.getArcId(), cachedTrackingInfo, stub);
                    }
                }

                // After a carousel launch, the fragment whose tag matches the item's tag learns
                // its carousel position, then the flag is cleared so only the first item change
                // after the launch counts.
                if (stub != null && carouselClicked) {
                    String carouselTag = "RecyclerViewFragmentAdapterfragTag:" + adapter.getItemTag(item);
                    for (Fragment fragment : adapter.getFragments()) {
                        if (fragment instanceof ArticleFragment && carouselTag.equals(fragment.getTag())) {
                            ((ArticleFragment) fragment).wasLaunchedFromCarousel(carouselClickedPosition);
                        }
                    }
                    carouselClicked = false;
                }

                // Cleared here so that only the item change directly after a push tap skips the
                // "app-open" page view.
                if (pushClicked) {
                    pushClicked = false;
                }
            }
        });
        // Vertical scrolls of the live feed and of the saved list both drive the top bar;
        // horizontal scrolls between the two pages move the tab indicator.
        phlickView.setScrollListener(new LMScrollListener());
        phlickView.setSavedScrollListener(new SavedScrollListener());
        phlickView.setOnScrollChangeListener(new SavedSliderScrollListener());

        //sliding tabs bar creation
        tabsView = (TabsView) findViewById(R.id.sliding_tabs);
        // Tab order matches slider page order: index 0 is the browse feed, index 1 the saved
        // articles.
        ArrayList<String> titlesList = new ArrayList<String>();
        titlesList.add(getString(R.string.button_browse));
        titlesList.add(getString(R.string.saved_label));
        tabsView.setTitles(titlesList);
        tabsView.setLineColor(R.color.colorPrimary);

        // A tab tap switches the slider to the page with the same index as the tab.
        tabsView.setOnTabClickListener(new TabsView.OnTabClickListener() {
            @Override
            public void onTabClicked(String title, int position) {
                phlickView.setCurrentPage(position);
            }
        });


        drawerLayout = (DrawerLayout) findViewById(R.id.main_activity_root_phone);
        // The drawer shadow is drawn on the START edge, while the code below opens and closes the
        // drawer by the LEFT gravity.
        drawerLayout.setDrawerShadow(R.drawable.left_shadow, GravityCompat.START);
        drawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                // Keeps the toggle button's checked state in step with the drawer.
                if (menuToggle != null) {
                    menuToggle.setChecked(true);
                }

                // If history items exist but the menu has not added a history entry yet, the menu
                // is rebuilt from a fresh copy of its current sections with its current
                // empty-favorites flag.
                if (leftMenu != null) {
                    if (!leftMenu.mHasAddedHistory
                            && PrefUtils.hasHistoryItems(RainbowApplication.getInstance().getCacheManager()._context)) {
                        ArrayList<SectionLayout> sections = new ArrayList<>();
                        sections.addAll(leftMenu.sections);
                        leftMenu.setSections(sections, leftMenu.mIsEmptyFavorites);
                    }
                }
                if (leftMenu.searchBtn != null) {
                    leftMenu.searchBtn.clearFocus();
                    leftMenu.searchBtn.setCursorVisible(false);
                }
                // Opening the menu is reported with the tracking data of the item now in the
                // slider, or placeholders when there is none.
                int currentPosition = phlickView.getCurrentPosition();
                NativeContentStub tempStub = null;

                if (adapter != null) {
                    tempStub = adapter.getItem(currentPosition);
                }

                TrackingInfo cachedTrackingInfo = Measurement.getOmnitureFromCache(tempStub);

                Measurement.trackAction(getApplicationContext(), Events.EVENT_MENU,
                        "", "browse", tempStub == null ? "<unknown section>" : tempStub.getSectionId(),
                        cachedTrackingInfo == null ? null : cachedTrackingInfo.getPageName(),
                        tempStub == null ? "<unknown-type>" : tempStub.isAdContent() ? "advertisement" : "article",
                        "phone: main menu", tempStub);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                if (menuToggle != null) {
                    menuToggle.setChecked(false);
                }
                // Closing the drawer clears the search text and hides the soft keyboard from the
                // search field's window.
                if (leftMenu.searchBtn != null) {
                    leftMenu.searchBtn.setText("");
                    ((InputMethodManager) leftMenu.getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
                            .hideSoftInputFromWindow(leftMenu.searchBtn.getWindowToken(), 0);
                }
            }

            @Override
            public void onDrawerStateChanged(int newState) {
                // The highlight is refreshed whenever the drawer starts settling, whether it is
                // opening or closing.
                if (newState == DrawerLayout.STATE_SETTLING) {
                    highlightCurrentSectionInMenu();
                }
            }
        });

        menuWrapper = (FrameLayout) findViewById(R.id.menu_wrapper);
        leftMenu = (LeftMenuNewGenPhone) findViewById(R.id.leftMenuPhone);

        // Handles a tap on a menu section: it may show the paywall, otherwise it closes the
        // drawer, reports the navigation and jumps to or fetches the section's lead article.
        leftMenu.setOnSectionItemClickedListener(new LeftMenuNewGenPhone.OnSectionClickedListener() {
            @Override
            public void onSectionItemClicked(final String sectionName,
                                             final NativeContentStub stub, int divider) {
                // For a non-zero divider, a paywall that actually shows ends the handler early, so
                // the drawer stays open and nothing is tracked.
                if (divider != 0 && RainbowApplication.getInstance().getPaywallConnector().showPaywall(getApplicationContext())) {
                    return;
                }
                // The drawer is open while its items are tapped, so this call closes it.
                toggleMenu();
                String channel = stub == null ? "<unknown section>" : stub.getSectionId();

                TrackingInfo cachedTrackingInfo = Measurement.getOmnitureFromCache(stub);
                Measurement.trackNavigation(getApplicationContext(),
                        "menu", "browse", channel,
                        cachedTrackingInfo == null ? null : cachedTrackingInfo.getPageName(),
                        stub == null ? "<unknown-type>" : stub.isAdContent() ? "advertisement" : "article",
                        "", stub, cachedTrackingInfo, false);
                // The page is found by a key built from the stub's content url and section id. A
                // result of 0 or more means the article is already loaded, so the slider scrolls
                // there and switches to page 0, the browse tab; otherwise the article is fetched
                // by url.
                final int page = adapter.getPageForKey(NativeContentStub.makeKey(stub.getContentUrl(), stub.getSectionId()));
                if (page >= 0) { // already loaded content
                    // The timing event starts before the scroll, so its measured span includes the
                    // scroll.
                    EventTimerLog.startTimingEvent("section_change_event",
                            "section_change_event");
                    phlickView.smoothScrollToPosition(page);
                    phlickView.setCurrentPage(0);
                } else { //need to fetch for uncached article from server
                    popupNativeArticle(stub.getContentUrl());
                }

                // Selecting the top stories section (compared case-insensitively) also runs the
                // inherited backend health check.
                if ("Top Stories".equalsIgnoreCase(sectionName)) {
                    checkBackendHealth();
                }
            }

            @Override
            public void onPaywalledSectionClicked() {

                // Display the paywall modal...
                RainbowApplication.getInstance().getPaywallConnector().showPaywall(PhoneMainActivity.this);

            }
        });


        ((ImageView) leftMenu.findViewById(R.id.left_menu_close)).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The close button only closes an open drawer; when the drawer is already
                        // closed it does nothing.
                        if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
                            drawerLayout.closeDrawer(Gravity.LEFT);
                        }
                    }
                }
        );
        menuToggle = (ToggleButton) findViewById(R.id.drawer_toggle);

        menuToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleMenu();
            }
        });
        leftMenu.setOnSettingsClickListener(new LeftMenuNewGenPhone.OnSettingsClickListener() {
            @Override
            public void onSettingsClicked() {
                Intent intent = new Intent(PhoneMainActivity.this, SettingsActivity.class);
                // Settings is started for a result with request code 100.
                startActivityForResult(intent, 100);
            }
        });

        leftMenu.setOnSearchClickListener(new LeftMenuNewGenPhone.OnSearchClickListener() {
            @Override
            public void onSearchClicked(final String query) {
                onSearchRequestedHelper(query);
            }
        });

        leftMenu.setOnSubscribeClickListener(new LeftMenuNewGenPhone.OnSubscribeClickListener(){
            public void onSubscribeClicked(){
                RainbowApplication.getInstance().getPaywallConnector().subscribe(getApplicationContext());
            }
        });

        leftMenu.setOnLoginClickListener(new LeftMenuNewGenPhone.OnLoginClickListener(){
            public void onLoginClicked(){
                startActivity(new Intent(PhoneMainActivity.this, PaywallLoginActivity.class));
            }
        });

        // The badge and the ring indicator show cross-platform access status in the top bar; the
        // callback below switches between them.
        blueBadge = (TextView) findViewById(R.id.blueBadge);
        crossPlatformIndicatorRing = findViewById(R.id.cross_platform_access_indicator_circle);
        crossPlatformIndicator = findViewById(R.id.cross_platform_access_indicator);

        leftMenu.setCrossPlatformAccessClickListener(new LeftMenuNewGenPhone.CrossPlatformAccessClickListener(){
            public void onMessageClosed() {
                // The badge is hidden either way. If the message still applies, the ring is shown
                // rotating with its indicator; otherwise the rotation stops and both are hidden.
                if (paywallUIHelper.shouldShowCrossPlatformAccessMessage()) {
                    blueBadge.setVisibility(View.GONE);
                    Animation rotation = AnimationUtils.loadAnimation(PhoneMainActivity.this, R.anim.rotate_animation);
                    crossPlatformIndicatorRing.startAnimation(rotation);
                    crossPlatformIndicatorRing.setVisibility(View.VISIBLE);
                    crossPlatformIndicator.setVisibility(View.VISIBLE);
                } else {
                    blueBadge.setVisibility(View.GONE);
                    crossPlatformIndicatorRing.clearAnimation();
                    crossPlatformIndicatorRing.setVisibility(View.GONE);
                    crossPlatformIndicator.setVisibility(View.GONE);
                }
            }

        });

        // Pull-to-refresh either stops at once when the connectivity check returns true, or posts
        // a forced content refresh and keeps the spinner for at most 15 seconds.
        pullToRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        pullToRefreshLayout.setOnRefreshListener(new androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (showConnectivityDialogIfNeeded(true)) {
                    // When the connectivity check returns true, the spinner is stopped and no
                    // refresh is posted.
                    hidePullToRefreshProgress();
                } else {
                    // force content refresh
                    EventBus.getDefault().post(new ForceRefreshContentEvent());

                    // Removing first keeps exactly one fallback pending, so repeated pulls restart
                    // the 15000 ms window instead of stacking callbacks.
                    pullToRefreshHanlder.removeCallbacks(refreshProgressRunnable);
                    pullToRefreshHanlder.postDelayed(refreshProgressRunnable, 15000);

                    checkBackendHealth();
                }
            }


        });

        // Decides whether a pull is allowed to start a refresh; see canChildScrollUpListener.
        pullToRefreshLayout.setCanChildScrollUpListener(canChildScrollUpListener);

        pullToRefreshLayout.setColorSchemeResources(R.color.white);

        // The bar starts at browse height. isTopbarShowing is still false here, so the bar is
        // parked one height above until showTopBar runs at the end of onCreate.
        setTopBarHeight(TOPBAR_HEIGHT_BROWSE);

        showHomeAsMenu();

        // The persistent player frame is assigned to an inherited field.
        persistentPlayerFrame = (FrameLayout) findViewById(R.id.persistent_player_frame);

        upsellLayout = (DoubleTranslateYLayout) findViewById(R.id.dollarone_pullup);
        // When IS_AMAZON_BUILD is false the upsell panel is hidden and dollarUpsellListener and
        // upsellOnClickListener stay null; every later use checks the listener for null.
        if (!Utils.IS_AMAZON_BUILD) {
            upsellLayout.setVisibility(View.GONE);
        } else {
            // Set the on-click listeners for the buttons...

            upsellLayoutSubscribe = (Button) upsellLayout.findViewById(R.id.btn_subscribe);
            upsellLayoutLogin = (Button) upsellLayout.findViewById(R.id.btn_login);

            // Custom typefaces are loaded from font asset files and applied to the upsell heading,
            // message and buttons.
            Typeface customFontBold = WpTextAppearanceSpan.getTypeface("Postoni-Bold.otf", this);

            Typeface customFontNormal = WpTextAppearanceSpan.getTypeface("FranklinITCStd-Bold.otf", this);
            Typeface customFontLight = WpTextAppearanceSpan.getTypeface("FranklinITCStd-Light.otf", this);

            upsellLayoutSubscribe.setTypeface(customFontNormal);
            upsellLayoutLogin.setTypeface(customFontNormal);

            TextView heading = (TextView)upsellLayout.findViewById(R.id.upsell_text_heading);
            heading.setTypeface(customFontBold);

            TextView message = (TextView)upsellLayout.findViewById(R.id.upsell_text_message);
            message.setTypeface(customFontLight);

            // The panel starts gone and shifted down by its own height; LMScrollListener later
            // animates it up when the reader reaches the end of a restricted article.
            float dollarOneUpsellHeight = getResources().getDimension(R.dimen.dollar_one_upsell_height);
            upsellLayout.setVisibility(View.GONE);
            upsellLayout.setTranslationY(dollarOneUpsellHeight);

            // This listener owns the panel's open and close animators and its resting position;
            // the scroll listener and onResume drive it through close() and
            // translationOpenAnimator.
            dollarUpsellListener =
                    new ArticleFragment.DollarUpsellTouchListener(upsellLayout,
                            getResources().getDimension(R.dimen.dollar_one_upsell_height), "");
            // One click listener serves both the subscribe button and the login button.
            upsellOnClickListener = new ArticleFragment.UpsellOnClickListener(this);
            upsellLayoutSubscribe.setOnClickListener(upsellOnClickListener);
            upsellLayoutLogin.setOnClickListener(upsellOnClickListener);

    }

        // Slides the bar in from its parked offset and schedules it to hide again after 4 seconds.
        showTopBar(null);

        //hiding tabs for full view otherwise visible
        if (phlickView.getPhlickView().isBrowseView()) {
            tabsView.setVisibility(View.VISIBLE);
        }
        phlickView.setSwipeEnable(true);

    }

    /**
     * Stores the new height, resizes the bar, moves the refresh spinner's resting point to just
     * below the bar and, if the bar is marked hidden, parks it exactly one new height above.
     * Example: switching to the full height while hidden keeps the taller bar fully off-screen
     * instead of letting part of it show.
     */
    @SuppressWarnings("ConstantConditions")
    final void setTopBarHeight(int newHeight) {
        topbarHeight = newHeight;
        ViewGroup.LayoutParams layoutParams = topBar.getLayoutParams();
        if (layoutParams != null) {
            layoutParams.height = newHeight;
            topBar.setLayoutParams(layoutParams);
        }
        // The spinner's end position equals the current bar height, so it appears just below the
        // bar.
        pullToRefreshLayout.setProgressViewOffset(false, 0, topbarHeight);
        if (!isTopbarShowing) {
            topBar.setTranslationY(-newHeight);
        }
    }

    /**
     * Selects the menu entry of the section of the nearest non-ad article at or before the current position.
     */
    private void highlightCurrentSectionInMenu() {
        int currentPosition = phlickView.getCurrentPosition();
        if (adapter == null) {
            return;
        }
        NativeContentStub stub = null;
        // Walks backward from the current position to the first non-ad item. If none is found,
        // stub keeps the value at position 0, which may be an ad or null.
        for (int j = currentPosition; j >= 0; j--) {
            stub = adapter.getItem(j);
            if (stub != null && !stub.isAdContent()) {
                break;
            }
        }

        if (stub == null) {
            return;
        }
        String nativeContentSectionId = stub.getSectionId();
        int markedIndex = -1;
        // Linear search of the menu sections by id; with no match the menu selection is left
        // unchanged.
        for (int k = 0; k < leftMenu.sections.size(); k++) {
            if (nativeContentSectionId != null && nativeContentSectionId.equals(leftMenu.sections.get(k).getId())) {
                markedIndex = k;
                break;
            }
        }
        // The adapter's selected index is set directly, then the list is redrawn and scrolled to
        // the marked row.
        if (markedIndex >= 0) {
            leftMenu.mySectionAdapter.mSelectedIndex = markedIndex;
            leftMenu.mySectionAdapter.notifyDataSetChanged();
            leftMenu.sectionListView.smoothScrollToPosition(markedIndex);
        }
    }

    /*****************************************************************
     * Scroll listener to handle scroll events.
     *****************************************************************/

    private SwipeRefreshLayout.CanChildScrollUpListener canChildScrollUpListener = new SwipeRefreshLayout.CanChildScrollUpListener() {
        @Override
        public boolean canChildScrollUp(boolean respectDollarOnePullUp) {
            PhlickSavedSliderView sliderView = phlickView;
            boolean atTop = false;
            // In the saved browse state, "at top" means the first attached child's decorated top
            // is exactly 0.
            if (sliderView._stateMachine._current instanceof PhlickSavedSliderView.SavedBrowseViewState) {
                View firstChild = sliderView._savedView.getChildAt(0);
                if (firstChild != null) {
                    atTop = sliderView._savedView.getLayoutManager().getDecoratedTop(firstChild) == 0;
                }
            }
            // In the live browse state, only the item position is checked: being on item 0 counts
            // as at top.
            if (sliderView._stateMachine._current instanceof PhlickSavedSliderView.PhlickBrowseState && !atTop) {
                atTop = sliderView._phlickView.getCurrentPosition() == 0;
            }
            if (!atTop) {
                boolean articleAtTop = false;
                // In either full-article state on item 0, the first visible fragment decides; if
                // it is an ArticleFragment, its isTopPosition answer is used.
                if ((sliderView._stateMachine._current instanceof PhlickSavedSliderView.SavedFullViewState
                        || sliderView._stateMachine._current instanceof PhlickSavedSliderView.PhlickFullState)
                        && sliderView._phlickView.getCurrentPosition() == 0) {
                    PhlickView phlickViewContent = sliderView._phlickView;
                    View firstVisibleView;
                    Fragment fragment;
                    // The assignments inside the condition run left to right, so the view-holder
                    // lookup happens only after a visible view has been found.
                    if (phlickViewContent.isFullView()
                            && (firstVisibleView = phlickViewContent.phlickLayoutManager.findFirstVisibleView()) != null
                            && (fragment = ((PhlickFragmentViewHolder) phlickViewContent
                                    .getChildViewHolder(firstVisibleView)).fragment) instanceof ArticleFragment) {
                        articleAtTop = ((ArticleFragment) fragment).isTopPosition();
                    }
                }
                if (!articleAtTop) {
                    return true;
                }
            }
            // A ScrollState whose scrolling value is 1 counts as an active scroll and blocks
            // refresh even at the top.
            boolean scrolling = sliderView._stateMachine._current instanceof PhlickSavedSliderView.ScrollState
                    && ((PhlickSavedSliderView.ScrollState) sliderView._stateMachine._current).scrolling == 1;
            return scrolling || !(topBar.getTranslationY() == 0);
        }
    };

    /**
     * Moves the top bar with finger drags on the saved list. Only dragging translates the bar;
     * when a drag ends, for example when the list goes from dragging to settling, the bar is
     * snapped with animateTopBarToFit.
     */
    final class SavedScrollListener extends RecyclerView.OnScrollListener {
        private int currentScrollState = RecyclerView.SCROLL_STATE_IDLE;

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            if (currentScrollState == RecyclerView.SCROLL_STATE_DRAGGING && newState != RecyclerView.SCROLL_STATE_DRAGGING) {
                animateTopBarToFit();
            }

            currentScrollState = newState;
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            if (currentScrollState == RecyclerView.SCROLL_STATE_DRAGGING) {
                translateTopBar(dy);
            }
        }
    }

    /**
     * Does the same for the live feed and also drives the upsell panel: the panel closes while the
     * reader is away from the end position and may open when they reach it.
     */
    final class LMScrollListener implements ScrollListener {
        private int currentScrollState = RecyclerView.SCROLL_STATE_IDLE;
        @Override
        public void onScrollStateChanged(int scrollState) {
            if (currentScrollState == RecyclerView.SCROLL_STATE_DRAGGING && scrollState != RecyclerView.SCROLL_STATE_DRAGGING) {
                animateTopBarToFit();
            }

            currentScrollState = scrollState;
        }

        @Override
        public void onScrolled(int dx, int dy, boolean isEndPosition) {
            if (currentScrollState == RecyclerView.SCROLL_STATE_DRAGGING) {
                translateTopBar(dy);
            }
            // Any scroll report away from the end position closes the upsell panel when it exists.
            if (!isEndPosition) {
                if (dollarUpsellListener != null) {
                    dollarUpsellListener.close();
                }
            } else {
                // Upsell
                NativeContentStub currentArticle = getCurrentArticleNativeContentStub();

                //Display Dollar One upsell if expired
                if (currentArticle != null && !"free".equals(currentArticle.getContentRestrictionCode()) &&
                        RainbowApplication.getInstance().getPaywallConnector().expiredFreeTrialAndNotSubscribed()
                        && dollarUpsellListener != null) {

                    ArticleFragment.DollarUpsellTouchListener listener = dollarUpsellListener;
                    if (listener.mUpsellLayout != null && listener.mUpsellLayout.getVisibility() != View.VISIBLE
                            && !listener.translationOpenAnimator.isStarted()
                            && !listener.translationCloseAnimator.isStarted()) {
                        // Animates the panel from its hidden offset, its full height, up to the
                        // listener's resting position.
                        listener.translationOpenAnimator.setFloatValues(listener.dollarOneUpsellHeight,
                                listener.positionValue);
                        listener.translationOpenAnimator.start();
                        ExteriorTrackingLibHelper.flavouredTrackEvent(RainbowApplication.getInstance(),
                                "PAYWALL_OVERLAY", null);
                        Measurement.trackPaywallOverlay("paywall: past top stories");
                    }
                }
            }

        }
    }

    /**
     * Stops the spinner; called on refresh failure, on pause, after content updates and by the
     * 15-second fallback.
     */
    public final void hidePullToRefreshProgress() {
        pullToRefreshLayout.setRefreshing(false);
    }

    /**
     * Fallback that stops the spinner 15 seconds after a refresh starts if nothing stopped it
     * earlier.
     */
    Runnable refreshProgressRunnable = new Runnable() {
        @Override
        public void run() {
            hidePullToRefreshProgress();
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware menu key toggles the drawer and consumes the event.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            toggleMenu();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Closes the drawer if it is open, otherwise opens it. An exception while opening is recorded
     * to Crashlytics instead of being thrown. With no drawer layout it does nothing.
     */
    final void toggleMenu() {
        if (drawerLayout != null) {
            if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
                drawerLayout.closeDrawer(Gravity.LEFT);
            } else {
                try {
                    drawerLayout.openDrawer(Gravity.LEFT);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        }

    }


    /**
     * Stops the spinner and cancels the pending fallback, so the runnable cannot fire while the
     * activity is paused.
     */
    @Override
    public void onPause() {
        hidePullToRefreshProgress();
        pullToRefreshHanlder.removeCallbacks(refreshProgressRunnable);
        super.onPause();
    }

    /**
     * On IS_AMAZON_BUILD it refreshes the menu's cross-platform message, its expiry label and its
     * login label from the current paywall state. It then closes the upsell for users who are not
     * in the expired state, reattaches the text-to-speech controls, and on IS_AMAZON_BUILD closes
     * the upsell again.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (leftMenu != null && Utils.IS_AMAZON_BUILD) {
            if (new PaywallUIHelper(leftMenu.getContext()).shouldShowCrossPlatformAccessMessage()) {
                // The view stub is inflated once and then dropped, so later resumes only make the
                // already inflated message visible again.
                if (leftMenu.crossplatformMessageStub != null) {
                    leftMenu.crossplatformMessage = leftMenu.crossplatformMessageStub.inflate();
                    leftMenu.crossplatformMessageStub = null;
                } else if (leftMenu.crossplatformMessage != null) {
                    leftMenu.crossplatformMessage.setVisibility(View.VISIBLE);
                }
                if (leftMenu.crossplatformMessage != null) {
                    // The close listener is set again on every resume; it only hides the message.
                    leftMenu.crossplatformMessage.findViewById(R.id.cross_platform_access_close)
                            .setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    leftMenu.crossplatformMessage.setVisibility(View.GONE);
                                }
                            });
                }
                leftMenu.daysToExpire.setVisibility(View.GONE);
            } else {
                if (leftMenu.crossplatformMessage != null) {
                    leftMenu.crossplatformMessage.setVisibility(View.GONE);
                }
                RainbowPaywallConnector paywallConnector = RainbowApplication.getInstance().getPaywallConnector();
                if (leftMenu.daysToExpire != null) {
                    // The expiry label shows only when the paywall is enabled, the variance lies
                    // in 0..29, and the user is neither premium nor ever subscribed. Example: 12
                    // with a non-premium, never-subscribed user shows it; 30 or -1 hides it.
                    long expDateVariance = paywallConnector.expDateVariance();
                    if (Utils.IS_AMAZON_BUILD && RainbowPaywallConnector.isPaywallEnabled() && expDateVariance >= 0L
                            && expDateVariance < 30L) {
                        if (!paywallConnector.isPremiumUser() && !paywallConnector.everSubscribedD1Sub()) {
                            leftMenu.daysToExpire.setVisibility(View.VISIBLE);
                        } else {
                            leftMenu.daysToExpire.setVisibility(View.GONE);
                        }
                    } else {
                        leftMenu.daysToExpire.setVisibility(View.GONE);
                    }
                }
            }
            // The login entry is hidden while a user is logged in and shown otherwise.
            if (leftMenu.tvLogin != null && PaywallService.getInstance().isWpUserLoggedIn()) {
                leftMenu.tvLogin.setVisibility(View.GONE);
            } else if (leftMenu.tvLogin != null) {
                leftMenu.tvLogin.setVisibility(View.VISIBLE);
            }
        }

        RainbowApplication application = RainbowApplication.getInstance();
        // Users who are not in the expired-trial state never keep the upsell panel open.
        if(!application.getPaywallConnector().expiredFreeTrialAndNotSubscribed()){
            if(dollarUpsellListener != null){
                dollarUpsellListener.close();
            }
        }

        // Handle resuming to play TTS.
        RainbowApplication.getInstance().getTextToSpeechController().onResume(findViewById(R.id.tts_buttons_layout), this);

        // On IS_AMAZON_BUILD the upsell is closed on every resume, whatever the trial state.
        if (Utils.IS_AMAZON_BUILD) {
            if(dollarUpsellListener != null){
                // Close the Amazon upsell...
                dollarUpsellListener.close();
            }
        }
    }

    @Override
    public void onStop() {
        // Cancels the pending hide so the runnable does not animate the bar after the activity
        // stops.
        if(topBarHandler != null){
            topBarHandler.removeCallbacks(hideTopBarRunnable);
        }
        super.onStop();
    }

    @Override
    public void onNewIntent(Intent intent) {
        // An intent carrying the user-guide flag closes an open drawer before the superclass
        // handles the intent.
        if (intent.getBooleanExtra(userGuideParam, false)) {
            if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.LEFT)) {
                drawerLayout.closeDrawer(Gravity.LEFT);
            }
        }

        super.onNewIntent(intent);
    }

    /**
     * Returns the live adapter's items, or null when there is no adapter.
     */
    private List<NativeContentStub> getArticleList() {
        List<NativeContentStub> articleList = null;
        if (adapter != null) {
            articleList = adapter.getItems();
        }
        return articleList;
    }

    @Override
    public void onBackPressed() {
        // The slider's current state gets the back press first. If it does not consume it, an open
        // drawer is closed, and only then does the default back handling run.
        if (!phlickView._stateMachine._current.onBackPressed()) {
            if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
                drawerLayout.closeDrawer(Gravity.LEFT);
                return;
            }
            super.onBackPressed();
        }
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
    }

    /**
     * Opens the article a widget launched. Intents without extras are ignored. A url already in
     * the adapter's url-to-page map is scrolled to and shown in full view; any other url is
     * fetched. Both paths report a widget launch with cached tracking data when available.
     */
    @Override
    protected final void handleWidgetLaunchIntent(Intent intent) {
        Bundle bundle = intent == null ? null : intent.getExtras();
        if (bundle == null) {
            return;
        }

        // Clears the inherited pending-intent field so the same launch is not handled twice.
        pendingIntentWidgetLaunch = null;
        String launchArticleUrl = intent.getDataString();

        // Urls missing from the map become -1 and so take the fetch path.
        Integer articlePosition = adapter.urlToPage.get(launchArticleUrl);
        if (articlePosition == null) {
            articlePosition = -1;
        }
        if (articlePosition >= 0) {
            phlickView.scrollToPosition(articlePosition);
            phlickView.switchToFullView(false);
        } else {
            popupNativeArticle(launchArticleUrl);
        }


        TrackingInfo cachedTrackingInfo = Measurement.getOmnitureFromCache(launchArticleUrl);
        Measurement.trackWidgetLaunch(launchArticleUrl, getApplicationContext(),
                Events.EVENT_SCREEN_LAUNCH, "widget", "page-load", cachedTrackingInfo == null ? null :
                        cachedTrackingInfo.getChannel(), cachedTrackingInfo == null ? null :
                        cachedTrackingInfo.getPageName(), cachedTrackingInfo == null ? null :
                        cachedTrackingInfo.getContentType(), null, null);
    }


    /**
     * Handles a tap on a breaking-news notification. Missing string extras become "" and a zero
     * timestamp becomes "". View and share actions mark the notification inactive, report the tap
     * and fetch the article with a forced update; the main action only reports a news-alert tap.
     * The notification is cancelled when no pending intent remains, and pushClicked makes the next
     * item change skip the app-open page view.
     */
    @Override
    protected final void handleBreakingNewsNotifications(Intent intent) {
        Bundle bundle = intent == null ? null : intent.getExtras();
        if (bundle == null) {
            return;
        }

        // The launch source and the pending path are set before any tracking call below, so the
        // later page views carry the push origin.
        Measurement.setAppLaunchSource(Measurement.APP_LAUNCH_SOURCE.PUSH_ALERT);
        Measurement.setPendingPathToView("push");

        String launchArticleUrl = intent.getDataString() == null ? "" : intent.getDataString();
        String launchArticlePushMsg = bundle.getString("com.lorvalor.rainbow.action_launch_article_message") == null ?
                "" : bundle.getString("com.lorvalor.rainbow.action_launch_article_message");
        // The notification id defaults to 0 when the extra is missing; that id is used to update
        // and cancel the notification below.
        int launchArticleId = bundle.getInt("com.lorvalor.rainbow.notification_id");

        String pushId = bundle.getString("com.lorvalor.rainbow.push_id") == null ?
                "" : bundle.getString("com.lorvalor.rainbow.push_id");
        String pushAnalyticsId = bundle.getString("com.lorvalor.rainbow.push_analytics_id") == null ?
                "" : bundle.getString("com.lorvalor.rainbow.push_analytics_id");
        long pushTimestamp = bundle.getLong("com.lorvalor.rainbow.push_timestamp");
        String pushTimeStampAsString;
        // A missing timestamp reads as 0, and 0 is reported as an empty string rather than "0".
        if (pushTimestamp == 0) {
            pushTimeStampAsString = "";
        }
        else {
            pushTimeStampAsString = String.valueOf(pushTimestamp);
        }
        String pushHeadline = bundle.getString("com.lorvalor.rainbow.push_headline") == null ?
                "" : bundle.getString("com.lorvalor.rainbow.push_headline");
        String pushKicker = bundle.getString("com.lorvalor.rainbow.push_kicker") == null ?
                "" : bundle.getString("com.lorvalor.rainbow.push_kicker");

        // Both the view action and the share action take this path; the last argument to
        // popupNativeArticle is true only for the share action.
        if (intent.getAction()
                .equalsIgnoreCase(Intent.ACTION_VIEW) ||
                intent.getAction().equalsIgnoreCase("com.lorvalor.rainbow.action_share_from_notification")) {
            PrefUtils.updateActiveNotification(RainbowApplication.getInstance(), launchArticleId, false);
            pendingIntentBreakingNews = null;
            Measurement.trackBreakingNewsNotificationTapped(Measurement.getMeasurementMap(), launchArticleUrl,
                    pushId, pushAnalyticsId, pushTimeStampAsString, pushHeadline, pushKicker);
            // trigger force update article
            popupNativeArticle(launchArticleUrl, true,
                    intent.getAction().equalsIgnoreCase("com.lorvalor.rainbow.action_share_from_notification"));
        } else if (intent.getAction()
                .equals(Intent.ACTION_MAIN)) {
            Measurement.trackNewsAlertTapped(Measurement.getMeasurementMap(), launchArticlePushMsg);
        }

        // The notification is cancelled whenever the pending breaking-news intent is null, which
        // the branch above ensures for view and share actions.
        if (pendingIntentBreakingNews == null) {
            ((NotificationManager) getSystemService(
                    Context.NOTIFICATION_SERVICE)).cancel(launchArticleId);
        }

        // Set last, so the item change caused by the popup sees it and then clears it.
        pushClicked = true;
    }

    /**
     * Search launches always fetch the article by url, without first looking in the adapter, then
     * report a launch from search.
     */
    @Override
    protected final void handleSearchNews(Intent intent) {
        pendingIntentSearchNews = null;
        String launchArticleUrl = intent.getDataString();

        popupNativeArticle(launchArticleUrl);

        TrackingInfo cachedTrackingInfo = Measurement.getOmnitureFromCache(launchArticleUrl);

        Measurement.trackLaunchFromSearch(launchArticleUrl, getApplicationContext(),
                Events.EVENT_SCREEN_LAUNCH, "widget", "page-load", cachedTrackingInfo == null ? null :
                        cachedTrackingInfo.getChannel(), cachedTrackingInfo == null ? null :
                        cachedTrackingInfo.getPageName(), cachedTrackingInfo == null ? null :
                        cachedTrackingInfo.getContentType(), null, null);

    }

    /**
     * Opens an article picked in the recirculation carousel. If the adapter already holds it, the
     * slider jumps there in full view and the carousel flags are set for the next onItemChange;
     * otherwise the article is fetched and the flags stay unset.
     */
    @Override
    protected final void handleCarouselLaunchIntent(Intent intent) {
        pendingIntentCarouselLaunch = null;
        String launchArticleUrl = intent.getDataString();

        // The lookup uses the raw url as the key, and the result must be within the adapter's item
        // range to count as found.
        int indexInCurrentViewPagerAdapter = adapter.getPageForKey(launchArticleUrl);

        // 1) does the adapter have the content?, then go to it!
        if (indexInCurrentViewPagerAdapter >= 0 && indexInCurrentViewPagerAdapter < adapter.getItemCount()) {
            phlickView.scrollToPosition(indexInCurrentViewPagerAdapter);
            phlickView.switchToFullView(false);
            carouselClicked = true;
            carouselClickedPosition = intent.getIntExtra("positionInCarousel", -1);
        } else {
            // 2) need to fetch for uncached article from server
            popupNativeArticle(launchArticleUrl);
        }
    }

    @Override
    protected final void hideLoadingCurtain() {
        loadingCurtain.setVisibility(View.GONE);
    }


    /**
     * Applies a new live article list. It shows or hides the loading curtain, keeps the article
     * now on screen unless forceUpdate is set, replaces the adapter items, rebuilds the carousel
     * list, stops the refresh spinner, and reveals the slider unless the favorites section is
     * empty.
     */
    @Override
    protected final void updateViewContent(boolean forceUpdate, boolean isEmptyFavoritesSection, boolean isShowLoadingCurtain,
                                     List<NativeContentStub> stubList) {

        loadingCurtain.setVisibility(isShowLoadingCurtain ? View.VISIBLE : View.GONE);

        // Keep the article currently shown in the new list, inserting it where its section starts if missing
        if (!forceUpdate) {
            ArticleFragmentAdapter pageAdapter = adapter._liveArticlesAdapter;
            PhlickView pager = phlickView.getPhlickView();

            // Skipped when the feed is empty or the current article has no section or is in the
            // default section.
            if (pageAdapter.getItemCount() > 0) {
                NativeContentStub activeNativeContentStub = pageAdapter.getItem(pager.getCurrentPosition());
                String activeNativeContentSectionId = activeNativeContentStub == null ? null : activeNativeContentStub.getSectionId();
                // Skip the default section
                if (activeNativeContentSectionId != null &&
                        !activeNativeContentSectionId.equals(getString(R.string.default_section))) {
                    boolean activeNativeContentLoaded = false;


                    // Example: the current article from section S is missing from the new list and
                    // S first appears at index 7, so the article is inserted at 7 and the pager
                    // scrolled there. If S is absent it goes in at index 0. stubList is changed in
                    // place.
                    int firstFoundSectionPosition = -1;
                    for (int j = 0; j < stubList.size(); j++) {
                        NativeContentStub currentArticle = stubList.get(j);
                        // The first index of the section is recorded even when the same article
                        // turns up later; the loop stops at the article's own match.
                        if (firstFoundSectionPosition < 0 && activeNativeContentSectionId.equals(currentArticle.getSectionId())) {
                            firstFoundSectionPosition = j;
                        }

                        // A match needs both the same content url and the same section id; a null
                        // url on the current article never matches.
                        if (activeNativeContentStub.getContentUrl() != null &&
                                activeNativeContentStub.getContentUrl().equals(currentArticle.getContentUrl()) &&
                                activeNativeContentSectionId.equals(currentArticle.getSectionId())) {
                            activeNativeContentLoaded = true;
                            break;
                        }
                    }

                    if (!activeNativeContentLoaded) {
                        if (firstFoundSectionPosition < 0) {
                            // if we can't find section, then put it to top
                            firstFoundSectionPosition = 0;
                            stubList.add(firstFoundSectionPosition, activeNativeContentStub);
                            pager.scrollToPosition(0);
                        } else {
                            stubList.add(firstFoundSectionPosition, activeNativeContentStub);
                            pager.scrollToPosition(firstFoundSectionPosition);
                        }
                    }
                }
            }
        }


        // The adapter receives the list only after the current article has been re-inserted.
        adapter.setItems(stubList);
        carouselHelper.generateArticleListFromCache();
        hidePullToRefreshProgress();


        if (!isEmptyFavoritesSection && phlickView.getVisibility() != View.VISIBLE) {
            phlickView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected final void onPostUpdate(List<SectionLayout> menuSections, boolean isEmptyFavorites) {

        // A finishing activity skips the menu update.
        if (isFinishing()) {
            return;
        }

        /*
         * Set section layouts to Menu UI
         */
        leftMenu.setSections(menuSections, true);
    }

    /**
     * On a bundle switch it hands an empty list to the inherited updateContent and then tells the
     * adapter its data changed.
     */
    public void onEventMainThread(BundleSwitchedEvent event) {
        updateContent(new ArrayList<>(0), true, false);
        adapter.notifyDataSetChanged();
    }

    /**
     * Asks the inherited updateAdapters for fresh stubs and applies them through updateContent
     * with the caller's forceUpdate flag.
     */
    @Override
    public final void notifyDataChange(final boolean forceUpdate) {
        updateAdapters(new OnUpdatedListener() {
            @Override
            public void onUpdated(List<NativeContentStub> updated) {
                updateContent(updated, forceUpdate);
            }
        }, null);
    }


    /**
     * Helper method for getting currently displayed article.
     *
     * @return NativeContentStub for currently displayed article
     */
    @Override
    protected final NativeContentStub getCurrentArticle() {
        // Uses the item before the current one, with -1 mapped to 0. Example: current 0 gives 0
        // and current 3 gives 2. The result must also be below the slider's child count and within
        // the article list, otherwise null is returned.
        int position = phlickView.getCurrentPosition() - 1;
        position = position == -1 ? 0 : position;

        if (!(position < 0 || position >= phlickView.getChildCount())) {
            NativeContentStub stub = getContentStub(position);
            return stub;
        }
        return null;
    }

    /**
     * Returns null for a missing list or an out-of-range position instead of throwing.
     */
    private NativeContentStub getContentStub(int position) {
        List<NativeContentStub> articleList = getArticleList();
        if (articleList != null && position >= 0 && position < articleList.size()) {
            return articleList.get(position);
        }
        return null;
    }

    /**
     * Moves the bar with a scroll delta: a positive dy (content moving up) hides it, a negative dy
     * reveals it. Example: height 120 and translation -10 give -40 for dy 30, and 0 (clamped) for
     * dy -50. A zero delta or a running animation changes nothing.
     */
    public final void translateTopBar(int dy) {

        if (dy == 0) {
            return;
        }

        if (animator != null && animator.isRunning()) // Do not pull manually when animating
        {
            return;
        }

        float newTranslation = topBar.getTranslationY() - dy;
        newTranslation = Math.min(0, Math.max(-topbarHeight, newTranslation));
        topBar.setTranslationY(newTranslation);
    }

    /**
     * Settles the bar after a drag. If it is fully shown or fully hidden outside full view, only
     * the 4-second hide is rescheduled. Otherwise it slides fully in when more than half of it is
     * visible. Example: height 120, -50 > -60, so it shows; at -80 it stays where it is.
     */
    public final void animateTopBarToFit() {
        float yPos = topBar.getTranslationY();
        if ((yPos == -topbarHeight || yPos == 0) && !phlickView.getPhlickView().isFullView()) {
            topBarHandler.removeCallbacks(hideTopBarRunnable);
            topBarHandler.postDelayed(hideTopBarRunnable, 4000);
            return;
        }

        if (yPos > -topbarHeight / 2f) {
            showTopBar(null);
        }
    }


    /**
     * Reacts to the slider's animated change between card and full layouts by running
     * setTopBarAnimationState over the same duration.
     */
    private TransitionListener transitionListener = new TransitionListener() {
        @Override
        public void onTransitionToFull(long animDuration) {
            // Going full: the menu toggle and back button are made visible, then the state runs
            // from 1 (browse) to 0 (full), fading the toggle out and the back button in.
            menuToggle.setVisibility(View.VISIBLE);
            backButton.setVisibility(View.VISIBLE);

            ValueAnimator backAnim = ValueAnimator.ofFloat(1, 0);
            backAnim.setDuration(animDuration);
            backAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    float value = (Float) valueAnimator.getAnimatedValue();
                    setTopBarAnimationState(value);
                }
            });
            backAnim.start();
        }

        @Override
        public void onTransitionToCard(long animDuration) {
            // Going back to cards animates only while the bar is showing; the state runs from 0 to
            // 1, restoring tabs, logo and the menu toggle.
            if (isTopbarShowing) {
                tabsView.setVisibility(View.VISIBLE);
                topBarLogoButton.setVisibility(View.VISIBLE);
                menuToggle.setVisibility(View.VISIBLE);
                backButton.setVisibility(View.VISIBLE);
                ValueAnimator cardAnim = ValueAnimator.ofFloat(0, 1);
                cardAnim.setDuration(animDuration);
                cardAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        float value = (Float) valueAnimator.getAnimatedValue();
                        setTopBarAnimationState(value);
                    }
                });
                cardAnim.start();
            }
        }
    };

    /**
     * Puts the bar into browse layout: menu toggle shown, back button and article buttons gone,
     * tabs and logo shown, browse height, and animation state 1 so every offset and alpha matches
     * browse.
     */
    public final void showHomeAsMenu() {
        menuToggle.setVisibility(View.VISIBLE);
        backButton.setVisibility(View.GONE);
        tabsView.setVisibility(View.VISIBLE);
        topBarLogoButton.setVisibility(View.VISIBLE);
        menuButtonsLayout.setVisibility(View.GONE);
        setTopBarHeight(TOPBAR_HEIGHT_BROWSE);
        setTopBarAnimationState(1);
    }

    /**
     * Shows the share, bookmark and comments buttons except for comics and horoscope stubs; a null
     * argument falls back to the current stub, and with no stub at all the buttons stay visible.
     */
    final void handleMenuButtonsVisibility(NativeContentStub contentStub) {
        boolean isVisible = true;

        if(contentStub == null) {
            contentStub = getCurrentArticleNativeContentStub();
        }

        // Comics and horoscopes have no menu buttons
        if (contentStub != null) {
            if(contentStub instanceof ComicsContentStub || contentStub instanceof HoroscopeContentStub) {
                isVisible = false;
            }
        }

        menuButtonsLayout.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns the stub at the slider's current position, read from the saved adapter while a saved
     * view is showing and from the live list otherwise; a negative position or a missing saved
     * adapter gives null.
     */
    private NativeContentStub getCurrentArticleNativeContentStub(){
        int currItem = phlickView.getCurrentPosition();

        if (currItem < 0) {
            return null;
        }

        NativeContentStub contentStub = null;

        /*
         * if current view is Saved Browse or Saved Full View
           then use saved articles adapter
         */
        if (phlickView.isSavedBrowseView() || phlickView.isSavedFullView()) {
            if(adapter._savedArticlesAdapter == null) {
                return null;
            }
            contentStub = adapter._savedArticlesAdapter.getItem(currItem);
        } else {
            contentStub = getContentStub(currItem);
        }

        return contentStub;
    }

    /**
     * Interpolates the bar between browse (1) and full (0). The bottom edge is (browse - full) *
     * value + full, set through layout() without changing the layout params. Example: browse 100,
     * full 160 and value 0.5 give 130, tabs shifted down 1.5 times their height, logo up 1.5 times
     * its height, back alpha 1 and toggle alpha 0. At 0.75 both alphas are 0.5.
     */
    final void setTopBarAnimationState(float value) {
        float bottom = TOPBAR_HEIGHT_BROWSE;
        float top = TOPBAR_HEIGHT_FULL;
        topBar.layout(topBar.getLeft(), topBar.getTop(), topBar.getRight(), (int) ((bottom - top) * value + top));
        float inverseValue = 1 - value;
        tabsView.setTranslationY(tabsView.getHeight() * 3 * inverseValue);
        topBarLogoButton.setTranslationY(-topBarLogoButton.getHeight() * 3 * inverseValue);
        // The back button and article buttons reach full opacity by the halfway point, and the
        // menu toggle fades as their exact complement.
        float backValue = Math.min(inverseValue * 2, 1);
        backButton.setAlpha(backValue);
        menuButtonsLayout.setAlpha(backValue);
        float menuValue = Math.max(1 - backValue, 0);
        menuToggle.setAlpha(menuValue);
    }


    /**
     * Helper method for showing top bar.
     */
    @SuppressWarnings("UnusedParameters")
    @Override
    public final void showTopBar() {
        showTopBar(null);
    }

    /**
     * Slides the bar from its current offset to 0, marks it showing and restarts the 4-second hide
     * timer. While another animation runs the call returns at once, so the listener is never
     * attached and the timer is not reset.
     */
    @SuppressWarnings("WeakerAccess")
    public final void showTopBar(final Animator.AnimatorListener listener) {
        if (animator != null && animator.isRunning()) // Do not start another animation while one is running
        {
            return;
        }

        animator = ValueAnimator.ofFloat(topBar.getTranslationY(), 0);
        isTopbarShowing = true;
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Float value = (Float) animation.getAnimatedValue();
                topBar.setTranslationY(value);
            }
        });

        if (listener != null) {
            animator.addListener(listener);
        }

        animator.start();

        topBarHandler.removeCallbacks(hideTopBarRunnable);
        topBarHandler.postDelayed(hideTopBarRunnable, 4000);
    }

    /**
     * Dispatches top-bar taps. Share, bookmark and comments act on the current article fragment
     * and do nothing without one; fav_button jumps to the first article of the default section;
     * back goes to the slider state; the logo scrolls the browse list to its first card or the
     * visible article to its top.
     */
    @Override
    public void onClick(View view) {


        switch (view.getId()) {

            case R.id.iv_comments:
            case R.id.iv_bookmark:
            case R.id.iv_share:
                ArticleFragment articleFragment = getCurrentArticleFragment();
                if (articleFragment != null) {
                    if (view.getId() == R.id.iv_share) {
                        articleFragment.onShareButtonClick(false);
                    } else if (view.getId() == R.id.iv_bookmark) {
                        // The icon flips before the fragment handles the tap, so it updates at
                        // once; onFavoriteCheckComplete can correct it afterwards.
                        isCurrentFragmentArticleBookmarked = !isCurrentFragmentArticleBookmarked;
                        changeBookMarkIconOnNavBar(isCurrentFragmentArticleBookmarked);
                        articleFragment.onFavoriteButtonClickedOnPhone();
                    } else {
                        articleFragment.launchCommentsChromeCustomTab();
                    }
                }
                return;

            case R.id.fav_button:
                List<NativeContentStub> articles = adapter.getItems();
                int index = -1;
                String title = getString(R.string.default_section);
                // Scans in list order, so the first default-section article is chosen; with none,
                // index stays -1 and nothing scrolls.
                for (NativeContentStub stub : articles) { // Find the first article of the default section
                    if (title.equals(stub.getSectionId())) {
                        index = articles.indexOf(stub);
                        break;
                    }
                }

                if (index != -1) {
                    phlickView.smoothScrollToPosition(index);
                }
                break;

            case R.id.topbar_back:
                // The back button uses the same state-machine handler as the system back key, but
                // ignores its result, so it never closes the drawer or the activity.
                phlickView._stateMachine._current.onBackPressed();
                break;
            case R.id.topbar_logo:
                PhlickView phlickViewContent = phlickView.getPhlickView();
                if (phlickViewContent.isBrowseView()) {
                    phlickViewContent.smoothScrollToPosition(0);
                } else {
                    View firstVisibleView = phlickViewContent.phlickLayoutManager
                            .findFirstVisibleView();
                    if (firstVisibleView != null) {
                        ((PhlickFragmentViewHolder) phlickViewContent
                                .getChildViewHolder(firstVisibleView)).scrollToTop();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Swaps the bookmark icon between its filled and outline drawables; does nothing when the view
     * is not in the layout.
     */
    private void changeBookMarkIconOnNavBar(boolean isCurrentFragmentArticleBookmarked) {
        ImageView btnBookMark = ((ImageView) findViewById(R.id.iv_bookmark));
        if (btnBookMark == null) {
            return;
        }
        btnBookMark.setImageDrawable(ContextCompat.getDrawable(this, isCurrentFragmentArticleBookmarked ? R.drawable.ic_bookmark_full : R.drawable.ic_bookmark));
    }

    /**
     * Finds the fragment for currentFragmentPosition, using the saved adapter while a saved view
     * is showing, by its tag in the fragment manager; returns null when there is no stub or the
     * fragment is not an ArticleFragment.
     */
    private ArticleFragment getCurrentArticleFragment() {
        NativeContentStub stub;

        if (phlickView.isSavedBrowseView() || phlickView.isSavedFullView()) {
            if(adapter._savedArticlesAdapter == null) {
                return null;
            }
            stub = adapter._savedArticlesAdapter.getItem(currentFragmentPosition);
        } else {
            stub = adapter.getItem(currentFragmentPosition);
        }

        if (stub == null) {
            return null;
        }
        String tag = "RecyclerViewFragmentAdapterfragTag:" + stub.makeKey();
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
        if (fragment instanceof ArticleFragment) {
            return (ArticleFragment) fragment;
        }
        return null;
    }

    /**
     * Reads the current fragment's favorite flag into the shared field and the icon; without a
     * fragment both keep their old values.
     */
    final void checkCurrentArticleFavoriteStatus() {
        ArticleFragment articleFragment = getCurrentArticleFragment();
        if (articleFragment == null) {
            return;
        }
        isCurrentFragmentArticleBookmarked = articleFragment.isArticleFavorite;
        changeBookMarkIconOnNavBar(isCurrentFragmentArticleBookmarked);
    }

    /**
     * Shows content-sync progress in the top bar. Example: 3 of 8 tasks done gives 37.5, rounded
     * to 38 on a 0..100 scale. The bar is shown whenever the total is positive, updated only while
     * tasks remain, and hidden once syncFinished is set. With zero tasks the division is never
     * reached.
     */
    @Override
    protected final void showContentDownloadProgress(ProgressUpdateEvent progressUpdateEvent) {
        if (progressUpdateEvent != null && layoutUpdateProgress != null) {
            if (progressUpdateEvent.totalDownloadTasks > 0) {
                layoutUpdateProgress.setMax(100);
                if (Log.isLoggable(TAG, Log.DEBUG))
                    Log.d(TAG, "Setting MAX progress to (100) totalTasks="
                            + String.valueOf(progressUpdateEvent.totalDownloadTasks));

                layoutUpdateProgress.setVisibility(View.VISIBLE);
            }

            if (progressUpdateEvent.completedTaskCount < progressUpdateEvent.totalDownloadTasks) {

                if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "**** Updating progress ****");
                float p = ((float) progressUpdateEvent.completedTaskCount /
                        (float) progressUpdateEvent.totalDownloadTasks) * 100;

                if (Log.isLoggable(TAG, Log.DEBUG))
                    Log.d(TAG, String.format(Locale.US, "\ntotalTask=%d \n completedTask=%d \n percent=%d",
                            progressUpdateEvent.totalDownloadTasks, progressUpdateEvent.completedTaskCount,
                            Math.round(p)));


                layoutUpdateProgress.setProgress(Math.round(p));
            }

            if (progressUpdateEvent.syncFinished) {
                if (Log.isLoggable(TAG, Log.DEBUG))
                    Log.d(TAG, "**** Sync is Finished hiding progress Bar ****");

                layoutUpdateProgress.setVisibility(View.GONE);
            }
        }
    }


    /**
     * After a theme change it drops the attached views and the recycled views so every item is
     * rebuilt with the new theme, restores the position, re-resolves the background and then runs
     * the superclass handling.
     */
    @Override
    public void onEventMainThread(ThemeChangedEvent event) {
        // clear fragment cache and then refresh
        PhlickView phlickViewContent = phlickView.getPhlickView();
        int currentPosition = phlickViewContent.getCurrentPosition();
        phlickViewContent.removeAllViews();
        phlickViewContent.getRecycler().clear();
        phlickViewContent.getAdapter().notifyDataSetChanged();
        phlickViewContent.scrollToPosition(currentPosition);
        int backgroundId = new ThemeHelper(this).resolveResource(R.color.background_app);
        phlickView.setBackgroundResource(backgroundId);
        super.onEventMainThread(event);
    }

    /**
     * A favorite-check result updates the icon only if its tag matches the tag of the live item at
     * currentFragmentPosition; results for other fragments, or before any item change, are
     * ignored.
     */
    @Override
    public final void onFavoriteCheckComplete(boolean isFavorite, String tag) {
        if (currentFragmentPosition < 0) {
            return;
        }

        NativeContentStub stub;

        stub = adapter.getItem(currentFragmentPosition);


        if (stub == null) {
            return;
        }

        String currentTag = "RecyclerViewFragmentAdapterfragTag:" + stub.makeKey();
        if (currentTag.equals(tag)) {
            isCurrentFragmentArticleBookmarked = isFavorite;
            changeBookMarkIconOnNavBar(isCurrentFragmentArticleBookmarked);
        }
    }

    /**
     * Asks the inherited makeArticleListForCarousel for the given stub's section name at the
     * slider's current position.
     */
    @Override
    public final void getCarouselArticles(CarouselView.CarouselItemsFetchListener listener,
                                    NativeContentStub stub) {
        int currItem = phlickView.getCurrentPosition();
        NativeContentStub contentStub = stub;

        String section = contentStub.getSectionName();

        makeArticleListForCarousel(listener, currItem, section);
    }


    /**
     * Scrolls to the first item when the slider has children, then switches the feed to browse
     * view.
     */
    @Override
    protected final void resetViewLocation() {

        if (phlickView.getChildCount() > 0) {
            phlickView.scrollToPosition(0);
        }
        phlickView.getPhlickView().switchToBrowseView(false);
    }

    /**
     * Reports an expand for the current item, only in full view and never when from is "back". A
     * non-null from is stored first as the pending path, so the report carries it; the stub may be
     * null and then placeholders are sent.
     */
    final void trackPagesInView(String from) {
        if (isTrackPagesBlocked) {
            return;
        }

        if (phlickView == null || adapter == null) {
            return;
        }

        int currItem = phlickView.getCurrentPosition();

        NativeContentStub stub = null;
        if (currItem >= 0 && currItem < adapter.getItemCount()) {
            stub = adapter.getItem(currItem);
        }

        if (!phlickView.getPhlickView().isFullView() || (from != null && from.equals("back"))) {
            return;
        }

        if (from != null) {
            Measurement.setPendingPathToView(from);
        }

        TrackingInfo cachedTrackingInfo = Measurement.getOmnitureFromCache(stub);

        Measurement.trackExpand(getApplicationContext(),
                "scroll", stub == null ? "<unknown section>" : stub.getSectionId(),
                cachedTrackingInfo == null ? null : cachedTrackingInfo.getPageName(),
                stub == null ? "<unknown-type>" : stub.isAdContent() ? "advertisement" : "article",
                "", stub, cachedTrackingInfo, false);
    }

    /**
     * Starts or resumes text-to-speech. If the current article differs from the last played url,
     * or nothing was played yet, its url and key are stored and a play event is posted for the
     * fragment; otherwise, including when no current article exists, the controller simply plays.
     */
    @Override
    public final void onPlayRequested(String pageKey) {
        TextToSpeechController textToSpeechController =
                RainbowApplication.getInstance().getTextToSpeechController();

        String lastPlayedUrl = textToSpeechController.contentUrl;

        NativeContentStub stub = getCurrentArticleNativeContentStub();
        String currentUrl = null;
        if (stub != null) {
            currentUrl = stub.getContentUrl();
        }
        // The current article is not the one last played: request playback for it, otherwise resume
        if (stub != null && (lastPlayedUrl == null || !lastPlayedUrl.equals(currentUrl))) {

            // set title and url...
            textToSpeechController.contentUrl = stub.getContentUrl();
            textToSpeechController.nextPageKey = stub.makeKey();
            TextToSpeechPlayerEvent ttsPlayerEvent = new TextToSpeechPlayerEvent(
                    "com.lorvalor.rainbow.action_tts_speech.handle_play_fragment",
                    textToSpeechController.contentUrl, true);
            EventBus.getDefault().post(ttsPlayerEvent);
        } else {
            textToSpeechController.play();
        }

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The gesture detector sees every touch before normal dispatch, so top-bar dragging works
        // even when a child view consumes the event.
        if (gestureDetector != null) {
            gestureDetector.onTouchEvent(ev);
        }
        try {
            // An IndexOutOfBoundsException during dispatch is logged, and the event is reported as
            // handled instead of ending the activity.
            return super.dispatchTouchEvent(ev);
        } catch (IndexOutOfBoundsException e) {
            Log.e(TAG, "dispatchTouchEvent", e);
        }
        return true;
    }

    /**
     * This activity reports no view type.
     */
    @Override
    public final String getViewType() {
        return null;
    }

    /**
     * Override methods from BaseMainActivity that are unused in phablet swipe layout
     **/

    @Override
    protected final boolean showDollarOneSubscribeAlert() {
        return false;
    }

    /**
     * Moves the tab indicator while the user slides between the two pages: position = horizontal
     * offset / slider width. Example: width 1080 and offset 540 give 0.5, midway between the tabs.
     * Every change also shows the top bar.
     */
    final class SavedSliderScrollListener implements PhlickSavedSliderView.OnScrollChangeListener {

        @Override
        public void onScrollChanged(int l, int t, int oldl, int oldt) {
            float position = l / (float) phlickView.getWidth();
            tabsView.setTabPosition(position);
            showTopBar(null);
        }
    }

    /*
     * Phlick screen switch event. From here we start/stop states on the views
     */
    final class PhlickStateChangedListener implements OnViewStateChangedListener {

        /**
         * Runs after the slider's view state changes. It updates the text-to-speech controls,
         * shows the bar and, depending on the flag, applies the browse or the article top bar,
         * then locks or unlocks the drawer as the state machine allows.
         */
        @Override
        public void onViewStateChangedListener(boolean full) {

            TextToSpeechController controller =
                    RainbowApplication.getInstance().getTextToSpeechController();


            if (controller.controlsView != null) {
                // The controls are enabled only when the controller is enabled and the flag is
                // false, and they keep the current playing state.
                boolean enabled = controller.enabled() && !full;
                controller.controlsView.setVisibility(enabled, controller.isPlaying);
            }

            showTopBar(null);

            // When the flag is true the browse top bar is restored through showHomeAsMenu, the
            // tracking call returns at once because from is "back", and the video manager is
            // released.
            if (full) {
                showHomeAsMenu();
                trackPagesInView("back");

                RainbowApplication.getInstance().getVideoManager().release();

            } else {
                // Otherwise the article layout is applied: back button instead of the menu toggle,
                // tabs and logo invisible but still taking space, article buttons as the stub
                // allows, full bar height, and a fresh bookmark state.
                menuToggle.setVisibility(View.GONE);
                backButton.setVisibility(View.VISIBLE);
                tabsView.setVisibility(View.INVISIBLE);
                topBarLogoButton.setVisibility(View.INVISIBLE);
                handleMenuButtonsVisibility(null);

                setTopBarHeight(TOPBAR_HEIGHT_FULL);

                checkCurrentArticleFavoriteStatus();

                // Bounce the first two visible articles once as a hint
                if (!PrefUtils.isArticleToolTipShown(PhoneMainActivity.this)) {
                    // The hint needs two visible views; the result is stored whether or not the
                    // bounce ran.
                    boolean showed = false;
                    View firstVisibleView = phlickView._phlickView.getFirstVisibleView();
                    if (firstVisibleView != null) {
                        View secondVisibleView = phlickView._phlickView.getSecondVisibleView();
                        if (secondVisibleView != null) {
                            phlickView.cancelableByTouchAnimation.clear();
                            phlickView.applyLeftBounceAnimation(firstVisibleView);
                            phlickView.applyLeftBounceAnimation(secondVisibleView);
                            showed = true;
                        }
                    }
                    PrefUtils.setArticleToolTipShown(PhoneMainActivity.this, showed);
                }

                trackPagesInView(null);
            }


            // The drawer can be swiped open only in states where the state machine enables the
            // menu; otherwise it is locked closed.
            boolean enabled = phlickView._stateMachine.isMenuEnabled();
            drawerLayout.setDrawerLockMode(enabled ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }


    /**
     * Turns vertical drags anywhere on the screen into top-bar movement outside browse view. It
     * holds the activity weakly; once the activity is gone, scrolls pass through unchanged.
     */
    static final class MyGestureListener extends GestureDetector.SimpleOnGestureListener {

        private WeakReference<PhoneMainActivity> phoneMainActivityWeakReference;

        public MyGestureListener(PhoneMainActivity phoneMainActivity) {
            phoneMainActivityWeakReference = new WeakReference<>(phoneMainActivity);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

            if (phoneMainActivityWeakReference == null || phoneMainActivityWeakReference.get() == null) {
                return super.onScroll(e1, e2, distanceX, distanceY);
            }

            int touchSlop = ViewConfiguration.get(phoneMainActivityWeakReference.get()).getScaledTouchSlop();
            // Only near-vertical scrolls count: any vertical distance with horizontal movement
            // below the touch slop. Example: slop 24, distanceX 10 and distanceY 15 move the bar
            // by 15, with the float truncated to an int.
            if (distanceY != 0 && Math.abs(distanceX) < touchSlop) {
                PhoneMainActivity phoneMainActivity = phoneMainActivityWeakReference.get();
                if (phoneMainActivity.phlickView != null && !phoneMainActivity.phlickView.getPhlickView().isBrowseView()) {
                    phoneMainActivity.translateTopBar((int) distanceY);
                }
            }

            return super.onScroll(e1, e2, distanceX, distanceY);
        }
    }
}
