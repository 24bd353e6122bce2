/*
 * Runs the cache manager's section popularity update on the IntentService worker thread; queued
 * intents are handled one at a time and their contents are ignored.
 */
package com.lorvalor.rainbow.services;

import android.app.IntentService;
import android.content.Intent;

import com.lorvalor.rainbow.RainbowApplication;

public class UpdateInBackgroundService extends IntentService {
	public UpdateInBackgroundService() {
		super("SimpleDatabaseUpdateService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		RainbowApplication.getInstance().getCacheManager().updateSectionPopularityInDatabaseIfNeeded();
	}
}
