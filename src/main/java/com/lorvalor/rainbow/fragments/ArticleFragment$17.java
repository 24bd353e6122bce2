/*
 * Background task that writes the article's saved state to the cache manager, keyed by the
 * fragment's content URL and section id. When it finishes, it posts an event on the main thread so
 * the main activity can refresh.
 */
package com.lorvalor.rainbow.fragments;

import android.os.AsyncTask;

import com.lorvalor.rainbow.RainbowApplication;
import com.lorvalor.rainbow.event.MainActivityNotifiChangeEvent;

import de.greenrobot.event.EventBus;

/**
 * Toggle article saved/unsaved.
 */
final class ArticleFragment$17 extends AsyncTask {

    protected void onPostExecute(Object result) {
        EventBus.getDefault().post(new MainActivityNotifiChangeEvent());
    }

    final ArticleFragment fragment;

    final boolean isChecked;

    ArticleFragment$17(ArticleFragment articlefragment, boolean checked) {
        fragment = articlefragment;
        isChecked = checked;
    }


    /**
     * Runs off the main thread; it returns null because onPostExecute only needs to know that the
     * write finished.
     */
    protected Object doInBackground(Object params[]) {
        RainbowApplication.getInstance().getCacheManager().updateSavedEntry(fragment.contentUrl, fragment.sectionId, isChecked);
        return null;
    }
}
