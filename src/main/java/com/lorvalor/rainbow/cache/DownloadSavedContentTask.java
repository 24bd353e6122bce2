/*
 * Background task that, when the device is connected, finds UserPreferenceEntry rows whose binary
 * is null and savedType is 0. It requests each row's fullUrl through the application's Volley
 * queue and writes the returned content, as Gson JSON bytes, into that row's binary column. A
 * shared AtomicInteger starts at the row count, and each success or error decrements it. The
 * subclass's onEnd runs when the counter reaches zero, straight away when no rows match, or when
 * offline.
 */
package com.lorvalor.rainbow.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.evrerel.util.ReachabilityUtil;
import com.lorvalor.rainbow.RainbowApplication;
import com.lorvalor.rainbow.model.nativecontent.NativeContent;
import com.lorvalor.rainbow.network.NativeArticleRequest;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class DownloadSavedContentTask extends AsyncTask<SQLiteDatabase, Object, Object> {
  private static final String TAG = CacheManager.TAG;

  @Override
  protected Object doInBackground(final SQLiteDatabase... params) {
    // A null array raises NullPointerException and an empty one IllegalArgumentException; only
    // params[0] is used.
    if (params == null) throw new NullPointerException();
    else if (params.length <= 0) throw new IllegalArgumentException("task requires at least one db param");

    Context context = RainbowApplication.getInstance();
    if (ReachabilityUtil.isConnected(context)) {
      final SQLiteDatabase db = params[0];
      // The selection reads "binary is null AND savedType = 0", so only rows with no downloaded
      // content yet are picked.
      final String selection =
          String.format(
              Locale.US,
              "%s is null AND %s = %d",
              "binary",
              "savedType",
              0);
      final Cursor oldEntries =
          db.query(
              "UserPreferenceEntry",
              new String[] {"fullUrl"},
              selection,
              null,
              null,
              null,
              null,
              null);

      // The counter is shared by every listener created in the loop and starts at the number of
      // matching rows.
      final AtomicInteger count = new AtomicInteger(oldEntries.getCount());
      if (count.get() == 0) {
        oldEntries.close();
        onEnd();
      }
      while (oldEntries.moveToNext()) {
        final String url = oldEntries.getString(0);

        NativeContentListener listener =
            new NativeContentListener() {
              @Override
              public void onResponse(NativeContent response) {
                final NativeContent currentResponse = response;

                // The database write runs on its own thread at background priority rather than
                // inside the response callback.
                new Thread(new Runnable() {
                  @Override
                  public void run() {
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

                    NativeContent content = currentResponse;
                    ContentValues cv = new ContentValues();
                    cv.put("binary", new Gson().toJson(content).getBytes());
                    // The row is matched by the URL that was requested, not the URL in the
                    // returned content.
                    db.update("UserPreferenceEntry", cv, "fullUrl = ?",
                            new String[] { url });

                    // Counting down only after the update means onEnd cannot fire before this row
                    // is written.
                    checkForComplete();
                  }
                }, "th-downloadSCT-onResponse").start();
              }

              @Override
              public void onErrorResponse(VolleyError error) {
                String msg = "Unable to update saved entry for \"" + url + "\"";
                Log.e(TAG, msg, error);
                checkForComplete();
              }

              // Each listener is a separate object, so the synchronized lock is per listener;
              // decrementAndGet keeps the shared count correct. With 3 rows the count goes 2, 1,
              // 0, and the third completion calls onEnd.
              private synchronized void checkForComplete() {
                int r = count.decrementAndGet();
                if (r <= 0) onEnd();
              }
            };
        RequestQueue queue = RainbowApplication.getInstance().getRequestQueue();
        // The same listener object serves as both the success and the error callback.
        queue.add(new NativeArticleRequest(url, listener, listener));
      }
      oldEntries.close();
    } else {
      onEnd();
    }
    return null;
  }

  /**
   * Called on the task's background thread when offline or when no rows match, otherwise on the
   * thread that finishes the last request.
   */
  protected abstract void onEnd();

  /**
   * Combines both Volley listener interfaces so that one anonymous object can be passed as each.
   */
  static abstract class NativeContentListener
      implements Response.ErrorListener, Response.Listener<NativeContent> {}

}
