/*
 * Drives a home-screen widget end to end against the local content server. A sync fills the cache,
 * and the configure activity picks the second listed section. The update service's factory then
 * builds rows from that section's cached layout, and a tap broadcast becomes an activity start for
 * the article. The steps must run in this order because the configure list and the factory both
 * read what the sync cached. The widget id from the shadow manager ties the configure intent and
 * the service intent to the same widget.
 */
package com.lorvalor.rainbow.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.lorvalor.rainbow.R;
import com.lorvalor.rainbow.RainbowApplication;
import com.lorvalor.rainbow.activities.RainbowWidgetConfigureActivity;
import com.lorvalor.rainbow.services.RainbowUpdateWidgetService;
import com.lorvalor.stubserver.WithContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A home-screen widget set up for one section lists that section's cached articles; a tap opens the article. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenWidgetTest extends WithContentServer {
    @Test
    public void widgetListsTheChosenSectionAndTapOpensTheArticle() throws Exception {
        RainbowApplication app = RainbowApplication.getInstance();
        app.mIsAppForeground = true;
        app.requestSingleSync(true, false);
        // Polls for up to 60 seconds until the world section's layout is cached. Each round idles
        // the main looper so callbacks posted by the sync get to run. On timeout the loop just
        // ends, and the later assertions fail instead.
        long deadline = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < deadline && app.getCacheManager().getLayout("world") == null) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        // The shadow manager registers a widget for this provider with the collection layout. The
        // returned id is put on both the configure intent and the service intent.
        int widgetId = shadowOf(AppWidgetManager.getInstance(app)).createWidget(RainbowAppWidgetProvider.class, R.layout.widget_collection);

        RainbowWidgetConfigureActivity configure = Robolectric.buildActivity(RainbowWidgetConfigureActivity.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)).setup().get();
        // Adapter position 1 must read World, and clicking that same position is what picks the
        // section.
        assertEquals("World", configure.getListAdapter().getItem(1));
        shadowOf(configure.getListView()).performItemClick(1);
        // Each tap makes a new data service; only the newest one listens for layout updates.
        java.lang.reflect.Field service = RainbowWidgetConfigureActivity.class.getDeclaredField("service");
        // The field is private, so reflection opens it to compare the service before and after a
        // second click on the same row.
        service.setAccessible(true);
        Object first = service.get(configure);
        shadowOf(configure.getListView()).performItemClick(1);
        // After the second click, the replaced service must be off the default EventBus and the
        // new one registered.
        assertFalse(de.greenrobot.event.EventBus.getDefault().isRegistered(first));
        assertTrue(de.greenrobot.event.EventBus.getDefault().isRegistered(service.get(configure)));
        // OK must set RESULT_OK and finish the activity, which is the result Android expects from
        // a widget configure screen.
        configure.findViewById(R.id.widget_config_ok_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());
        assertTrue(configure.isFinishing());

        Intent serviceIntent = new Intent(app, RainbowUpdateWidgetService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // setupService creates the service, and onGetViewFactory returns the factory for this
        // widget id. onCreate must run before the count and rows are read.
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.setupService(RainbowUpdateWidgetService.class).onGetViewFactory(serviceIntent);
        factory.onCreate();
        // The chosen World section has two cached articles, and row 1 is the second of them.
        assertEquals(2, factory.getCount());
        RemoteViews item = factory.getViewAt(1);
        // Applying the RemoteViews into a throwaway FrameLayout inflates real views, so the title
        // text can be read.
        TextView title = item.apply(app, new FrameLayout(app)).findViewById(R.id.widget_item);
        assertEquals("Talks resume on the trade deal", title.getText().toString());

        // The tap broadcast carrying the article URL is fed straight to the provider. The provider
        // must start an activity that keeps the tap action and has that URL as its data.
        new RainbowAppWidgetProvider().onReceive(app, new Intent("com.lorvalor.rainbow.appwidget.ACTION_WIDGET_TAPPED")
                .putExtra("com.lorvalor.rainbow.appwidget.EXTRA_CONTENT_URL", server.articleUrl("6")));
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals("com.lorvalor.rainbow.appwidget.ACTION_WIDGET_TAPPED", open.getAction());
        assertEquals(server.articleUrl("6"), open.getDataString());
    }
}
