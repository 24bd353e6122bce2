/*
 * Supplies the rows of the widget's stack view from content stubs for the sections selected for
 * one widget id. The factory reads the selected sections in onCreate and loads stubs through
 * refreshContentStubs, which onDataSetChanged repeats with the same sections. getCount reports
 * mCount, which that method keeps equal to the list size. getViewAt builds each row with a title,
 * a fill-in click intent and a bitmap decoded from the cache; when no cached image is found, it
 * constructs a RainbowWidgetDataService for that image URL instead.
 */
package com.lorvalor.rainbow.services;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.lorvalor.network.requests.AnimatedImageRequest;
import com.lorvalor.rainbow.R;
import com.lorvalor.rainbow.RainbowApplication;
import com.lorvalor.rainbow.model.NativeContentStub;
import com.lorvalor.rainbow.util.PrefUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class RainbowUpdateWidgetService extends RemoteViewsService {

    public static final String TAG = "RainbowUpdateWidgetService";

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // Each call gets a factory bound to the widget id in the intent's extras; the provider
        // keeps those intents distinct per widget through their data URI.
        return (new StackRemoteViewsFactory(this.getApplicationContext(), intent));
    }

    final class StackRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {
        /**
         * Empty until onCreate fills it; getViewAt and onDataSetChanged read the set from then on.
         */
        private HashSet<String> widgetSections = new HashSet<>();
        private final List<NativeContentStub> contentStubs = new ArrayList<>();
        private final int mAppWidgetId;
        private final Context mContext;
        private RainbowWidgetDataService service;
        private int mCount = 0;

        public StackRemoteViewsFactory(Context context, Intent intent) {
            mContext = context;
            // A missing extra gives widget id 0.
            mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
        }

        @Override public final void onCreate() {
            RainbowApplication application = RainbowApplication.getInstance();
            application.getConfig();
            HashSet<String> widgetSectionsSelectedKeys = RainbowWidgetDataService.getWidgetSectionsSelectedKeys
                    (mContext, mAppWidgetId);
            widgetSections = PrefUtils.getWidgetSectionsSelected(mContext, mAppWidgetId,
                    widgetSectionsSelectedKeys);
            refreshContentStubs(widgetSections);
        }

        @Override public final void onDestroy() {
            if (contentStubs != null) {
                contentStubs.clear();
            }
            // Resetting this along with clearing the list makes getCount report no rows after
            // destroy.
            mCount = 0;
        }

        @Override public final int getCount() {
            return mCount;
        }

        @Override public final RemoteViews getViewAt(int position) {
            RemoteViews rv = new RemoteViews(getPackageName(), R.layout.widget_list_item);
            // Positions outside the loaded list produce null instead of a row.
            if ((position >= 0) && (position < contentStubs.size())) {
                NativeContentStub stub = contentStubs.get(position);
                String title = stub.getTitle();
                // A stub without a title shows its position, so row 3 reads "3".
                rv.setTextViewText(R.id.widget_item, title == null ? String.valueOf(position) : title);
                Bundle extras = new Bundle();
                // These are the keys the provider's onReceive reads; the extras are merged into
                // its mutable click template.
                extras.putInt("com.lorvalor.rainbow.appwidget.EXTRA_ITEM", position);
                extras.putString("com.lorvalor.rainbow.appwidget.EXTRA_CONTENT_URL", stub.getContentUrl());
                Intent indexIntent = new Intent();
                indexIntent.setAction("com.lorvalor.rainbow.appwidget.ACTION_WIDGET_TAPPED");
                indexIntent.putExtras(extras);
                rv.setOnClickFillInIntent(R.id.widget_item, indexIntent);
                // Setting the same fill-in intent on the text and the image lets either one open
                // the item.
                rv.setOnClickFillInIntent(R.id.widget_image, indexIntent);
                Bitmap imageBitmap = null;
                String imageUrl = stub.getSocialImageUrl();
                if (imageUrl != null) {
                    // The request serves only as a cache key, through its URL, and as a parser for
                    // the cached bytes; it is not queued here, so no download happens at this
                    // point.
                    AnimatedImageRequest imageRequest =
                            new AnimatedImageRequest(imageUrl, null, 500,
                                    500,
                                    Bitmap.Config.RGB_565, 1, null);
                    NetworkResponse cachedResponse = null;
                    String cacheKey = imageRequest.getUrl();
                    if (cacheKey != null) {
                        Cache.Entry entry = RainbowApplication.getInstance().getCacheManager().get(cacheKey, false);
                        if (entry != null) {
                            cachedResponse = new NetworkResponse(entry.data, entry.responseHeaders);
                            Response response = imageRequest.parseNetworkResponse(cachedResponse);
                            // Only a successful parse whose result is a Bitmap sets the image; any
                            // other outcome falls through to the fetch branch below.
                            if (response.isSuccess() && response.result instanceof Bitmap) {
                                imageBitmap = (Bitmap) response.result;
                            }
                        }
                    }
                }

                if (imageBitmap != null) {
                    rv.setImageViewBitmap(R.id.widget_image, imageBitmap);
                } else {
                    if (imageUrl != null) {
                        List<String> tempLocList = new ArrayList<>(widgetSections);
                        // Passes the image URI and URL with the first section of the set; HashSet
                        // iteration order is unspecified, so which section that is depends on the
                        // set's contents.
                        service = new RainbowWidgetDataService(mContext, "action_refresh_content",
                                mAppWidgetId, Uri.parse(imageUrl), imageUrl, tempLocList.get(0));
                    }
                }
                return rv;
            }
            return null;
        }

        @Override public final RemoteViews getLoadingView() {
            return new RemoteViews(getPackageName(), R.layout.widget_error_loading);
        }

        @Override public final int getViewTypeCount() {
            return 1;
        }

        /**
         * Ids equal positions, which hasStableIds declares stable.
         */
        @Override public final long getItemId(int position) {
            return position;
        }

        @Override public final boolean hasStableIds() {
            return true;
        }

        @Override public final void onDataSetChanged() {
            // Uses the sections read in onCreate; preferences are not read again here.
            refreshContentStubs(widgetSections);
        }

        /**
         * Reloads the content stubs for the given sections. The current stubs are
         * kept when none are found.
         */
        private void refreshContentStubs(HashSet<String> widgetSections) {
            List<NativeContentStub> stubs = RainbowWidgetDataService
                    .getContentStubs(widgetSections);
            // A successful load replaces the list and updates mCount together, so 7 stubs give a
            // getCount of 7.
            if (stubs != null && !stubs.isEmpty()) {
                contentStubs.clear();
                contentStubs.addAll(stubs);
                mCount = contentStubs.size();
            }
        }
    }
}
