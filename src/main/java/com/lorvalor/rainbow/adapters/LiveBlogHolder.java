/*
 * Binds a live-blog card and keeps its entry list fresh by polling. bindHolder finds the title,
 * headline, deck, image and list views, installs an adapter holding one blank placeholder,
 * registers with the default EventBus, applies the item's data and then starts a Timer that queues
 * a Volley feed request at once and every 60 seconds after. A response with entries is merged
 * ahead of the entries already shown; an empty response, an error or no connection goes to
 * updateWhenNoResponse, which may empty the list. List changes are posted to the ListView rather
 * than applied directly. unbind stops the timer, cancels the request, resets the timestamp and
 * unregisters; it also runs when a response arrives while the title view is off screen.
 */
package com.lorvalor.rainbow.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evrerel.util.ReachabilityUtil;
import com.evrerel.util.Util;
import com.lorvalor.network.views.NetworkAnimatedImageView;
import com.lorvalor.rainbow.R;
import com.lorvalor.rainbow.RainbowApplication;
import com.lorvalor.rainbow.event.ThemeChangedEvent;
import com.lorvalor.rainbow.model.LiveBlogFeed;
import com.lorvalor.rainbow.model.nativecontent.LiveBlogItem;
import com.lorvalor.rainbow.network.LiveBlogFeedRequest;
import com.lorvalor.rainbow.text.WpTextAppearanceSpan;
import com.lorvalor.rainbow.util.ThemeHelper;
import com.lorvalor.rainbow.util.UIUtils;
import com.lorvalor.rainbow.util.tracking.Measurement;
import com.lorvalor.rainbow.views.ProportionalLayout;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class LiveBlogHolder {

    private TextView tv_title, tv_headline, tv_deck;
    ListView liveBlogListView;
    LiveBlogListAdapter liveBlogListAdapter;
    private Request liveBlogRequest;
    View liveBlogImageLayout, moreUpdates;
    /**
     * Value put in place of LIVE_BLOG_TIMESTAMP in the next poll's URL; "0" is the starting value,
     * restored by unbind.
     */
    String lastUpdatedTimeOfLiveBlog = "0";
    final String TAG = LiveBlogHolder.class.getName();
    private String contentURL;
    /**
     * Poll period in seconds; the timer multiplies it by 1000, so 60 gives a 60000 ms period.
     */
    private int REQUEST_FREQUENCY = 60;
    NetworkAnimatedImageView imageView;
    private Timer backgroundServiceTimer;
    /**
     * Taken from the bound item; it fills LIVE_BLOG_MAX_ENTRIES in the poll URL and caps the
     * adapter's row count.
     */
    int MAX_ENTRIES;
    int currentOrientation;
    String primetimeURL;

    /**
     * With an empty contentURL, both click handlers skip navigation until useLiveBlogItemData
     * supplies a URL.
     */
    public LiveBlogHolder() {
        contentURL = "";
    }

    // Held here too: with the weak reference alone the listeners could be collected before a poll.
    private final Response.Listener<LiveBlogFeed> feedListener = new Response.Listener<LiveBlogFeed>() {
        @Override
        public void onResponse(final LiveBlogFeed response) {
            // An off-screen card stops polling here instead of updating views nobody sees.
            if(!UIUtils.isViewOnScreen(tv_title)){
                unbind();
                return;
            }
            if (response == null || response.getFeed() == null || response.getFeed().size() <= 0) {
                // unbind sets liveBlogRequest to null, so a late response after unbind does not
                // touch the list.
                if (liveBlogRequest!=null) {
                    updateWhenNoResponse();
                }
                return;
            }

            if (liveBlogListAdapter == null || liveBlogListAdapter.result == null) {
                if (liveBlogRequest!=null) {
                    updateWhenNoResponse();
                }
                return;
            }
            if(liveBlogListAdapter != null && liveBlogListAdapter.result != null && liveBlogRequest!=null){

                // The new entries stay at the front, followed by the entries already shown that
                // have a title and are not among the new ones (a poll from "0" brings them all
                // again). The empty-title placeholder is never carried over.
                List<LiveBlogFeed.LiveBlogFeedItem> liveBlogList = response.getFeed();
                List<String> newEntries = new ArrayList<String>();
                for (LiveBlogFeed.LiveBlogFeedItem item : liveBlogList) {
                    newEntries.add(entryKey(item));
                }
                int oldItemsSize = liveBlogListAdapter.result.size();
                if (oldItemsSize == 0) {
                    lastUpdatedTimeOfLiveBlog = "0";
                }
                for (int i = 0; i < oldItemsSize; i++) {
                    LiveBlogFeed.LiveBlogFeedItem item = liveBlogListAdapter.result.get(i);
                    // Example: shown [A with link a, blank placeholder], new [B, A2 with link a];
                    // the merged list is [B, A2], since A shares the key a and the placeholder has
                    // no title. Entries are appended to the list returned by getFeed.
                    if (item != null && !TextUtils.isEmpty(item.getTitle()) && !newEntries.contains(entryKey(item))) {
                        liveBlogList.add(item);
                    }
                }

                if (liveBlogListView != null) {
                    liveBlogListView.post(new Runnable() {
                        @Override
                        public void run() {
                            // The adapter's result is the list it was built with, so clearing and
                            // refilling it changes what getItem returns.
                            liveBlogListAdapter.result.clear();
                            liveBlogListAdapter.result.addAll(liveBlogList);
                            // Row count is the smaller of the merged size and the configured cap:
                            // 12 entries with a cap of 5 show 5 rows, 3 entries show 3.
                            liveBlogListAdapter.MAX_ENTRIES = Math.min(liveBlogListAdapter.result.size(), MAX_ENTRIES);
                            final View moreUpdatesView = moreUpdates;

                            if (moreUpdatesView != null) {
                                moreUpdatesView.setVisibility(View.VISIBLE);

                            }

                            liveBlogListAdapter.notifyDataSetChanged();
                            // The ListView height is recomputed from its rows because the row
                            // count has just changed.
                            UIUtils.setListViewHeightBasedOnChildren(liveBlogListView);
                            // The first merged entry is a new one, so its modified date becomes
                            // the next poll's timestamp.
                            lastUpdatedTimeOfLiveBlog = liveBlogList.get(0).getModifiedDate();
                        }
                    });
                }
            }
        }
    };
    /** An entry is known by its link, or by its title when it has none. */
    private static String entryKey(LiveBlogFeed.LiveBlogFeedItem item) {
        // When both link and title are null the key is null, and contains(null) then matches any
        // other null key.
        return item.getLink() != null ? item.getLink() : item.getTitle();
    }
    /**
     * The timer passes the referents of these weak references to each request; the strong fields
     * above keep them reachable.
     */
    private WeakReference<Response.Listener<LiveBlogFeed>> responseListener = new WeakReference<Response.Listener<LiveBlogFeed>>(feedListener);
    private final Response.ErrorListener feedErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(final VolleyError error) {
            if (liveBlogRequest!=null) {
                updateWhenNoResponse();
            }
        }
    };
    private WeakReference<Response.ErrorListener> responseErrorListener = new WeakReference<Response.ErrorListener>(feedErrorListener);

    /**
     * Returns null for a null view; otherwise returns the same view, tagged with this holder. The
     * layout must contain every id looked up below, since each result is used without a null
     * check.
     */
    public View bindHolder(View view, final Context context, LiveBlogItem liveBlogItem, ThemeHelper themeHelper, int currentOrientation) {
        if (view == null) {
            return null;
        }

        this.currentOrientation = currentOrientation;
        tv_title = (TextView) view.findViewById(R.id.title);
        tv_title.setTypeface(WpTextAppearanceSpan.getTypeface("FranklinITCStd-Bold.otf", context));

        tv_headline = (TextView) view.findViewById(R.id.headline);
        tv_headline.setTypeface(WpTextAppearanceSpan.getTypeface("Postoni-Bold.otf", context));

        tv_deck = (TextView) view.findViewById(R.id.deck);
        tv_deck.setTypeface(WpTextAppearanceSpan.getTypeface("FranklinITCStd-Light.otf", context));

        moreUpdates = view.findViewById(R.id.more_updates);
        ((TextView) moreUpdates).setTypeface(WpTextAppearanceSpan.getTypeface("FranklinITCStd-Bold.otf", context));

        moreUpdates.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Navigation needs a content URL and a context that is an Activity not already
                // finishing.
                if (!TextUtils.isEmpty(contentURL) && context instanceof Activity && !((Activity) context).isFinishing()) {
                    String url = contentURL + "";
                    Measurement.mongoDbTrack(url, Measurement.trackExternalLink(Measurement.getMeasurementMap(), url));
                    context.startActivity(Util.createWebIntent(url, context));
                }
            }
        });
        imageView = (NetworkAnimatedImageView) view.findViewById(R.id.live_blog_image);
        liveBlogImageLayout = view.findViewById(R.id.live_blog_image_layout);

        liveBlogListView = (ListView) view.findViewById(R.id.live_blog_list);
        // The single blank placeholder makes the adapter show one empty row until the first feed
        // arrives; the merge later drops it because its title is empty.
        List<LiveBlogFeed.LiveBlogFeedItem> dummyList = new ArrayList<LiveBlogFeed.LiveBlogFeedItem>();
        dummyList.add(new LiveBlogFeed.LiveBlogFeedItem());
        liveBlogListAdapter = new LiveBlogListAdapter(context, R.layout.live_blog_list_item, dummyList, themeHelper);
        liveBlogListView.setAdapter(liveBlogListAdapter);

        liveBlogListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The adapter tags each titled row with its link under view_cache_tag and clears
                // the tag on blank rows. The link is appended to contentURL, which
                // useLiveBlogItemData ends with a slash.
                Object linkObj = view.getTag(R.id.view_cache_tag);
                if (linkObj != null) {
                    String url = contentURL + (String) linkObj;
                    if (!TextUtils.isEmpty(contentURL) && context instanceof Activity && !((Activity) context).isFinishing()) {
                        Measurement.mongoDbTrack(url, Measurement.trackExternalLink(Measurement.getMeasurementMap(), url));
                        context.startActivity(Util.createWebIntent(url, context));
                    }
                }
            }
        });
        UIUtils.setListViewHeightBasedOnChildren(liveBlogListView);

        // The check keeps a second bind of the same holder from registering it twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        if (themeHelper != null && context != null && context.getResources() != null) {
            if (themeHelper.nightModeEnabled) {
                tv_title.setTextColor(context.getResources().getColor(R.color.night_mode_text_color));
                tv_headline.setTextColor(context.getResources().getColor(R.color.night_mode_text_color));
                tv_deck.setTextColor(context.getResources().getColor(R.color.night_mode_text_color));
            } else {
                tv_title.setTextColor(context.getResources().getColor(R.color.text_color));
                tv_headline.setTextColor(context.getResources().getColor(R.color.text_color));
                tv_deck.setTextColor(context.getResources().getColor(R.color.text_color));
            }
        }
        // This must run before the timer starts: it sets primetimeURL and MAX_ENTRIES, and the
        // timer does not start while primetimeURL is empty.
        useLiveBlogItemData(liveBlogItem);
        startBackgroundTimerForLiveBlog();
        // The tag lets code holding the row view get back to this holder.
        view.setTag(this);

        return view;
    }

    /**
     * Text views change only for non-empty fields, so an empty field leaves the old text.
     * primetimeURL and MAX_ENTRIES are overwritten even when empty or zero.
     */
    public void useLiveBlogItemData(LiveBlogItem liveBlogItem) {
        if (liveBlogItem != null) {
            fetchImage(liveBlogItem.getImageURL(),liveBlogItem.getImageWidth(),liveBlogItem.getImageHeight());

            if (!TextUtils.isEmpty(liveBlogItem.getTitle())) {
                if(tv_title!=null) {
                    tv_title.setText(liveBlogItem.getTitle().toUpperCase());

                }
            }

            if (!TextUtils.isEmpty(liveBlogItem.getDeck())) {
                if(tv_deck!=null) {
                    tv_deck.setVisibility(View.VISIBLE);
                    tv_deck.setText(liveBlogItem.getDeck());
                }
            }

            if (!TextUtils.isEmpty(liveBlogItem.getHeadline())) {
                if(tv_headline!=null) {
                    tv_headline.setVisibility(View.VISIBLE);
                    tv_headline.setText(liveBlogItem.getHeadline());
                }
            }
            primetimeURL = liveBlogItem.getPrimetimeURL();
            MAX_ENTRIES = liveBlogItem.getMaxEntries();
            if (!TextUtils.isEmpty(liveBlogItem.getContentURL())) {
                // A trailing slash is added when missing, so "section/live" becomes
                // "section/live/" and row links are appended after it.
                contentURL = liveBlogItem.getContentURL().endsWith("/") ? liveBlogItem.getContentURL() : liveBlogItem.getContentURL() + "/";
            }
        }
    }

    /**
     * Each step is guarded, so calling unbind on an already unbound holder does nothing further.
     */
    public void unbind() {
        if (backgroundServiceTimer != null) {
            backgroundServiceTimer.cancel();
            backgroundServiceTimer = null;
        }
        if(liveBlogRequest != null){
            liveBlogRequest.cancel();
            liveBlogRequest = null;
        }
        lastUpdatedTimeOfLiveBlog = "0";
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * EventBus delivers ThemeChangedEvent to this method on the main thread; redrawing rows lets
     * getView read the current night-mode setting.
     */
    public void onEventMainThread(ThemeChangedEvent event) {
        if (liveBlogListAdapter != null) {
            liveBlogListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Starts at most one timer per holder and none without a primetime path. The task runs on the
     * Timer's own thread with a delay of 0, so the first request goes out right away.
     */
    public void startBackgroundTimerForLiveBlog() {
        if (TextUtils.isEmpty(primetimeURL)) {
            return;
        }
        if (backgroundServiceTimer != null) {
            return;
        }
        backgroundServiceTimer = new Timer(primetimeURL);
        backgroundServiceTimer.schedule(new TimerTask() {
            public void run() {
                // Without a connection no request is made and the no-response handling runs
                // instead.
                if (!ReachabilityUtil.isConnectedOrConnecting(liveBlogListView.getContext()
                        .getApplicationContext())) {
                    updateWhenNoResponse();
                    return;
                }

                // Both placeholders in the configured service URL are replaced, then the primetime
                // path is appended; with MAX_ENTRIES 10 and timestamp "0" the two placeholders
                // become "10" and "0".
                String urldisplay = RainbowApplication.getInstance().getConfig().getLiveBlogServiceURL().replace("LIVE_BLOG_MAX_ENTRIES", "" + MAX_ENTRIES)
                        .replace("LIVE_BLOG_TIMESTAMP", lastUpdatedTimeOfLiveBlog) + primetimeURL;
                // Kept in a field so unbind can cancel it and the listeners can tell polling is
                // still active.
                liveBlogRequest = new LiveBlogFeedRequest(urldisplay, responseListener.get(), responseErrorListener.get());
                RainbowApplication.getInstance().getRequestQueue().add(liveBlogRequest);
            }
        }, 0, 1 * REQUEST_FREQUENCY * 1000);
    }

    private void updateWhenNoResponse() {
        if (liveBlogListAdapter != null && liveBlogListAdapter.result != null) {
            int oldItemsSize = liveBlogListAdapter.result.size();
            boolean hasDeletedItems = false;
            // only the last entry decides whether the list is cleared
            for (int i = 0; i < oldItemsSize; i++) {
                LiveBlogFeed.LiveBlogFeedItem item = liveBlogListAdapter.result.get(i);
                hasDeletedItems = item != null && TextUtils.isEmpty(item.getTitle());
            }
            // Example: right after binding, the list holds only the blank placeholder, so a failed
            // poll clears it, sets the count to 0 and hides the more-updates view.
            if (hasDeletedItems && liveBlogListView != null) {
                liveBlogListView.post(new Runnable() {
                    @Override
                    public void run() {
                        liveBlogListAdapter.MAX_ENTRIES = 0;
                        liveBlogListAdapter.result.clear();
                        liveBlogListAdapter.notifyDataSetChanged();
                        UIUtils.setListViewHeightBasedOnChildren(liveBlogListView);
                        if (moreUpdates != null) {
                            moreUpdates.setVisibility(View.GONE);
                        }
                    }
                });
            }
        }
    }

    /**
     * The image is shown only with a URL and two non-zero dimensions, which also keeps the ratio
     * division from dividing by zero; 1200 by 800 gives a ratio of 1.5.
     */
    private void fetchImage(String imageUrl,int imageWidth, int imageHeight) {
        if (!TextUtils.isEmpty(imageUrl) && imageView != null && liveBlogImageLayout != null && imageWidth!=0 && imageHeight!=0) {
            imageView.setImageUrl(imageUrl, RainbowApplication.getInstance().animatedImageLoader);
            ((ProportionalLayout) liveBlogImageLayout).setAspectRatio((float)imageWidth / imageHeight);
            imageView.setImageLoadListener(new NetworkAnimatedImageView.ImageLoadListener() {
                @Override
                public void onImageLoad() {
                }

                @Override
                public void onImageReRequested() {
                }

                @Override
                public void onImageLoadError(VolleyError error) {
                    if (imageView != null && liveBlogImageLayout != null) {
                        // On a load error a bundled drawable, decoded to the layout's current
                        // size, replaces the image.
                        Bitmap bitmap = UIUtils.decodeSampledBitmapFromResource(RainbowApplication.getInstance(), R.drawable.dummy_live_image, liveBlogImageLayout.getWidth(), liveBlogImageLayout.getHeight());
                        imageView.setImageBitmap(bitmap);
                    }
                }
            });
            liveBlogImageLayout.setVisibility(View.VISIBLE);
        }
    }
}
