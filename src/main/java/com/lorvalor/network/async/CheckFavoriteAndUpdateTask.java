package com.lorvalor.network.async;

import android.os.AsyncTask;

import com.lorvalor.rainbow.RainbowApplication;
import com.lorvalor.rainbow.cache.CacheManager;

/**
 * Tells whether the article at the given url is among the saved ones. A saved row that still lacks
 * its content is filled from the cached copy on the way.
 */
public class CheckFavoriteAndUpdateTask extends AsyncTask<String, Void, Boolean> {
    private final AsyncTaskCompleteListener<Boolean> listener;

    public CheckFavoriteAndUpdateTask(AsyncTaskCompleteListener<Boolean> listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... urls) {
        RainbowApplication app = RainbowApplication.getInstance();
        CacheManager cacheManager = app.getCacheManager();
        if (cacheManager.isSavedAndEmptyEntry(urls[0])) {
            cacheManager.updateSavedEntry(urls[0], app.getConfig().getTopStoriesSectionId(), true);
        }
        return cacheManager.isSavedEntry(urls[0]);
    }

    @Override
    protected void onPostExecute(Boolean isFavorite) {
        listener.onTaskComplete(isFavorite);
    }
}
