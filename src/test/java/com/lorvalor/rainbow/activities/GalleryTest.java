/*
 * Covers the native photo gallery from search to close. A search for "storm clouds" lists results,
 * and tapping the first must start NativeFullGalleryActivity with the storm1 gallery URL. That
 * gallery opens at position 1 and must show three pages with captions and credits, page on to the
 * third and finish on the close button. A gallery URL the server lacks must leave the error
 * curtain up and the pager gone. An intent without a URL must finish the activity.
 */
package com.lorvalor.rainbow.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.lorvalor.rainbow.R;
import com.lorvalor.stubserver.WithContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A photo gallery found by search opens full screen at the tapped photo, with captions and credits, and pages on. */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest extends WithContentServer {
    /**
     * Returns once the loading curtain stops being VISIBLE, which covers both a loaded gallery and
     * an error.
     */
    private static NativeFullGalleryActivity open(Intent i) throws InterruptedException {
        NativeFullGalleryActivity a = Robolectric.buildActivity(NativeFullGalleryActivity.class, i).setup().get();
        waitFor(() -> a.findViewById(R.id.gallery_loading_curtain).getVisibility() != View.VISIBLE);
        return a;
    }

    /**
     * Pager children are only the pages built so far, in no fixed order. So the page is found by
     * its headline "Photo n" with n = page + 1 (page 1 gives "Photo 2"), and the text of the view
     * with the given id is read from it. Returns null while that page has no view.
     */
    private static String textOfPage(ViewPager pager, int page, int id) {
        for (int c = 0; c < pager.getChildCount(); c++) {
            TextView headline = pager.getChildAt(c).findViewById(R.id.gallery_item_headline);
            if (headline.getText().toString().equals("Photo " + (page + 1)))
                return ((TextView) pager.getChildAt(c).findViewById(id)).getText().toString();
        }
        return null;
    }

    @Test
    public void galleryFromSearchOpensAtTheTappedPhotoAndPagesOn() throws Exception {
        Intent s = new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class).putExtra("searchString", "storm clouds");
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, s).setup().get();
        ListView list = search.findViewById(R.id.search_results);
        waitFor(() -> list.getVisibility() == View.VISIBLE);
        // Clicks the first result row: position 0, id 0.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent i = shadowOf(search).getNextStartedActivity();
        assertEquals(NativeFullGalleryActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(server.galleryUrl("storm1"), i.getStringExtra(NativeFullGalleryActivity.galleryUrlParam));

        // Reuses the started intent with a start position added, so the gallery opens on the
        // second photo.
        NativeFullGalleryActivity a = open(i.putExtra(NativeFullGalleryActivity.galleryPositionParam, 1));
        ViewPager pager = a.findViewById(R.id.photo_pager);
        assertEquals(View.VISIBLE, pager.getVisibility());
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        assertEquals("Storm clouds over the bay, photo 2", textOfPage(pager, 1, R.id.gallery_item_caption));
        assertEquals("Staff photographer", textOfPage(pager, 1, R.id.gallery_credits));
        // Jumps without animation; the third page may not have a view yet, so its caption is
        // awaited before it is read.
        pager.setCurrentItem(2, false);
        waitFor(() -> textOfPage(pager, 2, R.id.gallery_item_caption) != null);
        assertEquals("Storm clouds over the bay, photo 3", textOfPage(pager, 2, R.id.gallery_item_caption));
        a.findViewById(R.id.close_full_gallery).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void failedFetchShowsTheErrorCurtainAndNoUrlFinishes() throws Exception {
        NativeFullGalleryActivity a = open(new Intent(RuntimeEnvironment.getApplication(), NativeFullGalleryActivity.class)
                .putExtra(NativeFullGalleryActivity.galleryUrlParam, server.galleryUrl("missing")));
        assertEquals(View.VISIBLE, a.findViewById(R.id.gallery_error_curtain).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.photo_pager).getVisibility());
        // An intent without a gallery URL makes the activity finish during setup.
        assertTrue(Robolectric.buildActivity(NativeFullGalleryActivity.class).setup().get().isFinishing());
    }
}
