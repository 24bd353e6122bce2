/*
 * Builds a navigation menu with a horizontal strip of section covers above a vertical article list
 * and keeps the two in step. setSections copies the sections, may prepend a reading-history
 * section, drop empty sections for paywalled users and append an empty-saved placeholder. It then
 * flattens them off the main thread into rows of separators, articles and loading messages.
 * Tapping a cover smooth-scrolls the list to that section's separator and, when scrolling stops,
 * selects the entry after it. Scrolling by hand realigns the covers. Adapters, holders and the
 * scroll listener share the sections, articles and currentArticle fields.
 */
package com.lorvalor.rainbow.views;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.lorvalor.android.paywall.PaywallService;
import com.lorvalor.network.AnimatedImageLoader;
import com.lorvalor.rainbow.R;
import com.lorvalor.rainbow.RainbowApplication;
import com.lorvalor.rainbow.activities.HistoryResultActivity;
import com.lorvalor.rainbow.model.AdContentStub;
import com.lorvalor.rainbow.model.HoroscopeContentStub;
import com.lorvalor.rainbow.model.NativeContentStub;
import com.lorvalor.rainbow.model.SectionLayout;
import com.lorvalor.rainbow.text.TextAppearanceFabric;
import com.lorvalor.rainbow.util.PrefUtils;
import com.lorvalor.rainbow.util.UIUtils;
import com.lorvalor.rainbow.util.Utils;
import com.lorvalor.rainbow.util.tracking.Events;
import com.lorvalor.rainbow.util.tracking.Measurement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.Callable;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class LeftMenuNewGen extends LinearLayout {

    /**
     * Read by CrossPlatformMessageCloseListener through the getter; it is told when the
     * cross-platform message is closed.
     */
    CrossPlatformAccessClickListener crossPlatformAccessClickListener;
    /**
     * Becomes null in init when the message view is already present in the inflated layout;
     * otherwise it still holds the stub.
     */
    public ViewStub crossplatformMessageStub;
    public View crossplatformMessage;
    public RelativeLayout daysToExpire;
    public TextView tvLogin;
    /**
     * Stays ORIENTATION_UNDEFINED until setDeviceConfigMode is called or updateCoversViewVisibilty
     * fills it from the current resources configuration.
     */
    private int mDeviceConfigMode = Configuration.ORIENTATION_UNDEFINED;
    /**
     * Together with the tablet and orientation checks, decides whether the covers strip is hidden;
     * changed only through setMessageShowing.
     */
    private boolean mShowingMenuMessage = false;
    private Button btnSubscribe;
    private TextView editionInfo;
    private TextView tvFreeTrial;
    /**
     * Holds the list-build subscription and each row's read-state subscription so all can be
     * cancelled when the view detaches.
     */
    private CompositeSubscription subscriptions = new CompositeSubscription();

    private RecyclerView coversView;
    private CustomScrollLinearLayoutManager coversLayoutManager;
    private RecyclerView articlesView;
    private CustomScrollLinearLayoutManager articlesLayoutManager;
    /**
     * Starts as an immutable empty list; setSections replaces it with a mutable copy that may
     * include the synthetic history and empty-saved sections.
     */
    public List<SectionLayout> sections = Collections.emptyList();
    /**
     * Null until the first background build in updateArticlesList delivers; the adapters and
     * scroll listener index it by adapter position, so its order is the row order.
     */
    private List<NativeContentStub> articles;
    /**
     * Index in articles of the separator a cover tap scrolled to, or -1 when no cover-driven
     * selection is pending; consumed when the list goes idle.
     */
    private int pendingArticleOnMainView = -1;
    /**
     * True while a cover tap drives the smooth scroll, so onScrolled does not realign the covers
     * mid-scroll.
     */
    private boolean articleListScrollingByCover;
    /**
     * Entry marked by the row indicator; rows compare against it with equals when binding.
     */
    private NativeContentStub currentArticle;

    private CoversRecyclerAdapter coversRecyclerAdapter;
    private ArticlesRecyclerAdapter articlesRecyclerAdapter;

    private OnSettingsClickListener onSettingsClickListener;
    private OnSubscribeClickListener onSubscribeClickListener;
    private OnLoginClickListener onLoginClickListener;
    private OnSearchClickListener onSearchClickListener;
    private OnDeleteSavedClickListener onDeleteSavedClickListener;
    private OnArticleItemClickedListener onArticleItemClickedListener;
    private OnRefreshClickListener onRefreshClickListener;
    private OnArticleSelectedListener onArticleSelectedListener;

    /**
     * Rebinds every row of both lists.
     */
    public final void refreshMenu() {
        articlesRecyclerAdapter.notifyDataSetChanged();
        coversRecyclerAdapter.notifyDataSetChanged();
    }

    public CrossPlatformAccessClickListener getCrossPlatformAccessClickListener() {
        return crossPlatformAccessClickListener;
    }

    public void setCrossPlatformAccessClickListener(CrossPlatformAccessClickListener listener) {
        crossPlatformAccessClickListener = listener;
    }

    public interface OnArticleItemClickedListener {
        void onArticleItemClicked(NativeContentStub article);
    }

    public interface OnSettingsClickListener {
        void onSettingsClicked();
    }


    public interface CrossPlatformAccessClickListener {
        void onMessageClosed();
    }

    public void setOnArticleItemClickedListener(OnArticleItemClickedListener onArticleItemClickedListener) {
        this.onArticleItemClickedListener = onArticleItemClickedListener;
    }

    public void setOnSettingsClickListener(OnSettingsClickListener onSettingsClickListener) {
        this.onSettingsClickListener = onSettingsClickListener;
    }


    public interface OnArticleSelectedListener {
        void onArticleSelected(NativeContentStub article);
    }

    public void setOnArticleSelectedListener(OnArticleSelectedListener onArticleSelectedListener) {
        this.onArticleSelectedListener = onArticleSelectedListener;
    }

    public interface OnDeleteSavedClickListener {
        void onDeleteSavedClicked();
    }

    public void setOnDeleteSavedClickListener(OnDeleteSavedClickListener onDeleteSavedClickListener) {
        this.onDeleteSavedClickListener = onDeleteSavedClickListener;
    }

    public interface OnSubscribeClickListener {
        void onSubscribeClicked();
    }

    public void setOnSubscribeClickListener(OnSubscribeClickListener onSubscribeClickListener) {
        this.onSubscribeClickListener = onSubscribeClickListener;
    }

    public interface OnRefreshClickListener {
        void onRefreshClicked();
    }

    public void setOnRefreshClickListener(OnRefreshClickListener onRefreshClickListener) {
        this.onRefreshClickListener = onRefreshClickListener;
    }

    public interface OnLoginClickListener {
        void onLoginClicked();
    }

    public void setOnLoginClickListener(OnLoginClickListener onLoginClickListener) {
        this.onLoginClickListener = onLoginClickListener;
    }

    public interface OnSearchClickListener {
        void onSearchClicked();
    }

    public void setOnSearchClickListener(OnSearchClickListener onSearchClickListener) {
        this.onSearchClickListener = onSearchClickListener;
    }

    /**
     * Returns without change when contentUrl is null, when sectionUrl is null for a URL not
     * starting with "ad", for the reading-history placeholder, or before the article rows are
     * built. Otherwise the first entry with the same content URL that also passes the section test
     * becomes current; its cover is aligned, rows rebind and the list jumps to it.
     */
    public final void setCurrentArticle(String contentUrl, String sectionUrl) {

        if (contentUrl == null || (sectionUrl == null && !contentUrl.startsWith("ad"))) {
            return;
        } else if ("readingHistoryDummyUrl".equals(contentUrl)) {
            return;
        } else if (articles==null){
        	return;
	  }
        for (NativeContentStub stub : articles) {
            if (contentUrl.equals(stub.getContentUrl())) {
                // && binds tighter than ||, so ad entries match on URL alone, while every other
                // entry also needs sectionUrl equal to its section id; this picks the right row
                // when one URL is listed under several sections.
                if (stub.isAdContent() || sectionUrl != null && sectionUrl.equals(stub.getSectionId())) {
                    currentArticle = stub;
                    SectionLayout cover = findCover(currentArticle);
                    if (cover != null) {
                        // indexOf yields a section index, which alignCoverAtPosition shifts to a
                        // cover position when history is present.
                        int coverPosition = sections.indexOf(cover);
                        alignCoverAtPosition(coverPosition);
                    }
                    articlesRecyclerAdapter.notifyDataSetChanged();
                    // scrollToPosition jumps without animation, unlike the smooth scroll a cover
                    // tap uses.
                    articlesView.scrollToPosition(articles.indexOf(stub));
                    break;
                }
            }
        }
    }

    /**
     * Lets the host set the orientation explicitly; covers visibility is recomputed at once.
     */
    public void setDeviceConfigMode(int deviceConfigMode) {
        mDeviceConfigMode = deviceConfigMode;
        updateCoversViewVisibilty();
    }

    /**
     * Every constructor calls this, so both RecyclerViews, their adapters and the label views
     * exist before setSections or any other public method touches them.
     */
    private void init() {
        inflate(getContext(), R.layout.left_menu_new_gen, this);

        coversView = (RecyclerView) findViewById(R.id.menuCoversHListView);
        coversView.setHasFixedSize(true);
        coversLayoutManager = new CustomScrollLinearLayoutManager(getContext());
        coversLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
        // Covers smooth-scroll so the target lands at the left edge; the article list uses TOP so
        // a section's separator lands at the top.
        coversLayoutManager.smoothScrollAnchor = CustomScrollLinearLayoutManager.SmoothScrollAnchor.LEFT;
        coversView.setLayoutManager(coversLayoutManager);
        coversRecyclerAdapter = new CoversRecyclerAdapter();
        coversView.setAdapter(coversRecyclerAdapter);


        articlesView = (RecyclerView) findViewById(R.id.menuArticlesListView);
        articlesView.setHasFixedSize(true);
        articlesView.addItemDecoration(new SimpleVerticalDividerItemDecoration(R.drawable.menu_article_entry_divider, getContext()), -1);
        articlesLayoutManager = new CustomScrollLinearLayoutManager(getContext());
        articlesLayoutManager.smoothScrollAnchor = CustomScrollLinearLayoutManager.SmoothScrollAnchor.TOP;

        articlesView.setLayoutManager(articlesLayoutManager);
        articlesRecyclerAdapter = new ArticlesRecyclerAdapter(getContext());
        articlesView.setAdapter(articlesRecyclerAdapter);
        // This listener couples the list to the covers strip and completes cover-driven
        // selections; see articlesScrollListener.
        articlesView.setOnScrollListener(articlesScrollListener);

        //Setting View Stubs for Cross-platform Pattern Access
        crossplatformMessageStub = (ViewStub) findViewById(R.id.cross_platform_access_stub);
        crossplatformMessage = findViewById(R.id.cross_platform_access);

        if (crossplatformMessage != null && crossplatformMessageStub != null) {
            // The middle is 'stubbed' out - we have already inflated it
            // and found our component views so we don't need the stub anymore.
            crossplatformMessageStub.setVisibility(View.GONE);
            crossplatformMessageStub = null;
        }

        editionInfo = (TextView)findViewById(R.id.left_menu_edition);
        // Needs editionInfo assigned on the line above; setSections calls it again to refresh the
        // label.
        updateEditionInfo();

        findViewById(R.id.settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onSettingsClickListener != null) {
                    onSettingsClickListener.onSettingsClicked();
                }
            }
        });

        findViewById(R.id.refresh_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onRefreshClickListener != null) {
                    onRefreshClickListener.onRefreshClicked();
                }
            }
        });

        daysToExpire = (RelativeLayout) findViewById(R.id.daystoexpire_layout);
        tvFreeTrial = (TextView) findViewById(R.id.tvFreetrial);


        tvLogin = (TextView) findViewById(R.id.tvLogin);
        String freeTrial = getResources().getString(R.string.login_account);
        Spannable freeTrialSelectable = new SpannableString(freeTrial);
        // Colours characters 3 to 8 (end index 9 is exclusive) of the login_account text; the
        // string must have at least 9 characters or setSpan throws.
        freeTrialSelectable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.app_crimson)), 3, 9, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvLogin.setText(freeTrialSelectable);


        btnSubscribe = (Button) findViewById(R.id.btn_subscribe);
        btnSubscribe.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onSubscribeClickListener != null) {
                    onSubscribeClickListener.onSubscribeClicked();
                }

                // The listener runs first; then two tracking calls report the paywall expiry
                // variance as a string with the "navigation bar" origin.
                long expDateVariance = RainbowApplication.getInstance().getPaywallConnector().expDateVariance();
                Measurement.trackCreatePayment(null, "1:00", String.valueOf(expDateVariance), "navigation bar");
                Measurement.trackAddToCart(null, "1:00", String.valueOf(expDateVariance), "navigation bar");

            }
        });
        // Login visibility is decided only here at construction; the click listener is attached
        // either way.
        if (PaywallService.getInstance().isWpUserLoggedIn()) {
            tvLogin.setVisibility(View.GONE);
        }
        tvLogin.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Login tracking fires only when a listener is installed, just before the listener
                // is invoked.
                if (onLoginClickListener != null) {
                    Measurement.trackLoginOrRegister(null, "1:00", String.valueOf(RainbowApplication.getInstance().getPaywallConnector().expDateVariance()), "navigation bar");

                    onLoginClickListener.onLoginClicked();
                }
            }
        });

        searchUI();
    }

    private void searchUI() {

        // As with login, the search tap is tracked only when a listener is installed.
        findViewById(R.id.left_menu_search_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onSearchClickListener != null) {
                    Measurement.trackSearchMenuIconClick();
                    onSearchClickListener.onSearchClicked();
                }
            }
        });
    }

    /**
     * Wraps the whole edition label, from index 0 to its length, in the editionInfoText appearance
     * span.
     */
    private void updateEditionInfo() {
        SpannableString editionLabel = new SpannableString(UIUtils.getEditionLabel());
        CharacterStyle titleSpan = TextAppearanceFabric.initWpTextAppearanceSpan(
                getContext(), R.style.editionInfoText);
        editionLabel.setSpan(titleSpan, 0, editionLabel.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        editionInfo.setText(editionLabel);
    }

    public LeftMenuNewGen(Context context) {
        super(context);
        init();
    }

    public LeftMenuNewGen(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LeftMenuNewGen(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void setMessageShowing(boolean messageShowing) {
        // Unchanged values return early, so repeated calls do not recompute covers visibility.
        if (messageShowing != this.mShowingMenuMessage) {
            this.mShowingMenuMessage = messageShowing;
            updateCoversViewVisibilty();
        }
    }

    /**
     * Covers are hidden only on a phone (isTablet false), in landscape, while the menu message is
     * showing; any other combination shows them. For example, a phone in portrait with the message
     * showing keeps them visible. The null check guards calls made before init has found the view.
     */
    private void updateCoversViewVisibilty() {
        if (coversView != null) {
            // The orientation is resolved from resources once and then kept, so later rotations
            // change it only through setDeviceConfigMode.
            if (mDeviceConfigMode == Configuration.ORIENTATION_UNDEFINED) {
                mDeviceConfigMode = getContext().getResources().getConfiguration().orientation;
            }
            if (getContext().getResources().getBoolean(R.bool.isTablet)
                    || !this.mShowingMenuMessage
                    || mDeviceConfigMode != Configuration.ORIENTATION_LANDSCAPE) {
                coversView.setVisibility(View.VISIBLE);
            } else {
                coversView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Linear scan returning the first section whose article list contains the entry by equals, or
     * null when none does.
     */
    private SectionLayout findCover(NativeContentStub currentArticle) {
        for (SectionLayout cover : sections) {
            if (cover.getArticles().contains(currentArticle)) {
                return cover;
            }
        }
        return null;
    }

    /**
     * Converts a section index to a cover position. With history at index 0 the covers start at
     * the next section, so indices shift down by one. For example, sections [history, news,
     * sports] show covers [news, sports]: section 2 becomes cover 1, and history (0) becomes -1,
     * clamped to cover 0. Without history the index is used as is.
     */
    private void alignCoverAtPosition(int coverPosition) {
        if (mHasAddedHistory) {
            coverPosition = coverPosition - 1;
            if (coverPosition < 0) {
                coversView.smoothScrollToPosition(0);
            } else {
                coversView.smoothScrollToPosition(coverPosition);
            }
        } else {
            coversView.smoothScrollToPosition(coverPosition);
        }
    }

    /**
     * True when setSections put the synthetic reading-history section at index 0; the covers
     * adapter then hides it and shifts positions by one.
     */
    public boolean mHasAddedHistory = false;
    public boolean mIsEmptyFavorites = false;

    final class CoversRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        final AnimatedImageLoader imageLoader = RainbowApplication.getInstance().animatedImageLoader;
        /**
         * Decoded cover bitmaps keyed by image URL, so rebinding a cover reuses the bitmap instead
         * of requesting it again.
         */
        final HashMap<String, Bitmap> coverBitmaps = new HashMap<>(12);

        private CoversRecyclerAdapter() {
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // View type 1 selects the comics layout and 2 the horoscopes layout, matching
            // getItemViewType; any other type uses the default cover layout.
            int layoutID = R.layout.menu_covers_item;

            //currently we have a hard coupling based on section Ids
            if (viewType == 1 ) {
                layoutID = R.layout.menu_covers_item_comics;
            } else if (viewType == 2 ) {
                layoutID = R.layout.menu_covers_item_horoscopes;
            }
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(layoutID, parent, false);
            return new CoverViewHolder(itemView);
        }


        @Override
        public int getItemCount() {
            if (sections == null) {
                return 0;
            }
            // With history added the strip shows one cover fewer than there are sections, since
            // mapPosition skips index 0.
            if (mHasAddedHistory) {
                return sections.size() - 1;
            }
            return sections.size();
        }

        @Override
        public int getItemViewType(int position) {

            // Section ids "comics" and "horoscopes" get their own view types so they inflate
            // distinct layouts.
            String sectionId = sections.get(mapPosition(position)).getId();

            if ("comics".equals(sectionId)) {
                return 1;
            } else if ("horoscopes".equals(sectionId)) {
                return 2;
            }

            return 0;
        }

        /**
         * Maps a cover position to a section index: with history, cover 0 is section 1.
         */
        final int mapPosition(int position) {
            return mHasAddedHistory ? position + 1 : position;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

            String sectionId;
            final CoverViewHolder coverHolder = (CoverViewHolder) holder;
            final SectionLayout currentSection = sections.get(mapPosition(position));
            String currentSectionName = currentSection.getName();
            final String sectionImageUrl;
            // Horoscopes use the topper URL of their first article when it is a
            // HoroscopeContentStub; comics use the lead story's section image when there is a lead
            // story; other sections use their own section image URL.
            if (currentSection != null) {
                sectionId = currentSection.getId();
                if ("horoscopes".equals(sectionId) && !currentSection.getArticles().isEmpty()) {
                    if (currentSection.getArticles().get(0) instanceof HoroscopeContentStub) {
                        HoroscopeContentStub article = (HoroscopeContentStub) currentSection.getArticles().get(0);
                        sectionImageUrl = article.getTopperUrl();
                    } else {
                        sectionImageUrl = null;
                    }
                } else {
                    if ("comics".equals(sectionId) && currentSection.getLeadStory() != null) {
                        sectionImageUrl = currentSection.getLeadStory().getSectionImageUrl();
                    } else {
                        sectionImageUrl = currentSection.getSectionImageUrl();
                    }
                }
            } else {
                sectionImageUrl = null;
            }
            boolean isSaved = getResources().getString(R.string.saved).equalsIgnoreCase(currentSectionName);
            // Clearing the tag and image first keeps a recycled holder from showing the previous
            // section's cover while this one loads.
            coverHolder.imageView.setTag(null);
            coverHolder.imageView.setImageDrawable(null);

            // The Saved section, matched by name ignoring case, shows a fixed drawable: the empty
            // variant when its only entry is the "savedemptyurl" placeholder, otherwise the full
            // variant.
            if (isSaved){
                List<NativeContentStub> articles = currentSection.getArticles();
                boolean favoritesEmpty = false;
                if (articles.size() == 1){
                    favoritesEmpty = articles.get(0).getContentUrl().trim().equals("savedemptyurl");
                }
                int drawableResourceId = favoritesEmpty ? R.drawable.menu_menu_saved_empty : R.drawable.menu_menu_saved_full;
                coverHolder.imageView.setImageDrawable(getResources().getDrawable(drawableResourceId));
            } else if (sectionImageUrl != null) {
                // The tag records the URL this holder now expects; the load callback compares
                // against it.
                coverHolder.imageView.setTag(sectionImageUrl);
                Bitmap bitmap = coverBitmaps.get(sectionImageUrl);
                if (bitmap != null) {
                    coverHolder.imageView.setImageBitmap(bitmap);
                } else {
                    // The requested size is the item's layout-param size minus padding; for
                    // example, a 200x300 item with 10 padding on each side requests 180x280.
                    int reqHeight = coverHolder.itemView.getLayoutParams().height -
                            coverHolder.itemView.getPaddingTop() - coverHolder.itemView.getPaddingBottom();
                    int reqWidth = coverHolder.itemView.getLayoutParams().width -
                            coverHolder.itemView.getPaddingLeft() - coverHolder.itemView.getPaddingRight();

                    imageLoader.get(sectionImageUrl, new AnimatedImageLoader.AnimatedImageListener() {

                        @Override
                        public void onResponse(AnimatedImageLoader.AnimatedImageContainer response, boolean isImmediate) {
                            // The holder may have been rebound to another URL by the time the
                            // image arrives, so only a response whose request URL still matches
                            // the tag is shown and cached; non-Bitmap data is ignored.
                            if (response.mRequestUrl.equals(coverHolder.imageView.getTag()) && response.data instanceof Bitmap) {
                                Bitmap bitmap = (Bitmap) response.data;
                                coverHolder.imageView.setImageBitmap(bitmap);
                                coverBitmaps.put(sectionImageUrl, bitmap);
                            }
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // A failed load leaves the cover image empty.
                        }
                    }, reqWidth, reqHeight, 1);
                }
            }

            // Cover layouts without a title view skip the label; a friendly name is styled with
            // editionInfoText, otherwise the raw section name is shown plain.
            if (coverHolder.textView != null) {
                String frienlySectionName = RainbowApplication.getFriendlySectionName(currentSection.getName());
                if (frienlySectionName != null) {
                    SpannableString sectionName = SpannableString.valueOf(frienlySectionName);

                    CharacterStyle titleSpan = TextAppearanceFabric.initWpTextAppearanceSpan(
                            LeftMenuNewGen.this.getContext(), R.style.editionInfoText);
                    sectionName.setSpan(titleSpan, 0, sectionName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    coverHolder.textView.setText(sectionName);
                } else {
                    coverHolder.textView.setText(currentSection.getName());
                }
            }
            // On tap, finds the first separator whose parent section has the same name and
            // smooth-scrolls there, defaulting to row 0 when none matches or rows are not built.
            // Setting pendingArticleOnMainView and articleListScrollingByCover first lets the idle
            // callback select the entry after that separator and keeps onScrolled from moving the
            // covers meanwhile.
            coverHolder.itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    SectionLayout section = sections.get(mapPosition(position));

                    int sectionIndex = 0;
                    List<NativeContentStub> tempList = articles;
                    if (tempList != null) {
                        for (NativeContentStub noContent : tempList) {
                            if (noContent instanceof ArticleSeparator && ((ArticleSeparator) noContent).parent.getName().equals(section.getName())) {
                                sectionIndex = articles.indexOf(noContent);
                                break;
                            }
                        }
                    }

                    pendingArticleOnMainView = sectionIndex;
                    articleListScrollingByCover = true;
                    articlesView.smoothScrollToPosition(sectionIndex);
                }
            });
            if (coverHolder.overlay != null) {
                // Overlay visibility follows getComicsIC().showOverlay() at bind time.
                coverHolder.overlay.setVisibility(!RainbowApplication.getInstance().getComicsIC().showOverlay() ? View.GONE : View.VISIBLE);
            }
        }
    }

    /**
     * Row shown in place of articles for a section that has none.
     */
    final class ViewHolderNoContent extends ArticlesVH {
        final TextView msg;
        private final String sectionIsLoadingMsgTemplate;


        public ViewHolderNoContent(View itemView, String sectionIsLoadingMsgTemplate) {
            super(itemView);
            this.sectionIsLoadingMsgTemplate = sectionIsLoadingMsgTemplate;
            msg = (TextView) itemView;
        }

        @Override
        public void bind(int position) {
            // getItemViewType gives this holder only NoContentMsg rows, so the cast holds; the
            // template is filled with the capitalised section title.
            NoContentMsg noContentMsg = (NoContentMsg) articles.get(position);
            msg.setText(String.format(sectionIsLoadingMsgTemplate, Utils.capitalize(noContentMsg.sectionTitle)));
        }
    }

    class ViewHolderArticleItem extends ArticlesVH {

        final View indicator;
        final TextView headline;
        final ImageButton deleteIcon;
        /**
         * Last read-state subscription of this holder, kept so a rebind can drop it.
         */
        private Subscription readSubscription;

        public ViewHolderArticleItem(View itemView) {
            super(itemView);
            indicator = itemView.findViewById(R.id.menu_article_indicator);
            headline = (TextView) itemView.findViewById(R.id.menu_article_headline);
            deleteIcon = (ImageButton) itemView.findViewById(R.id.delete_icon);
        }

        @Override
        public void bind(final int position) {
            final NativeContentStub currentArticle = articles.get(position);
            final Context context = itemView.getContext();

            final String sectionId = currentArticle.getSectionId();

            // The indicator marks the current entry except the empty-saved placeholder; INVISIBLE
            // keeps its space so headlines stay aligned.
            if (LeftMenuNewGen.this.currentArticle != null
                    && LeftMenuNewGen.this.currentArticle.equals(currentArticle)
                    && !"savedemptyurl".equalsIgnoreCase(LeftMenuNewGen.this.currentArticle.getContentUrl())) {
                indicator.setVisibility(View.VISIBLE);
            } else {
                indicator.setVisibility(View.INVISIBLE);
            }

            // Native and comics entries get a styled headline, falling back to menu_no_title when
            // the title is null.
            if (currentArticle.isNativeContent() || currentArticle.isComicsContent()) {

                String title = currentArticle.getTitle();
                if (title == null) {
                    title = context.getString(R.string.menu_no_title);
                }
                SpannableString headlineText = new SpannableString(title);

                CharacterStyle titleSpan = TextAppearanceFabric.initWpTextAppearanceSpan(
                        LeftMenuNewGen.this.getContext(), R.style.articleHeadlineLarge);
                headlineText.setSpan(titleSpan, 0, headlineText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                // The empty-saved placeholder hides the delete button, puts the ico_menu_saved
                // image over the six characters that start at the length of the string resource
                // with that raw id, and italicises the whole headline.
                if ("savedemptyurl".equals(currentArticle.getContentUrl())) {
                    deleteIcon.setVisibility(View.GONE);

                    ImageSpan is = new ImageSpan(context, R.drawable.ico_menu_saved);
                    int emptySaved = context.getResources().getString(2131820713).length();
                    headlineText.setSpan(is, emptySaved, emptySaved + 6, 0);
                    headlineText.setSpan(new StyleSpan(Typeface.ITALIC), 0, headlineText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    // Entries whose section id equals the saved string, ignoring case, get a
                    // delete button tagged with their content URL. A tap updates the saved entry
                    // through the cache manager and notifies onDeleteSavedClickListener only when
                    // that update returns true.
                    if (currentArticle.getSectionId() != null && currentArticle.getSectionId().equalsIgnoreCase(getResources().getString(R.string.saved))){
                        deleteIcon.setVisibility(View.VISIBLE);
                        deleteIcon.setTag(currentArticle.getContentUrl());
                        deleteIcon.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                String contentUrl = (String) view.getTag();
                                if (RainbowApplication.getInstance().getCacheManager().updateSavedEntry(contentUrl, sectionId, false)){
                                    onDeleteSavedClickListener.onDeleteSavedClicked();
                                }

                            }
                        });
                    }else{
                        deleteIcon.setVisibility(View.GONE);
                    }

                }
                headline.setText(headlineText);

            } else if (currentArticle.isAdContent() && (currentArticle instanceof AdContentStub)) {
                AdContentStub adStub = (AdContentStub) currentArticle;
                SpannableStringBuilder adLabel = adStub.isBrandConnect() ?
                        new SpannableStringBuilder("Sponsored Content") : new SpannableStringBuilder("Advertisement");
                adLabel.setSpan(new StyleSpan(Typeface.BOLD), 0, adLabel.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                adLabel.setSpan(new RelativeSizeSpan(0.85f), 0, adLabel.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                adLabel.append("\n");
                if (adStub.getHeadLine() != null) {
                    adLabel.append(adStub.getHeadLine());
                }
                headline.setText(adLabel);
                deleteIcon.setVisibility(View.INVISIBLE);
            }

            // Read state is computed on the io scheduler and applied on the main thread as the
            // headline colour.
            Observable<Boolean> isReadObservable = currentArticle.isRead()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread());

            // Removing the previous subscription from the composite also unsubscribes it, so a
            // late result for the article this holder showed before cannot recolour the new one.
            if (readSubscription != null) {
                subscriptions.remove(readSubscription);
            }
            readSubscription = isReadObservable.subscribe(new Subscriber<Boolean>() {
                @Override
                public void onCompleted() {

                }

                @Override
                public void onError(Throwable e) {

                }

                @Override
                public void onNext(Boolean isRead) {
                    headline.setTextColor(getResources().getColor(isRead ? R.color.menu_article_headline_read : R.color.menu_article_headline_un_read));
                }
            });
            // Kept in the shared composite so onDetachedFromWindow cancels it.
            subscriptions.add(readSubscription);

            // A tap on the reading-history placeholder opens HistoryResultActivity; any other
            // entry becomes current, aligns its cover, rebinds all rows and is passed to
            // onArticleItemClickedListener.
            itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    LeftMenuNewGen.this.currentArticle = articles.get(position);
                    if("readingHistoryDummyUrl".equals(LeftMenuNewGen.this.currentArticle.getContentUrl())){
                        startHistoryActivity(getContext());
                    }
                    else {
                        SectionLayout cover = findCover(LeftMenuNewGen.this.currentArticle);
                        if (cover != null) {
                            int coverPosition = sections.indexOf(cover);
                            alignCoverAtPosition(coverPosition);
                        }
                        articlesRecyclerAdapter.notifyDataSetChanged();
                        if (onArticleItemClickedListener != null) {
                            onArticleItemClickedListener.onArticleItemClicked(LeftMenuNewGen.this.currentArticle);
                        }
                    }
                }
            });
        }

        public void startHistoryActivity(Context context) {
            // The tap is tracked before the activity starts from the given context.
            Measurement.trackTapLeftMenuReading(context);
            context.startActivity(new Intent(context, HistoryResultActivity.class));
        }
    }

    final class ViewHolderHoroscopes extends ViewHolderArticleItem {

        public ViewHolderHoroscopes(View itemView) {
            super(itemView);
        }

        @Override
        public void bind(final int position) {
            // The horoscope row shows the active zodiac's fortune text instead of the article
            // title, never shows the indicator or delete button, and skips read-state styling.
            indicator.setVisibility(View.INVISIBLE);
            deleteIcon.setVisibility(View.GONE);
            String[] fortunes = getContext().getResources().getStringArray(R.array.center_zodiac_values);
            int activeZodiac = PrefUtils.getActiveZodiac(getContext());
            // Clamps the stored zodiac into the array range; with 12 values, a stored 15 becomes
            // 11 and -1 becomes 0.
            activeZodiac = Math.max(0, Math.min(fortunes.length - 1, activeZodiac));
            headline.setText(fortunes[activeZodiac]);
            // Same as an article row tap, without the reading-history case.
            itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    currentArticle = articles.get(position);

                    SectionLayout cover = findCover(currentArticle);
                    if (cover != null) {
                        int coverPosition = sections.indexOf(cover);
                        alignCoverAtPosition(coverPosition);
                    }
                    articlesRecyclerAdapter.notifyDataSetChanged();
                    if (onArticleItemClickedListener != null) {
                        onArticleItemClickedListener.onArticleItemClicked(currentArticle);
                    }
                }
            });
        }
    }

    /**
     * Maps each row to a view type and delegates binding to ArticlesVH.bind.
     */
    final class ArticlesRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final String sectionIsLoadingMsgTemplate;

        private ArticlesRecyclerAdapter(Context context) {
            // Read once here so each loading row formats it without another resource lookup.
            sectionIsLoadingMsgTemplate = context.getString(R.string.section_is_loading_message_template);
        }

        @Override
        public int getItemViewType(int position) {
            // Order of checks: separator 0, loading message 2, horoscope 3, anything else 1;
            // onCreateViewHolder must use the same numbers.
            NativeContentStub entry = articles.get(position);
            if (entry instanceof ArticleSeparator) {
                return 0;
            } else if (entry instanceof NoContentMsg) {
                return 2;
            } else if (entry instanceof HoroscopeContentStub) {
                return 3;
            }
            return 1;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
            if (type == 0) {
                View itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.menu_articles_separator, parent, false);
                return new ViewHolderSeparator(itemView);
            } else if (type == 1) {
                View itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.menu_article_entry, parent, false);
                return new ViewHolderArticleItem(itemView);
            } else if (type == 2) {
                View itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.menu_articles_msg, parent, false);
                return new ViewHolderNoContent(itemView, sectionIsLoadingMsgTemplate);
            } else if (type == 3) {
                View itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.menu_article_entry, parent, false);
                return new ViewHolderHoroscopes(itemView);
            }
            return null;
        }

        @Override
        public int getItemCount() {
            // Zero rows until the first build delivers.
            if (articles == null) {
                return 0;
            }
            return articles.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Every holder created above extends ArticlesVH, so the cast holds.
            ArticlesVH vh = (ArticlesVH) holder;
            vh.bind(position);
        }
    }

    final class ViewHolderSeparator extends ArticlesVH {
        final TextView title;
        final TextView subTitle;

        public ViewHolderSeparator(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.menu_article_separator_text);
            subTitle = (TextView) itemView.findViewById(R.id.menu_article_subtitle_text);
        }

        @Override
        public void bind(int position) {
            ArticleSeparator separatorContentStub = (ArticleSeparator) articles.get(position);

            // A separator whose friendly name lookup gave null falls back to the fixed "Reading
            // History" label.
            if (separatorContentStub.separatorText != null) {
                SpannableString sectionName = SpannableString.valueOf(separatorContentStub.separatorText);

                CharacterStyle titleSpan = TextAppearanceFabric.initWpTextAppearanceSpan(
                        LeftMenuNewGen.this.getContext(), R.style.editionInfoText);
                sectionName.setSpan(titleSpan, 0, sectionName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                title.setText(sectionName);
            } else {
                title.setText("Reading History");
            }

            // The subtitle is shown only for sections that isSponsoredSection marked when the rows
            // were built.
            if (separatorContentStub.isSponsored) {
                subTitle.setVisibility(View.VISIBLE);
            } else {
                subTitle.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Common base so the articles adapter binds every row type through one call.
     */
    abstract static class ArticlesVH extends RecyclerView.ViewHolder {

        public ArticlesVH(View itemView) {
            super(itemView);
        }

        abstract public void bind(int position);
    }

    final static class CoverViewHolder extends RecyclerView.ViewHolder {

        final ImageView imageView;
        final View overlay;
        final TextView textView;

        /**
         * Any of the three views is null when the inflated cover layout lacks it; the adapter
         * checks textView and overlay before use.
         */
        public CoverViewHolder(View itemView) {
            super(itemView);
            imageView = (ImageView) itemView.findViewById(R.id.section_image);
            textView = (TextView) itemView.findViewById(R.id.section_title);
            overlay = itemView.findViewById(R.id.overlay);
        }

    }

    /**
     * Header row placed before each section's rows; parent links back to the section so cover taps
     * and scrolling can map between rows and covers.
     */
    static final class ArticleSeparator extends NativeContentStub {

        String separatorText;
        boolean isSponsored;
        public SectionLayout parent;

        private ArticleSeparator() {
        }

        /**
         * Two separators are equal only when the base fields match and they share the same parent
         * section and text; hashCode combines the same fields with the usual 31 multiplier.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            if (!super.equals(o)) {
                return false;
            }

            ArticleSeparator that = (ArticleSeparator) o;

            return parent.equals(that.parent) && separatorText.equals(that.separatorText);

        }

        @Override
        public int hashCode() {
            int result = super.hashCode();
            result = 31 * result + separatorText.hashCode();
            result = 31 * result + parent.hashCode();
            return result;
        }
    }

    /**
     * Placeholder row carrying the title used in the loading message.
     */
    final static class NoContentMsg extends NativeContentStub {
        public final String sectionTitle;

        public NoContentMsg(String sectionTitle) {
            this.sectionTitle = sectionTitle;
        }
    }

    /**
     * Flattens sections into rows: a separator per section, then a NoContentMsg when the section
     * has no articles, only the first article for "horoscopes", or all articles otherwise. For
     * example, [news with a1, a2; sports empty] gives [sep(news), a1, a2, sep(sports),
     * NoContentMsg]. Runs on the io scheduler.
     */
    private List<NativeContentStub> createArticlesList() {
        List<NativeContentStub> tempList = new ArrayList<>();

        for (SectionLayout sectionTitle : sections) {
            ArticleSeparator articleSeparator = new ArticleSeparator();

            articleSeparator.separatorText = RainbowApplication.getFriendlySectionName(sectionTitle.getName());
            articleSeparator.isSponsored = RainbowApplication.getInstance().isSponsoredSection(sectionTitle.getId());
            articleSeparator.parent = sectionTitle;
            tempList.add(articleSeparator);
            List<NativeContentStub> articles = sectionTitle.getArticles();
            if (articles == null || articles.isEmpty()) {
                tempList.add(new NoContentMsg(articleSeparator.separatorText));
            } else {
                // Horoscopes show only a single entry in the menu
                if ("horoscopes".equals(sectionTitle.getId())) {
                    tempList.add(sectionTitle.getArticles().get(0));
                } else {
                    tempList.addAll(articles);
                }
            }
        }
        return tempList;

    }

    /**
     * Copies the input so the inserts and removals below leave the caller's list untouched; null
     * becomes an empty list.
     */
    public final void setSections(List<SectionLayout> sections, boolean isEmptyFavorites) {
        if (sections == null) {
            this.sections = new ArrayList<>();
        } else {
            this.sections = new ArrayList<>(sections);
        }
        mHasAddedHistory = false;
        // When history items exist, a history section with one placeholder entry
        // ("readingHistoryDummyUrl") goes to index 0 and mHasAddedHistory is set, which the covers
        // adapter and alignCoverAtPosition rely on to skip it.
        if (PrefUtils.hasHistoryItems(RainbowApplication.getInstance().getCacheManager()._context)) {

            mHasAddedHistory = true;

            SectionLayout history = new SectionLayout();
            history.setName(getResources().getString(2131821003));

            List<NativeContentStub> historyList = new ArrayList<>();

            NativeContentStub historyContent = new NativeContentStub();
            historyContent.setContentUrl("readingHistoryDummyUrl");
            historyContent.setTitle(getResources().getString(R.string.saved_for_later));

            historyList.add(historyContent);
            history.setArticles(historyList);

            this.sections.add(0,history);

        }

        mIsEmptyFavorites = isEmptyFavorites;
        // For users past the free trial and paywalled, sections with null or empty article lists
        // are removed through the iterator, which avoids ConcurrentModificationException; the
        // history section has one entry, so it stays.
        if(RainbowApplication.getInstance().getPaywallConnector().passedFreeTrialNPaywalled()){
            ListIterator<SectionLayout> sectionIterator = this.sections.listIterator();
            while(sectionIterator.hasNext()){
                SectionLayout section = sectionIterator.next();
                if(section.getArticles() == null || section.getArticles().isEmpty()){
                    sectionIterator.remove();
                }
            }
        }

        // The empty-saved section is appended last with one entry whose content URL
        // "savedemptyurl" is what the cover and row binders test for.
        if(isEmptyFavorites) {
            SectionLayout emptyFavorites = new SectionLayout();
            emptyFavorites.setName(getResources().getString(R.string.saved));

            NativeContentStub favoritesContent = new NativeContentStub();
            favoritesContent.setContentUrl("savedemptyurl");
            favoritesContent.setTitle(getResources().getString(R.string.menu_saved_empty));
            List<NativeContentStub> favoritesList = new ArrayList<>();
            favoritesList.add(favoritesContent);
            emptyFavorites.setArticles(favoritesList);
            this.sections.add(emptyFavorites);
        }

        // Covers rebind now, while article rows update only when the background build delivers, so
        // the two can briefly disagree.
        coversRecyclerAdapter.notifyDataSetChanged();
        updateArticlesList();
        updateEditionInfo();
    }

    private void updateArticlesList() {
        // createArticlesList runs on io; its result arrives on the main thread, where articles is
        // replaced and rows rebind.
        Observable<List<NativeContentStub>> contentStubs = Observable.fromCallable(new Callable<List<NativeContentStub>>() {
            @Override
            public List<NativeContentStub> call() throws Exception {
                return createArticlesList();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
        Subscription updateListSubscription = contentStubs.subscribe(new Subscriber<List<NativeContentStub>>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onNext(List<NativeContentStub> nativeContentStubs) {
                // Index 1 is the first row after the first separator, so a fresh list selects the
                // first section's first entry; a list with one row or none clears the selection.
                if(nativeContentStubs.size()>1){
                    currentArticle =(nativeContentStubs.get(1));
                }else{
                    currentArticle = null;
                }
                articles = nativeContentStubs;
                articlesRecyclerAdapter.notifyDataSetChanged();
            }
        });
        // Added so that detaching cancels a build still in progress.
        subscriptions.add(updateListSubscription);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // clear unsubscribes every held subscription but keeps the composite usable, so a
        // reattached view can add new ones.
        subscriptions.clear();
    }

    private RecyclerView.OnScrollListener articlesScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            // All work here happens only when a scroll comes to rest.
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                if (articleListScrollingByCover) {
                    articleListScrollingByCover = false;
                }
                // At the top of the list the covers return to the first; at the bottom, to the
                // last; in between they keep the position onScrolled set.
                RecyclerView.LayoutManager lm = coversView.getLayoutManager();
                int itemCount = lm.getItemCount();
                if (itemCount > 0) {
                    if (!recyclerView.canScrollVertically(-1)) {
                        coversView.smoothScrollToPosition(0);
                    } else if (!recyclerView.canScrollVertically(1)) {
                        coversView.smoothScrollToPosition(itemCount - 1);
                    }
                }

                // Completes a cover tap: the row after the separator becomes current and rows
                // rebind. When a selection listener is installed it is told, and a menu-cover
                // event is tracked with the section id, empty when the id is null. The pending
                // index is reset even when that row is out of range.
                if (pendingArticleOnMainView != -1) {
                    int nextArticlePosition = pendingArticleOnMainView + 1;
                    if (nextArticlePosition >= 0 && nextArticlePosition < articles.size() ) {
                        NativeContentStub nextArticle = articles.get(nextArticlePosition);
                        if (nextArticle != null) {
                            currentArticle = nextArticle;
                            articlesRecyclerAdapter.notifyDataSetChanged();
                            if (onArticleSelectedListener != null) {
                                onArticleSelectedListener.onArticleSelected(currentArticle);
                                String tempSectionId = currentArticle.getSectionId();
                                String sectionName = "menu-cover-" + (tempSectionId == null ? "" : tempSectionId);
                                String secondaryName = currentArticle.isAdContent() ? "advertisement" : "article";
                                String eventName = "menu-left";
                                Measurement.trackAction(getContext(), Events.EVENT_MENU, eventName, "menu-cover", tempSectionId, null, secondaryName, sectionName, currentArticle);
                            }
                        }
                    }
                    pendingArticleOnMainView = -1;
                }
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // Cover-driven scrolls skip this; otherwise the covers would chase every separator
            // passed on the way.
            if (articleListScrollingByCover) {
                return;
            }
            // When the first fully visible row is a separator, the covers scroll to its section;
            // other rows leave them unchanged, and -1 means no row is fully visible.
            int topVisiblePosition = articlesLayoutManager
                    .findFirstCompletelyVisibleItemPosition();
            if (topVisiblePosition != -1) {
                NativeContentStub article = articles.get(topVisiblePosition);
                if (article instanceof ArticleSeparator) {
                    ArticleSeparator separatorArticleStub = (ArticleSeparator) article;
                    int coverPosition = sections.indexOf(separatorArticleStub.parent);
                    alignCoverAtPosition(coverPosition);
                }
            }

        }
    };

}
