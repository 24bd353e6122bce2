/*
 * Follows a deep link through the app's intent filters and activities. The package manager must
 * resolve both the custom-scheme link and the https link to SearchableActivity. That activity
 * finishes and starts PhoneMainActivity with the open-article action, the link rewritten to http
 * and an article flag. The main screen then starts SingleNativeContentActivity with the same URL,
 * marked as deep-link originated. A link with no host only opens the main screen, with no action.
 * A link to a foreign host starts nothing and shows the error curtain.
 */
package com.lorvalor.rainbow.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;

import com.lorvalor.rainbow.R;
import com.lorvalor.stubserver.WithContentServer;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A VIEW link to the site reaches SearchableActivity, which hands the article to the main screen, which opens it. */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest extends WithContentServer {
    /**
     * Builds the VIEW intent a browser sends: BROWSABLE category plus an android-app referrer
     * naming the sending package.
     */
    private static Intent link(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE)
                .putExtra(Intent.EXTRA_REFERRER, Uri.parse("android-app://com.example.browser"));
    }

    @Test
    public void siteLinkOpensItsArticle() throws Exception {
        Intent view = link("wp-android-rainbow://www.news-site.example/article/1?wpmk=1");
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(view, 0);
        // Only the first resolved activity is checked; further matches are ignored.
        assertEquals(SearchableActivity.class.getName(), found.get(0).activityInfo.name);
        assertEquals(SearchableActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(link("https://www.news-site.example/article/1"), 0).get(0).activityInfo.name);

        SearchableActivity a = Robolectric.buildActivity(SearchableActivity.class, view).setup().get();
        // SearchableActivity finishes once it has handed off, so waiting for that makes the
        // started intent available.
        waitFor(a::isFinishing);
        Intent main = shadowOf(a).getNextStartedActivity();
        assertEquals(PhoneMainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("co.lorvalor.rainbow.action_open_article_from_search", main.getAction());
        // Only the scheme changes, to http; host, path and the wpmk query are kept.
        assertEquals("http://www.news-site.example/article/1?wpmk=1", main.getDataString());
        assertTrue(main.getBooleanExtra("com.lorvalor.rainbow.wpmm_article_flag", false));

        // The intent from SearchableActivity is passed on unchanged, so the main screen sees the
        // action, data and flag asserted above.
        PhoneMainActivity home = Robolectric.buildActivity(PhoneMainActivity.class, main).create().start().resume().get();
        Intent single = shadowOf(home).getNextStartedActivity();
        assertEquals(SingleNativeContentActivity.class.getName(), single.getComponent().getClassName());
        assertEquals(main.getDataString(), single.getStringExtra(SingleNativeContentActivity.ContentURLExtraParam));
        assertTrue(single.getBooleanExtra(SingleNativeContentActivity.IsDeepLinkOrginated, false));
    }

    @Test
    public void linkWithoutHostOpensTheMainScreenAndForeignHostShowsTheError() throws Exception {
        SearchableActivity a = Robolectric.buildActivity(SearchableActivity.class, link("elberen-national:///")).setup().get();
        // No wait is used here: the hand-off is expected to be recorded by the time setup returns.
        Intent main = shadowOf(a).getNextStartedActivity();
        assertEquals(PhoneMainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(null, main.getAction());

        a = Robolectric.buildActivity(SearchableActivity.class, link("https://elsewhere.example/x")).setup().get();
        // A foreign host starts nothing; the error curtain is the only visible result.
        assertEquals(null, shadowOf(a).getNextStartedActivity());
        assertEquals(View.VISIBLE, a.findViewById(R.id.single_article_error_curtain).getVisibility());
    }
}
