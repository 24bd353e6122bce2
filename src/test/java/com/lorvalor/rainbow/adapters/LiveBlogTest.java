/*
 * Tests the live blog row with Robolectric against the content server exposed as server.
 * liveBlogRow binds an article's first live blog item into a plain activity the way the article
 * adapter binds it. shown finds visible views by id on the real main screen. Polls are checked by
 * counting /liveblog paths in server.requests before and after a step, so a repeated poll shows up
 * as a wrong number. Rebinding is driven through the holder read back from the row's tag.
 */
package com.lorvalor.rainbow.adapters;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.RequestFuture;
import com.lorvalor.rainbow.R;
import com.lorvalor.rainbow.RainbowApplication;
import com.lorvalor.rainbow.activities.PhoneMainActivity;
import com.lorvalor.rainbow.model.LiveBlogFeed;
import com.lorvalor.rainbow.model.NativeContentStub;
import com.lorvalor.rainbow.onboarding.OnboardingService;
import com.lorvalor.rainbow.util.PrefUtils;
import com.lorvalor.rainbow.util.ThemeHelper;
import com.lorvalor.rainbow.model.nativecontent.LiveBlogItem;
import com.lorvalor.rainbow.model.nativecontent.NativeContent;
import com.lorvalor.rainbow.network.NativeArticleRequest;
import com.lorvalor.stubserver.WithContentServer;
import com.squareup.picasso.PicassoProvider;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The live blog row of an article lists the server's live entries, on the phone main screen too; a blog with no entries drops its placeholder row. */
@RunWith(RobolectricTestRunner.class)
public class LiveBlogTest extends WithContentServer {
    /** The article's live blog row, bound as the article adapter binds it, on screen. */
    private static View liveBlogRow(NativeContent article, Activity host) {
        // A new FrameLayout becomes the content view on each call, so the bound row sits in a
        // window and isShown checks on it behave as on screen.
        FrameLayout frame = new FrameLayout(host);
        host.setContentView(frame);
        // Only the first LiveBlogItem is bound, since the loop returns at once; an article without
        // one yields null.
        for (Object item : article.getItems()) {
            if (item instanceof LiveBlogItem) {
                // The row is inflated with attachToRoot false, so it gets the frame's layout
                // params but is added below by hand; the tests later cast its tag to
                // LiveBlogHolder.
                View row = new LiveBlogHolder().bindHolder(host.getLayoutInflater().inflate(R.layout.article_live_blog, frame, false),
                        host, (LiveBlogItem) item, new ThemeHelper(host), 0);
                frame.addView(row);
                // Robolectric queues main-looper work, so idling runs what binding posted before
                // the row is handed back.
                shadowOf(Looper.getMainLooper()).idle();
                return row;
            }
        }
        return null;
    }

    @Test
    public void liveBlogRowListsTheServersEntries() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        RequestFuture<NativeContent> f = RequestFuture.newFuture();
        // f is both the success and the error listener, so it completes either way, and f.get
        // throws if the request failed.
        RainbowApplication.getInstance().getRequestQueue().add(new NativeArticleRequest(server.articleUrl("4"), f, f));
        waitFor(f::isDone);
        View row = liveBlogRow(f.get(), host);
        ListView list = row.findViewById(R.id.live_blog_list);
        // The entries come from a poll that answers after binding, so the count is awaited before
        // the assertions.
        waitFor(() -> list.getAdapter().getCount() == 3);
        assertEquals("ELECTION NIGHT", ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Counting begins in the north", ((com.lorvalor.rainbow.model.LiveBlogFeed.LiveBlogFeedItem) list.getAdapter().getItem(0)).getTitle());
        assertEquals(View.VISIBLE, row.findViewById(R.id.more_updates).getVisibility());
        // The adapter binds a row again (scrolled back in) by unbinding and restarting it: it polls from "0" and gets the entries shown.
        LiveBlogHolder holder = (LiveBlogHolder) row.getTag();
        // Waiting until lastUpdatedTimeOfLiveBlog leaves "0" means a fresh poll has answered; the
        // count still being 3 shows that answer replaced the list rather than adding to it.
        holder.unbind();
        holder.startBackgroundTimerForLiveBlog();
        waitFor(() -> !"0".equals(holder.lastUpdatedTimeOfLiveBlog));
        assertEquals(3, list.getAdapter().getCount());
        holder.unbind();
    }

    /** The shown views with the id under the view. */
    private static List<View> shown(View v, int id, List<View> out) {
        // Depth first, the view before its children; isShown also needs every ancestor visible, so
        // views inside hidden parents are walked but never added.
        if (v.getId() == id && v.isShown()) out.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) shown(((ViewGroup) v).getChildAt(i), id, out);
        return out;
    }

    @Test
    @Config(qualifiers = "w360dp-h3000dp")
    public void phoneMainScreenPollsTheLiveBlogOnceAndListsEachEntryOnce() throws Exception {
        Robolectric.setupContentProvider(PicassoProvider.class, "com.lorvalor.rainbow.com.squareup.picasso");
        // The user guide and onboarding are marked shown so the main screen opens straight on the
        // story list.
        PrefUtils.setPrefUserGuideShown(RainbowApplication.getInstance(), true);
        new OnboardingService(RainbowApplication.getInstance()).setShownFlag(true);
        // Polls made before the activity exists form the baseline, so the later check counts only
        // this screen's requests.
        long polled = server.requests.stream().filter(r -> r.startsWith("/liveblog")).count();
        PhoneMainActivity main = Robolectric.buildActivity(PhoneMainActivity.class).setup().get();
        RecyclerView phlick = main.findViewById(R.id.phlickView);
        waitFor(() -> phlick.getAdapter() != null && phlick.getAdapter().getItemCount() > 0);
        List<NativeContentStub> stories = ((RecyclerViewFragmentAdapter) phlick.getAdapter()).getItems();
        // Every matching story is scrolled to, so if the URL appears twice the last position wins.
        for (int i = 0; i < stories.size(); i++) if (server.articleUrl("4").equals(stories.get(i).getContentUrl())) phlick.scrollToPosition(i);
        // The card's whole story is laid out, down to the carousel of other stories at its end.
        View root = main.getWindow().getDecorView();
        // The tall screen lets the whole card lay out; the wait needs exactly one shown live blog
        // list with at least three entries, plus a carousel that has items.
        waitFor(() -> shown(root, R.id.live_blog_list, new ArrayList<>()).size() == 1 && ((ListView) shown(root, R.id.live_blog_list, new ArrayList<>()).get(0)).getAdapter().getCount() >= 3
                && shown(root, R.id.carousel_view, new ArrayList<>()).stream().anyMatch(c -> ((RecyclerView) c.findViewById(com.lorvalor.android.recirculation.R.id.rv_carousel)).getAdapter().getItemCount() > 0));
        // Two simulated seconds let timers on the main looper fire, the real 300 ms sleep gives
        // the server and network threads time to answer, and the last idle delivers those answers
        // before counting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one /liveblog request more than the baseline: one poll for the bound row, none
        // from further layout or binding.
        assertEquals(polled + 1, server.requests.stream().filter(r -> r.startsWith("/liveblog")).count());
        ListView list = (ListView) shown(root, R.id.live_blog_list, new ArrayList<>()).get(0);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("First results from the coast", ((LiveBlogFeed.LiveBlogFeedItem) list.getAdapter().getItem(1)).getTitle());
    }

    @Test
    public void emptyLiveBlogDropsItsPlaceholderRow() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Parsed inline rather than fetched: one liveblog item whose primetimeURL points at
        // /live/quiet on the content server.
        NativeContent article = NativeContent.parse("{\"type\":\"article\",\"title\":\"Quiet\",\"items\":[{\"type\":\"liveblog\",\"title\":\"Quiet night\","
                + "\"primetimeURL\":\"" + server.baseUrl() + "/live/quiet\",\"maxEntries\":5}]}");
        View row = liveBlogRow(article, host);
        ListView list = row.findViewById(R.id.live_blog_list);
        waitFor(() -> list.getAdapter().getCount() == 0);
        assertEquals(0, list.getAdapter().getCount());
        ((LiveBlogHolder) row.getTag()).unbind();
    }
}
