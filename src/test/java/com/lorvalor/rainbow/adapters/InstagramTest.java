/*
 * Fetches article 3 through the app's Volley queue, takes the article's Instagram item and binds
 * it to a hand-inflated article_instagram row through InstagramImageHolder. The row's media stub
 * is inflated by hand before binding, so the image view and photo slot exist when the holder looks
 * them up. The checks cover the author name, the caption, and the photo slot's visibility and 1:1
 * aspect ratio.
 */
package com.lorvalor.rainbow.adapters;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.android.volley.toolbox.RequestFuture;
import com.lorvalor.rainbow.R;
import com.lorvalor.rainbow.RainbowApplication;
import com.lorvalor.rainbow.network.NativeArticleRequest;
import com.lorvalor.rainbow.model.nativecontent.InstagramItem;
import com.lorvalor.rainbow.model.nativecontent.Item;
import com.lorvalor.rainbow.model.nativecontent.NativeContent;
import com.lorvalor.rainbow.util.ThemeHelper;
import com.lorvalor.stubserver.WithContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** An article's Instagram photo shows its author, caption and photo slot. */
@RunWith(RobolectricTestRunner.class)
public class InstagramTest extends WithContentServer {
    @Test
    public void instagramPhotoShowsAuthorAndCaption() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        RequestFuture<NativeContent> f = RequestFuture.newFuture();
        // The future is both the success and the error listener, so get() either returns the
        // parsed article or throws the request's error.
        RainbowApplication.getInstance().getRequestQueue().add(new NativeArticleRequest(server.articleUrl("3"), f, f));
        // Polls with LiveBlogTest's helper until the request has completed, so the get() below
        // doesn't block.
        LiveBlogTest.waitFor(f::isDone);
        NativeContent article = f.get();
        InstagramItem insta = null;
        // Keeps the last Instagram item in the article; its content type must be a photo.
        for (Item i : article.getItems()) if (i instanceof InstagramItem) insta = (InstagramItem) i;
        assertEquals(InstagramItem.ContentType.PHOTO, insta.getContentType());
        // ImageData is filled from the item: the caption from its content title, plus the image
        // URL, width and height.
        ArticleContentAdapter.ImageData image = new ArticleContentAdapter.ImageData();
        image.imageCaption = insta.getContent().getTitle();
        image.imageUrl = insta.getImageURL();
        image.imageWidth = insta.getImageWidth();
        image.imageHeight = insta.getImageHeight();
        FrameLayout frame = new FrameLayout(host);
        View row = host.getLayoutInflater().inflate(R.layout.article_instagram, frame, false);
        ViewStub stub = row.findViewById(R.id.article_media_stub);
        // Giving the stub the inflated id article_media_image lets the holder find the inflated
        // image by that id. The layout set next is what the stub inflates.
        stub.setInflatedId(R.id.article_media_image);
        stub.setLayoutResource(R.layout.article_instagram_image);
        stub.inflate();
        // InstagramContentItem is an inner class, so it is created through an adapter instance.
        // Position 0 and a theme helper complete the bind call.
        new InstagramImageHolder(row).bindHolder(new ArticleContentAdapter(host).new InstagramContentItem(null, image, insta), 0, new ThemeHelper(host));
        assertEquals("stadiumfan", ((TextView) row.findViewById(R.id.username)).getText().toString());
        assertEquals("Fans celebrate after the final whistle", ((TextView) row.findViewById(R.id.article_media_caption)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.photo_slot).getVisibility());
        // The slot must keep a square 1:1 shape, within a tolerance of 0.001.
        assertEquals(1f, ((com.lorvalor.rainbow.views.ProportionalLayout) row.findViewById(R.id.photo_slot)).getAspectRatio(), 0.001f);
    }
}
