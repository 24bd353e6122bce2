package com.lorvalor.rainbow.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.lorvalor.rainbow.R;
import com.lorvalor.stubserver.ContentServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** A tapped image opens full screen as a bitmap; a failed load says so. */
@RunWith(RobolectricTestRunner.class)
public class FullScreenImageTest {
    private static ContentServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = ContentServer.start(0);
        System.setProperty("rainbow.content.url", server.baseUrl());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        System.clearProperty("rainbow.content.url");
    }

    private static FullScreenImageActivity open(String url) {
        return Robolectric.buildActivity(FullScreenImageActivity.class,
                FullScreenImageActivity.getActivityIntent(url, RuntimeEnvironment.getApplication())).setup().get();
    }

    @Test
    public void imageOpensFullScreen() throws Exception {
        FullScreenImageActivity a = open(server.baseUrl() + "/images/park.png");
        ImageView image = a.findViewById(R.id.full_screen_image);
        SearchTest.waitFor(() -> image.getDrawable() instanceof BitmapDrawable);
        assertTrue(((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() > 0);
    }

    @Test
    public void failedLoadShowsTheErrorAndNoUrlFinishes() throws Exception {
        open(server.baseUrl() + "/nothing-here.png");
        SearchTest.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(RuntimeEnvironment.getApplication().getString(2131820768), ShadowToast.getTextOfLatestToast());
        assertTrue(open(null).isFinishing());
    }
}
