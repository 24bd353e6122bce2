/*
 * Covers saved articles across the notification receiver, the cache and the phone main screen. An
 * article loaded through ReadingHistoryTest.load is saved by SaveArticleReceiver from a
 * notification-style intent. It must show as the only item in the main screen's saved list, and
 * the favorites control must remove it from both the list and the cache. An article the server
 * doesn't serve cannot be saved. A saved slider row for such an article must raise no item-changed
 * refresh once its load has run.
 */
package com.lorvalor.rainbow.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.lorvalor.rainbow.RainbowApplication;
import com.lorvalor.rainbow.cache.CacheManager;
import com.lorvalor.rainbow.model.nativecontent.NativeContent;
import com.lorvalor.rainbow.push.SaveArticleReceiver;
import com.lorvalor.stubserver.WithContentServer;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** An article saved from a notification shows in the phone Saved list and leaves it when deleted there. */
@RunWith(RobolectricTestRunner.class)
public class SavedArticlesTest extends WithContentServer {
    @Test
    public void savedFromNotificationShowsInSavedTabAndDeletes() throws Exception {
        String url = server.articleUrl("6");
        // Loaded first so the cache holds the article; the second test shows that an uncached
        // article cannot be saved.
        NativeContent article = ReadingHistoryTest.load(url);
        CacheManager cm = RainbowApplication.getInstance().getCacheManager();
        // The receiver is called directly, with the article URL as data and its title as the
        // headline extra.
        new SaveArticleReceiver().onReceive(RuntimeEnvironment.getApplication(),
                new Intent("save", Uri.parse(url)).putExtra("com.lorvalor.rainbow.push_headline", article.getTitle()));
        waitFor(() -> cm.isSavedEntry(url));
        assertTrue(cm.isSavedEntry(url));

        RainbowApplication.getInstance().mIsAppForeground = true;
        PhoneMainActivity home = Robolectric.buildActivity(PhoneMainActivity.class).create().start().resume().get();
        // Lets main-screen work due within 3.1 s run; the saved count is then still awaited, as
        // its load may be in flight.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        waitFor(() -> home.adapter._savedArticlesAdapter.getItemCount() == 1);
        assertEquals(1, home.adapter._savedArticlesAdapter.getItemCount());

        // Invokes the favorites control directly on the saved list's listener, with no view; for a
        // saved article it removes the save.
        home.adapter._savedArticlesListAdapter.controlsClickListener.onFavorites(article, null);
        waitFor(() -> home.adapter._savedArticlesAdapter.getItemCount() == 0);
        assertEquals(0, home.adapter._savedArticlesAdapter.getItemCount());
        assertFalse(cm.isSavedEntry(url));
    }

    @Test
    public void articleNotLoadedCannotBeSaved() {
        String url = server.articleUrl("404");
        // Article 404 is not served, so it was never cached and updateSavedEntry reports false.
        assertFalse(RainbowApplication.getInstance().getCacheManager().updateSavedEntry(url, "topweb", true));
    }

    /** A saved row whose article is not stored is not refreshed, as each refresh would load it again. */
    @Test
    public void savedRowWithoutItsArticleIsNotRefreshed() throws Exception {
        android.content.Context app = RuntimeEnvironment.getApplication();
        // The slider only needs a fragment manager, taken from a bare FragmentActivity.
        com.lorvalor.rainbow.views.phlick.PhlickSavedSliderAdapter slider = new com.lorvalor.rainbow.views.phlick.PhlickSavedSliderAdapter(
                Robolectric.buildActivity(androidx.fragment.app.FragmentActivity.class).setup().get().getSupportFragmentManager(), app);
        // The stub carries only a URL the server doesn't serve and the top_story section.
        com.lorvalor.rainbow.model.NativeContentStub stub = new com.lorvalor.rainbow.model.NativeContentStub();
        stub.setContentUrl(server.articleUrl("404"));
        stub.setSectionId(app.getString(com.lorvalor.rainbow.R.string.top_story));
        slider.setItems(java.util.Collections.singletonList(stub));
        // One-element array, so the anonymous observer can change the count.
        int[] refreshes = {0};
        // Counts item-changed notifications, the refresh this test rules out.
        slider._savedArticlesListAdapter.registerAdapterDataObserver(new androidx.recyclerview.widget.RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                refreshes[0]++;
            }
        });
        // The row's view type is read before waiting, while its article is still loading.
        assertEquals(7, slider._savedArticlesListAdapter.getItemViewType(0));
        // The load runs on the serial executor, so it has posted its result once this has run.
        java.util.concurrent.CountDownLatch loaded = new java.util.concurrent.CountDownLatch(1);
        android.os.AsyncTask.SERIAL_EXECUTOR.execute(loaded::countDown);
        assertTrue(loaded.await(10, java.util.concurrent.TimeUnit.SECONDS));
        // Idling runs the result the load posted to the main looper; any refresh would be counted
        // at this point.
        shadowOf(Looper.getMainLooper()).idle();
        // No item-changed notification was sent for the row whose article is missing.
        assertEquals(0, refreshes[0]);
    }
}
