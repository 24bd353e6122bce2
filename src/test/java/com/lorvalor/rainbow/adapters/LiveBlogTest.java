package com.lorvalor.rainbow.adapters;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.RequestFuture;
import com.lorvalor.rainbow.R;
import com.lorvalor.rainbow.RainbowApplication;
import com.lorvalor.rainbow.util.ThemeHelper;
import com.lorvalor.rainbow.model.nativecontent.LiveBlogItem;
import com.lorvalor.rainbow.model.nativecontent.NativeContent;
import com.lorvalor.rainbow.network.NativeArticleRequest;
import com.lorvalor.stubserver.WithContentServer;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The live blog row of an article lists the server's live entries; a blog with no entries drops its placeholder row. */
@RunWith(RobolectricTestRunner.class)
public class LiveBlogTest extends WithContentServer {
    /** The article's live blog row, bound as the article adapter binds it, on screen. */
    private static View liveBlogRow(NativeContent article, Activity host) {
        FrameLayout frame = new FrameLayout(host);
        host.setContentView(frame);
        for (Object item : article.getItems()) {
            if (item instanceof LiveBlogItem) {
                View row = new LiveBlogHolder().bindHolder(host.getLayoutInflater().inflate(R.layout.article_live_blog, frame, false),
                        host, (LiveBlogItem) item, new ThemeHelper(host), 0);
                frame.addView(row);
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
        RainbowApplication.getInstance().getRequestQueue().add(new NativeArticleRequest(server.articleUrl("4"), f, f));
        waitFor(f::isDone);
        View row = liveBlogRow(f.get(), host);
        ListView list = row.findViewById(R.id.live_blog_list);
        waitFor(() -> list.getAdapter().getCount() == 3);
        assertEquals("ELECTION NIGHT", ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Counting begins in the north", ((com.lorvalor.rainbow.model.LiveBlogFeed.LiveBlogFeedItem) list.getAdapter().getItem(0)).getTitle());
        assertEquals(View.VISIBLE, row.findViewById(R.id.more_updates).getVisibility());
        ((LiveBlogHolder) row.getTag()).unbind();
    }

    @Test
    public void emptyLiveBlogDropsItsPlaceholderRow() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        NativeContent article = NativeContent.parse("{\"type\":\"article\",\"title\":\"Quiet\",\"items\":[{\"type\":\"liveblog\",\"title\":\"Quiet night\","
                + "\"primetimeURL\":\"" + server.baseUrl() + "/live/quiet\",\"maxEntries\":5}]}");
        View row = liveBlogRow(article, host);
        ListView list = row.findViewById(R.id.live_blog_list);
        waitFor(() -> list.getAdapter().getCount() == 0);
        assertEquals(0, list.getAdapter().getCount());
        ((LiveBlogHolder) row.getTag()).unbind();
    }
}
