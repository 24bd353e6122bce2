/*
 * Drives a home-screen list widget whose items come from RainbowUpdateWidgetService and whose taps
 * come back here as broadcasts. onUpdate gives each widget id a RemoteViews bound to a per-widget
 * adapter intent and to a click template. getViewAt in the service fills that template for each
 * item, and onReceive turns the tapped broadcast into a launch of the main activity carrying the
 * item's URL and position. onEnabled and onDisabled report measurement events, and onEnabled and
 * onUpdate both build a RainbowWidgetDataService to refresh content.
 */
package com.lorvalor.rainbow.providers;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.widget.RemoteViews;

import com.lorvalor.rainbow.R;
import com.lorvalor.rainbow.model.TrackingInfo;
import com.lorvalor.rainbow.services.RainbowUpdateWidgetService;
import com.lorvalor.rainbow.services.RainbowWidgetDataService;
import com.lorvalor.rainbow.util.Utils;
import com.lorvalor.rainbow.util.tracking.Events;
import com.lorvalor.rainbow.util.tracking.Measurement;

public class RainbowAppWidgetProvider extends AppWidgetProvider {

    public static final String TAG = "RainbowAppWidgetProvider";
    /**
     * Set in onReceive before the superclass call, which dispatches to onUpdate and onEnabled, so
     * loadAllImages reads a context that is already assigned.
     */
    private Context mContext = null;

    private Handler handler = null;

    private RainbowWidgetDataService service;

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onDisabled(Context context) {
        TrackingInfo trackingInfo = new TrackingInfo();
        // Sends the same event constant as onEnabled; only the label "widget-disabled" tells the
        // two apart.
        Measurement.trackWidgetEnabled(context, Events.EVENT_WIDGET_ENABLED, null, null,
                trackingInfo.getChannel(), trackingInfo.getPageName(), trackingInfo.getContentType(), "widget-disabled", null);
        super.onDisabled(context);
    }

    @Override
    public void onEnabled(Context context) {
        TrackingInfo trackingInfo = new TrackingInfo();
        Measurement.trackWidgetEnabled(context, Events.EVENT_WIDGET_ENABLED, null, null,
                trackingInfo.getChannel(), trackingInfo.getPageName(), trackingInfo.getContentType(), "widget-enabled", null);
        loadAllImages(-1);
        super.onEnabled(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        mContext = context;
        int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.
                INVALID_APPWIDGET_ID);
        String action = intent.getAction();
        // Taps arrive as the click template from onUpdate merged with the fill-in extras that
        // getViewAt sets for each item.
        if (action.equals("com.lorvalor.rainbow.appwidget.ACTION_WIDGET_TAPPED")) {
            Class<?> mainActivity = Utils.getMainActivityClass(context);
            final int viewIndex = intent.getIntExtra("com.lorvalor.rainbow.appwidget.EXTRA_ITEM", 0);
            String contentUrl = intent.getStringExtra("com.lorvalor.rainbow.appwidget.EXTRA_CONTENT_URL");
            // A missing URL becomes an empty Uri, so the launch intent still gets its data set.
            Uri dataUri = Uri.parse(contentUrl == null ? "" : contentUrl);
            Intent launchIntent = new Intent(context, mainActivity);
            launchIntent.setAction("com.lorvalor.rainbow.appwidget.ACTION_WIDGET_TAPPED");
            // Starting an activity from a receiver's context needs a new task.
            launchIntent.setFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK);
            launchIntent.setData(dataUri);
            launchIntent.putExtra("com.lorvalor.rainbow.appwidget.EXTRA_CONTENT_URL", contentUrl);
            launchIntent.putExtra("com.lorvalor.rainbow.appwidget.EXTRA_ITEM", viewIndex);
            context.startActivity(launchIntent);
        }
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        loadAllImages(-1);
        for (int i = 0; i < appWidgetIds.length; ++i) {
            Intent intent = new Intent(context, RainbowUpdateWidgetService.class);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
            // Putting the intent's own URI into its data makes the intents for different widget
            // ids unequal, since Intent equality ignores extras; otherwise the system could hand
            // every widget the same remote adapter.
            intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
            RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_collection);
            rv.setRemoteAdapter(appWidgetIds[i], R.id.stack_view, intent);
            rv.setEmptyView(R.id.stack_view, R.id.empty_view);
            Intent clickIntent = new Intent(context, RainbowAppWidgetProvider.class);
            clickIntent.setAction("com.lorvalor.rainbow.appwidget.ACTION_WIDGET_TAPPED");
            clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
            // Reusing the adapter intent's URI keeps each widget's PendingIntent distinct despite
            // request code 0, so FLAG_UPDATE_CURRENT only refreshes that widget's own entry;
            // FLAG_MUTABLE lets the per-item fill-in intents add their extras.
            clickIntent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
            PendingIntent clickPI = PendingIntent
                    .getBroadcast(context, 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            rv.setPendingIntentTemplate(R.id.stack_view, clickPI);
            appWidgetManager.updateAppWidget(appWidgetIds[i], rv);
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    /**
     * Both callers pass -1 rather than a real widget id; the new service object is kept only in
     * the field.
     */
    private void loadAllImages(int appWidgetId) {
        service = new RainbowWidgetDataService(mContext, "action_refresh_content",
                appWidgetId, null, null, null);
    }
}
