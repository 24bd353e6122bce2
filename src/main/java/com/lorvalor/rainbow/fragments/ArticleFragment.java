/*
 * Shows one article as a scrolling list, either inside a pager or in a single-content activity,
 * and connects it to the paywall, saving, sharing, text-to-speech and scroll tracking. onCreate
 * reads either a content stub or URL arguments. onAttach registers on the EventBus and picks up
 * whichever optional interfaces the activity implements. onCreateView builds the Tag of views and
 * wires the listeners, then either posts a cached article through responseHandler or queues a
 * NativeArticleRequest; both paths end in onResponse, which hands the article to the adapter.
 * updatePaywallStatus decides whether touches on the list are blocked, and the block-touch
 * listener then opens either an in-layout upsell panel or the subscribe flow. onDestroyView and
 * onDetach undo the subscriptions, the pending request and the bus registration.
 */
package com.lorvalor.rainbow.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.view.animation.Animation;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.lorvalor.android.commons.logger.EventTimerLog;
import com.lorvalor.android.commons.logger.RemoteLog;
import com.lorvalor.android.paywall.PaywallService;
import com.lorvalor.android.paywall.auth.PaywallLoginActivity;
import com.lorvalor.android.paywall.newdata.model.ArticleStub;
import com.lorvalor.android.paywall.newdata.model.NativePaywallModel;
import com.lorvalor.android.recirculation.carousel.CarouselRequestListener;
import com.lorvalor.android.recirculation.carousel.CarouselView;
import com.lorvalor.android.recirculation.carousel.CarouselViewItem;
import com.lorvalor.android.recirculation.carousel.OnCarouseClickedListener;
import com.lorvalor.flowout.FlowableListViewLayout;
import com.lorvalor.flowout.RecycleDataViewGroup;
import com.lorvalor.flowout.RecycleDataViewGroup.OnScrollListener;
import com.lorvalor.network.async.AsyncTaskCompleteListener;
import com.lorvalor.network.async.CheckFavoriteAndUpdateTask;
import com.lorvalor.rainbow.R;
import com.lorvalor.rainbow.RainbowApplication;
import com.lorvalor.rainbow.activities.BaseMainActivity;
import com.lorvalor.rainbow.activities.FullScreenImageActivity;
import com.lorvalor.rainbow.activities.IViewPoolActivity;
import com.lorvalor.rainbow.activities.SingleNativeContentActivity;
import com.lorvalor.rainbow.activities.TopBarActivity;
import com.lorvalor.rainbow.adapters.ArticleContentAdapter;
import com.lorvalor.rainbow.adapters.OnImageClickListener;
import com.lorvalor.rainbow.event.ArticleSelectedFullViewEvent;
import com.lorvalor.rainbow.event.MainActivityNotifiChangeEvent;
import com.lorvalor.rainbow.event.FontSizeChangedEvent;
import com.lorvalor.rainbow.event.SubscriptionStatusChanged;
import com.lorvalor.rainbow.event.TTSResetEvent;
import com.lorvalor.rainbow.event.TextToSpeechPlayerEvent;
import com.lorvalor.rainbow.event.TextToSpeechUtteranceEvent;
import com.lorvalor.rainbow.event.ThemeChangedEvent;
import com.lorvalor.rainbow.model.AdContentStub;
import com.lorvalor.rainbow.model.Config;
import com.lorvalor.rainbow.model.NativeContentStub;
import com.lorvalor.rainbow.model.SectionLayout;
import com.lorvalor.rainbow.model.nativecontent.NativeContent;
import com.lorvalor.rainbow.network.NativeArticleRequest;
import com.lorvalor.rainbow.support.ExteriorTrackingLibHelper;
import com.lorvalor.rainbow.text.WpTextAppearanceSpan;
import com.lorvalor.rainbow.util.CarouselHelper;
import com.lorvalor.rainbow.util.PrefUtils;
import com.lorvalor.rainbow.util.TextToSpeechController;
import com.lorvalor.rainbow.util.ThemeHelper;
import com.lorvalor.rainbow.util.UIUtils;
import com.lorvalor.rainbow.util.Utils;
import com.lorvalor.rainbow.util.ads.AdTracking;
import com.lorvalor.rainbow.util.tracking.Measurement;
import com.lorvalor.rainbow.views.AnimatedToggleButton;
import com.lorvalor.rainbow.views.ArticleContentView;
import com.lorvalor.rainbow.views.ArticleContentView.BlockTouchListener;
import com.lorvalor.rainbow.views.ArticleLayout;
import com.lorvalor.rainbow.views.ContentOverScrollListener;
import com.lorvalor.rainbow.views.DoubleTranslateYLayout;
import com.lorvalor.rainbow.views.QualityFlowableListViewLayout;
import com.lorvalor.rainbow.views.TextToSpeechTextView;
import com.lorvalor.rainbow.views.selection.SelectionCallback;
import com.lorvalor.rainbow.views.phlick.PhlickHolder;
import com.lorvalor.rainbow.views.phlick.UpdatableFragment;
import com.lorvalor.rainbow.views.rainbowviewpager.RainbowViewPager;
import com.lorvalor.rainbow.views.rainbowviewpager.RainbowViewPager.ViewState;
import com.lorvalor.rainbow.views.rainbowviewpager.ToggleFloatingActionButton;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Callable;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * The fragment is its own Volley success and error listener for the article request, its adapter's
 * image click handler, the carousel card click handler, and the click listener for the font size,
 * favorite and tools views, so onClick has to tell these views apart by identity.
 */
@SuppressWarnings("ResultOfMethodCallIgnored")
public class ArticleFragment extends ContentFragment implements OnClickListener, Response.ErrorListener,
        Response.Listener<NativeContent>, OnCarouseClickedListener, OnImageClickListener, PhlickHolder,
        UpdatableFragment {
    private static final String TAG = "ArticleFragment";
    /**
     * Static, so one value is shared by every instance and outlives any single fragment; the last
     * attached activity that implements ShowPaywallFullScreen replaces it. The static
     * DollarUpsellTouchListener reads it to show the paywall dialog when Utils.IS_AMAZON_BUILD is
     * set, and setUpsellText does the same.
     */
    private static ShowPaywallFullScreen paywallListener;
    private ArticleContentAdapter adapter;
    private CarouselHelper.ArticleListInterface articleListInterface;
    private AudioStatusListener audioStatusListener;
    /**
     * Set to true in onCreate and read on a background thread when the first scroll state change
     * writes the reading-history entry.
     */
    protected boolean canUpdateHistoryEntry;
    /**
     * The last scale factor given to setScale; onCreateView applies it to a newly built content
     * view, so the scale is kept when the view is recreated.
     */
    private float currentScale;
    /**
     * Reset in onCreateView together with firedEndScroll, so each created view sends the
     * first-idle scroll event to the metrics server only once.
     */
    private boolean firedFirstScroll;
    private boolean firedEndScroll;
    /**
     * When true before onCreateView runs, the overlay buttons are made invisible, the top bar and
     * controls are hidden, and inline content is paused straight away.
     */
    public boolean isEmbeddedStory;
    /**
     * Keeps the full-size overlay views visible in handleState even while the pager is in preview.
     */
    public boolean isShowSaveIcon;
    protected NativeContentStub nativeContentStub;
    private NativeArticleRequest request;
    /**
     * Created on the main looper in onAttach. A cached article is delivered as a message with code
     * 10, so onResponse runs after onCreateView has returned instead of inside it; onDetach drops
     * any message still pending.
     */
    private Handler responseHandler;
    /**
     * View holder stored as the root view's tag; onCreateView reuses it when the inflated root
     * already carries one and does all the findViewById work only otherwise.
     */
    protected Tag tag;
    private ThemeHelper themeHelper;
    UpsellOnClickListener upsellOnClickListener;
    ArticleLayout root;
    /**
     * Set by updatePaywallStatus when the restriction code is "paywall_subscriber"; setUpsellText
     * uses it to choose the subscriber-only paywall models.
     */
    private boolean isSubOnlyContent;
    /**
     * Holds the article screen's views. The upsell fields are filled only on tablets or when one
     * of the two special build flags is set; in every other case they stay null.
     */
    protected final static class Tag {
        View                 commentsBtn;
        View                 controls;
        ImageView            copyTextBtn;
        TextView             embeddedCloseBtn;
        TextView             embeddedCloseGalleryBtn;
        ViewGroup            embeddedGalleryButton;
        TextView             errorCurtain;
        View                 favoriteBtn;
        TextView             favoriteTooltip;
        QualityFlowableListViewLayout flowableListViewLayout;
        ImageButton          fontSizeBtn;
        /**
         * takes to sharing the article
         */
        View                 shareBtn;
        RelativeLayout       toolTipContainer;
        View                 toolsLayout;
        ViewGroup            topEmbeddedBar;
        TextView             upsellLayoutHeading;
        Button               upsellLayoutLogin;
        TextView             upsellLayoutMessage;
        Button               upsellLayoutSubscribe;
        /**
         * Non-null only on the tablet and special-build path, so setMissingBottomPadding and
         * onResume check it for null before use.
         */
        DoubleTranslateYLayout upsellLayout;

        Tag() {}
    }


    public CarouselView carouselView;

    public int      currentOrientation;
    /**
     * Views that show only when the article is not in preview. The list is cleared and refilled on
     * every onCreateView and cleared again in onDestroyView, so it never holds views from an
     * earlier root.
     */
    protected final List<View> fullSizeViewOverlay = new LinkedList<>();
    public boolean isArticleFavorite;
    /**
     * Written only by turnBrightModeOn and turnFullModeOn; the share-selection flag and the
     * favorite tracking source both read it.
     */
    private int mode; // 1 = bright mode, 0 = full mode

    /**
     * A synchronized set; onDestroyView also takes its lock while reading it.
     */
    private final Set<OnDestroyViewListener> onDestroyViewListeners = Collections.synchronizedSet(new HashSet<>());
    private CheckFavoriteAndUpdateTask             favoriteCheckTask;
    /**
     * -1 marks the color as not yet resolved. getSectionColor, the section-layout subscription and
     * onResponse all fill it in.
     */
    private int                                    sectionColor;
    /**
     * Defaults to 100. It is pushed to the list when the Tag is first built and again by
     * setQuality whenever a list exists.
     */
    private int                                    quality;
    /**
     * Collects the Rx subscriptions tied to the view. onDestroyView calls clear, which
     * unsubscribes the current entries but leaves the composite usable, so a recreated view can
     * add new ones.
     */
    private CompositeSubscription subscription;
    /**
     * Needs the view to exist, because tag is dereferenced without a check.
     */
    public final int getCloseBarVisibility() { return tag.topEmbeddedBar.getVisibility(); }
    @Override
    public final String getContentUrl() { return contentUrl; }
    /**
     * Handles the login and subscribe buttons in the upsell panel. onDestroyView nulls context,
     * after which any click does nothing.
     */
    public static final class UpsellOnClickListener implements OnClickListener {
        Context context;
        /**
         * Set when login is tapped; onResume reads it when the upsell panel is still visible and,
         * once only, sends a logged-in non-premium user on to subscribe.
         */
        boolean miniPaywallClicked = false;

        public UpsellOnClickListener(Context context) {
            this.context = context;
        }

        @Override
        public final void onClick(View view) {
            if (context != null) {
                int id = view.getId();
                // If a user is already logged in, they are logged out before the login activity
                // starts, so that screen always begins from a logged-out state.
                if (id == R.id.btn_login) {
                    if (PaywallService.getInstance().isWpUserLoggedIn()) {
                        PaywallService.getConnector().logW(TAG, "logout dialog upsell");
                        PaywallService.getInstance().logOutCurrentUser();
                    }
                    Measurement.trackLoginOrRegister("paywall: 5 scroll starts", "1:00", null, "");
                    miniPaywallClicked = true;
                    context.startActivity(new Intent(context, PaywallLoginActivity.class));
                } else if (id == R.id.btn_subscribe) {
                    // Starts the subscribe flow with 0 as the second argument and the DEFAULT
                    // paywall type passed as its ordinal, the same type the phone listener uses
                    // for links that are not deep links.
                    RainbowApplication.getInstance().getPaywallConnector().subscribe(context, 0, NativePaywallDialog.PaywallType.DEFAULT.ordinal());
                    String path = "paywall: 5 scroll starts";
                    Measurement.trackCreatePayment(path, "1:00", null, "");
                    Measurement.trackAddToCart(path, "1:00", null, "");
                }
            }
        }
    }
    public boolean isCarouselVisible;
    private boolean isLaunchedFromCarousel;
    private int posInCarousel;

    /**
     * Field defaults. canPaywallArticle starts true here, but onCreate overwrites it from the
     * arguments, again defaulting to true.
     */
    public ArticleFragment() {
        currentScale = 1.0f;
        firedFirstScroll = false;
        firedEndScroll = false;
        isEmbeddedStory = false;
        isShowSaveIcon = false;
        canPaywallArticle = true;
        mode = 0;
        sectionColor = -1;
        quality = 100;
        subscription = new CompositeSubscription();
        isCarouselVisible = true;
        isLaunchedFromCarousel = false;
    }
    /**
     * The stub travels serialized in the arguments; onCreate then takes the URL, the section, the
     * page key and the last-modified value from it.
     */
    public static ArticleFragment getInstance(NativeContentStub stub) {
        ArticleFragment fragment = new ArticleFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_CONTENT_STUB, stub);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * These arguments are read only when no stub is present. In that case onCreate builds the page
     * key from the URL and section, and a missing entry point becomes "section".
     */
    public static ArticleFragment getInstance(String contentUrl, String sectionId, boolean canPaywallArticle,
            String entryPoint) {
        ArticleFragment fragment = new ArticleFragment();
        Bundle args = new Bundle();
        args.putString(ARG_CONTENT_URL, contentUrl);
        args.putString(ARG_SECTION_ID, sectionId);
        args.putBoolean(ARG_CAN_PAYWALL_ARTICLE, canPaywallArticle);
        args.putString(ARG_ENTRY_POINT, entryPoint);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Makes the reading-history entry be written once per article: the first scroll state change
     * sets it, and onResponse resets it when an article is delivered.
     */
    private boolean hasScrollHistory = false;
    /**
     * Returns null until onResponse has given the adapter an article, and null again after
     * onDestroyView drops the adapter.
     */
    public final NativeContent getArticle() {
        return adapter != null ? adapter.getArticle() : null;
    }
    @Override
    protected final FlowableListViewLayout getFlowableListView() {
        return tag != null ? tag.flowableListViewLayout : null;
    }

    @Override
    public final void setMissingBottomPadding(int missingBottomPadding) {
        super.setMissingBottomPadding(missingBottomPadding);
        if (tag != null && tag.upsellLayout != null) {
            tag.upsellLayout.setTranslationYOffset(-missingBottomPadding);
        }
    }

    @Override
    public final void setScale(float fragmentViewPosition, float scaleFactor, int fragmentProgress) {
        super.setScale(fragmentViewPosition, scaleFactor, fragmentProgress);
        currentScale = scaleFactor;
        if (tag != null && tag.flowableListViewLayout instanceof ArticleContentView) {
            ((ArticleContentView) tag.flowableListViewLayout).setCurrentScale(currentScale);
        }
    }

    @Override
    public final String getSectionId() { return sectionId; }

    /**
     * Used as the share action while text is selected. The source URL is preferred over the share
     * URL; for example, URL "u" and selection "s" give u, a blank line, then "s" in quotes.
     * Without any URL only the selection is shared.
     */
    final View.OnClickListener _shareTextClickListener = new OnClickListener() {
        @Override
        public final void onClick(View v) {
            String selectedText = root.getSelectedText() == null ? "" : root.getSelectedText();
            NativeContent article = getArticle();
            String shareUrl = article != null ? article.getShareUrl() : null;
            String sourceUrl = article != null ? article.getSourceUrl() : null;
            if (!TextUtils.isEmpty(sourceUrl)) {
                shareUrl = sourceUrl;
            }
            String shareText = !TextUtils.isEmpty(shareUrl) ? shareUrl + "\n\n" + "\"" + selectedText + "\"" : selectedText;
            // No article gives an empty title; an article without a title gives "<null title>".
            String shareTitle = article != null ? article.getTitle() == null ? "<null title>" : article.getTitle() : "";
            // The mode == 1 argument tells Utils.share whether the article is in bright mode; a
            // missing section id is sent as an empty string.
            Utils.share(getActivity(), shareText, shareTitle, getString(2131821031), article, mode == 1, 0, getSectionId() != null ? getSectionId() : "");
        }
    };
    public final int getCurrentOrientation() { return currentOrientation; }

    /**
     * Used when the theme or font size changes. It ends inline video, checks the favorite state
     * again and rebinds every row, but only once an adapter exists.
     */
    private void updateViews() {
        if (adapter != null) {
            handleInlineContent();
            updateFavorite(contentUrl);
            adapter.notifyDataSetChanged();
        }
    }
    private final View.OnClickListener _commentsArticleClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
            launchCommentsChromeCustomTab();
        }
    };
    final View.OnClickListener _shareArticleClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
            onShareButtonClick();
        }
    };
    public interface OnDestroyViewListener {
    }

    /**
     * Returns the cached color if there is one. Otherwise it parses the section layout's
     * background color, falling back to a resource color when the layout or its value is missing,
     * and caches the result. The cache lookup runs on the calling thread.
     */
    @Override
    public final int getSectionColor() {
        if (sectionColor != -1) {
            return sectionColor;
        }
        int parseColor;
        SectionLayout layout = RainbowApplication.getInstance().getCacheManager().getLayout(sectionId);
        int color = requireContext().getResources().getColor(2131099789);
        parseColor = layout != null ? Utils.parseColor(layout.getBgcolor(), color) : color;
        sectionColor = parseColor;
        return sectionColor;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.canUpdateHistoryEntry = true;
        Bundle arguments = getArguments();
        this.themeHelper = new ThemeHelper(getActivity().getApplicationContext());
        this.nativeContentStub = (NativeContentStub) arguments.getSerializable(ARG_CONTENT_STUB);
        this.contentLmt = this.nativeContentStub == null ? 0 : this.nativeContentStub.getLmt();
        if (this.nativeContentStub != null) {
            this.contentUrl = this.nativeContentStub.getContentUrl();
            this.sectionId = this.nativeContentStub.getSectionId();
            // The page key is what ArticleSelectedFullViewEvent and the text-to-speech player
            // compare against, so both construction paths must produce it.
            this.pageKey = this.nativeContentStub.makeKey();
            Log.d(TAG, "SectionId is " + this.sectionId);
        } else {
            this.contentUrl = arguments.getString(ARG_CONTENT_URL);
            this.sectionId = arguments.getString(ARG_SECTION_ID);
            this.pageKey = NativeContentStub.makeKey(this.contentUrl, this.sectionId);
        }
        this.canPaywallArticle = arguments.getBoolean(ARG_CAN_PAYWALL_ARTICLE, true);
        this.entryPoint = arguments.getString(ARG_ENTRY_POINT, "section");
    }
    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        EventBus.getDefault().register(this);
        this.responseHandler = new Handler(Looper.getMainLooper(), new ResponseHandlerCallback());
        if (activity instanceof ArticleFragmentToActivityCommunicator) {
            this.communicator = (ArticleFragmentToActivityCommunicator) activity;
        }
        if (activity instanceof CarouselHelper.ArticleListInterface) {
            articleListInterface = (CarouselHelper.ArticleListInterface) activity;
        }
        if (activity instanceof CarouselRequestListener) {
            carouselRequestListener = (CarouselRequestListener) activity;
        }
        if (activity instanceof AudioStatusListener) {
            audioStatusListener = (AudioStatusListener) activity;
        }
        if (activity instanceof ShowPaywallFullScreen) {
            paywallListener = (ShowPaywallFullScreen) activity;
        }
        // isTablet is always the opposite of isPhone, and both are set before onCreateView chooses
        // between the phone and the tablet layouts.
        this.isPhone = Utils.isPhone(activity);
        this.isTablet = !this.isPhone;
    }



    private boolean isPhone;
    public boolean isTablet;
    public final boolean isTablet() {
        return this.isTablet;
    }
    /**
     * Set by callers before the article arrives; onResponse opens the share sheet once and then
     * clears the flag.
     */
    public boolean shouldOpenShare = false;

    public final NativeContentStub getNativeContentStub() {
        return nativeContentStub;
    }

    /**
     * The last-modified value captured from the stub in onCreate, or 0 when the fragment was built
     * from a URL.
     */
    public final long getInitialContentLmt() {
        return contentLmt;
    }

    @Override
    public final void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        if (audioStatusListener != null) {
            subscription.add(audioStatusListener.getAudioStateObservable().subscribe(new Subscriber<Boolean>() {
                public void onCompleted() {
                }

                public void onError(Throwable e) {
                }

                public void onNext(Boolean isPlaying) {
                    if (isPlaying) {
                        pauseAllActiveContent();
                    }
                }
            }));
        }
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        EventTimerLog.startTimingEvent(contentUrl, "story_render_draw");
        fullSizeViewOverlay.clear();
        firedEndScroll = false;
        firedFirstScroll = false;
        // When the fragment is restored without this saved value, it is assumed to be in a pager.
        if (bundle != null) {
            fragmentIsInPager = bundle.getBoolean("state_in_pager", true);
        }
        root = (ArticleLayout) layoutInflater.inflate(2131493001, viewGroup, false);
        // The root background comes from the current theme, so a theme change only takes effect
        // for views created afterwards.
        if (!(root == null || themeHelper == null)) {
            root.setBackgroundResource(themeHelper.resolveResource(2131099692));
        }
        Object rootTag = root.getTag();
        final Activity activity = getActivity();
        // A reused Tag skips the whole block below, including the copy-button tint and setQuality,
        // because those were already applied when it was built.
        if (rootTag instanceof Tag) {
            tag = (Tag) rootTag;
        } else {
            tag = new Tag();
            tag.topEmbeddedBar = (ViewGroup) root.findViewById(R.id.topEmbeddedBar);
            tag.embeddedGalleryButton = (ViewGroup) root.findViewById(R.id.topEmbeddedGalleryBar);
            tag.embeddedCloseBtn = root.findViewById(R.id.embedded_close_btn);
            tag.embeddedCloseGalleryBtn = root.findViewById(R.id.embedded_close_gallery_btn);
            tag.flowableListViewLayout = root.findViewById(R.id.flowable_list);
            tag.favoriteBtn = root.findViewById(R.id.fav_button);
            tag.shareBtn = root.findViewById(R.id.share_button);
            tag.commentsBtn = root.findViewById(R.id.comments_button);
            tag.toolsLayout = root.findViewById(R.id.tools_panel_layout);
            tag.fontSizeBtn = root.findViewById(R.id.font_size);
            tag.copyTextBtn = root.findViewById(R.id.copy_text_button);
            tag.errorCurtain = root.findViewById(R.id.curtain_error);
            tag.favoriteTooltip = root.findViewById(R.id.fav_tool_tip);
            tag.toolTipContainer = root.findViewById(R.id.fav_tooltip_container);
            // The upsell views are looked up only on this path; phones hide the pull-up view
            // instead. Later code tests the same condition before touching these views, because
            // otherwise they would be null.
            if (isTablet || Utils.IS_AMAZON_BUILD || Utils.IS_SAMSUNG_BUILD) {
                tag.upsellLayout = (DoubleTranslateYLayout) root.findViewById(R.id.dollarone_pullup);
                tag.upsellLayoutHeading = (TextView) tag.upsellLayout.findViewById(R.id.upsell_text_heading);
                tag.upsellLayoutMessage = (TextView) tag.upsellLayout.findViewById(R.id.upsell_text_message);
                tag.upsellLayoutLogin = (Button) tag.upsellLayout.findViewById(R.id.btn_login);
                tag.upsellLayoutSubscribe = (Button) tag.upsellLayout.findViewById(R.id.btn_subscribe);
            } else {
                root.findViewById(R.id.dollarone_pullup).setVisibility(View.GONE);
            }
            tag.controls = root.findViewById(R.id.controls);
            root.setTag(tag);
            root.setEventListener(articleLayoutEventListener);
            Resources resources = activity.getResources();
            if (this.isPhone) {
                // On phones the circle layer of the copy button's background is tinted. mutate()
                // gives this drawable its own state, so the tint does not spread to other users of
                // the same resource.
                Drawable drawable = tag.copyTextBtn.getBackground();
                if (drawable instanceof LayerDrawable) {
                    Drawable findDrawableByLayerId = ((LayerDrawable) drawable).findDrawableByLayerId(R.id.layer_circle_copy_text_bg_drawable);
                    if (findDrawableByLayerId != null) {
                        findDrawableByLayerId.mutate().setColorFilter(resources.getColor(2131099689), PorterDuff.Mode.SRC_ATOP);
                    }
                }
            } else {
                // On other devices the copy icon is given a state list built from the same
                // drawable with three different colors.
                tag.copyTextBtn.setImageDrawable(UIUtils.actionStateList(activity,
                        androidx.preference.R.drawable.abc_ic_menu_copy_mtrl_am_alpha, resources.getColor(2131099691),
                        androidx.preference.R.drawable.abc_ic_menu_copy_mtrl_am_alpha, resources.getColor(2131099690),
                        androidx.preference.R.drawable.abc_ic_menu_copy_mtrl_am_alpha, resources.getColor(2131099689)));
            }
            tag.flowableListViewLayout.setQuality(quality);
        }
        // Copies the selected text if there is any. Otherwise it copies the source URL (or the
        // share URL when there is none), then a blank line and the title. With no article, or with
        // both URLs empty, nothing is copied.
        tag.copyTextBtn.setOnClickListener(new OnClickListener() {
            @Override
            public final void onClick(View view) {
                String textToCopy;
                String selectedText = root.getSelectedText();
                if (TextUtils.isEmpty(selectedText)) {
                    NativeContent article = getArticle();
                    if (article == null) {
                        return;
                    }
                    String shareUrl = article.getShareUrl();
                    String sourceUrl = article.getSourceUrl();
                    if (TextUtils.isEmpty(sourceUrl)) {
                        sourceUrl = shareUrl;
                    }
                    if (!TextUtils.isEmpty(sourceUrl)) {
                        sourceUrl = sourceUrl + "\n\n" + article.getTitle();
                    }
                    textToCopy = sourceUrl;
                } else {
                    textToCopy = selectedText;
                }
                if (TextUtils.isEmpty(textToCopy)) {
                    return;
                }
                ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).setText(textToCopy);
            }
        });
        // While text is selected the tools panel shows the copy button and share sends the selection.
        root.setSelectionCallback(new SelectionCallback() {
            public final void startSelection() {
                setToolsPanelVisibility(true);
                tag.shareBtn.setOnClickListener(_shareTextClickListener);
            }

            public final void stopSelection() {
                setToolsPanelVisibility(false);
                tag.shareBtn.setOnClickListener(_shareArticleClickListener);
            }

            // Only ever shows the copy button; hiding it is left to
            // setToolsPanelVisibility(false).
            private void updateCopyIcon() {
                String selectedText = root.getSelectedText();
                if (!(tag == null || TextUtils.isEmpty(selectedText))) {
                    tag.copyTextBtn.setVisibility(View.VISIBLE);
                }
            }

            private void setToolsPanelVisibility(boolean visible) {
                if (tag != null && tag.toolsLayout != null) {
                    if (visible) {
                        updateCopyIcon();
                        tag.toolsLayout.setVisibility(View.VISIBLE);
                    } else {
                        tag.copyTextBtn.setVisibility(View.GONE);
                        tag.toolsLayout.setVisibility(View.GONE);
                    }
                }
            }
        });
        // On the tablet and special-build path the upsell texts get their fonts, except when
        // Utils.IS_AMAZON_BUILD is set. The panel is then hidden and moved down by the upsell
        // height dimension, the same distance its open animator starts from.
        if (this.isTablet || Utils.IS_AMAZON_BUILD || Utils.IS_SAMSUNG_BUILD) {
            Typeface headingTypeface = WpTextAppearanceSpan.getTypeface("Postoni-Bold.otf", layoutInflater.getContext());
            Typeface typeface = WpTextAppearanceSpan.getTypeface("FranklinITCStd-Bold.otf", layoutInflater.getContext());
            Typeface lightTypeface = WpTextAppearanceSpan.getTypeface("FranklinITCStd-Light.otf", layoutInflater.getContext());
            if (!Utils.IS_AMAZON_BUILD) {
                tag.upsellLayoutHeading.setTypeface(headingTypeface);
                tag.upsellLayoutMessage.setTypeface(typeface);
                tag.upsellLayoutSubscribe.setTypeface(typeface);
                tag.upsellLayoutLogin.setTypeface(typeface);
                tag.upsellLayoutMessage.setTypeface(lightTypeface);
            }
            float dimension = requireContext().getResources().getDimension(2131165540);
            tag.upsellLayout.setVisibility(View.GONE);
            tag.upsellLayout.setTranslationY(dimension);
        }
        // The block-touch listener must be installed before updatePaywallStatus runs, because that
        // method reads it back and casts it to the listener type for this device.
        if (tag.flowableListViewLayout instanceof ArticleContentView) {
            ((ArticleContentView) tag.flowableListViewLayout).setBlockTouchListener(getBlockTouchListener());
            ((ArticleContentView) tag.flowableListViewLayout).setCurrentScale(currentScale);
            updatePaywallStatus();
        }
        // A new upsell listener is made for each created view; onDestroyView detaches its context.
        if (isTablet || Utils.IS_AMAZON_BUILD || Utils.IS_SAMSUNG_BUILD) {
            upsellOnClickListener = new UpsellOnClickListener(activity);
            tag.upsellLayoutSubscribe.setOnClickListener(upsellOnClickListener);
            tag.upsellLayoutLogin.setOnClickListener(upsellOnClickListener);
        }
        // On the list's first global layout, the story-draw, app-start and section-change timers
        // are stopped and logged once. The listener then removes itself through whichever removal
        // method the API level offers.
        tag.flowableListViewLayout.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                EventTimerLog.stopTimingEventAndLog(contentUrl, "story_render_draw", activity, true, "entryPoint=\"" + entryPoint + "\"");
                EventTimerLog.stopTimingEventAndLog(
                        "app_start_refresh",
                        "app_start_refresh",
                        activity, true);
                EventTimerLog.stopTimingEventAndLog(
                        "section_change_event",
                        "section_change_event",
                        activity, true);

                ViewTreeObserver viewTreeObserver = tag.flowableListViewLayout.getViewTreeObserver();
                if (viewTreeObserver.isAlive()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        viewTreeObserver.removeOnGlobalLayoutListener(this);
                    } else {
                        viewTreeObserver.removeGlobalOnLayoutListener(this);
                    }
                }
            }
        });
        // Builds the overlay list that handleState shows or hides. The comments button is added
        // only from Jelly Bean on, matching the check that hides it on older versions.
        fullSizeViewOverlay.add(tag.favoriteBtn);
        if (tag.fontSizeBtn != null) {
            fullSizeViewOverlay.add(tag.fontSizeBtn);
        }
        fullSizeViewOverlay.add(tag.shareBtn);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            fullSizeViewOverlay.add(tag.commentsBtn);
        }
        if (tag.toolsLayout != null) {
            fullSizeViewOverlay.add(tag.toolsLayout);
        }
        // A new adapter is made per view. If it implements ScrollIdledListener, it also gets every
        // idle-scroll callback from the list.
        this.adapter = new ArticleContentAdapter(activity);
        adapter.isSingleNativeContent = isSingleNativeContent;
        if (adapter instanceof ScrollIdledListener) {
            scrollIdledListener = (ScrollIdledListener) adapter;
        }
        this.adapter.onImageClickListener = this;
        // Looks up the section layout on the io scheduler and applies it on the main thread. A
        // null section id or a missing layout puts the default title, background and font colors
        // on the adapter. A found layout sets the friendly name and the parsed colors, and also
        // caches sectionColor for getSectionColor.
        subscription.add(
                Observable.fromCallable(
                        new Callable() {
                            @Override
                            public SectionLayout call() throws Exception {
                                String sectionId = ArticleFragment.this.sectionId;
                                if (sectionId == null) {
                                    return null;
                                }
                                return RainbowApplication.getInstance().getCacheManager().getLayout(sectionId);
                            }
                        }
                ).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1() {
                    public final void call(Object result) {
                        SectionLayout sectionLayout = (SectionLayout) result;
                        if (sectionLayout == null) {
                            if (adapter != null) {
                                adapter.sectionTitle = null;
                                adapter.sectionColor = requireContext().getResources().getColor(2131099789);
                                adapter.fontColor = requireContext().getResources().getColor(2131099788);
                            }
                        } else if (adapter != null) {
                            ArticleContentAdapter articleContentAdapter = adapter;
                            RainbowApplication.getInstance();
                            articleContentAdapter.sectionTitle =
                                    RainbowApplication.getFriendlySectionName(sectionLayout.getName());
                            sectionColor = Utils.parseColor(sectionLayout.getBgcolor(),
                                    requireContext().getResources().getColor(2131099789));
                            adapter.sectionColor = sectionColor;
                            adapter.fontColor =
                                    Utils.parseColor(sectionLayout.getFontColor(), requireContext().getResources().getColor(2131099788));
                        }
                    }
                })
        );
        // The adapter gets a back reference to this fragment, which handleState uses for the first
        // visible position and onDestroyView clears.
        this.adapter.parentFragment = this;
        this.adapter.loadingCurtain = null;
        tag.embeddedCloseBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (adapter != null) {
                    adapter.closeEmbeddedArticle();
                }
            }
        });
        tag.embeddedCloseGalleryBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (adapter != null) {
                    adapter.closeEmbeddedGallery(false, false);
                }
            }
        });
        tag.flowableListViewLayout.setAdapter(adapter);
        final TopBarActivity topbarActivity = this.topbarActivity;
        // Ad scroll events are sent only when this instance is a SponsoredContentFragment and its
        // stub is an AdContentStub.
        final boolean isSponsoredFragment = this instanceof SponsoredContentFragment && nativeContentStub instanceof AdContentStub;
        String viewType = "";
        // The activity's view type is captured once here and passed with the ad scroll events.
        if (activity instanceof BaseMainActivity) {
            viewType = ((BaseMainActivity) activity).getViewType();
        }
        final String currentViewType = viewType;
        tag.flowableListViewLayout.setOverScrollListener(new ContentOverScrollListener(topbarActivity));
        // Called on every scroll state change; the state value 0 is treated as idle throughout.
        tag.flowableListViewLayout.setOnScrollListener(new OnScrollListener() {
            private boolean alreadyTrackedPaywall = false;
            int mScrollState = 0;

            @Override
            public final void onScrollStateChanged(RecycleDataViewGroup adapterView, int scrollState) {
                final Activity currentActivity = getActivity();
                if (currentActivity == null) {
                    return;
                }
                // The first state change writes the reading-history entry on a background task,
                // only in a BaseMainActivity and only while canUpdateHistoryEntry is true.
                if (!hasScrollHistory) {
                    hasScrollHistory = true;
                    if (currentActivity instanceof BaseMainActivity) {
                        new AsyncTask() {
                            @Override
                            protected final Object doInBackground(Object... params) {
                                if (canUpdateHistoryEntry) {
                                    RainbowApplication.getInstance().getCacheManager().updateHistoryEntry(contentUrl, sectionId);
                                }
                                return null;
                            }
                        }.execute(new Void[0]);
                    }
                }
                int firstVisiblePosition = tag.flowableListViewLayout.getFirstVisiblePosition();
                // count is the index of the last item. For example, with 10 items count is 9, and
                // the end of the article counts as reached when the list is idle with position 9
                // visible. Lists of three items or fewer never count.
                int count = tag.flowableListViewLayout.getAdapter().getCount() - 1;
                final int lastVisiblePosition = tag.flowableListViewLayout.getLastVisiblePosition();
                final NativeContent article = getArticle();
                if (count > 1 && scrollState == 0 && lastVisiblePosition == count) {
                    Measurement.trackArticleScroll(article, getSectionId(), contentUrl, false, isPreview, isLaunchedFromCarousel, posInCarousel+1, isDeepLinkOriginated ? "deep_link" : null, nativeContentStub == null ? null : nativeContentStub.getSectionName());
                    // The end-of-article scroll is tracked on every idle end, but it goes to the
                    // metrics server, and to ad tracking for sponsored content, only once per
                    // view.
                    if (!firedEndScroll) {
                        firedEndScroll = true;
                        Measurement.sendScrollToMetricsServer(article, getSectionId(), contentUrl, false, isPreview, isLaunchedFromCarousel, posInCarousel+1, nativeContentStub == null ? null : nativeContentStub.getSectionName());
                        if (isSponsoredFragment) {
                            AdTracking.trackScrollEndEvent(activity, (AdContentStub) nativeContentStub, currentViewType);
                        }
                    }
                }
                // Each idle state tracks the scroll, starts inline content in the visible range
                // unless the page is in preview, sends the first-scroll metrics once, and notifies
                // the idle listener.
                if (scrollState == 0) {
                    Measurement.trackArticleScroll(article, getSectionId(), contentUrl, true, isPreview, isLaunchedFromCarousel, posInCarousel+1, isDeepLinkOriginated ? "deep_link" : null, nativeContentStub == null ? null : nativeContentStub.getSectionName());
                    if (!isPreview && adapter != null) {
                        adapter.playAllInlineContentWhenNeeded(firstVisiblePosition, lastVisiblePosition);
                    }
                    if (!firedFirstScroll) {
                        firedFirstScroll = true;
                        Measurement.sendScrollToMetricsServer(article, getSectionId(), contentUrl, true, isPreview, isLaunchedFromCarousel, posInCarousel+1, nativeContentStub == null ? null : nativeContentStub.getSectionName());
                        if (isSponsoredFragment) {
                            AdTracking.trackScrollEvent(activity, (AdContentStub) nativeContentStub, currentViewType);
                        }
                    }
                    if (scrollIdledListener != null) {
                        scrollIdledListener.onScrollIdled(adapterView, firstVisiblePosition, lastVisiblePosition);
                    }
                }
                this.mScrollState = scrollState;
                // Checked at most once per scroll listener, only in the two main activity types,
                // and only when the free trial has expired without a subscription. Touch is then
                // blocked if the article is not free, may be paywalled, and the section is at its
                // article limit.
                if (!this.alreadyTrackedPaywall && ((currentActivity instanceof BaseMainActivity) || (currentActivity instanceof SingleNativeContentActivity)) && RainbowApplication.getInstance().getPaywallConnector().expiredFreeTrialAndNotSubscribed()) {
                    boolean isFreeArticle = article != null && "free".equals(article.getContentRestrictionCode());
                    ArticleStub articleStub = new ArticleStub("", contentUrl);
                    if (!isFreeArticle && canPaywallArticle && PaywallService.getInstance().isAtLimit(getSectionId(), articleStub) && tag != null && (tag.flowableListViewLayout instanceof ArticleContentView)) {
                        ((ArticleContentView) tag.flowableListViewLayout).setBlockTouch(true);
                        EventTimerLog.dumpTimers(contentUrl);
                    }
                    this.alreadyTrackedPaywall = true;
                }
            }
        });
        EventTimerLog.startTimingEvent(contentUrl, "story_render_load");
        // The list stays invisible until onResponse or onErrorResponse shows it.
        tag.flowableListViewLayout.setVisibility(View.INVISIBLE);
        // A cached article is posted to responseHandler as message 10 and reaches onResponse
        // through ResponseHandlerCallback. A cache miss, or a null URL, queues a Volley request
        // with this fragment as both the success and the error listener.
        NativeContent nativeContent = this.contentUrl != null ? RainbowApplication.getInstance().getCacheManager().alc.get(this.contentUrl) : null;
        if (nativeContent == null) {
            this.request = new NativeArticleRequest(this.contentUrl, this, this);
            RainbowApplication.getInstance().getRequestQueue().add(this.request);
        } else {
            this.responseHandler.sendMessage(this.responseHandler.obtainMessage(10, nativeContent));
        }
        if (tag.fontSizeBtn != null) {
            tag.fontSizeBtn.setOnClickListener(this);
        }
        tag.shareBtn.setOnClickListener(_shareArticleClickListener);
        // The comments button becomes visible only on non-phones, but gets its click handler on
        // every device from Jelly Bean on; below that it is hidden.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (!this.isPhone) {
                tag.commentsBtn.setVisibility(View.VISIBLE);
            }
            tag.commentsBtn.setOnClickListener(_commentsArticleClickListener);
        } else {
            tag.commentsBtn.setVisibility(View.GONE);
        }
        tag.favoriteBtn.setOnClickListener(this);
        if (tag.favoriteBtn instanceof AnimatedToggleButton) {
            ((AnimatedToggleButton) tag.favoriteBtn).setEventListener(animatedToggleButtonEventListener);
        }
        if (tag.toolsLayout != null) {
            tag.toolsLayout.setOnClickListener(this);
        }
        updateFavorite(contentUrl);
        // Phones and the single-content activity always start in full mode; elsewhere the fragment
        // follows the pager state stored on the application.
        if (this.isPhone || (getActivity() instanceof SingleNativeContentActivity)) {
            turnFullModeOn();
        } else {
            handleState(RainbowApplication.getInstance().pagerState);
        }
        // For an embedded story the overlay buttons, the top bar and the controls are hidden, and
        // its inline content starts paused.
        if (this.isEmbeddedStory) {
            for (View overlayView : this.fullSizeViewOverlay) {
                overlayView.setVisibility(View.INVISIBLE);
            }
            if (this.isEmbeddedStory && this.tag != null && this.tag.topEmbeddedBar != null) {
                if (this.tag.topEmbeddedBar != null) {
                    this.tag.topEmbeddedBar.setVisibility(View.GONE);
                }
                if (this.tag.controls != null) {
                    this.tag.controls.setVisibility(View.GONE);
                }
            }
            if (this.isEmbeddedStory) {
                this.adapter.pauseAllInlineContent();
            }
        }
        return root;
    }

    @Override
    public void onClick(View view) {
        if (tag.fontSizeBtn == view) {
            if (getActivity() != null && !getActivity().isFinishing()) {
                try {
                    new FontSizeDialogFragment().show(getChildFragmentManager(), "font-size-dialog");
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
            return;
        }
        if (tag.favoriteBtn == view) {
            Activity activity = getActivity();
            if (activity != null && !activity.isFinishing()) {
                // The source is "browse" in bright mode on a phone, "page-load" in full mode on a
                // phone, and "article" on other devices.
                String source = activity == null ? " " : isPhone ? mode == 1 ? "browse" : "page-load" : "article";
                final boolean checked;
                // Reads the button's checked state; any other kind of view counts as not checked.
                if (view instanceof AnimatedToggleButton) {
                    checked = ((AnimatedToggleButton) view).isChecked();
                } else if (view instanceof ToggleFloatingActionButton) {
                    checked = ((ToggleFloatingActionButton) view).isChecked;
                } else {
                    checked = false;
                }
                isArticleFavorite = checked;
                if (checked) {
                    Measurement.trackFavorite(Measurement.getMeasurementMap(), contentUrl, getArticle(), source, sectionId);
                    // The save tooltip appears only once ever, because of the preference flag, and
                    // only in a BaseMainActivity on a non-phone device. It pops in with no delay
                    // and then hides again.
                    if (activity instanceof BaseMainActivity && !PrefUtils.isSaveMsgShown(activity) && !isPhone) {
                        try {
                            tag.favoriteTooltip.setTypeface(WpTextAppearanceSpan.getTypeface("FranklinITCStd-Light.otf",
                                    activity));
                        } catch (Exception ignored) {
                            // the tooltip keeps its default typeface
                        }
                        tag.favoriteTooltip.setText(Html.fromHtml(getString(2131820995)));
                        UIUtils.popUpFromRight(activity, tag.toolTipContainer, new AnimatorListenerAdapter() {
                            // Once shown, the tooltip hides itself again after three seconds.
                            @Override
                            public void onAnimationEnd(Animator animator) {
                                if (getActivity() == null) {
                                    return;
                                }
                                UIUtils.inversePopUpToRight(getActivity(), tag.toolTipContainer, new UIUtils.AnimationCallback() {
                                    @Override
                                    public void onAnimationStart(Animation animation) {
                                        super.onAnimationStart(animation);
                                        View toolTipMessage = tag.toolTipContainer.findViewById(R.id.fav_tool_tip);
                                        if (toolTipMessage instanceof TextView) {
                                            toolTipMessage.sendAccessibilityEvent(1);
                                        }
                                    }

                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        tag.toolTipContainer.setVisibility(View.GONE);
                                    }
                                }, 3000L);
                            }
                        }, 0L);
                        PrefUtils.setSaveMsgShown(activity, true);
                    }
                }
                // The URL and section are copied into final locals for the background task. The
                // saved entry is written whether the state is checked or not, and then a change
                // event is posted on the main thread.
                final String favoriteUrl = contentUrl;
                final String favoriteSectionId = sectionId;
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... voids) {
                        RainbowApplication.getInstance().getCacheManager().updateSavedEntry(favoriteUrl, favoriteSectionId, checked);
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        EventBus.getDefault().post(new MainActivityNotifiChangeEvent());
                    }
                }.execute(new Void[0]);
            }
        }
    }

    /**
     * Goes through performClick, so it follows the same onClick path as a tap, including saving
     * and tracking.
     */
    public final void onFavoriteButtonClickedOnPhone() {
        if (tag.favoriteBtn != null) {
            tag.favoriteBtn.performClick();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        currentOrientation = configuration.orientation;
    }

    /**
     * Reads the preference on every call, so a change takes effect at the next event.
     */
    private static boolean ttsEnabled() {
        return PrefUtils.isTextToSpeechEnabled(RainbowApplication.getInstance().getApplicationContext());
    }
    /**
     * Resets the text-to-speech controller to this fragment's article and adapter; the last
     * argument is true when the page is not in preview.
     */
    public void onEventMainThread(TTSResetEvent tTSResetEvent) {
        RainbowApplication.getInstance().getTextToSpeechController().reset(getArticle(), adapter, !isPreview);
    }

    /**
     * Does nothing while text-to-speech is disabled. The plain speech action only forwards the
     * play state. The two fragment actions apply only when the event's URL equals this article's
     * URL: "handle_play_fragment" resets and starts playback from the start, and the resume action
     * just resumes.
     */
    public void onEventMainThread(TextToSpeechPlayerEvent textToSpeechPlayerEvent) {
        if (ttsEnabled()) {
            TextToSpeechController textToSpeechController = RainbowApplication.getInstance().getTextToSpeechController();
            String action = textToSpeechPlayerEvent.action;
            switch (action) {
                case "com.lorvalor.rainbow.action_tts_speech":
                    textToSpeechController.handleStateChange(isPreview, textToSpeechPlayerEvent.isPlaying);
                    return;
                case "com.lorvalor.rainbow.action_tts_speech.handle_play_fragment":
                case "com.lorvalor.rainbow.action_tts_speech.handle_play_resume_fragment":
                    if (contentUrl != null && textToSpeechPlayerEvent.contentUrl.equals(contentUrl)) {
                        if (!textToSpeechPlayerEvent.action.equals("com.lorvalor.rainbow.action_tts_speech.handle_play_fragment")) {
                            textToSpeechController.play();
                            return;
                        }
                        textToSpeechController.reset(getArticle(), adapter, !isPreview);
                        textToSpeechController.startPlayback(getArticle(), null);
                        return;
                    }
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * When both utterance ids are null, playback has ended: the controller is reset and the player
     * shows the title, or "stopped" without an article. Otherwise the event is used when its URL
     * is null or matches this article.
     */
    public void onEventMainThread(TextToSpeechUtteranceEvent textToSpeechUtteranceEvent) {
        if (ttsEnabled()) {
            TextToSpeechController textToSpeechController = RainbowApplication.getInstance().getTextToSpeechController();
            if (textToSpeechUtteranceEvent.completedUtteranceId == null && textToSpeechUtteranceEvent.nextUtteranceId == null) {
                textToSpeechController.reset(getArticle(), adapter, !isPreview);
                textToSpeechController.showPlayer(getArticle() == null ? "stopped" : getArticle().getTitle());
                return;
            }
            if (adapter != null && (textToSpeechUtteranceEvent.contentUrl == null || textToSpeechUtteranceEvent.contentUrl.equals(contentUrl))) {
                String nextUtteranceId = textToSpeechUtteranceEvent.nextUtteranceId;
                String completedUtteranceId = textToSpeechUtteranceEvent.completedUtteranceId;
                // Ids that cannot be parsed become -1, which is never inside the visible range.
                int completedPosition = Utils.parsePosition(completedUtteranceId, -1);
                int nextPosition = Utils.parsePosition(nextUtteranceId, -1);
                adapter.currentUtteranceKey = nextUtteranceId;
                QualityFlowableListViewLayout qualityFlowableListViewLayout = tag.flowableListViewLayout;
                int firstVisiblePosition = qualityFlowableListViewLayout.getFirstVisiblePosition();
                int lastVisiblePosition = qualityFlowableListViewLayout.getLastVisiblePosition();
                int backgroundColorRes = themeHelper.resolveResource(2131099692);
                int highlightColorRes = themeHelper.resolveResource(2131100046);
                // Repaints only when the next or the completed position is on screen. Every
                // visible text-to-speech view first gets a full background span, which wipes the
                // old highlight, and views that contain either utterance are then highlighted
                // again.
                if ((nextPosition >= firstVisiblePosition && nextPosition <= lastVisiblePosition) || (completedPosition >= firstVisiblePosition && completedPosition <= lastVisiblePosition)) {
                    for (int i = 0; i < qualityFlowableListViewLayout.getChildCount(); i++) {
                        View childAt = qualityFlowableListViewLayout.getChildAt(i);
                        if (childAt instanceof TextToSpeechTextView) {
                            TextToSpeechTextView textToSpeechTextView = (TextToSpeechTextView) childAt;
                            CharSequence text = textToSpeechTextView.getText();
                            SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(text);
                            if (text != null && text.length() > 0) {
                                spannableStringBuilder.setSpan(new BackgroundColorSpan(textToSpeechTextView.getContext().getResources().getColor(backgroundColorRes)), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                textToSpeechTextView.setText(spannableStringBuilder);
                            }
                            if (textToSpeechTextView.hasUtterance(completedUtteranceId) || textToSpeechTextView.hasUtterance(nextUtteranceId)) {
                                textToSpeechTextView.setHighlightSpan(completedUtteranceId, nextUtteranceId, backgroundColorRes, highlightColorRes);
                                textToSpeechTextView.invalidate();
                            }
                        }
                    }
                }
                // Scrolls to the next utterance, or to the row after the completed one when there
                // is no next; for example, completed 4 with next null scrolls to 5. Position 0, or
                // a row already at the top, causes no scroll. The scroll takes 750 ms and keeps a
                // top offset.
                int scrollPosition = nextPosition != -1 ? nextPosition : completedPosition + 1;
                if (firstVisiblePosition != scrollPosition && scrollPosition > 0) {
                    int offset = getActivity().getApplicationContext().getResources().getDimensionPixelSize(2131166016);
                    if (qualityFlowableListViewLayout.mPositionScroller == null) {
                        qualityFlowableListViewLayout.mPositionScroller = qualityFlowableListViewLayout.new PositionScroller();
                    }
                    qualityFlowableListViewLayout.mPositionScroller.startWithOffset(scrollPosition, offset, 750);
                }
                // A null next id means the article is finished, so the controller is reset and
                // shut down.
                if (nextUtteranceId == null) {
                    if (ttsEnabled()) {
                        RainbowApplication.getInstance().getTextToSpeechController().reset(getArticle(), adapter, !isPreview);
                    }
                    RainbowApplication.getInstance().getTextToSpeechController().shutdown(RainbowApplication.getInstance().getApplicationContext(), false);
                }
            }
        }
    }

    @Override
    public void onEventMainThread(RainbowViewPager.ViewPagerStateChangedEvent viewPagerStateChangedEvent) {
        RainbowApplication.getInstance().getTextToSpeechController().handleStateChange(viewPagerStateChangedEvent.state == ViewState.PREVIEW, RainbowApplication.getInstance().getTextToSpeechController().isPlaying);
        RainbowApplication.getInstance().getTextToSpeechController().pause(true);
        handleState(viewPagerStateChangedEvent.state);
    }

    /**
     * Inline content in the visible range starts only when the event's page key matches this
     * fragment's page key.
     */
    public void onEventMainThread(ArticleSelectedFullViewEvent articleSelectedFullViewEvent) {
        if (adapter != null && pageKey != null && articleSelectedFullViewEvent.pageKey.equals(pageKey) && tag != null && tag.flowableListViewLayout != null) {
            adapter.playAllInlineContentWhenNeeded(tag.flowableListViewLayout.getFirstVisiblePosition(), tag.flowableListViewLayout.getLastVisiblePosition());
        }
    }

    public void onEventMainThread(ThemeChangedEvent themeChangedEvent) {
        updateViews();
    }

    public void onEventMainThread(FontSizeChangedEvent fontSizeChangedEvent) {
        updateViews();
    }

    /**
     * A subscription change runs the paywall check again, which may unblock the list and close the
     * upsell.
     */
    public void onEventMainThread(SubscriptionStatusChanged subscriptionStatusChanged) {
        updatePaywallStatus();
    }

    @Override
    public void handleState(ViewState pagerState) {
        super.handleState(pagerState);
        if (adapter == null) {
            return;
        }
        for (View view : this.fullSizeViewOverlay) {
            int visibility = View.GONE;
            if (this.isShowSaveIcon || !this.isPreview)
                visibility = View.VISIBLE;
            view.setVisibility(visibility);
        }
        this.tag.flowableListViewLayout.setVerticalScrollBarEnabled(!this.isPreview);
        this.tag.flowableListViewLayout.setFastScrollEnabled(!this.isPreview);
        if (this.isPreview) {
            adapter.pauseAllInlineContent();
            // In preview an open gallery is closed: by scrolling when the first visible row is one
            // of the open galleries, and directly otherwise.
            if (getGalleryCloseBarVisibility() != View.GONE) {
                if (adapter.parentFragment != null
                        && adapter.openEmbeddedGalleryContentIds.contains(adapter.getItemId(adapter.parentFragment.getFirstVisiblePosition()))) {
                    adapter.closeEmbeddedGalleryViaScroll(true);
                } else {
                    adapter.closeEmbeddedGallery(false, true);
                }
            }
        }
        adapter.isPreview = this.isPreview;
    }

    @Override
    public final void setBrightToFullTransition(float transitionPref, int y) {
        if (root != null) {
            float pref = Math.min(1.0f, Math.max(0.0f, transitionPref));
            ArticleLayout articleLayout = root;
            if (!(articleLayout.list == null)) {
                if (!(articleLayout.controls == null))
                {
                    articleLayout.controls.setY(articleLayout.list.getTop() + y - articleLayout.controls.getHeight());

                    articleLayout.controls.setAlpha(1.0f - pref);

                }
                root.list.setBrightHeight(y);
                root.list.setBrightToFullTransition(pref);
            }
        }
    }

    @Override
    public final void turnBrightModeOn(int y) {
        mode = 1;
        ArticleLayout articleLayout = root;
        if (articleLayout != null) {
            articleLayout.setBrightHeight(y);
            root.setMode(mode);
        }
        if (tag != null && (tag.flowableListViewLayout instanceof ArticleContentView)) {
            tag.flowableListViewLayout.setVerticalScrollBarEnabled(mode == 0);
            tag.flowableListViewLayout.setFastScrollEnabled(mode == 0);
            updateBlockScrollState((ArticleContentView) tag.flowableListViewLayout, false);
        }
    }

    @Override
    public final void turnFullModeOn() {
        boolean fastScrollEnabled = false;
        mode = 0;
        ArticleLayout articleLayout = root;
        if (articleLayout != null) {
            articleLayout.setMode(mode);
        }
        if (!(tag == null || !(tag.flowableListViewLayout instanceof ArticleContentView))) {
            ArticleContentView articleContentView = (ArticleContentView) tag.flowableListViewLayout;
            boolean scrollBarEnabled = mode == 0;
            articleContentView.setVerticalScrollBarEnabled(scrollBarEnabled);
            if (mode == 0) {
                fastScrollEnabled = true;
            }
            articleContentView.setFastScrollEnabled(fastScrollEnabled);
        }
        updatePaywallStatus();
    }

    @Override
    public final void scrollToTop() {
        if (tag != null && tag.flowableListViewLayout != null) {
            tag.flowableListViewLayout.scrollToTop();
        }
    }

    /**
     * Counts as at the top when there is no list or no first child; otherwise position 0 must be
     * first and its top edge must be at 0.
     */
    public final boolean isTopPosition() {
        if (tag == null || tag.flowableListViewLayout == null || tag.flowableListViewLayout.getChildAt(0) == null) {
            return true;
        }
        if (tag.flowableListViewLayout.getFirstVisiblePosition() != 0 || tag.flowableListViewLayout.getChildAt(0).getTop() != 0) {
            return false;
        }
        return true;
    }

    @Override
    public final void onUpdate() {
        if (getActivity() != null) {
            updateFavorite(contentUrl);
        }
    }
    /**
     * When Utils.IS_AMAZON_BUILD is set, this shows the full-screen paywall dialog instead of
     * filling in texts. Otherwise it picks one of five paywall models from the subscriber-only
     * flag, the login state and whether the subscription has ended.
     */
    public final void setUpsellText(boolean isLoggedIn) {
        NativePaywallModel paywallModel;
        if (Utils.IS_AMAZON_BUILD) {
            if (paywallListener != null) {
                paywallListener.showPaywallDialog();
            }
            return;
        }
        // i becomes 1 for the two logged-in models that name the user; the user id is then added
        // in bold. For example, message "Hello" and user "u1" give "Hello u1.", bold from index 5,
        // the space, to the end.
        int i = 0;
        if (isSubOnlyContent) {
            if (!isLoggedIn) {
                paywallModel = RainbowApplication.getInstance().getConfig().getPaywallConfig().getNativePaywallModelUnauthenticatedSubscriberOnlyContent();
            } else {
                paywallModel = RainbowApplication.getInstance().getConfig().getPaywallConfig().getNativePaywallModelAuthenticatedSubscriberOnlyContent();
                i = 1;
            }
        } else if (!isLoggedIn) {
            paywallModel = RainbowApplication.getInstance().getConfig().getPaywallConfig().getNativePaywallModelUnauthenticated();
        } else if (PaywallService.getInstance().isSubscriptionTerminated()) {
            paywallModel = RainbowApplication.getInstance().getConfig().getPaywallConfig().getNativePaywallModelAuthenticatedExpired();
        } else {
            paywallModel = RainbowApplication.getInstance().getConfig().getPaywallConfig().getNativePaywallModelAuthenticatedNoSubscription();
            i = 1;
        }
        if (paywallModel != null) {
            tag.upsellLayoutHeading.setText(paywallModel.heading);
            tag.upsellLayoutMessage.setText(paywallModel.message);
            tag.upsellLayoutLogin.setText(paywallModel.signInText);
            tag.upsellLayoutSubscribe.setText(paywallModel.offer1ButtonText);
        }
        if (i != 0) {
            PaywallService.getInstance();
            String userId = PaywallService.getLoggedInUser().getUserId();
            int startIndex = tag.upsellLayoutMessage.getText().length();
            if (startIndex != -1) {
                String messageWithUser = tag.upsellLayoutMessage.getText().toString() + " " + userId + ".";
                SpannableStringBuilder sb = new SpannableStringBuilder(messageWithUser);
                sb.setSpan(new StyleSpan(Typeface.BOLD), startIndex, messageWithUser.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                tag.upsellLayoutMessage.setText(sb);
            }
        }
        // On the Samsung build flag, fixed string resources replace both button labels.
        if (Utils.IS_SAMSUNG_BUILD) {
            tag.upsellLayoutLogin.setText(RainbowApplication.getInstance().getString(2131820597));
            tag.upsellLayoutSubscribe.setText(RainbowApplication.getInstance().getString(2131820598));
        }
    }

    /**
     * Phones and all other builds get a listener that opens the subscribe flow. The tablet and
     * special-build path gets the sliding upsell instead, whose resting position follows the
     * extra-space stream: -extra while the tablet pager is in preview, otherwise 0. For example,
     * 120 in preview gives -120.
     */
    protected BlockTouchListener getBlockTouchListener() {
        if (!this.isTablet && !Utils.IS_AMAZON_BUILD && !Utils.IS_SAMSUNG_BUILD) {
            PhoneUpsellTouchListener phoneUpsellTouchListener = new PhoneUpsellTouchListener(getActivity());
            phoneUpsellTouchListener.isDeepLinkOriginated = isDeepLinkOriginated;
            return phoneUpsellTouchListener;
        }
        final DollarUpsellTouchListener dollarUpsellTouchListener = new DollarUpsellTouchListener(tag.upsellLayout,
                requireContext().getResources().getDimension(2131165540), contentUrl);
        if (extraSpaceEndOfFragmentListener != null) {
            Observable<Integer> offsetObservable = extraSpaceEndOfFragmentListener.addExtraSpaceAtEndOfFragment()
                    .flatMap(new Func1<Integer, Observable<Integer>>() {
                        @Override
                        public Observable<Integer> call(Integer extraSpace) {
                            // the upsell is pulled up by the extra space only while the tablet pager is in preview
                            return Observable.just(extraSpace > 0
                                    && tabletPagerStateListener != null
                                    && tabletPagerStateListener.isTabletInPreview() ? -extraSpace : 0);
                        }
                    });
            offsetObservable.subscribe(new Subscriber<Integer>() {
                @Override
                public void onCompleted() {
                }

                @Override
                public void onError(Throwable e) {
                }

                @Override
                public void onNext(Integer positionValue) {
                    dollarUpsellTouchListener.positionValue = positionValue;
                }
            });
        }
        return dollarUpsellTouchListener;
    }
    @Override
    public final void onDestroyView() {
        subscription.clear();
        if (upsellOnClickListener != null) {
            upsellOnClickListener.context = null;
            upsellOnClickListener = null;
        }
        if (favoriteCheckTask != null) {
            favoriteCheckTask.cancel(true);
        }
        handleInlineContent();
        if (request != null) {
            request.cancel();
            request = null;
        }
        if (fullSizeViewOverlay != null && !fullSizeViewOverlay.isEmpty()) {
            fullSizeViewOverlay.clear();
        }
        if (adapter != null) {
            adapter.parentFragment = null;
            adapter = null;
        }
        super.onDestroyView();
        Activity activity = getActivity();
        // When the activity pools views, the list's children are collected first and the adapter
        // is removed, and then each collected child is offered back to the pool.
        if (!(tag == null || tag.flowableListViewLayout == null) && activity instanceof IViewPoolActivity) {
            // hand the list's child views back to the activity's view pool for reuse
            int childCount = tag.flowableListViewLayout.getChildCount();
            List<View> children = new ArrayList<>(childCount);
            for (int i = 0; i < childCount; i++) {
                children.add(tag.flowableListViewLayout.getChildAt(i));
            }
            tag.flowableListViewLayout.setAdapter(null);
            for (View child : children) {
                ((IViewPoolActivity) activity).offer(child);
            }
        }
        synchronized (onDestroyViewListeners) {
            onDestroyViewListeners.toArray(new OnDestroyViewListener[onDestroyViewListeners.size()]);
        }
        root = null;
    }
    private ArticleFragmentToActivityCommunicator communicator;

    /**
     * Ends all inline video; used both when views are refreshed and when they are destroyed.
     */
    private void handleInlineContent() {
        if (adapter != null) {
            adapter.terminateAllInlineVideoContent();
        }
    }

    /**
     * Runs only when the list is an ArticleContentView. Without a stub, a blank stub is used. A
     * cached article, when present, overwrites the stub's URL and restriction code, which changes
     * nativeContentStub itself.
     */
    private void updatePaywallStatus() {
        if (!(tag == null || !(tag.flowableListViewLayout instanceof ArticleContentView))) {
            NativeContentStub stub = nativeContentStub == null ? new NativeContentStub() : nativeContentStub;
            NativeContent updatedArticle = contentUrl == null ? null : RainbowApplication.getInstance().getCacheManager().alc.get(contentUrl);
            if (updatedArticle != null) {
                stub.setContentUrl(updatedArticle.getContentUrl());
                stub.setContentRestrictionCode(updatedArticle.getContentRestrictionCode());
            }
            // Touch stays blocked unless the article is free, may not be paywalled, or the service
            // says no paywall is needed and it is not subscriber-only content shown to a
            // non-premium user. For example, "paywall_subscriber" with a non-premium user stays
            // blocked even if shouldShowPaywall is false.
            boolean blockTouch = true;
            isSubOnlyContent = (stub != null && "paywall_subscriber".equals(stub.getContentRestrictionCode()));
            boolean isFreeArticle = stub != null && "free".equals(stub.getContentRestrictionCode());
            boolean subscriberOnlyForNonPremium = isSubOnlyContent && !PaywallService.getInstance().isPremiumUser();

            if (!isFreeArticle && canPaywallArticle) {
                PaywallService instance = PaywallService.getInstance();
                String str = sectionId;
                if (!instance.shouldShowPaywall(str, new ArticleStub(str, contentUrl)) && !subscriberOnlyForNonPremium)
                {
                    blockTouch = false;
                }
            } else {
                blockTouch = false;
            }
            ArticleContentView articleContentView = (ArticleContentView) tag.flowableListViewLayout;
            // Uses the same device test as getBlockTouchListener, so the cast matches the listener
            // type installed in onCreateView. The flags are copied so that the listener's later
            // touches know the content type.
            if (!isTablet && !Utils.IS_AMAZON_BUILD && !Utils.IS_SAMSUNG_BUILD) {
                PhoneUpsellTouchListener phoneUpsellTouchListener = (PhoneUpsellTouchListener) ((ArticleContentView) tag.flowableListViewLayout).getBlockTouchListener();
                if (phoneUpsellTouchListener != null) {
                    phoneUpsellTouchListener.isSubOnlyContent = isSubOnlyContent;
                    phoneUpsellTouchListener.isDeepLinkOriginated = isDeepLinkOriginated;
                    phoneUpsellTouchListener.isFreeContent = isFreeArticle;
                }
            } else {
                DollarUpsellTouchListener dollarUpsellTouchListener = (DollarUpsellTouchListener) ((ArticleContentView) tag.flowableListViewLayout).getBlockTouchListener();
                if (dollarUpsellTouchListener != null) {
                    dollarUpsellTouchListener.isSubOnlyContent = isSubOnlyContent;
                    dollarUpsellTouchListener.isDeepLinkOriginated = isDeepLinkOriginated;
                    dollarUpsellTouchListener.isFreeContent = isFreeArticle;
                }
            }
            updateBlockScrollState(articleContentView, blockTouch);
        }
    }

    private String entryPoint = null;

    /**
     * When touch goes from blocked to unblocked, an open dollar upsell is closed before the new
     * value is set.
     */
    private static void updateBlockScrollState(ArticleContentView articleContentView, boolean blockTouch) {
        if (articleContentView.getBlockTouch() && !blockTouch) {
            BlockTouchListener blockTouchListener = articleContentView.getBlockTouchListener();
            if (blockTouchListener instanceof DollarUpsellTouchListener) {
                ((DollarUpsellTouchListener) blockTouchListener).close();
            }
        }
        articleContentView.setBlockTouch(blockTouch);
    }

    @Override
    public final void onDetach() {
        EventBus.getDefault().unregister(this);
        responseHandler.removeCallbacksAndMessages(null);
        super.onDetach();
    }

    /**
     * Slides the upsell panel between its hidden offset and a resting position with two 300 ms
     * translation animators. With a null layout, both animators are null and every touch is
     * ignored.
     */
    public static final class DollarUpsellTouchListener implements BlockTouchListener {
        private final String mContentUrl;
        public final DoubleTranslateYLayout mUpsellLayout;
        public final ObjectAnimator translationCloseAnimator;
        public final ObjectAnimator translationOpenAnimator;

        /**
         * Slides the upsell layout in and out when the blocked content is touched.
         *
         * @param upsellLayout         :DoubleTranslateYLayout object that holds the upsell cta
         * @param dollarOneUpsellHeight: layout height
         * @param articleUrl           :url of the article
         */
        public DollarUpsellTouchListener(DoubleTranslateYLayout upsellLayout, float dollarOneUpsellHeight, String articleUrl) {
            mUpsellLayout = upsellLayout;
            this.dollarOneUpsellHeight = dollarOneUpsellHeight;
            mContentUrl = articleUrl;
            if (mUpsellLayout == null) {
                translationOpenAnimator = null;
                translationCloseAnimator = null;
                return;
            }
            // The start values are only defaults; onTouch and close reset both ends to the current
            // positionValue before each run.
            translationOpenAnimator = ObjectAnimator.ofFloat(
                    mUpsellLayout,
                    "translationY",
                    new float[]{dollarOneUpsellHeight, 0});
            translationOpenAnimator.setDuration(300);
            translationOpenAnimator.addListener(
                    new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            TextView upSellHeadingText = (TextView) mUpsellLayout.findViewById(R.id.upsell_text_heading);
                            TextView upSellMessageText = (TextView) mUpsellLayout.findViewById(R.id.upsell_text_message);
                            Button upSellLoginBtn = (Button) mUpsellLayout.findViewById(R.id.btn_login);
                            Button upSellSubscribeBtn = (Button) mUpsellLayout.findViewById(R.id.btn_subscribe);
                            if (Utils.IS_AMAZON_BUILD) {
                                if (paywallListener != null) {
                                    paywallListener.showPaywallDialog();
                                    return;
                                }
                                return;
                            }
                            boolean isUserLoggedIn = false;
                            NativePaywallModel paywallModel;
                            if (isSubOnlyContent) {
                                if (!PaywallService.getInstance().isWpUserLoggedIn()) {
                                    paywallModel = RainbowApplication.getInstance().getConfig().getPaywallConfig().getNativePaywallModelUnauthenticatedSubscriberOnlyContent();
                                } else {
                                    paywallModel = RainbowApplication.getInstance().getConfig().getPaywallConfig().getNativePaywallModelAuthenticatedSubscriberOnlyContent();
                                    isUserLoggedIn = true;
                                }
                            } else if (!PaywallService.getInstance().isWpUserLoggedIn()) {
                                paywallModel = RainbowApplication.getInstance().getConfig().getPaywallConfig().getNativePaywallModelUnauthenticated();
                            }
                            else if (PaywallService.getInstance().isSubscriptionTerminated()) {
                                paywallModel = RainbowApplication.getInstance().getConfig().getPaywallConfig().getNativePaywallModelAuthenticatedExpired();
                            } else {
                                paywallModel = RainbowApplication.getInstance().getConfig().getPaywallConfig().getNativePaywallModelAuthenticatedNoSubscription();
                                isUserLoggedIn = true;
                            }
                            if (paywallModel != null) {
                                upSellHeadingText.setText(paywallModel.heading);
                                upSellMessageText.setText(paywallModel.message);
                                upSellLoginBtn.setText(paywallModel.signInText);
                                upSellSubscribeBtn.setText(paywallModel.offer1ButtonText);
                                if (isUserLoggedIn) {
                                    PaywallService.getInstance();
                                    String userId = PaywallService.getLoggedInUser().getUserId();
                                    int boldStartsIndex = upSellMessageText.getText().length();
                                    if (boldStartsIndex != -1) {
                                        String newMessage = upSellMessageText.getText().toString() + " " + userId + ".";
                                        SpannableStringBuilder boldMessage = new SpannableStringBuilder(newMessage);
                                        boldMessage.setSpan(new StyleSpan(Typeface.BOLD), boldStartsIndex, newMessage.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                                        upSellMessageText.setText(boldMessage);
                                    }
                                }
                                if (Utils.IS_SAMSUNG_BUILD) {
                                    upSellLoginBtn.setText(RainbowApplication.getInstance().getString(2131820597));
                                    upSellSubscribeBtn.setText(RainbowApplication.getInstance().getString(2131820598));
                                }
                            }
                            mUpsellLayout.setVisibility(View.VISIBLE);
                        }
                    }
            );
            // Hiding the panel at the end of the close animation means a later touch sees it as
            // closed and opens it again.
            translationCloseAnimator = ObjectAnimator.ofFloat(
                    mUpsellLayout,
                    "translationY",
                    new float[]{0, dollarOneUpsellHeight});
            translationCloseAnimator.setDuration(300);
            translationCloseAnimator.addListener(
                    new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animator) {
                            mUpsellLayout.setVisibility(View.GONE);
                        }
                    }
            );
        }

        boolean isDeepLinkOriginated;
        boolean isFreeContent;
        boolean isSubOnlyContent;

        /**
         * Closes the upsell layout
         */
        public final void close() {
            if (mUpsellLayout != null && mUpsellLayout.getVisibility() != View.GONE && !translationCloseAnimator.isStarted()) {
                translationCloseAnimator.setFloatValues(new float[]{positionValue, dollarOneUpsellHeight});
                translationCloseAnimator.start();
                Measurement.trackPaywallOverlayClose("paywall: past top stories");
            }
        }

        /**
         * The translation that hides the panel, taken from the upsell height dimension.
         */
        public float dollarOneUpsellHeight;
        /**
         * The translation where the opened panel comes to rest; 0 unless the extra-space stream
         * has set a negative value.
         */
        public int positionValue;
        @Override
        public final void onTouch() {
            if (mUpsellLayout != null && !isFreeContent) {
                if (mUpsellLayout.getVisibility() == View.VISIBLE || translationOpenAnimator.isStarted() || translationCloseAnimator.isStarted()) {
                    close();
                } else {
                    translationOpenAnimator.setFloatValues(new float[]{dollarOneUpsellHeight, positionValue});
                    translationOpenAnimator.start();
                    ExteriorTrackingLibHelper.flavouredTrackEvent(RainbowApplication.getInstance(), "PAYWALL_OVERLAY", null);
                    Measurement.trackPaywallOverlay(isDeepLinkOriginated ? "deep_link" : "paywall: 5 scroll starts");
                }
            }
        }
    }

    /**
     * Holds the context weakly, so the list's listener does not keep the activity alive. A touch
     * on content that is not free starts subscribe with 1 for subscriber-only content and 0
     * otherwise, and with the deep-link or default paywall type.
     */
    public static final class PhoneUpsellTouchListener implements BlockTouchListener {
        private final WeakReference<Context> contextWeakRef;

        boolean isDeepLinkOriginated;
        boolean isFreeContent;
        boolean isSubOnlyContent;

        public PhoneUpsellTouchListener(Context context) {
            contextWeakRef = new WeakReference<>(context);
        }

        @Override
        public final void onTouch() {
            if (contextWeakRef.get() != null && !isFreeContent) {
                RainbowApplication.getInstance().getPaywallConnector().subscribe(
                        contextWeakRef.get(),
                        isSubOnlyContent?1:0,
                        (isDeepLinkOriginated ? NativePaywallDialog.PaywallType.DEEP_LINK_PAYWALL : NativePaywallDialog.PaywallType.DEFAULT).ordinal()
                );
            }
        }
    }

    @Override
    public final void onImageClicked(String url) {
        Activity activity = getActivity();
        if (activity != null) {
            startActivity(FullScreenImageActivity.getActivityIntent(url, activity));
            activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }

    /**
     * Needs the view to exist; the adapter calls it through parentFragment.
     */
    public final int getFirstVisiblePosition() {
        return tag.flowableListViewLayout.getFirstVisiblePosition();
    }

    /**
     * Changes visibility only when it differs from the requested state.
     */
    public final void setCloseBarVisibility(boolean b) {
        if (b && tag.topEmbeddedBar.getVisibility() != View.VISIBLE) {
            tag.topEmbeddedBar.setVisibility(View.VISIBLE);
        } else if (!b && tag.topEmbeddedBar.getVisibility() == View.VISIBLE) {
            tag.topEmbeddedBar.setVisibility(View.GONE);
        }
    }

    public final int getGalleryCloseBarVisibility() {
        return tag.embeddedGalleryButton.getVisibility();
    }

    /**
     * Creates the list's position scroller the first time it is needed, as the text-to-speech
     * handler does.
     */
    public final void scrollToListItem(int contentPosition) {
        RecycleDataViewGroup flowableListViewLayout = tag.flowableListViewLayout;
        if (flowableListViewLayout.mPositionScroller == null) {
            flowableListViewLayout.mPositionScroller = flowableListViewLayout.new PositionScroller();
        }
        flowableListViewLayout.mPositionScroller.start(contentPosition);
    }

    public final void setGalleryCloseBarVisibility(boolean visible) {
        if (visible && tag.embeddedGalleryButton.getVisibility() != View.VISIBLE) {
            tag.embeddedGalleryButton.setVisibility(View.VISIBLE);
        } else if (!visible && tag.embeddedGalleryButton.getVisibility() == View.VISIBLE) {
            tag.embeddedGalleryButton.setVisibility(View.GONE);
        }
    }


    /**
     * Cancels any earlier check, so only the latest result is applied. The result reaches the
     * communicator with the fragment's tag string, sets the button, refreshes the controls on
     * phones and stores the flag, all only while the activity is alive.
     */
    private void updateFavorite(String contentUrl) {
        if (this.favoriteCheckTask != null) {
            this.favoriteCheckTask.cancel(true);
            this.favoriteCheckTask = null;
        }
        this.favoriteCheckTask = new CheckFavoriteAndUpdateTask(new AsyncTaskCompleteListener<Boolean>() {
            @Override
            public final void onTaskComplete(Boolean isFavorite) {
                if (getActivity() != null && !getActivity().isFinishing()) {
                    if (communicator != null) {
                        communicator.onFavoriteCheckComplete(isFavorite, getTag());
                    }
                    if (tag.favoriteBtn instanceof AnimatedToggleButton) {
                        ((AnimatedToggleButton) tag.favoriteBtn).setChecked(isFavorite.booleanValue());
                    } else if (tag.favoriteBtn instanceof ToggleFloatingActionButton) {
                        ((ToggleFloatingActionButton) tag.favoriteBtn).setChecked(isFavorite.booleanValue());
                    }
                    if (isPhone) {
                        root.updateControlsState();
                    }
                    isArticleFavorite = isFavorite.booleanValue();
                }
            }

            @Override
            public void onError(String error) {
            }
        });
        this.favoriteCheckTask.execute(new String[]{contentUrl});
    }

    /**
     * Does nothing when the layout has no error curtain.
     */
    private void showErrorMessage(String message) {
        if (tag.errorCurtain == null) {
            return;
        }
        tag.errorCurtain.setText(message);
        tag.errorCurtain.setVisibility(View.VISIBLE);
    }

    @Override
    public final void onPause() {
        super.onPause();
        EventTimerLog.dumpTimers(contentUrl);
        if (adapter != null) {
            adapter.pauseAllInlineVideoContent();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        TextToSpeechController textToSpeechController = RainbowApplication.getInstance().getTextToSpeechController();
        String pageKey = this.pageKey;
        boolean notPreview = !isPreview;
        textToSpeechController.restorePlayerState();
        if (textToSpeechController.controlsView != null) {
            if (!textToSpeechController.enabled()) {
                textToSpeechController.controlsView.setVisibility(false, false);
                textToSpeechController.nextPageKey = null;
            } else if (textToSpeechController.contentUrl != null && textToSpeechController.contentUrl.isEmpty()
                    || pageKey != null && textToSpeechController.contentUrl != null
                    && pageKey.contains(textToSpeechController.contentUrl)) {
                textToSpeechController.nextPageKey = pageKey;
                textToSpeechController.controlsView.setVisibility(textToSpeechController.enabled() && notPreview,
                        textToSpeechController.enabled() && textToSpeechController.isPlaying);
                if (textToSpeechController.isPlaying) {
                    textToSpeechController.showPlayer(textToSpeechController.article != null
                            ? textToSpeechController.article.getTitle() : "");
                }
            }
        }
        // Rows are rebound only when the adapter holds video views; then the paywall state is
        // checked again.
        if (adapter != null) {
            if (!adapter.videoViews.isEmpty()) {
                adapter.notifyDataSetChanged();
            }
            adapter.isSingleNativeContent = isSingleNativeContent;
        }
        updatePaywallStatus();
        // When the upsell is open on return, the login state is read on the io scheduler and the
        // panel is reset to hidden on the main thread. After a mini paywall login, a logged-in
        // non-premium user is sent on to subscribe once; otherwise the texts are refreshed.
        if (tag.upsellLayout != null && tag.upsellLayout.getVisibility() == View.VISIBLE) {
            Observable<Boolean> loggedInObservable = Observable.fromCallable(new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    return PaywallService.getInstance().isWpUserLoggedIn();
                }
            }).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io());
            subscription.add(loggedInObservable.subscribe(new Subscriber<Boolean>() {
                @Override
                public void onCompleted() {
                }

                @Override
                public void onError(Throwable e) {
                }

                @Override
                public void onNext(Boolean isLoggedIn) {
                    float hiddenTranslationY = requireContext().getResources().getDimension(2131165540);
                    tag.upsellLayout.setVisibility(View.GONE);
                    tag.upsellLayout.setTranslationY(hiddenTranslationY);
                    // After a mini paywall click a logged-in non-premium user goes on to subscribe,
                    // once; otherwise the upsell texts are refreshed.
                    if (!Utils.IS_AMAZON_BUILD && !Utils.IS_SAMSUNG_BUILD && upsellOnClickListener.miniPaywallClicked
                            && isLoggedIn && !RainbowApplication.getInstance().getPaywallConnector().isPremiumUser()) {
                        upsellOnClickListener.miniPaywallClicked = false;
                        RainbowApplication.getInstance().getPaywallConnector().subscribe(getActivity());
                    } else {
                        setUpsellText(isLoggedIn);
                    }
                }
            }));
        }
    }

    @Override
    public void setQuality(int quality) {
        this.quality = quality;
        if (tag != null && tag.flowableListViewLayout != null) {
            tag.flowableListViewLayout.setQuality(quality);
        }
    }

    public final void pauseAllActiveContent() {
        if (adapter != null) {
            adapter.pauseAllActiveContent();
        }
    }
    protected long contentLmt;
    protected String contentUrl;
    protected String sectionId;

    /**
     * The stream emits true while audio plays; onViewCreated pauses inline content on each true
     * value.
     */
    public interface AudioStatusListener {
        Observable<Boolean> getAudioStateObservable();
    }

    public interface ScrollIdledListener {
        void onScrollIdled(RecycleDataViewGroup group, int firstVisiblePosition, int lastVisiblePosition);
    }

    /**
     * Interface that can be implemented with an Activity to listen for FavoriteCheck callbacks.
     */
    public interface ArticleFragmentToActivityCommunicator {
        void onFavoriteCheckComplete(boolean isFavorite, String str);
    }

    /**
     * In the background, fills a saved entry that exists but is empty and returns true; a finished
     * or collected activity gives false. After a success a BaseMainActivity is told that its data
     * changed, and the weak reference is cleared either way.
     */
    static final class UpdateSavedTask extends AsyncTask<Void, Void, Boolean> {
        private WeakReference<Activity> activityRef;
        private String contentUrl;
        private String sectionId;

        public UpdateSavedTask(Activity activity, String contentUrl, String sectionId) {
            this.activityRef = new WeakReference<>(activity);
            this.contentUrl = contentUrl;
            this.sectionId = sectionId;
        }

        @Override
        protected final Boolean doInBackground(Void... voids) {
            WeakReference<Activity> weakReference = activityRef;
            if (weakReference == null || weakReference.get() == null || activityRef.get().isFinishing()) {
                return Boolean.FALSE;
            }
            Log.d(TAG, "UpdateSavedTask doInBackground");
            if (!RainbowApplication.getInstance().getCacheManager().isSavedAndEmptyEntry(contentUrl)) {
                return Boolean.FALSE;
            }
            RainbowApplication.getInstance().getCacheManager().updateSavedEntry(contentUrl, sectionId, true);
            return Boolean.TRUE;
        }

        @Override
        protected final void onPostExecute(Boolean bool) {
            super.onPostExecute(bool);
            if (bool.booleanValue()) {
                WeakReference<Activity> weakReference = activityRef;
                if (weakReference == null || !(weakReference.get() instanceof BaseMainActivity) || activityRef.get().isFinishing()) {
                    return;
                }
                Log.d(TAG, "UpdateSavedTask onPostExecute");
                ((BaseMainActivity) activityRef.get()).notifyDataChange(false);
            }
            if (activityRef != null) {
                activityRef.clear();
                activityRef = null;
            }
        }
    }
    private boolean fragmentIsInPager;

    @Override
    public final void setUserVisibleHint(boolean isVisibleToUser) {
        if (getFragmentManager() != null) {
            super.setUserVisibleHint(isVisibleToUser);
            if (this.adapter != null && (!isVisibleToUser || isPreview)) {
                this.adapter.pauseAllInlineVideoContent();
            }
            if (isVisibleToUser) {
                TextToSpeechController ttsc = RainbowApplication.getInstance().getTextToSpeechController();
                NativeContent article = getArticle();
                ArticleContentAdapter adapter = this.adapter;
                boolean notPreview = !this.isPreview;
                boolean articleChanged = article != null && article.getContentUrl() != null && !article.getContentUrl().equals(ttsc.contentUrl);
                if (ttsc.controlsView != null) {
                    ttsc.controlsView.setVisibility(ttsc.enabled() && notPreview, ttsc.enabled() && !articleChanged);
                }
                if (articleChanged && !ttsc.isPlaying) {
                    ttsc.textToSpeechItems = null;
                    ttsc.adapter = adapter;
                    ttsc.article = article;
                }
            }
        }
    }

    @Override
    public final void onErrorResponse(VolleyError error) {
        if (getActivity() == null || getActivity().isFinishing()) {
            request = null;
            return;
        }
        if (tag.flowableListViewLayout != null) {
            tag.flowableListViewLayout.setVisibility(View.VISIBLE);
        }
        if (error instanceof NoConnectionError) {
            showErrorMessage(requireContext().getResources().getString(2131820863));
        } else {
            showErrorMessage(requireContext().getResources().getString(2131820631));
        }
        EventTimerLog.dumpTimers(contentUrl);
        String message = error.getMessage();
        RemoteLog.e(String.format(Locale.US,
                "activity=articleFragment, contentUrl=%s, message=\"error getting story\", exceptionMessage=\"%s\"",
                contentUrl, message != null ? message.replace("\"", "\\\"") : null), getActivity(),
                "article_render");
        Log.e(TAG, String.format(Locale.US, "Error getting story %s", contentUrl), error);
        request = null;
    }

    @Override
    public final void onResponse(NativeContent response) {
        if (adapter == null || getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        hasScrollHistory = false;
        if (response.getSectionColor() != null) {
            sectionColor = Utils.parseColor(response.getSectionColor(), requireContext().getResources().getColor(2131099789));
            adapter.sectionColor = sectionColor;
        }
        if (response.getFontColor() != null) {
            adapter.fontColor = Utils.parseColor(response.getFontColor(), requireContext().getResources().getColor(2131099788));
        }
        adapter.setArticle(response);
        // The page view is tracked only when a path to view is pending.
        if (Measurement.getPendingPathToView() != null) {
            Context applicationContext = getActivity().getApplicationContext();
            String contentUrl2 = response.getContentUrl();
            NativeContentStub nativeContentStub2 = nativeContentStub;
            Measurement.trackPageInView(applicationContext, response, contentUrl2, nativeContentStub2 == null ? null : nativeContentStub2.getSectionName());
        }
        if (tag.flowableListViewLayout != null) {
            tag.flowableListViewLayout.setVisibility(View.VISIBLE);
        }
        if (tag.errorCurtain != null) {
            tag.errorCurtain.setVisibility(View.GONE);
            request = null;
        }
        // The saved-entry task runs for every delivered article, and a pending share opens after
        // the article is bound, since share reads it from the adapter.
        new UpdateSavedTask(getActivity(), contentUrl, sectionId).execute(new Void[0]);
        if (shouldOpenShare) {
            onShareButtonClick(true);
            shouldOpenShare = false;
        }
    }

    /**
     * Positions are 0-based here; scroll tracking sends posInCarousel + 1, so the first card is
     * reported as 1.
     */
    public final void wasLaunchedFromCarousel(int posInCarousel) {
        isLaunchedFromCarousel = true;
        this.posInCarousel = posInCarousel;
    }

    @Override
    public final void onCardClicked(String url, int articleNo) {
        String uriString;
        Activity activity = getActivity();
        if (activity != null) {
            if (url == null) {
                uriString = "";
            } else {
                uriString = url;
            }
            Uri uri = Uri.parse(uriString);
            Class<?> cls = Utils.getMainActivityClass(activity);
            Intent intent = new Intent(activity, cls);
            intent.setAction("com.lorvalor.rainbow.action_open_article_from_carousel");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(uri);
            intent.putExtra("positionInCarousel", articleNo);
            activity.startActivity(intent);
        }
    }


    private List<CarouselViewItem> carouselArticles = new ArrayList<>();

    private boolean canPaywallArticle;
    private String pageKey;

    public CarouselRequestListener carouselRequestListener;

    /**
     * Only acts when the article has a source URL and the activity is alive. It swaps the URL's
     * fixed host prefix for the configured comments host, appends the configured parameters, and
     * opens the result in the external browser.
     */
    public final void launchCommentsChromeCustomTab() {
        NativeContent mNativeContent = getArticle();
        if (mNativeContent != null) {
            if (mNativeContent.getSourceUrl() != null) {
                Activity activity = getActivity();
                if (activity != null && !activity.isFinishing()) {
                    Measurement.trackComments(mNativeContent.getContentUrl(), mNativeContent, sectionId);
                    Config config = RainbowApplication.getInstance().getConfig();
                    Utils.openExternalBrowser(mNativeContent.getSourceUrl().replace("https://www.lorvalor.com", config.getCommentsUrlHost()) + config.getCommentsUrlParams(), getActivity());
                    getActivity().overridePendingTransition(2130772007, 2130772014);
                }
            }
        }
    }

    /**
     * Returns false when the activity does not provide articles; otherwise the request goes to the
     * activity and the listener gets the items later.
     */
    public final boolean getCarouselArticles(CarouselView.CarouselItemsFetchListener listener) {
        if (articleListInterface == null) {
            return false;
        }
        articleListInterface.getCarouselArticles(listener, nativeContentStub);
        return true;
    }

    private ScrollIdledListener scrollIdledListener;

    private final ArticleLayout.EventListener articleLayoutEventListener = new ArticleLayout.EventListener() {
        @Override
        public final boolean onFavoriteButtonClicked() {
            return false;
        }
    };

    private final AnimatedToggleButton.EventListener animatedToggleButtonEventListener = new AnimatedToggleButton.EventListener() {
        @Override
        public final boolean onButtonClicked(View view) {
            return false;
        }
    };

    public interface ShowPaywallFullScreen {
        void showPaywallDialog();
    }

    /**
     * Delivers only message code 10 and only while attached; every message, including those it
     * skips, is reported as handled.
     */
    final class ResponseHandlerCallback implements Handler.Callback {
        private ResponseHandlerCallback() {
        }

        @Override
        public final boolean handleMessage(Message message) {
            if (message.what != 10 || getActivity() == null) {
                return true;
            }
            onResponse((NativeContent) message.obj);
            return true;
        }
    }



    public final void onShareButtonClick() {
        onShareButtonClick(false);
    }

    public boolean isDeepLinkOriginated = false;

    /**
     * Stops when the activity shows a connectivity dialog instead. The source URL is preferred,
     * then the share URL; an article with neither logs an error and shows a toast instead of
     * sharing.
     */
    public final void onShareButtonClick(boolean isSharedWithAction) {
        String shareUrl;
        String title;
        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            if (!(activity instanceof BaseMainActivity) || !((BaseMainActivity) activity).showConnectivityDialogIfNeeded()) {
                NativeContent article = getArticle();
                String url = "<null article or advertisement>";
                String placeholder = "<null article or advertisement>";
                if (article == null) {
                    title = "<null article or advertisement>";
                    shareUrl = placeholder;
                } else {
                    title = article.getTitle();
                    shareUrl = article.getShareUrl();
                    url = article.getSourceUrl();
                }
                NativeContentStub stub = nativeContentStub;
                String sectionName = stub != null ? stub.getSectionName() : "";
                if (TextUtils.isEmpty(url)) {
                    url = shareUrl;
                }
                if (TextUtils.isEmpty(url)) {
                    RemoteLog.e("Unable to share article, missing url", getContext());
                    Toast.makeText(activity, "Unable to share article at this time.", Toast.LENGTH_SHORT).show();
                    return;
                }
                // A null title is sent as "<null title>"; the bright-mode flag is read from the
                // root's current mode.
                Utils.share(activity, url, title != null ? title : "<null title>", activity.getString(2131821027), article, root.getMode() == 1, isSharedWithAction, sectionId, sectionName != null ? sectionName : "");
            }
        }
    }

}
