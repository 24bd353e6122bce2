/*
 * Shows a swipeable gallery of images that are fetched from a URL passed in the fragment
 * arguments, opening at a given position. create stores both values in the arguments. onCreateView
 * inflates the layout, hides the pager behind a loading curtain and queues a NativeArticleRequest,
 * whose success and error callbacks both go to GalleryFeedResponseListener. On success, that
 * listener wraps the content's images in PhotoPagerAdapter, reveals the pager and sends a tracking
 * call; on failure, or when no images arrive, it shows an error curtain. The uiVisibility flag is
 * shared by every page, so a tap on any page shows or hides the text overlays on all of them.
 */
package com.lorvalor.rainbow.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lorvalor.network.views.NetworkAnimatedImageView;
import com.lorvalor.rainbow.R;
import com.lorvalor.rainbow.RainbowApplication;
import com.lorvalor.rainbow.WPUrlAnalyser;
import com.lorvalor.rainbow.model.nativecontent.AttachedImage;
import com.lorvalor.rainbow.model.nativecontent.NativeContent;
import com.lorvalor.rainbow.network.NativeArticleRequest;
import com.lorvalor.rainbow.util.UIUtils;
import com.lorvalor.rainbow.util.tracking.Measurement;

import java.util.Arrays;
import java.util.List;
import java.util.Timer;

public class VerticalGalleryFragment extends Fragment {
    private static final String TAG = VerticalGalleryFragment.class.getSimpleName();

    public interface OnGalleryLoadListener {
    }

    /**
     * Argument key for the gallery URL, prefixed with the class's simple name so it reads
     * "VerticalGalleryFragment.galleryUrl".
     */
    public static final String galleryUrlParam = VerticalGalleryFragment.class
        .getSimpleName()
        + ".galleryUrl";

    /**
     * Argument key for the index of the image to show first.
     */
    public static final String galleryPositionParam = VerticalGalleryFragment.class
        .getSimpleName()
        + ".galleryPosition";

    /**
     * Cleared in onDetach so the detached fragment keeps no reference to the listener; each use
     * checks it for null.
     */
    public OnGalleryLoadListener loadListener;
    private View mainView;
    private ViewPager photoPager;
    private View loadingCurtain;
    private View errorCurtain;
    PhotoPagerAdapter adapter;
    private Request galleryRequest;
    /**
     * Set by the first response so that only one response builds the adapter, and so that an error
     * arriving after a success leaves the shown gallery alone.
     */
    private boolean loadedSuccessfully = false;
    /**
     * True while text overlays are shown; it starts true in onCreateView, the tap handlers flip
     * it, and pages built later read it so they match the pages already on screen.
     */
    private boolean uiVisibility;
    NativeContent galleryItem;
    int page = 1;
    /**
     * Static, so it is shared by all instances of this fragment; onPause cancels it and clears it.
     */
    static Timer timer;

    /**
     * The URL is stored as a CharSequence and read back in onCreateView with a cast to String; a
     * fragment built without this method has no arguments.
     */
    public static VerticalGalleryFragment create(String url, int position) {
        VerticalGalleryFragment fragment = new VerticalGalleryFragment();
        Bundle args = new Bundle();
        args.putCharSequence(galleryUrlParam, url);
        args.putInt(galleryPositionParam, position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance keeps its fields across configuration changes, but onCreateView
        // still runs again and queues a new request each time.
        setRetainInstance(true);
    }

    @Override
    public final void onDetach() {
        // Cancelling a Volley request stops its callbacks from being delivered, so the listener
        // never touches views after detach.
        if (galleryRequest != null) {
            galleryRequest.cancel();
        }
        loadListener = null;
        super.onDetach();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                                   Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        mainView = inflater.inflate(R.layout.layout_vert_gallery, container, false);
        if (mainView != null) {
            photoPager = (ViewPager) mainView.findViewById(R.id.photo_pager);
            // Keeps one page on each side of the current one alive; at page 4, for example, pages
            // 3, 4 and 5 exist and the rest are destroyed.
            photoPager.setOffscreenPageLimit(1);
            loadingCurtain = mainView.findViewById(R.id.gallery_loading_curtain);
            errorCurtain = mainView.findViewById(R.id.gallery_error_curtain);

            // Only the loading curtain shows until the response listener swaps the views.
            photoPager.setVisibility(View.GONE);
            loadingCurtain.setVisibility(View.VISIBLE);
            errorCurtain.setVisibility(View.GONE);
            uiVisibility = true;

            photoPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    // Sends the gallery's tracking info on every swipe, so each viewed page
                    // counts; galleryItem is still null before the response arrives.
                    if (galleryItem != null && galleryItem.getOmniture() != null) {
                        Measurement.trackWithTrackingInfo(
                            Measurement.getMeasurementMap(), galleryItem.getOmniture(), getActivity().getApplicationContext(),
                            null, null);
                    }
                    if (loadListener != null) {
                        OnGalleryLoadListener reformer = loadListener;
                    }
                }
            });
        }

        Bundle args = getArguments();
        final String galleryUrl = (String) args.get(galleryUrlParam);
        // getInt returns 0 when the key is missing, so the gallery then opens at the first image.
        int startPos = args.getInt(galleryPositionParam);

        if (galleryUrl != null) {
            // Reset before each request so the response to a request made after the view is
            // recreated is accepted again.
            loadedSuccessfully = false;
            GalleryFeedResponseListener listenerPortal =
                new GalleryFeedResponseListener(startPos);
            // The same listener object serves as both the success and the error callback.
            galleryRequest =
                new NativeArticleRequest(galleryUrl, listenerPortal, listenerPortal);
            RainbowApplication.getInstance().getRequestQueue().add(galleryRequest);
        }

        return mainView;
    }

    /**
     * Holds the start position until the response arrives, because the pager cannot move to a page
     * before it has an adapter.
     */
    final class GalleryFeedResponseListener implements Response.ErrorListener, Response.Listener {

        private int startPos;

        public GalleryFeedResponseListener(int position) {
            startPos = position;
        }

        private void showErrorCurtain() {
            // Guarded because these views stay null if inflation returned null.
            if (loadingCurtain != null && errorCurtain != null) {
                loadingCurtain.setVisibility(View.GONE);
                errorCurtain.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public final void onResponse(Object object) {
            NativeContent feedItem = (NativeContent) object;
            if (!loadedSuccessfully) {
                // Set before the image check, so a response without images still counts as handled
                // and a later error only repeats the error curtain.
                loadedSuccessfully = true;

                // Fail the view if we didn't retrieve image objects
                if (feedItem.getImages() == null) {
                    showErrorCurtain();
                    return;
                }

                galleryItem = feedItem;
                // Arrays.asList wraps the image array in a fixed-size list, so the adapter reads
                // the array's own elements, null entries included.
                adapter =
                    new PhotoPagerAdapter(Arrays.asList(feedItem.getImages()), getActivity());

                // The adapter must be set before setCurrentItem, or the start position would have
                // no pages to select.
                photoPager.setAdapter(adapter);
                loadingCurtain.setVisibility(View.GONE);
                photoPager.setCurrentItem(startPos);
                errorCurtain.setVisibility(View.GONE);
                photoPager.setVisibility(View.VISIBLE);

                if (galleryItem != null && galleryItem.getOmniture() != null) {
                    Measurement.trackWithTrackingInfo(
                        Measurement.getMeasurementMap(), galleryItem.getOmniture(), getActivity().getApplicationContext(),
                        null, null);
                }

                if (loadListener != null) {
                    OnGalleryLoadListener reformer = loadListener;
                }
                // mark this request completed
                galleryRequest = null;
            }
        }

        @Override
        public final void onErrorResponse(VolleyError error) {
            if (!loadedSuccessfully) {
                // An error after a success is ignored, so a late failure cannot cover a gallery
                // that is already shown.
                showErrorCurtain();
            }
        }
    }

    /**
     * Builds one inflated page per image; each page view is also the key object that ViewPager
     * tracks for that position.
     */
    final class PhotoPagerAdapter extends PagerAdapter {

        private List<AttachedImage> galleryItems;
        private LayoutInflater layoutInflater;
        private int gallerySize;

        public PhotoPagerAdapter(List<AttachedImage> galleryPhotos,
                                 Context context) {
            galleryItems = galleryPhotos;
            layoutInflater = LayoutInflater.from(context);
            gallerySize = galleryPhotos.size();
        }

        @Override
        public final int getCount() {
            return galleryItems.size();
        }

        @Override
        public final boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as the key, so equality with the view
            // identifies the page.
            return view.equals(object);
        }

        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            AttachedImage item = galleryItems.get(position);
            // Inflated with no root and added to the container at the end, where ViewPager
            // supplies its own layout params.
            final View layout =
                layoutInflater.inflate(R.layout.layout_vert_gallery_item, null);
            final View loadingIndicator = layout.findViewById(R.id.sweet_indicator);
            loadingIndicator.setVisibility(View.VISIBLE);
            // A null image entry returns a page that shows only the loading indicator, before any
            // image or text is bound.
            if (item == null) {
                return layout;
            }
            NetworkAnimatedImageView image =
                (NetworkAnimatedImageView) layout.findViewById(R.id.gallery_item_image);
            image.setImageUrl(
                item.getImageURL(), RainbowApplication.getInstance().animatedImageLoader);
            image.setImageLoadListener(new NetworkAnimatedImageView.AbstractImageLoadListener() {
                @Override
                public void onImageLoad() {
                    // The indicator stays visible until the image view reports a finished load.
                    loadingIndicator.setVisibility(View.GONE);
                }
            });

            View textContainer = layout.findViewById(R.id.gallery_item_text);
            // The tag lets the tap handlers find the text container of every live page with
            // UIUtils.getViewsByTag on the pager.
            textContainer.setTag("text-container");
            if (uiVisibility) {
                textContainer.setVisibility(View.VISIBLE);
            } else {
                textContainer.setVisibility(View.GONE);
            }

            View imgCaptionLayout = layout.findViewById(R.id.gallery_caption_layout);
            if (imgCaptionLayout != null) {
                imgCaptionLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The target visibility is computed before the flag flips: when
                        // uiVisibility is true, every container becomes GONE and the flag becomes
                        // false.
                        int visibility = uiVisibility ? View.GONE : View.VISIBLE;
                        // Only pages the pager currently holds are found, three at most given the
                        // offscreen limit; the others take the flag when they are instantiated.
                        for (View view : UIUtils.getViewsByTag(photoPager, "text-container")) {
                            view.setVisibility(visibility);
                        }
                        uiVisibility = !uiVisibility;
                    }
                });
            }

            TextView headline = (TextView) layout.findViewById(R.id.gallery_item_headline);
            String headlineText = item.getTitle();
            if (headlineText == null) {
                headline.setVisibility(View.GONE);
            } else {
                headline.setVisibility(View.VISIBLE);
                // The title may contain HTML markup, which Html.fromHtml renders into styled text.
                headline.setText(Html.fromHtml(headlineText));
            }

            TextView caption = (TextView) layout.findViewById(R.id.gallery_item_caption);
            // Without LinkMovementMethod, taps on the clickable spans below would not reach their
            // onClick.
            caption.setMovementMethod(LinkMovementMethod.getInstance());
            String vertGalleryCaptionText = item.getBlurb();
            if (vertGalleryCaptionText == null) {
                caption.setVisibility(View.GONE);
            } else {
                caption.setVisibility(View.VISIBLE);
                SpannableStringBuilder sp =
                    new SpannableStringBuilder(Html.fromHtml(vertGalleryCaptionText));
                // Each URLSpan parsed from the caption HTML is swapped for a ClickableSpan with
                // the same range and flags, so link taps go to WPUrlAnalyser rather than the
                // default URL handling.
                URLSpan[] urlArray = sp.getSpans(0, sp.length(), URLSpan.class);
                for (URLSpan urlSpan : urlArray) {
                    int start = sp.getSpanStart(urlSpan);
                    int end = sp.getSpanEnd(urlSpan);
                    int flags = sp.getSpanFlags(urlSpan);
                    final String link = urlSpan.getURL();
                    ClickableSpan clickableSpan = new ClickableSpan() {
                        @Override
                        public void onClick(View widget) {
                            // The span can outlive the fragment's attachment, so a tap after
                            // detach does nothing.
                            final FragmentActivity activity = getActivity();
                            if (activity == null) {
                                return;
                            }
                            WPUrlAnalyser urlAnalyser = WPUrlAnalyser.getWPUrlAnalyser();
                            // The listener is assigned just before analyseAndStartIntent, so this
                            // link's analysis reports back to this fragment.
                            urlAnalyser.analysedUrlListener = new WPUrlAnalyser.AnalysedUrlListener() {
                                @Override
                                public boolean onIntentReady(Intent intent) {
                                    // make sure the fragment has not been removed before calling the activity methods
                                    return getActivity() != null;
                                }

                                @Override
                                public String getAppSection() {
                                    return null;
                                }

                                @Override
                                public void onCancelLoader() {
                                }
                            };
                            urlAnalyser.analyseAndStartIntent(activity, link);
                        }
                    };
                    // remove previous span
                    sp.removeSpan(urlSpan);
                    // set new span
                    sp.setSpan(clickableSpan, start, end, flags);
                }
                caption.setText(sp);
            }

            TextView creditView = (TextView) layout.findViewById(R.id.gallery_credits);
            // The credit line comes from the image caption field and is set as plain text, not
            // parsed as HTML.
            String creditText = item.getImageCaption();
            if (creditText == null) {
                creditView.setVisibility(View.GONE);
            } else {
                creditView.setVisibility(View.VISIBLE);
                creditView.setText(creditText);
            }

            // A tap anywhere on the page toggles the overlays the same way a tap on the caption
            // layout does.
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int visibility = uiVisibility ? View.GONE : View.VISIBLE;
                    for (View view : UIUtils.getViewsByTag(photoPager, "text-container")) {
                        view.setVisibility(visibility);
                    }
                    uiVisibility = !uiVisibility;
                }
            });
            container.addView(layout);
            return layout;
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            // The object is the page view returned by instantiateItem, so removing it from the
            // container discards that page.
            container.removeView((View) object);
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        // A cancelled Timer cannot schedule again, so it is cleared as well; since the field is
        // static, pausing any instance cancels it for all of them.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
}
