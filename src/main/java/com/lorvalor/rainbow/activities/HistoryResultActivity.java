/*
 * Lists recent reading-history entries and opens the chosen one in SingleNativeContentActivity. On
 * start, while the list is still empty, a background task asks the application cache manager for
 * the latest 15 entries, then crossfades the spinner into the list, replaces mItemList and tells
 * the adapter to refresh. The adapter reads mItemList directly, so the field swap and
 * notifyDataSetChanged must happen together on the main thread. Stopping the activity cancels the
 * task, and a footer view is sized to the persistent player space so the list ends with room for
 * it.
 */
package com.lorvalor.rainbow.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorvalor.rainbow.R;
import com.lorvalor.rainbow.RainbowApplication;
import com.lorvalor.rainbow.model.HistoryItemNativeContentStub;
import com.lorvalor.rainbow.model.NativeContentStub;
import com.lorvalor.rainbow.util.UIUtils;
import com.lorvalor.rainbow.util.tracking.Measurement;

import java.util.ArrayList;

/**
 * Activity allowing user to view "reading history".
 */
@SuppressWarnings("WeakerAccess")
public class HistoryResultActivity extends BaseActivity {

	private static final String TAG = "HistoryResultActivity";

	/**
	 * Empty footer view; addPersistentPlayerSpaceAtBottom sets its minimum height to the player
	 * space.
	 */
	private View viewPersistentPlayerSpace;

	private View backButton;
	private ListView _results;
	private HistoryResultAdapter resultsAdapter;

	/**
	 * Backs both the adapter and the click handler, and is replaced wholesale when the load task
	 * finishes.
	 */
	ArrayList<HistoryItemNativeContentStub> mItemList = new ArrayList<>();
	private AsyncTask<String, Void, ArrayList<HistoryItemNativeContentStub>> loadHistoryItemsTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(2131492902);

		persistentPlayerFrame = (FrameLayout) findViewById(R.id.persistent_player_frame);

		backButton = findViewById(R.id.topbar_back);
		backButton.setOnClickListener(backButtonOnClickListener);
		_results = (ListView) findViewById(R.id.history_results);
		resultsAdapter = new HistoryResultAdapter();

		viewPersistentPlayerSpace = new View(this);
		// The footer is added before setAdapter, which older platform versions require for footers
		// to appear.
		_results.addFooterView(viewPersistentPlayerSpace);

		_results.setAdapter(resultsAdapter);
		_results.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The bounds check filters out the footer: with 3 items the footer sits at
				// position 3 and fails position < 3, so tapping it does nothing.
				if (position >= 0 && position < mItemList.size()) {
					HistoryItemNativeContentStub item = mItemList.get(position);

					NativeContentStub stub = item.getNativeContentStub(HistoryResultActivity.this);

					// Navigation is reported before the detail screen starts, using the stub built
					// from the history entry.
					Measurement.trackNavigation(getApplicationContext(), "menu-left:reading", "full-view", getResources().getString(2131821003), item.mTitle, "article", "", stub, Measurement.getOmnitureFromCache(stub), false);

					Intent i = new Intent(HistoryResultActivity.this, SingleNativeContentActivity.class);
					i.putExtra(SingleNativeContentActivity.ContentURLExtraParam, item.mUrl);
					i.putExtra(SingleNativeContentActivity.ScreenTypeExtraParam, 2131492895);
					startActivity(i);
				}
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();

		// Loads only while the list is empty, so returning from the detail screen keeps the
		// entries already loaded.
		if (mItemList.size() <= 0) {
			loadHistoryItemsTask = new LoadHistoryItemsTask();
			loadHistoryItemsTask.execute();
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		if (loadHistoryItemsTask != null) {
			// Cancelling keeps onPostExecute from running, so a task stopped mid-load leaves the
			// list empty and the next onStart starts a fresh one.
			loadHistoryItemsTask.cancel(true);
		}
	}

	protected final void addPersistentPlayerSpaceAtBottom() {
		super.addPersistentPlayerSpaceAtBottom();
		// Padding is applied only for a positive space once the footer exists; a zero space leaves
		// the footer at its default height.
		if (spaceForPersistentAudioPlayer > 0 && viewPersistentPlayerSpace != null) {
			viewPersistentPlayerSpace.setMinimumHeight(spaceForPersistentAudioPlayer);
		}
	}

	View.OnClickListener backButtonOnClickListener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			finish();
		}
	};

	final class HistoryResultAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mItemList.size();
        }

        @Override
        public Object getItem(int position) {
            return mItemList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are plain positions, so they do not follow an entry across reloads.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;

            // A row view is inflated only when none is recycled; the holder caches its three text
            // views in the view's tag for reuse.
            if (view == null) {
                view = getLayoutInflater().inflate(2131493058, null);
                ViewHolder holder = new ViewHolder();
                holder.headline = (TextView) view.findViewById(R.id.read_history_headline);
                holder.date = (TextView) view.findViewById(R.id.read_history_date);
                holder.blurb = (TextView) view.findViewById(R.id.read_history_blurb);
                view.setTag(holder);
            }

            HistoryItemNativeContentStub item = mItemList.get(position);
            ViewHolder holder = (ViewHolder) view.getTag();
            holder.headline.setText(item.mTitle);
            holder.date.setText(HistoryItemNativeContentStub.getLastRead(item.mLastReadDate));
            // The blurb always gets a trailing ellipsis, even when the description is short.
            holder.blurb.setText(item.description + "...");
            return view;
        }

        final class ViewHolder {

            public TextView headline;
            public TextView date;
            public TextView blurb;

        }

    }

	/**
	 * A raw AsyncTask, so the background result arrives as Object and is cast back to the history
	 * list in onPostExecute.
	 */
	final class LoadHistoryItemsTask extends AsyncTask {

        @Override
        protected void onPreExecute() {
            ((ProgressBar) findViewById(R.id.progress_spinner)).setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Object ret) {
            ArrayList<HistoryItemNativeContentStub> result = (ArrayList<HistoryItemNativeContentStub>) ret;
            super.onPostExecute(result);


            ProgressBar spinner = (ProgressBar) findViewById(R.id.progress_spinner);
            // The spinner crossfades to the list with a duration of 500 before the new data is
            // swapped in.
            UIUtils.crossfade(_results, spinner, 500);

            mItemList = result;
            resultsAdapter.notifyDataSetChanged();
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // Runs off the main thread and asks the cache manager for the latest 15 history
            // entries.
            return RainbowApplication.getInstance().getCacheManager().getLatestHistoryItems(15);
        }

    }

}
