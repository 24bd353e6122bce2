/*
 * Checks two web-view paths under Robolectric against the content server. A non-article URL given
 * to the article screen ends up in a WebViewFragment that loads that same URL, and the comments
 * screen loads its URL extra and finishes when closed. Loaded URLs are read from the WebView
 * shadow, because nothing renders in the test.
 */
package com.lorvalor.rainbow.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.lorvalor.rainbow.R;
import com.lorvalor.rainbow.fragments.WebViewFragment;
import com.lorvalor.stubserver.WithContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Pages that are not site articles open in the in-app web view; comments load in their own web view. */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest extends WithContentServer {
    @Test
    public void nonArticlePageOpensInTheWebView() throws Exception {
        String url = server.baseUrl() + "/pages/faq";
        Intent i = new Intent(RuntimeEnvironment.getApplication(), SingleNativeContentActivity.class)
                .putExtra(SingleNativeContentActivity.ContentURLExtraParam, url);
        SingleNativeContentActivity a = Robolectric.buildActivity(SingleNativeContentActivity.class, i).setup().get();
        // The web view only appears once the screen has treated the URL as a page rather than an
        // article and added the fragment, so the test waits for it.
        waitFor(() -> a.findViewById(R.id.webview) != null);
        assertTrue(a.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof WebViewFragment));
        WebView web = a.findViewById(R.id.webview);
        // The shadow records the last URL passed to the WebView, which must be the page URL
        // unchanged.
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void commentsLoadInTheirWebView() throws Exception {
        String url = server.baseUrl() + "/pages/comments";
        CommentsActivity c = Robolectric.buildActivity(CommentsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CommentsActivity.class).putExtra(CommentsActivity.URL_PARAM, url)).setup().get();
        assertEquals(url, shadowOf((WebView) c.findViewById(R.id.comments_view)).getLastLoadedUrl());
        c.findViewById(R.id.close_btn).performClick();
        // isFinishing is checked rather than isDestroyed, because the close button only asks the
        // activity to finish and the test never advances the lifecycle.
        assertTrue(c.isFinishing());
    }
}
