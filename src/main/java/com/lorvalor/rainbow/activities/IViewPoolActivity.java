package com.lorvalor.rainbow.activities;

import android.view.View;

/***
 * Interface activities must implement in order to allow
 * view's to be add back to this pool.
 */
public interface IViewPoolActivity {

	/**
	 * Takes back a view so the activity's pool can reuse it.
	 */
	void offer(View view);
}
