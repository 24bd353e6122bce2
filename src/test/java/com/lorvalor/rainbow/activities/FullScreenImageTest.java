/*
 * Opens FullScreenImageActivity through its own intent factory against the stub content server. A
 * served PNG must end up as a BitmapDrawable of nonzero width in the full-screen view. A URL the
 * server does not serve must raise a toast with the expected string resource. A null URL must make
 * the activity finish during setup.
 */
package com.lorvalor.rainbow.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.lorvalor.rainbow.R;
import com.lorvalor.stubserver.WithContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** A tapped image opens full screen as a bitmap; a failed load says so. */
@RunWith(RobolectricTestRunner.class)
public class FullScreenImageTest extends WithContentServer {
    /**
     * setup drives the activity to resumed, so the image load has started on return; callers await
     * its outcome themselves.
     */
    private static FullScreenImageActivity open(String url) {
        return Robolectric.buildActivity(FullScreenImageActivity.class,
                FullScreenImageActivity.getActivityIntent(url, RuntimeEnvironment.getApplication())).setup().get();
    }

    @Test
    public void imageOpensFullScreen() throws Exception {
        FullScreenImageActivity a = open(server.baseUrl() + "/images/park.png");
        ImageView image = a.findViewById(R.id.full_screen_image);
        waitFor(() -> image.getDrawable() instanceof BitmapDrawable);
        assertTrue(((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() > 0);
    }

    @Test
    public void failedLoadShowsTheErrorAndNoUrlFinishes() throws Exception {
        open(server.baseUrl() + "/nothing-here.png");
        waitFor(() -> ShadowToast.getLatestToast() != null);
        // Compared with the text of that string resource, so the toast must carry exactly that
        // resource's text.
        assertEquals(RuntimeEnvironment.getApplication().getString(2131820768), ShadowToast.getTextOfLatestToast());
        assertTrue(open(null).isFinishing());
    }
}
