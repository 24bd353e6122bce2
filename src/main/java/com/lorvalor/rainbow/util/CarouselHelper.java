/*
 * Builds carousel content from cached section layouts and turns article stubs into carousel items
 * by fetching each article. The constructor starts a background pass that gathers the stubs of the
 * cached sections into per-section sparse arrays keyed by a running index, keeping only the last
 * copy of a repeated article. That result is published through the volatile sections field.
 * Callers pass a list of stubs to createCarouselItemFromNativeContentStub, which queues one
 * article request per stub and gives the collected items to a listener once all replies are in. It
 * also loads carousel images through makeImageRequest.
 */
package com.lorvalor.rainbow.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.SparseArray;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lorvalor.android.recirculation.carousel.CarouselRequestListener;
import com.lorvalor.android.recirculation.carousel.CarouselView;
import com.lorvalor.android.recirculation.carousel.CarouselViewItem;
import com.lorvalor.android.recirculation.carousel.OnCarouselImageLoadedListener;
import com.lorvalor.network.requests.AnimatedImageRequest;
import com.lorvalor.rainbow.RainbowApplication;
import com.lorvalor.rainbow.model.AdContentStub;
import com.lorvalor.rainbow.model.ComicsContentStub;
import com.lorvalor.rainbow.model.HoroscopeContentStub;
import com.lorvalor.rainbow.model.NativeContentStub;
import com.lorvalor.rainbow.model.SectionLayout;
import com.lorvalor.rainbow.model.nativecontent.AutoBrightItem;
import com.lorvalor.rainbow.model.nativecontent.BylineItem;
import com.lorvalor.rainbow.model.nativecontent.ImageItem;
import com.lorvalor.rainbow.model.nativecontent.Item;
import com.lorvalor.rainbow.model.nativecontent.NativeContent;
import com.lorvalor.rainbow.model.nativecontent.TitleItem;
import com.lorvalor.rainbow.network.NativeArticleRequest;
import com.lorvalor.rainbow.views.AutoBrightView;
import com.lorvalor.rainbow.views.ScaledImageAutoBrightView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public final class CarouselHelper implements CarouselRequestListener {

    /**
     * The complete callback carries the collected items and this helper. The error callback fires
     * once for each failed article request, before the complete callback when that failure was the
     * last one pending.
     */
    public interface OnArticleRequestCompleteListener {
        void onArticleRequestComplete(List<CarouselViewItem> list, CarouselHelper helper);

        void onArticleRequestError();
    }

    Context context;
    /**
     * Replaced as a whole by the background pass and never changed in place there. It is volatile
     * so other threads see the new list once it is assigned. Each array holds one section's stubs,
     * keyed by their running index across all sections.
     */
    public volatile List<SparseArray<NativeContentStub>> sections = new ArrayList<>();
    /**
     * Chooses which item scan onResponse uses to find the headline and image.
     */
    boolean isPhone;

    public CarouselHelper(Context context, boolean isPhone) {
        this.context = context;
        // The list is built on a background thread and this returns at once, so sections may still
        // be empty right after construction.
        generateArticleListFromCache();
        this.isPhone = isPhone;
    }

    /**
     * Runs on the AsyncTask thread pool. The new list is built separately and assigned to sections
     * only at the end, so readers see either the old list or the finished one. Calling it again
     * rebuilds the list from the current cache.
     */
    public final void generateArticleListFromCache() {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                List<SparseArray<NativeContentStub>> built = new ArrayList<>();
                // Grows for every stub, including the skipped kinds, so keys are unique across all
                // sections but may have gaps. For example, stubs A, an ad, and B in one section
                // get keys 0 and 2.
                int counter = 0;
                Map<String, Integer> urls = new HashMap<>();
                // The keys of the map built from the cached Rainbow tool sections choose which
                // layouts are loaded.
                Set<String> hashes = KotlinExtensionUtilsKt.toRainbowSectionsIdsMap(
                    RainbowApplication.getInstance().getCacheManager().getRainbowToolSections()).keySet();
                for (SectionLayout section :
                    RainbowApplication.getInstance().getCacheManager().getLayouts(hashes)) {
                    SparseArray<NativeContentStub> sparseArray = new SparseArray<>();
                    for (NativeContentStub stub : section.getArticles()) {
                        if (!(stub instanceof AdContentStub) && !(stub instanceof ComicsContentStub) && !(stub instanceof HoroscopeContentStub)) {
                            sparseArray.put(counter, stub);
                            // urls maps each content URL to the key of its latest occurrence, so
                            // only the last copy of an article is kept.
                            if (urls.get(stub.getContentUrl()) == null) {
                                urls.put(stub.getContentUrl(), counter);
                            } else {
                                // Article already seen: drop its earlier occurrence from this and the earlier sections
                                sparseArray.remove(urls.get(stub.getContentUrl()));
                                // Keys are unique across sections, so at most one entry in the
                                // earlier sections matches the old key. For example, an article at
                                // key 3 in the first section that appears again at key 9 in the
                                // second loses key 3, and the map then points to 9.
                                for (SparseArray<NativeContentStub> existing : built) {
                                    for (int i = 0; i < existing.size(); i++) {
                                        int key = existing.keyAt(i);
                                        if (key == urls.get(stub.getContentUrl())) {
                                            existing.remove(key);
                                        }
                                    }
                                }
                                urls.put(stub.getContentUrl(), counter);
                            }
                        }
                        counter++;
                    }
                    // A section with no stubs left at this point is not added. An earlier section
                    // that a later duplicate empties stays in the list with size zero.
                    if (sparseArray.size() > 0) {
                        built.add(sparseArray);
                    }
                }
                sections = built;
            }
        });
    }

    /**
     * Looks ahead from key i for the next key that holds a stub, checking i+2 up to i+size-1. Key
     * i+1 is never checked. It returns the first key found; otherwise it returns the last key
     * tried, or i itself when the array has fewer than three entries. For example, with entries at
     * keys 0, 1, 3 and 5 and i = 0, it checks 2 (empty) and then returns 3.
     */
    public static int handleGap(SparseArray<NativeContentStub> sparseArray, int i) {
        int gap = i;
        for (int j = 2; j < sparseArray.size(); j++) {
            gap = i + j;
            if (sparseArray.get(gap) != null) {
                break;
            }
        }
        return gap;
    }

    /**
     * Queues one request per stub, and replies may arrive in any order. Completion is reported
     * once every queued request has replied or failed.
     */
    public final void createCarouselItemFromNativeContentStub(List<NativeContentStub> articles, final OnArticleRequestCompleteListener listener) {
        // Items are added in the order replies arrive, not in the order of articles.
        final List<CarouselViewItem> articlesForCarousel = new ArrayList<>();
        final int articlesSize = articles.size();
        // Counts the replies still owed. Each success or error decrements it, and the call that
        // brings it to zero reports completion. With an empty list no request is sent and the
        // listener is never called.
        final AtomicInteger pending = new AtomicInteger(articlesSize);

        for (int i = 0; i < articlesSize; i++) {
            final NativeContentStub stub = articles.get(i);
            // A null stub ends the loop and subtracts the articlesSize - i requests that will
            // never be sent. For example, with 5 stubs and a null at index 2, pending drops by 3.
            // Completion is reported here only if the two queued requests have already replied,
            // and at once with an empty list when i is 0.
            if (stub == null) {
                if (pending.addAndGet(i - articlesSize) == 0) {
                    listener.onArticleRequestComplete(articlesForCarousel, CarouselHelper.this);
                }
                return;
            }
            final NativeArticleRequest request = new NativeArticleRequest(stub.getContentUrl(),
                new Response.Listener<NativeContent>() {
                    @Override
                    public void onResponse(NativeContent content) {
                        // The item key comes from makeKey, while the request used the content URL.
                        // The stub's social image URL is kept when the article items give no
                        // image.
                        String url = stub.makeKey();
                        String imageUrl = stub.getSocialImageUrl();
                        String section = stub.getSectionName();
                        String headline = "";
                        String byline = "";
                        boolean autoBlur = false;

                        // With no items, the stub's social image is kept and the headline and
                        // byline stay empty.
                        Item[] items = content.getItems();
                        if (items != null) {
                            // Phone scan: the first image item ends the scan with its URL. An
                            // auto-bright item sets autoBlur and takes the article title as
                            // headline. It ends the scan only when the view built from its content
                            // is a scaled-image view, whose image URL is then used; otherwise
                            // scanning goes on.
                            if (isPhone) {
                                for (Item item : items) {
                                    if (item instanceof AutoBrightItem) {
                                        autoBlur = true;
                                        headline = content.getTitle();
                                        AutoBrightItem autoBrightItem = (AutoBrightItem) (item);
                                        Item[] autoItems = autoBrightItem.getContent();
                                        int autoBright = autoBrightItem.getTemplate();
                                        // The view is built with the stored context only to read a
                                        // possible image URL from it.
                                        AutoBrightView autoBrightView = AutoBrightView.create(
                                            context, autoItems, 0, 0, autoBright);
                                        if (autoBrightView instanceof ScaledImageAutoBrightView) {
                                            imageUrl = ((ScaledImageAutoBrightView) (autoBrightView)).getImageUrl();
                                            break;
                                        }
                                    } else if (item instanceof ImageItem) {
                                        imageUrl = ((ImageItem) (item)).getImageURL();
                                        break;
                                    }
                                }
                            } else {
                                // Non-phone scan: stops at whichever comes first, an image item or
                                // a title item. A title sets autoBlur and the headline, and takes
                                // the image URL from the next item only if that item is an image.
                                // Otherwise the social image URL stays.
                                for (int i = 0; i < items.length; i++) {
                                    if (items[i] instanceof ImageItem) {
                                        imageUrl = ((ImageItem) items[i]).getImageURL();
                                        break;
                                    } else if (items[i] instanceof TitleItem) {
                                        autoBlur = true;
                                        headline = ((TitleItem) items[i]).getContent();
                                        if (i + 1 < items.length && items[i + 1] instanceof ImageItem) {
                                            imageUrl = ((ImageItem) items[i + 1]).getImageURL();
                                            break;
                                        }
                                        break;
                                    }
                                }
                            }
                            // The byline comes from the first byline item anywhere in the list,
                            // separate from the image scan.
                            for (Item item : items) {
                                if (item instanceof BylineItem) {
                                    byline = ((BylineItem) (item)).getContent();
                                    break;
                                }
                            }
                        }
                        // Articles without an image URL are left out.
                        if (imageUrl != null) {
                            articlesForCarousel.add(new CarouselViewItem(0, url, headline, byline, imageUrl, section, autoBlur));
                        }
                        // The count is decremented only after the item is added, so the list the
                        // listener receives includes this reply.
                        if (pending.decrementAndGet() == 0) {
                            listener.onArticleRequestComplete(articlesForCarousel, CarouselHelper.this);
                        }
                    }

                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        new StringBuilder("Failed to download NativeContent for url: ").append(stub.getContentUrl());
                        // A failure still counts toward completion, so the complete callback is
                        // reached even when the last pending request fails.
                        listener.onArticleRequestError();
                        if (pending.decrementAndGet() == 0) {
                            listener.onArticleRequestComplete(articlesForCarousel, CarouselHelper.this);
                        }
                    }
                }
            );
            RainbowApplication.getInstance().getRequestQueue().add(request);
        }
    }

    @Override
    public final void makeImageRequest(final String imageUrl, final OnCarouselImageLoadedListener listener) {
        // With no listener there is nothing to deliver the bitmap to, so no request is made.
        if (listener == null) {
            return;
        }
        // The landscape screen height is passed as both size arguments of the image request.
        int screenMeasurementInLandscape = RainbowApplication.getInstance().getScreenSizeInLandscape().y;
        AnimatedImageRequest request = new AnimatedImageRequest(imageUrl,
            new Response.Listener<Object>() {
                @Override
                public void onResponse(Object response) {
                    // Only Bitmap responses reach the listener. Other response types are ignored,
                    // and a failed download gives the listener no call.
                    if (response instanceof Bitmap) {
                        listener.onBitmapLoaded((Bitmap) response);
                    }
                }
            },
            screenMeasurementInLandscape, screenMeasurementInLandscape,
            Bitmap.Config.RGB_565, 1,
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    new StringBuilder("Failed to download image for url: ").append(imageUrl);
                }
            }
        );
        RainbowApplication.getInstance().getRequestQueue().add(request);
    }

    /**
     * Lets a source supply carousel articles for a given stub to a carousel fetch listener.
     */
    public interface ArticleListInterface {
        void getCarouselArticles(CarouselView.CarouselItemsFetchListener listener, NativeContentStub stub);
    }

    public static final class Carousel {
    }
}
