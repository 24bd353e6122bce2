/*
 * Checks the reading history from both ends. Articles 1 and 5 are loaded through the request queue
 * and written as history entries. The main screen's left menu must then hold a history row whose
 * click starts HistoryResultActivity. Its list must have one row more than entries and be latest
 * first: article 5 at position 0, article 1 at position 1, which opens it. With nothing read, only
 * the extra row remains. The load helper is also used by SavedArticlesTest.
 */
package com.lorvalor.rainbow.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.RequestFuture;
import com.lorvalor.rainbow.R;
import com.lorvalor.rainbow.RainbowApplication;
import com.lorvalor.rainbow.model.SectionLayout;
import com.lorvalor.rainbow.model.nativecontent.NativeContent;
import com.lorvalor.rainbow.network.NativeArticleRequest;
import com.lorvalor.rainbow.onboarding.OnboardingService;
import com.lorvalor.rainbow.util.PrefUtils;
import com.lorvalor.stubserver.WithContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Articles read appear in the reading history, which the left menu opens, latest first, and tapping one opens it. */
@RunWith(RobolectricTestRunner.class)
public class ReadingHistoryTest extends WithContentServer {
    /** Loads an article the way the reader does, so it stands in the cache. */
    static NativeContent load(String url) throws Exception {
        // The future is both the success and the error listener, so get() returns the parsed
        // article or throws the request's error.
        RequestFuture<NativeContent> f = RequestFuture.newFuture();
        RainbowApplication.getInstance().getRequestQueue().add(new NativeArticleRequest(url, f, f));
        // Awaits completion first, so get() returns at once instead of blocking.
        waitFor(f::isDone);
        return f.get();
    }

    private static HistoryResultActivity history() throws InterruptedException {
        HistoryResultActivity a = Robolectric.buildActivity(HistoryResultActivity.class).setup().get();
        // The spinner stops being VISIBLE once the history has been delivered.
        waitFor(() -> a.findViewById(R.id.progress_spinner).getVisibility() != View.VISIBLE);
        return a;
    }

    @Test
    public void readArticlesAreListedAndOpen() throws Exception {
        // Article 1 is written before 5, and the 5 ms sleep keeps the two entries in different
        // milliseconds, so the latest-first order is unambiguous.
        for (String id : new String[]{"1", "5"}) {
            load(server.articleUrl(id));
            // Runs after load, so the article is already cached when its history entry is written.
            RainbowApplication.getInstance().getCacheManager().updateHistoryEntry(server.articleUrl(id), "topweb");
            Thread.sleep(5);
        }
        // The history opens from its row in the phone main screen's left menu, there once stories were read.
        PrefUtils.setPrefUserGuideShown(RainbowApplication.getInstance(), true);
        // Onboarding is also marked as shown, so nothing covers the main screen's menu.
        new OnboardingService(RainbowApplication.getInstance()).setShownFlag(true);
        PhoneMainActivity main = Robolectric.buildActivity(PhoneMainActivity.class).setup().get();
        ListView menu = main.findViewById(R.id.lvListView);
        // Menu rows arrive after setup, so a non-empty adapter is awaited.
        waitFor(() -> menu.getAdapter().getCount() > 0);
        int historyRow = -1;
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            // Rows are SectionLayout items; the history row is the one named by the
            // history_section string, and the last match is kept.
            if (main.getString(R.string.history_section).equals(((SectionLayout) menu.getAdapter().getItem(i)).getName())) historyRow = i;
        }
        assertTrue(historyRow >= 0);
        // The row view is built through the adapter, since the ListView may have no laid-out child
        // for that row.
        menu.performItemClick(menu.getAdapter().getView(historyRow, null, menu), historyRow, historyRow);
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(HistoryResultActivity.class.getName(), opened.getComponent().getClassName());
        HistoryResultActivity a = Robolectric.buildActivity(HistoryResultActivity.class, opened).setup().get();
        waitFor(() -> a.findViewById(R.id.progress_spinner).getVisibility() != View.VISIBLE);
        ListView list = a.findViewById(R.id.history_results);
        // Two history entries plus the one extra row the adapter adds.
        assertEquals(2 + 1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Markets steady ahead of results", ((TextView) row.findViewById(R.id.read_history_headline)).getText().toString());
        // Position 1 is article 1: it was read before article 5, which takes position 0.
        list.performItemClick(row, 1, 1);
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(SingleNativeContentActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(server.articleUrl("1"), open.getStringExtra(SingleNativeContentActivity.ContentURLExtraParam));
    }

    @Test
    public void nothingReadListsNothing() throws Exception {
        ListView list = history().findViewById(R.id.history_results);
        // Even with no entries, the adapter keeps its one extra row.
        assertEquals(0 + 1, list.getAdapter().getCount());
    }
}
