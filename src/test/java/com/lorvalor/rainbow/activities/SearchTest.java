/*
 * Drives the search screen under Robolectric against the shared content server from
 * WithContentServer. Each search starts SearchActivity with a searchString extra and waits for the
 * results list to become visible before reading its adapter. The adapter always holds the matching
 * rows plus one trailing row, so two hits give a count of three and a miss gives two. Started
 * activities are read back from the activity shadow instead of being launched. The server's
 * request list shows whether a search was sent, and the ConnectivityManager shadow cuts the
 * network to reach the offline dialog.
 */
package com.lorvalor.rainbow.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.lorvalor.rainbow.R;
import com.lorvalor.rainbow.model.SearchResultItem;
import com.lorvalor.stubserver.WithContentServer;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Search sends the query to the config's search URL, lists the stored articles that match and opens one. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest extends WithContentServer {
    /**
     * Builds the activity through setup(), so it is created, started and resumed with the term as
     * its searchString extra. It then blocks until the results list is visible, which is the
     * test's signal that results are on screen; reading the adapter earlier could see it before
     * the results are applied.
     */
    private static SearchActivity search(String term) throws InterruptedException {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class).putExtra("searchString", term);
        SearchActivity a = Robolectric.buildActivity(SearchActivity.class, i).setup().get();
        ListView list = a.findViewById(R.id.search_results);
        waitFor(() -> list.getVisibility() == View.VISIBLE);
        return a;
    }

    private static String footerText(ListView list) {
        // Reads the row two from the end, because the adapter always ends with one extra row. For
        // a miss the count is 2, so this picks index 0, whose message view supplies the text that
        // the test compares.
        View footer = list.getAdapter().getView(list.getAdapter().getCount() - 2, null, list);
        return ((TextView) footer.findViewById(R.id.message)).getText().toString();
    }

    @Test
    public void queryListsBothMatchingArticlesAndOpensOne() throws Exception {
        SearchActivity a = search("results");
        ListView list = a.findViewById(R.id.search_results);
        // Two matching articles plus the adapter's trailing row.
        assertEquals(2 + 1, list.getAdapter().getCount());
        assertEquals("Live: election night results", ((SearchResultItem) list.getAdapter().getItem(0)).getHeadline());
        assertEquals("Markets steady ahead of results", ((SearchResultItem) list.getAdapter().getItem(1)).getHeadline());
        // Clicking position 1 selects the second result, "Markets steady ahead of results". The
        // intent it starts is only inspected, and its content URL must be article 5's.
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(SingleNativeContentActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(server.articleUrl("5"), next.getStringExtra(SingleNativeContentActivity.ContentURLExtraParam));
    }

    @Test
    public void noMatchShowsNoResultsAndEmptyQuerySendsNothing() throws Exception {
        SearchActivity a = search("zebra");
        ListView list = a.findViewById(R.id.search_results);
        // One row for the no-results message plus the trailing row.
        assertEquals(1 + 1, list.getAdapter().getCount());
        // The expected text is looked up by its raw resource id, so the string resource under that
        // id must match the footer text.
        assertEquals(a.getString(2131820999), footerText(list));
        // Snapshot of the request count so far; a query of only spaces must not add a request.
        int sent = server.requests.size();
        ((TextView) a.findViewById(R.id.search_input)).setText("   ");
        a.findViewById(R.id.search_button).performClick();
        // Runs any work posted to the main looper, so a request the click might queue has its
        // chance before the count is compared.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(sent, server.requests.size());
    }

    @Test
    public void offlineShowsTheNoNetworkDialog() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline before the activity is built.
        shadowOf(cm).setActiveNetworkInfo(null);
        SearchActivity a = Robolectric.buildActivity(SearchActivity.class).setup().get();
        // The dialog is added through a fragment transaction, which only takes effect once the
        // main looper is idled, so it can't be found by its tag before this.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(a.getSupportFragmentManager().findFragmentByTag("no-network-fragment"));
    }

    @Test
    public void rotationAfterIntentSearchKeepsOnePageOfResults() throws Exception {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class).putExtra("searchString", "results");
        org.robolectric.android.controller.ActivityController<SearchActivity> c = Robolectric.buildActivity(SearchActivity.class, i).setup();
        ListView first = c.get().findViewById(R.id.search_results);
        waitFor(() -> first.getVisibility() == View.VISIBLE);
        // Recreating the activity is the test's rotation. Afterwards the restored list must still
        // hold two matches plus the trailing row, not a doubled list.
        c.recreate();
        ListView list = c.get().findViewById(R.id.search_results);
        waitFor(() -> list.getVisibility() == View.VISIBLE);
        // Idling after the list becomes visible lets any late second load reach the adapter before
        // the count is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2 + 1, list.getAdapter().getCount());
    }

    /** On the phone menu, lifting a finger on the field's search icon searches for the typed text. */
    @Test
    public void thePhoneMenusSearchIconSearchesForTheTypedText() {
        PhoneMainActivity main = Robolectric.buildActivity(PhoneMainActivity.class).setup().get();
        android.widget.EditText field = main.findViewById(R.id.left_menu_search_btn_phone);
        field.setText("results");
        // Down time and event time share one uptime value. The ACTION_UP lands at x = paddingLeft
        // + 1 and y = 5, just inside the field's leading edge where the icon sits, and that
        // position is what makes the touch count as a tap on the icon.
        long t = android.os.SystemClock.uptimeMillis();
        field.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_UP, field.getPaddingLeft() + 1, 5, 0));
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("results", next.getStringExtra("searchString"));
    }
}
