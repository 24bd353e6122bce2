/*
 * Activity base that wraps its context in ViewCacheContext, returns detached views to
 * ViewCacheInflater's static per-layout pool, and clears that cache on destroy.
 */
package com.lorvalor.rainbow.activities;

import android.content.Context;
import android.view.View;

import com.lorvalor.rainbow.R;
import com.lorvalor.rainbow.ViewCacheContext;
import com.lorvalor.rainbow.ViewCacheInflater;

/**
 * Encapsulates the integration pattern of the {@link ViewCacheContext} and {@link ViewCacheInflater}
 * for an {@link android.app.Activity}.
 */
public abstract class ViewPoolActivity extends BaseActivity implements IViewPoolActivity {

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(new ViewCacheContext(newBase));
	}

	@Override
	public final void offer(final View view) {
		// Pooling happens only when the inflater service is a ViewCacheInflater; views still
		// attached to a parent or lacking an Integer layout tag are ignored.
		Object service = getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (service instanceof ViewCacheInflater) {
			ViewCacheInflater inflater = (ViewCacheInflater) service;
			if (view != null && view.getParent() == null) {
				Object tag = view.getTag(R.id.view_cache_tag);
				if (tag instanceof Integer) {
					int layoutId = (Integer) tag;
					ViewCacheInflater.SimpleLimitedQueue queue = ViewCacheInflater.pool.get(layoutId, null);
					if (queue == null) {
						// The queue is created lazily with the capacity registered for the layout;
						// an unregistered layout (-1) or a capacity of 0 or less is not pooled.
						int capacity = ViewCacheInflater.layouts.get(layoutId, -1);
						if (capacity <= 0) {
							return;
						}
						queue = new ViewCacheInflater.SimpleLimitedQueue(capacity);
						ViewCacheInflater.pool.put(layoutId, queue);
					}
					inflater.cleanUpView(view);
					if (queue.count < queue.pool.length) {
						// skip views that are already pooled
						for (View pooled : queue.pool) {
							if (pooled == view) {
								return;
							}
						}
						// Appends at the ring-buffer tail: head 3, count 2 and length 4 give slot
						// 1. A full queue drops the view.
						queue.pool[(queue.head + queue.count) % queue.pool.length] = view;
						queue.count++;
					}
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clears the static cache only when this activity's inflater service is a
		// ViewCacheInflater.
		if (getSystemService(Context.LAYOUT_INFLATER_SERVICE) instanceof ViewCacheInflater) {
			ViewCacheInflater.clearCache();
		}
	}
}
