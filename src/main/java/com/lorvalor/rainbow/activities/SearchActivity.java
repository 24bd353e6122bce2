/*
 * Runs a paged text search and shows the results in a list, with one extra status row for a
 * spinner, an error or an empty-result message. A search starts from the search button, from the
 * keyboard's search action, or from the "searchString" intent extra at creation. Each request asks
 * for 40 items from an offset, and each response is appended to the adapter. When scrolling stops
 * with the last row visible, the next page is requested from the current item count. The
 * searchInProgress flag allows only one request at a time. It is set when a request is queued and
 * cleared by the response, the error callback or a new search. Tapping a result looks up its
 * lowercased content type in a static table of intent builders and falls back to a browser intent
 * for its URL.
 */
package com.lorvalor.rainbow.activities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.evrerel.util.ReachabilityUtil;
import com.evrerel.util.Util;
import com.lorvalor.network.views.NetworkAnimatedImageView;
import com.lorvalor.rainbow.R;
import com.lorvalor.rainbow.RainbowApplication;
import com.lorvalor.rainbow.model.SearchResult;
import com.lorvalor.rainbow.model.SearchResultItem;
import com.lorvalor.rainbow.network.SearchResultsRequest;
import com.lorvalor.rainbow.text.WpTextAppearanceSpan;
import com.lorvalor.rainbow.util.Utils;
import com.lorvalor.rainbow.util.tracking.Events;
import com.lorvalor.rainbow.util.tracking.Measurement;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * The activity is its own scroll listener, editor-action listener and Volley success and error
 * listener, so every search callback reads and writes the same instance fields.
 */
public class SearchActivity extends BaseActivity
        implements AbsListView.OnScrollListener, TextView.OnEditorActionListener, Response.ErrorListener, Response.Listener<SearchResult> {

    private static final String TAG = SearchActivity.class.getSimpleName();
    /**
     * Display pattern for the byline date; getResultItem uppercases its output.
     */
    private static final SimpleDateFormat DisplayTimeFormat = new SimpleDateFormat("MMM d, yyyy");
    /**
     * Pattern for the timestamps the results carry, with a literal T separator and a trailing
     * literal Z.
     */
    private static final SimpleDateFormat originalDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

    private ListView resultsListView;
    private ImageView homeUp;
    /**
     * True from queueing a request until its response or error arrives; the paging overload of
     * performSearch refuses to start while it is set.
     */
    private boolean searchInProgress = false;
    private SearchAdapter resultsAdapter;
    /**
     * The last queued request, kept so that a new search can cancel it.
     */
    private Request searchRequest;
    /**
     * Page size for every request: the first page asks for 40 items from offset 0, and the next
     * asks for 40 from offset 40.
     */
    private final int _step = 40;
    /**
     * Recomputed on every onScroll call; true while the last row of the list is on screen.
     */
    private boolean overScroll;
    private boolean showNetworkNotification;
    private View viewPersistentPlayerSpace;
    /**
     * The term used for paging; a new non-empty search replaces it.
     */
    private String searchString;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131492908);

        // May be null; the auto-search below only runs when it has non-blank text.
        searchString = getIntent().getStringExtra("searchString");

        // Blank footer whose minimum height addPersistentPlayerSpaceAtBottom sets, so the last
        // rows can scroll clear of the player frame.
        viewPersistentPlayerSpace = new View(this);

        resultsListView = (ListView) findViewById(R.id.search_results);
        homeUp = (ImageView) findViewById(R.id.home_up);

        final EditText searchText = (EditText) findViewById(R.id.search_input);
        searchText.setOnEditorActionListener(this);
        resultsAdapter = new SearchAdapter(getLayoutInflater());

        final ImageButton button = (ImageButton) findViewById(R.id.search_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While a page is loading the button does nothing. The keyboard search action has
                // no such check, and it cancels and restarts the search.
                if (!searchInProgress) {
                    final String searchTerm = searchText.getText().toString().trim();
                    performSearch(searchTerm);
                }
            }
        });

        persistentPlayerFrame = (FrameLayout) findViewById(R.id.persistent_player_frame);

        // Added before setAdapter, which older ListView versions require. Because of the footer,
        // the list wraps this adapter, and onItemClick reads items through that wrapper.
        resultsListView.addFooterView(viewPersistentPlayerSpace);

        resultsListView.setAdapter(resultsAdapter);

        resultsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The adapter's status row and the spacer footer yield null here, so the
                // instanceof check ignores taps on them.
                Object item = adapterView.getAdapter().getItem(position);
                if (item instanceof SearchResultItem) {
                    String url;
                    SearchResultItem searchResultItem = (SearchResultItem) item;
                    String contentType;
                    // A null content type becomes an empty key, which has no handler, so such
                    // items go straight to the browser fallback.
                    if (searchResultItem.getContentType() == null) {
                        contentType = "";
                    } else {
                        contentType = searchResultItem.getContentType().toLowerCase();
                    }

                    // A handler can itself return null when the item has no URL.
                    Intent intent = (ContentTypeHandlers.containsKey(contentType))
                            ? ContentTypeHandlers.get(contentType).run(searchResultItem, SearchActivity.this)
                            : null;

                    // When no handler applies, the item's URL opens in a browser intent; with no
                    // URL either, the tap does nothing.
                    if (intent == null && (url = searchResultItem.getUrl()) != null) {
                        intent = Util.createBrowserIntent(url, SearchActivity.this);
                    }

                    if (intent != null) {
                        try {
                            startActivity(intent);
                            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                        } catch (ActivityNotFoundException e) {
                            FirebaseCrashlytics fc = FirebaseCrashlytics.getInstance();
                            fc.log("User has no app for handle intent. " + intent.getDataString());
                        } finally {
                            // Runs in finally, so the tap is tracked even when starting the
                            // activity failed.
                            Measurement.trackAction(getApplicationContext(), Events.EVENT_MENU, "menu-left",
                                    "search", "n/a",
                                    String.format("search - %s - %s", searchResultItem.getDisplayDateTime(),
                                            searchResultItem.getHeadline()), searchResultItem.getContentType(),
                                    "menu-main", null);
                            Measurement.setPendingPathToView("search");
                        }
                    }
                }
            }
        });

        resultsListView.setOnScrollListener(this);

        homeUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clear the search keyboard
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // The keyboard is closed before finishing so it does not stay open over the
                // previous screen.
                imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);

                finish();
            }
        });

        showNetworkNotification = true;

        // The auto-search goes through performClick, so it takes the same path and guard as a user
        // tap.
        if (searchString != null && searchString.trim().length() > 0) {
            searchText.setText(searchString);
            button.performClick();
        } else if (savedInstanceState != null) {
            // A restored page is shown only when no auto-search ran, because the auto-search
            // loads its results again from the first page.
            SearchResult result = savedInstanceState.getParcelable("RESULT");
            if (result != null) {
                resultsAdapter.updateData(result);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the most recent response is stored, so a restored screen shows that one page's
        // items and its total.
        outState.putParcelable("RESULT", resultsAdapter.result);
    }

    /**
     * Starts a new search. An empty term does nothing, and the current results stay.
     */
    private void performSearch(String searchTerm) {
        if (searchTerm != null && searchTerm.length() > 0) {
            searchString = searchTerm;

            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            View view = getCurrentFocus();
            // Falls back to a new view when nothing has focus.
            imm.hideSoftInputFromWindow((view != null ? view : new View(this)).getWindowToken(), 0);

            showProgress(true);
            showResultsView(false);

            // A cancelled Volley request delivers no callback, so the flag is cleared here by
            // hand; otherwise the call below would be refused.
            if (searchRequest != null) {
                searchRequest.cancel();
                searchInProgress = false;
            }

            // The old items are dropped so the first page of the new term is appended to an empty
            // list, which stays hidden until a response arrives.
            if (resultsAdapter != null) {
                resultsAdapter._items.clear();
                resultsAdapter.notifyDataSetChanged();
            }
            performSearch(searchTerm, 0, _step);
        }
    }

    /**
     * Queues one page request. It returns silently while another request runs, so scroll-triggered
     * calls during a load are dropped rather than queued.
     */
    private void performSearch(String searchTerm, int startIndex, int step) {
        if (!searchInProgress && null != searchTerm && searchTerm.length() > 0) {
            Log.d(TAG, String.format("Searching \"%s\" from: %d, count: %d", searchTerm, startIndex, step));
            // Set before queueing so a second trigger in the meantime cannot add a duplicate
            // request.
            searchInProgress = true;
            RequestQueue queue = RainbowApplication.getInstance().getRequestQueue();
            String searchURL = RainbowApplication.getInstance().getConfig().createSearchURL(searchTerm, startIndex, step);
            // This activity is passed as both the success listener and the error listener.
            searchRequest = new SearchResultsRequest(searchURL, this, this);
            queue.add(searchRequest);
        }
    }

    private void showProgress(boolean show) {
        ProgressBar progress = (ProgressBar) findViewById(R.id.progress_spinner);
        progress.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void showResultsView(boolean show) {
        // Looked up again if the field is not set yet, so callers need not depend on onCreate
        // order.
        if (resultsListView == null) {
            resultsListView = (ListView) findViewById(R.id.search_results);
        }
        resultsListView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows the no-network dialog only when the device has no connection. Any dialog already added
     * under the same tag is removed first, so at most one is shown.
     */
    private void showConnectivityDialogIfNeeded() {
        if (ReachabilityUtil.isConnectedOrConnecting(this)) {
            return;
        }
        // The flag is set in onStart and onResume and cleared in onPause, so the dialog is only added while the
        // activity is in the foreground.
        if (showNetworkNotification) {
            FragmentManager fm = getSupportFragmentManager();
            final Fragment dialog = fm.findFragmentByTag("no-network-fragment");
            final FragmentTransaction ft = fm.beginTransaction();

            if (dialog != null) {
                ft.remove(dialog);
            }

            ft.add(new NoNetworkDialogFragment(), "no-network-fragment");
            // Allows state loss because this can run from a network callback after the activity
            // state was saved.
            ft.commitAllowingStateLoss();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        showNetworkNotification = true;
    }

    @Override
    public void onPause() {
        // Cleared before super.onPause so a callback arriving during the pause does not add the
        // dialog.
        showNetworkNotification = false;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        showNetworkNotification = true;
        // Checks connectivity on every return to the foreground, not only after a failed request.
        showConnectivityDialogIfNeeded();
    }

    @Override
    protected void addPersistentPlayerSpaceAtBottom() {
        super.addPersistentPlayerSpaceAtBottom();
        // Only a positive inherited height is applied; otherwise the spacer keeps its current
        // height.
        if (spaceForPersistentAudioPlayer > 0 && viewPersistentPlayerSpace != null) {
            viewPersistentPlayerSpace.setMinimumHeight(spaceForPersistentAudioPlayer);
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the search action is consumed; returning false for other actions leaves them their
        // default handling.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            final String searchTerm = v.getText().toString().trim();
            performSearch(searchTerm);
            return true;
        }
        return false;
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
        // Loads more only when scrolling comes to rest at the bottom, not on every onScroll call.
        // The offset is the item count, so after one page of 40 the next request starts at 40.
        if (scrollState == SCROLL_STATE_IDLE) {
            Log.d(TAG, "onScrollStateChanged overScroll = " + overScroll);
            if (overScroll) {
                performSearch(searchString, resultsAdapter._items.size(), _step);
            }
        }
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // The counts include the status row and the spacer footer. For example, with 42 rows,
        // first visible 32 and 10 visible, 32 + 10 = 42 >= 42 gives true.
        overScroll = firstVisibleItem + visibleItemCount >= totalItemCount;
        Log.d(TAG, "onScroll overScroll = " + overScroll);
    }

    private void onError(String errorMessage) {
        if (resultsAdapter != null) {
            // The message replaces the status row's spinner on its next draw, and getView then
            // clears it.
            resultsAdapter._message = errorMessage;
            resultsAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Callbacks that arrive while the activity is finishing are ignored.
        if (isFinishing()) {
            return;
        }
        // Cleared so that a later scroll or search can queue a new request.
        searchInProgress = false;
        Log.w(TAG, "unable to get search results for query: \"" + searchString + "\"", error.getCause());
        // Only a connection failure may show the no-network dialog. Other errors show a message in
        // the footer row.
        if (error instanceof NoConnectionError) {
            // On a connection failure the list's visibility is left as it was.
            showConnectivityDialogIfNeeded();
            showProgress(false);
            onError(getResources().getString(2131820998));
        } else {
            showProgress(false);
            showResultsView(true);
            onError(getResources().getString(2131820631));
        }
    }

    @Override
    public void onResponse(SearchResult result) {
        if (isFinishing()) {
            return;
        }
        // Cleared first so that the next scroll to the bottom can request the following page.
        searchInProgress = false;
        showProgress(false);
        showResultsView(true);
        if (resultsAdapter != null) {
            // Appends the page rather than replacing the list, which performSearch has already
            // cleared for a new term.
            resultsAdapter.updateData(result);
        }
    }

    /**
     * Two-argument function type used for the content-type handlers.
     */
    public static interface Func2<T1, T2, R> {
        R run(T1 p1, T2 p2);
    }

    /**
     * Keyed by lowercased content type and filled once in the static block below; each handler
     * builds an intent for a result or returns null.
     */
    private static HashMap<String, Func2<SearchResultItem, Context, Intent>> ContentTypeHandlers = new HashMap<>();

    static {
        // Galleries open the native gallery screen with the item URL, or give no intent when the
        // URL is missing.
        ContentTypeHandlers.put("gallery", new Func2<SearchResultItem, Context, Intent>() {
            @Override
            public Intent run(SearchResultItem searchResultItem, Context ctx) {
                String url = searchResultItem.getUrl();
                if (url == null) {
                    return null;
                }
                Intent intent = new Intent(ctx, NativeFullGalleryActivity.class);
                intent.putExtra(NativeFullGalleryActivity.galleryUrlParam, url);
                return intent;
            }
        });

        // One handler is shared by the three article-like types; it opens the single-content
        // screen with the URL and a fixed screen-type value.
        Func2<SearchResultItem, Context, Intent> articleHandler = new Func2<SearchResultItem, Context, Intent>() {
            @Override
            public Intent run(SearchResultItem searchResultItem, Context ctx) {
                String url = searchResultItem.getUrl();
                if (url == null)
                    return null;
                Intent intent = new Intent(ctx, SingleNativeContentActivity.class);
                intent.putExtra(SingleNativeContentActivity.ContentURLExtraParam, url);
                intent.putExtra(SingleNativeContentActivity.ScreenTypeExtraParam, 2131492909);
                return intent;
            }
        };
        ContentTypeHandlers.put("blog", articleHandler);
        ContentTypeHandlers.put("wordpress_story", articleHandler);
        ContentTypeHandlers.put("article", articleHandler);
    }

    public static final class SearchAdapter extends BaseAdapter {
        /**
         * -1 before the first response. Afterwards it holds the reported total, capped at 500.
         */
        private int _total = -1;
        private LayoutInflater _inflater;
        /**
         * Package-visible because the activity clears it and reads its size for paging offsets.
         */
        final List<SearchResultItem> _items = new ArrayList<SearchResultItem>();
        /**
         * The last response, saved by onSaveInstanceState.
         */
        private SearchResult result;
        /**
         * Loaded once, on the first result view built, then reused for every byline.
         */
        Typeface franklinTypeface = null;

        public SearchAdapter(LayoutInflater inflater) {
            _inflater = inflater;
        }

        @Override
        public int getCount() {
            // Before any response, or when the total is 0, the list has just the status row.
            if (_total <= 0) {
                return 1;
            }
            // One status row is added while fewer items than the total are loaded. With a total of
            // 95 and 40 items, that gives 41 rows; with all 95 loaded, 95 rows.
            return _items.size() + (_items.size() < _total ? 1 : 0);
        }

        @Override
        public Object getItem(int position) {
            // The status row has no item and gives null.
            if (position < _items.size()) {
                return _items.get(position);
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // Type 0 is a result row and type 1 the status row, so the list only recycles a view
            // into a row of the same kind.
            return 2;
        }

        @Override
        public boolean areAllItemsEnabled() {
            // The status row cannot be clicked; isEnabled returns true for result rows only.
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            synchronized (_items) {
                if (position < _items.size()) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int count = 0;
            synchronized (_items) {
                count = _items.size();
            }
            // Positions below the item count are results; the only other one is the status row.
            if (position < count) {
                return getResultItem(position, convertView, parent);
            }

            if (convertView == null) {
                convertView = _inflater.inflate(2131493147, parent, false);
            }
            Object holder = convertView.getTag();
            FooterItemTag footerItemTag = null;
            if (holder != null && holder instanceof FooterItemTag) {
                footerItemTag = (FooterItemTag) holder;
            }
            if (footerItemTag == null) {
                footerItemTag = new FooterItemTag();
                footerItemTag.message = (TextView) convertView.findViewById(R.id.message);
                footerItemTag.progress = (ProgressBar) convertView.findViewById(R.id.progress);
            }
            // Order of choice: a pending error message first, then the empty-result text when the
            // total is 0, otherwise the spinner.
            if (_message != null) {
                footerItemTag.message.setText(_message);
                footerItemTag.message.setVisibility(View.VISIBLE);
                footerItemTag.progress.setVisibility(View.GONE);
                // The message is shown once; the next draw of this row goes back to the spinner or
                // the empty text.
                _message = null;
            } else if (_total == 0) {
                footerItemTag.message.setText(convertView.getContext().getString(2131820999));
                footerItemTag.message.setVisibility(View.VISIBLE);
                footerItemTag.progress.setVisibility(View.GONE);
            } else {
                footerItemTag.message.setVisibility(View.GONE);
                footerItemTag.progress.setVisibility(View.VISIBLE);
            }
            return convertView;
        }

        private View getResultItem(int position, View convertView, ViewGroup parent) {
            ResultItemTag resultItemTag = null;
            if (convertView == null) {
                convertView = _inflater.inflate(2131493146, parent, false);
            } else {
                final Object holder = convertView.getTag();
                // A recycled view is reused only if its tag is a result holder; otherwise its
                // children are looked up and the holder is attached.
                if (holder != null && holder instanceof ResultItemTag) {
                    resultItemTag = (ResultItemTag) holder;
                }
            }
            if (resultItemTag == null) {
                resultItemTag = new ResultItemTag();
                resultItemTag.headline = (TextView) convertView.findViewById(R.id.search_headline);
                resultItemTag.byLineAndDate = (TextView) convertView.findViewById(R.id.search_byline_and_date);
                resultItemTag.blurb = (TextView) convertView.findViewById(R.id.search_blurb);
                resultItemTag.thumbnail = (NetworkAnimatedImageView) convertView.findViewById(R.id.thumbnail);
                if (franklinTypeface == null) {
                    franklinTypeface = WpTextAppearanceSpan.getTypeface("FranklinITCStd-Light.otf", convertView.getContext());
                }
                resultItemTag.byLineAndDate.setTypeface(franklinTypeface);
                convertView.setTag(resultItemTag);
            }

            SearchResultItem result = _items.get(position);
            resultItemTag.headline.setText(result.getHeadline() == null ? "" : result.getHeadline());
            // The line is hidden only when both byline and date are missing. With only a byline,
            // it shows the uppercased byline alone.
            if (result.getByLine() == null && result.getDisplayDateTime() == null) {
                resultItemTag.byLineAndDate.setVisibility(View.GONE);
            } else {
                resultItemTag.byLineAndDate.setVisibility(View.VISIBLE);
                StringBuilder sb = new StringBuilder();
                if (result.getByLine() != null) {
                    sb.append(result.getByLine().toUpperCase());
                }
                if (result.getDisplayDateTime() != null) {
                    try {
                        // The parse must match the pattern exactly; otherwise the catch leaves
                        // only the byline. With no byline, a parsed date is shown with a leading "
                        // | ".
                        Date date = originalDateTimeFormat.parse(result.getDisplayDateTime());
                        sb.append(" | " + DisplayTimeFormat.format(date).toUpperCase());
                    } catch (ParseException e) {
                        // unparseable date: show the byline only
                    }
                }
                resultItemTag.byLineAndDate.setText(sb);
            }

            if (result.getBlurb() == null) {
                resultItemTag.blurb.setVisibility(View.GONE);
            } else {
                resultItemTag.blurb.setVisibility(View.VISIBLE);
                resultItemTag.blurb.setText(result.getBlurb());
            }

            // Marked before every bind, because a recycled thumbnail may be reused at another
            // size.
            resultItemTag.thumbnail.setSizeDirty();
            if (!TextUtils.isEmpty(result.getThumbUrl())) {

                // The URL is escaped and the view's mNoImageRewrite flag set before the URL goes
                // to the shared animated image loader. Items without a thumbnail hide the image.
                String encodedThumb = Utils.escapeUrl(result.getThumbUrl());
                resultItemTag.thumbnail.mNoImageRewrite = true;
                resultItemTag.thumbnail.setImageUrl(encodedThumb, RainbowApplication.getInstance().animatedImageLoader);
                resultItemTag.thumbnail.setVisibility(View.VISIBLE);
            } else {
                resultItemTag.thumbnail.setVisibility(View.GONE);
            }

            return convertView;
        }

        /**
         * Error text for the status row. onError sets it, and getView clears it after one draw.
         */
        String _message;

        /**
         * Appends the page's items and takes the new total from each response.
         */
        public final void updateData(SearchResult result) {
            this.result = result;
            synchronized (_items) {
                _items.addAll(result.getItems());
            }
            // A reported total of 1200 becomes 500, so the status row disappears and getCount
            // stops growing once 500 items are loaded.
            _total = result.getTotal() <= 500 ? result.getTotal() : 500;
            notifyDataSetChanged();
        }

        @Override
        public int getItemViewType(int position) {
            int count = 0;
            synchronized (_items) {
                count = _items.size();
            }
            // Must agree with getView's split at the item count, or a recycled view of the wrong
            // kind would be passed in.
            return position < count ? 0 : 1;
        }
    }

    /**
     * Holder kept in a result row's tag so rebinding skips the view lookups.
     */
    static final class ResultItemTag {
        private ResultItemTag() {
        }

        public TextView headline;
        public TextView byLineAndDate;
        public TextView blurb;
        public NetworkAnimatedImageView thumbnail;
    }

    /**
     * Holder for the status row's message text and spinner.
     */
    static final class FooterItemTag {
        private FooterItemTag() {
        }

        public TextView message;
        public ProgressBar progress;
    }
}
