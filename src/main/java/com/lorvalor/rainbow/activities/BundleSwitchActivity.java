/*
 * Lists the bundle types from the bundle_types string array and switches the app to the one
 * tapped. A tap covers the screen with a loading curtain, announces the switch and wipes cached
 * content and app data. It then stores the choice, reloads configuration and asks content screens
 * to refresh. The curtain is lifted by a timer rather than when the work completes, and the back
 * key is blocked while the curtain shows.
 */
package com.lorvalor.rainbow.activities;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.lorvalor.rainbow.R;
import com.lorvalor.rainbow.RainbowApplication;
import com.lorvalor.rainbow.event.BundleSwitchedEvent;
import com.lorvalor.rainbow.event.ForceRefreshContentEvent;
import com.lorvalor.rainbow.util.PrefUtils;

import de.greenrobot.event.EventBus;

import java.util.Arrays;
import java.util.List;

/**
 * Screen to be able to switch bundles
 */
public class BundleSwitchActivity extends FragmentActivity {

    public static final String TAG = BundleSwitchActivity.class.getName();

    ListView bundleListView;
    FrameLayout loadingCurtain;
    Handler uiHandler;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.bundles_dialog);

        bundleListView = (ListView) findViewById(R.id.bundle_list);
        loadingCurtain = (FrameLayout) findViewById(R.id.loading_layout);
        // Handler on the main thread, used for the delayed removal of the curtain.
        uiHandler = new Handler();

        final BundleAdapter adapter = new BundleAdapter();
        final String[] bundleTypes = getResources().getStringArray(R.array.bundle_types);
        // The adapter's list wraps the same array the click handler indexes, so a row position
        // maps straight to its bundle type.
        adapter.bundleTypes = Arrays.asList(bundleTypes);
        bundleListView.setAdapter(adapter);

        bundleListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // The curtain is shown first so the user cannot act on the list while caches are
                // cleared.
                if(loadingCurtain != null){
                    loadingCurtain.setVisibility(View.VISIBLE);
                }
                RainbowApplication app = RainbowApplication.getInstance();
                final String bundleType = bundleTypes[position];

                // The switch event is posted before any of the caches below are cleared.
                EventBus.getDefault().post(new BundleSwitchedEvent(bundleType));

                // Every cache layer is wiped in turn: the general cache, then the layouts, then
                // the article cache, and finally all stored app data.
                app.cacheManager.clear();
                Log.d("BundleSwitch", "Cache Clear Complete!!! ");

                app.cacheManager.getAllLayoutsHelper().clear();
                Log.d("BundleSwitch", "Layouts Clear Complete!!! ");

                app.cacheManager.alc.evictAll();
                Log.d("BundleSwitch", "Article Cache Clear Complete!!! ");

                app.cacheManager.clearAllAppData();
                Log.d("BundleSwitch", "All files Clear Complete!!! ");

                // The new type is saved before the config reload and the refresh event that
                // follow.
                PrefUtils.setDebugBundleType(app.getApplicationContext(), bundleType);

                //This will only reload the bundle
                app.reloadConfig();
                Log.d("BundleSwitch", "Reload Config Complete!!! ");

                /* Force refresh ContentActivity to reload bundle changes */
                ForceRefreshContentEvent refreshContent = new ForceRefreshContentEvent();
                EventBus.getDefault().post(refreshContent);

                // A fixed 9,000 ms wait that is not tied to when the reload finishes.
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        //Check if Loading Curtain is visible or not , If Visible just hide it.
                        if (loadingCurtain.getVisibility() == View.VISIBLE) {
                            loadingCurtain.setVisibility(View.GONE);
                            // Because of the visibility check, a second timer from another tap
                            // finds the curtain already hidden and shows nothing.
                            Toast.makeText(
                                    BundleSwitchActivity.this,
                                    "Bundle Switched to " + bundleTypes[position],
                                    Toast.LENGTH_LONG
                            ).show();

                        }
                    }
                }, 9000);
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            //Loading curtain is available and Visible then Don't do anything
            if ((loadingCurtain != null) && loadingCurtain.getVisibility() != View.GONE) {
                // Returning false without calling super skips the default back handling, so the
                // screen stays open while the curtain is VISIBLE or INVISIBLE.
                return false;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    final static class BundleAdapter extends BaseAdapter {

        /**
         * Set directly by onCreate after construction; null yields an empty list.
         */
        List<String> bundleTypes;

        private BundleAdapter() {
        }

        @Override
        public int getCount() {
            return bundleTypes != null ? bundleTypes.size(): 0;
        }

        @Override
        public Object getItem(int position) {

            return bundleTypes != null ? bundleTypes.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; the click handler identifies rows by position instead.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            String item = (String) getItem(position);
            View view;

            // Recycled rows are reused, and only their text is replaced.
            if (convertView == null) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.bundle_item, parent, false);
            } else {
                view = convertView;
            }

            TextView textView = (TextView) view.findViewById(R.id.bundle_text);
            textView.setText(item);

            return view;
        }
    }
}
