package com.lorvalor.rainbow.activities;

import android.app.ListActivity;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RemoteViews;

import com.lorvalor.rainbow.R;
import com.lorvalor.rainbow.RainbowApplication;
import com.lorvalor.rainbow.model.Config;
import com.lorvalor.rainbow.model.SectionConfig;
import com.lorvalor.rainbow.providers.RainbowAppWidgetProvider;
import com.lorvalor.rainbow.services.RainbowUpdateWidgetService;
import com.lorvalor.rainbow.services.RainbowWidgetDataService;
import com.lorvalor.rainbow.util.KotlinExtensionUtilsKt;
import com.lorvalor.rainbow.util.PrefUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

public class RainbowWidgetConfigureActivity extends ListActivity {

    private static final String TAG = RainbowWidgetConfigureActivity.class.getSimpleName();

    private int mAppWidgetId;
    private ArrayList<String> sectionNames = new ArrayList<>();
    private ArrayList<String> sectionKeys = new ArrayList<String>();
    private RainbowWidgetDataService service;
    private HashSet<String> selectedSectionKeys = new HashSet<String>();

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
        // Find the widget id from the intent.
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        Config config = RainbowApplication.getInstance().getConfig();
        ArrayList<String> sectionIds = new ArrayList<>();
        Map<String, SectionConfig> rainbowToolSections = KotlinExtensionUtilsKt.toRainbowSectionsIdsMap(
                RainbowApplication.getInstance().getCacheManager().getRainbowToolSections());
        sectionIds.addAll(rainbowToolSections.keySet());
        String widgetSection = config.getWidgetSection();
        if(!sectionIds.isEmpty()) {
            // These ids are taken out of the selectable sections. Ids that are not in the list are
            // ignored.
            removeSectionsNotAvailable(new String[]{config.getBreakingNewsSectionId(), "comics"}, sectionIds);
            // retrieve section names and ids for display purposes
            sectionKeys.addAll(sectionIds);
            // sectionKeys and sectionNames are both indexed by list position, and onListItemClick
            // maps a row position back to a key. A key only gets a visible row if its
            // SectionConfig is present.
            for(String key : sectionIds) {
                if (rainbowToolSections.get(key) != null) {
                    sectionNames.add(rainbowToolSections.get(key).getTitle());
                }
            }
        } else {
            sectionNames.add("Top Stories");
            // Falls back to the configured widget section, or to "topweb" when the config has
            // none.
            sectionKeys.add(widgetSection != null ? widgetSection : "topweb");
        }

        HashSet<String> selectedKeyDefault = new HashSet<String>();
        // The configured widget section is the default selection for a widget with nothing saved.
        // It may be null.
        selectedKeyDefault.add(widgetSection);

        // retrieved the selected sections from shared preferences - this may be empty
        selectedSectionKeys.addAll(PrefUtils.getWidgetSectionsSelected(this.getApplicationContext(), mAppWidgetId,
                selectedKeyDefault));
        // If they gave us an intent without the widget id, just bail.
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            // finish() does not return from onCreate, so the layout setup below still runs.
            finish();
        }
        setContentView(2131492928);

        ListView listView = this.getListView();
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setTextFilterEnabled(true);
        setListAdapter(new ArrayAdapter<String>(this, 2131493161, sectionNames));
        Button button = (Button) this.findViewById(R.id.widget_config_ok_button);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // When the button is clicked, confirm the configuration and update the widget
                final Context context = RainbowWidgetConfigureActivity.this.getApplicationContext();
                // Reads the widget id again from the launching intent rather than relying on the
                // value set in onCreate.
                mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
                Intent intent = getIntent();
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    // extract the widget id from our intent
                    mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
                    // AppWidgetManager - we will use this to update the widget views when needed
                    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
                    // service intent is used to extract data used to build the data in the stacked views collection
                    Intent serviceIntent = new Intent(context, RainbowUpdateWidgetService.class);
                    serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
                    // The widget id is an extra, and extras are ignored when intents are compared.
                    // Encoding the intent as its own data URI makes the intent distinct per
                    // widget, so each widget gets its own remote adapter instead of sharing one.
                    serviceIntent.setData(Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME)));

                    // RESULT_OK tells the host to keep the new widget. The cancelled result set at
                    // the end of onCreate stays in force if this button is never pressed.
                    setResult(RESULT_OK, serviceIntent);

                    // RemoteViews describe the widget's views shown on the home screen
                    RemoteViews rview = new RemoteViews(context.getPackageName(), 2131493163);
                    // use service intent to inflate all contents in the stack view
                    rview.setRemoteAdapter(mAppWidgetId, R.id.stack_view, serviceIntent);
                    // If there isn't any data yet then show loading view
                    rview.setEmptyView(R.id.stack_view, R.id.empty_view);
                    Intent i = new Intent(context, RainbowAppWidgetProvider.class);
                    i.setAction("com.lorvalor.rainbow.appwidget.ACTION_WIDGET_TAPPED");
                    i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
                    // Reuses the per-widget URI for the same reason. With request code 0 and
                    // FLAG_UPDATE_CURRENT, intents that compare equal share one PendingIntent, and
                    // the last widget configured would overwrite the extras of all the others.
                    i.setData(Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME)));
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
                    rview.setPendingIntentTemplate(R.id.stack_view, pendingIntent);

                    // Trigger update for our widget and close the config activity
                    appWidgetManager.updateAppWidget(mAppWidgetId, rview);
                    finish();
                }
                // If this activity was started with an intent without an app widget ID, just finish.
                if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
                    finish();
                }
                finish();
            }
        });
        // Default to cancelled until the OK button confirms the configuration.
        setResult(RESULT_CANCELED);
    }

    /**
     * Implements logic for removing unwanted sections from the list of available sections
     *
     * @param sections      - list of section ids to be removed
     * @param sectionAuthor - list of section ids to remove them from
     */
    private static void removeSectionsNotAvailable(String[] sections, ArrayList<String> sectionAuthor) {
        for (String section : sections) {
            // remove(Object) drops only the first matching entry.
            sectionAuthor.remove(section);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        for (String sectionKey : selectedSectionKeys) {
            // Saved keys are checked only if they are still offered. Keys that no longer match a
            // row are logged and skipped.
            if (sectionKeys.contains(sectionKey)) {
                int position = sectionKeys.indexOf(sectionKey);
                getListView().setItemChecked(position, true);
            } else {
                Log.e(TAG, "Error: selected sections do not match config sections - possible config error " +
                        "or section name has changed");
            }
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        String clickedSectionKey = sectionKeys.get(position);
        String unselectableSectionKey = null;
        Iterator<String> iterator = selectedSectionKeys.iterator();
        // Only the first entry is treated as the previous choice. The list is in multiple-choice
        // mode, so single selection is enforced here by unchecking that row and clearing the set
        // below.
        if(iterator.hasNext()) {
            unselectableSectionKey = iterator.next();
        }
        int unselectableSectionPosition = unselectableSectionKey == null ? -1 : sectionKeys.indexOf(unselectableSectionKey);
        // unselect the previously selected item
        if(unselectableSectionPosition != -1) {
            getListView().setItemChecked(unselectableSectionPosition, false);
        }
        getListView().setItemChecked(position, true);
        // remove all previously selected items and add a single new selection
        selectedSectionKeys.clear();
        selectedSectionKeys.add(clickedSectionKey);
        // The choice is saved per widget id on every click, before OK is pressed.
        PrefUtils.setWidgetSectionsSelected(getApplicationContext(), mAppWidgetId, selectedSectionKeys);
        service = new RainbowWidgetDataService(this.getApplicationContext(), "action_refresh_content",
                -1, null, null, null);
    }

}
