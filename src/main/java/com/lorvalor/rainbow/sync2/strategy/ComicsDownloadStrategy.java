/*
 * Fetches the comic strips for the date four hours before now from the comics service, keeps the
 * set with the latest date, and turns it into a cached section layout. The RxJava chain maps the
 * service's date-keyed map to one list and replaces any error with an empty list. The subscriber
 * then builds ComicsStrip models and, on Wi-Fi, queues low-priority image downloads on the syncer.
 * It sorts the strips by title ignoring a leading article and splits them into one or two panels.
 * The static helpers derive each panel's title and content URL from the first and last strip of
 * its list.
 */
package com.lorvalor.rainbow.sync2.strategy;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Looper;
import android.util.Log;

import com.android.volley.Request;
import com.evrerel.util.ReachabilityUtil;
import com.lorvalor.android.comics.ComicsService;
import com.lorvalor.android.comics.model.ComicStrip;
import com.lorvalor.network.requests.AnimatedImageRequest;
import com.lorvalor.rainbow.R;
import com.lorvalor.rainbow.RainbowApplication;
import com.lorvalor.rainbow.cache.CacheManager;
import com.lorvalor.rainbow.model.ComicsContentStub;
import com.lorvalor.rainbow.model.ComicsStrip;
import com.lorvalor.rainbow.model.NativeContentStub;
import com.lorvalor.rainbow.model.SectionLayout;
import com.lorvalor.rainbow.model.TopStoryNativeContentStub;
import com.lorvalor.rainbow.support.BitmapRecyclingAndLoggingImageResponseListener;
import com.lorvalor.rainbow.sync2.Syncer2;
import com.lorvalor.rainbow.util.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import rx.Observable;
import rx.functions.Func1;

/**
 * Strategy to download the latest comic strip.
 */
public final class ComicsDownloadStrategy extends Syncer2.SyncerStrategy {
    static String TAG = "ComicsDownloadStrategy";
    //Comics are requested for the date four hours before now
    private static final int COMICS_HOUR_RANGE = -4;

    /**
     * One service client is built per strategy; getTodayComics reuses its date format, API and
     * scheduler.
     */
    private ComicsService _comicsService = null;

    public ComicsDownloadStrategy() {
        // Built from the application's configured service URL and token, its landscape screen size
        // and its base context, so the application instance must exist before this strategy is
        // constructed.
        _comicsService = new ComicsService(RainbowApplication.getInstance().getConfig().getComicsServiceUrl(),
                RainbowApplication.getInstance().getConfig().getComicsServiceToken(),
                RainbowApplication.getInstance().getScreenSizeInLandscape(), true,
                RainbowApplication.getInstance().getBaseContext());
    }

    @Override
    public Object run(final Syncer2 syncer) {
        // The work is handed to an observable subscription, and run returns null, so no promise
        // value reaches callers.
        getTodayComics(syncer);
        return null;
    }

    /**
     * @param syncer
     *            Brings the latest comic strips. Requests the comic strips for the
     *            date four hours before the current time and keeps the latest-dated set.
     *            Populate {@code SectionLayout} with {@code comics} as {@code id} and
     *            {@code name}, and {@code NativeContentStub} with comics
     *            resource, displaying image.
     */
    private void getTodayComics(final Syncer2 syncer) {
        Calendar calendar = Calendar.getInstance();
        // Adding -4 to HOUR moves 02:00 back to 22:00 of the previous day, so the formatted date
        // can fall on yesterday shortly after midnight.
        calendar.add(Calendar.HOUR, COMICS_HOUR_RANGE);
        // The same string is passed as start and end, so the request covers a single date.
        String date = _comicsService.dateFormat.format(calendar.getTime());
        Observable<Map<Date, List<ComicStrip>>> comicsObservable =
                _comicsService.comicsServiceApi.getComicsObservable(date, date);
        // When called on the main thread, the request is moved onto the service's scheduler so the
        // network call leaves the UI thread; otherwise no scheduler is added here.
        boolean onMainThread = Thread.currentThread().getId() == Looper.getMainLooper().getThread().getId();
        Observable<List<ComicStrip>> observable = (onMainThread
                ? comicsObservable.subscribeOn(_comicsService.scheduler) : comicsObservable)
                .map(new Func1<Map<Date, List<ComicStrip>>, List<ComicStrip>>() {
                    @Override
                    public List<ComicStrip> call(final Map<Date, List<ComicStrip>> comicsByDate) {
                        // Keep the strips of the latest date
                        Date latestDate = new Date(0L);
                        // The search starts from the epoch with null, so an empty map yields null,
                        // which onNext treats as no strips. On equal dates the first entry seen is
                        // kept, because the test is strictly after.
                        List<ComicStrip> latestStrips = null;
                        for (Map.Entry<Date, List<ComicStrip>> entry : comicsByDate.entrySet()) {
                            Date entryDate = entry.getKey();
                            if (entryDate.after(latestDate)) {
                                latestStrips = entry.getValue();
                                latestDate = entryDate;
                            }
                        }
                        return latestStrips;
                    }
                });
        // Any error in the fetch or the mapping is logged and turned into an empty list, so the
        // subscriber returns early and the cached comics layout is left as it was.
        observable.onErrorResumeNext(new Func1<Throwable, Observable<? extends List<ComicStrip>>>() {
            @Override
            public Observable<? extends List<ComicStrip>> call(final Throwable throwable) {
                Log.d(TAG, "Error while getting today comics", throwable);
                return Observable.just(new ArrayList<ComicStrip>());
            }
        }).subscribe(new rx.Subscriber<List<ComicStrip>>() {
            @Override
            public void onNext(final List<ComicStrip> comicStrips) {
                if (comicStrips == null || comicStrips.isEmpty()) {
                    Log.w(TAG, "Null or empty comic strips");
                    return;
                }
                Log.d(TAG, "Found comic strips");
                List<ComicsStrip> stripsToStore = new ArrayList<ComicsStrip>();
                boolean onWifi = ReachabilityUtil.isOnWiFi(RainbowApplication.getInstance().getBaseContext());
                // Images are requested at the smaller screen dimension
                int maxDimension = 0;
                // The image size is only computed on Wi-Fi; off Wi-Fi maxDimension stays 0, but no
                // image request is created then.
                if (onWifi) {
                    Point screenDimensions = RainbowApplication.getInstance().getScreenSizeInLandscape();
                    // Takes the smaller side: a 1920 by 1080 landscape size gives 1080, which is
                    // used as both the maximum width and the maximum height.
                    if (screenDimensions.x < screenDimensions.y) {
                        maxDimension = screenDimensions.x;
                    } else {
                        maxDimension = screenDimensions.y;
                    }
                }
                for (ComicStrip s : comicStrips) {
                    // Every strip is stored whether or not its image is queued, and the published
                    // date is kept as epoch milliseconds.
                    stripsToStore.add(new ComicsStrip(s.name, s.author, s.url, s.published.getTime()));
                    if (onWifi) {
                        String gaTag = "downloaded image for comics " + s.url;
                        String failtag = "Error occurred downloading " + s.url;
                        // One listener serves as both the success and the error callback of the
                        // request, with messages naming the strip URL.
                        BitmapRecyclingAndLoggingImageResponseListener listener =
                                new BitmapRecyclingAndLoggingImageResponseListener("Syncer2", gaTag, failtag);
                        AnimatedImageRequest req =
                                new AnimatedImageRequest(s.url,
                                        listener, maxDimension, maxDimension, Bitmap.Config.RGB_565, 1, listener);
                        req.priority = Request.Priority.LOW;
                        // Requests are only collected in the syncer's context here and are marked
                        // LOW priority; sending them is left to the syncer.
                        syncer.syncContext.getImageRequestsList().add(req);
                    }
                }
                Context context = RainbowApplication.getInstance().getBaseContext();
                CacheManager cache = RainbowApplication.getInstance().getCacheManager();
                SectionLayout layout = new SectionLayout();
                layout.setName("comics");
                layout.setId("comics");
                TopStoryNativeContentStub lead = new TopStoryNativeContentStub();
                lead.setSectionImageUrl("asset://comics_cover.png");
                // Computed before sorting, so the range in the lead URL uses the first and last
                // strip in the service's order, not in title order.
                lead.setContentUrl(getComicsPageUrl(stripsToStore));

                layout.setLeadStory(lead);
                ComicsContentStub leftPanelStub, rightPanelStub = null;
                //Sort the comic strips by title.
                Collections.sort(stripsToStore, new ComicsStripComparator());
                List<ComicsStrip> leftComicsStrips = new ArrayList<>();
                List<ComicsStrip> rightComicsStrips = new ArrayList<>();
                // Tablets split at size / 2, with the middle index going left. For example, 5
                // strips give middle 2, so indices 0 to 2 go left and 3 to 4 go right; 1 strip
                // gives middle 0 and an empty right list.
                int middleNumber = stripsToStore.size() / 2;
                for (int i = 0; i < stripsToStore.size(); i++) {
                    // On phones every strip goes to the left panel, so the right list stays empty
                    // and no right panel is built.
                    if (Utils.isPhone(context)) {
                        leftComicsStrips.add(stripsToStore.get(i));
                    } else if (i <= middleNumber) {
                        leftComicsStrips.add(stripsToStore.get(i));
                    } else {
                        rightComicsStrips.add(stripsToStore.get(i));
                    }
                }
                String leftPanelUrl = "asset://comics_left_topper.png", rightPanelUrl = "asset://comics_right_topper.png";
                if (Utils.isPhone(context)) {
                    // Phones use one cover image for both panels instead of the two topper images.
                    rightPanelUrl = leftPanelUrl = "asset://comics_cover_phone.jpg";
                }
                leftPanelStub = new ComicsContentStub(leftPanelUrl);
                leftPanelStub.setSectionId(layout.getName());
                // The suffix keeps the left panel's URL distinct from the lead's, even on phones
                // where both lists hold the same strips.
                leftPanelStub.setContentUrl(getComicsPageUrl(leftComicsStrips) + "/comics_left");
                leftPanelStub.setStrips(leftComicsStrips);
                // Titles come from the sorted list, so a range reads from the first to the last
                // title in comparator order.
                leftPanelStub.setTitle(getComicsPageTitle(leftComicsStrips));
                // A right panel exists only when at least one strip was assigned to the right
                // list.
                if (!rightComicsStrips.isEmpty()) {
                    rightPanelStub = new ComicsContentStub(rightPanelUrl);
                    rightPanelStub.setContentUrl(getComicsPageUrl(rightComicsStrips) + "/comics_right");
                    rightPanelStub.setStrips(rightComicsStrips);
                    rightPanelStub.setSectionId(layout.getName());
                    rightPanelStub.setTitle(getComicsPageTitle(rightComicsStrips));
                }

                ArrayList<NativeContentStub> articles = new ArrayList<>();
                articles.add(leftPanelStub);
                if (rightPanelStub != null) {
                    articles.add(rightPanelStub);
                }
                // The articles hold the left panel and, only when it was built, the right panel.
                layout.setArticles(articles);

                layout.setContentUrl("https://comics-api.example/api/v1/comics");
                Map<String, SectionLayout> layouts = new HashMap<String, SectionLayout>();
                layouts.put(layout.getId(), layout);
                // The layout is handed to the cache in a one-entry map keyed by the id comics.
                cache.putLayoutsIntoMap(layouts);
            }

            @Override
            public void onCompleted() {
                // Unsubscribing on completion and on error releases the subscription once the
                // single result is handled.
                unsubscribe();
            }

            @Override
            public void onError(final Throwable throwable) {
                unsubscribe();
                Log.d(TAG, "Error while getting today comics", throwable);
            }
        });
    }

    /**
     * Build a default comics page title, according to the comics strips.
     *
     * @param comicStrips
     *            which decides the title.
     *           comic strips {@code null} returns default {@code Comics}
     *            Only one comic strip: returns its title
     *           More than one comic strip: returns two comic strips in a range.
     */
    static String getComicsPageTitle(final List<ComicsStrip> comicStrips) {
        // getTodayComics passes title-sorted lists, so a range names the first and last strip in
        // that order; a null or empty list yields the plain default.
        if (comicStrips == null || comicStrips.isEmpty()) {
            return "Comics";
        }
        String title;
        if (comicStrips.size() == 1) {
            title = comicStrips.get(0).getTitle();
        } else {
            // The comic_range string resource is filled with two arguments, the first and the last
            // title; strips in between are not named.
            title = String.format(RainbowApplication.getInstance().getApplicationContext().
                            getString(R.string.comic_range),
                    comicStrips.get(0).getTitle(),
                    comicStrips.get(comicStrips.size() - 1).getTitle());
        }
        return title;
    }


    /**
     * Build a default comics page url, according to the comics strips.
     *
     * @param comicStripList
     *            comic strips {@code null} returns the default comics service url
     *            Only one comic strip: returns its image url
     *           More than one comic strip: returns two comic strips in a range.
     */
    static String getComicsPageUrl(final List<ComicsStrip> comicStripList) {
        String url = null;
        if (comicStripList != null && !comicStripList.isEmpty()) {
            if (comicStripList.size() == 1) {
                url = comicStripList.get(0).getImgUrl();
            } else {
                // Uses the same range resource as the titles, filled with the first and last image
                // URLs.
                url = String.format(RainbowApplication.getInstance().getApplicationContext().
                                getString(R.string.comic_range),
                        comicStripList.get(0).getImgUrl(),
                        comicStripList.get(comicStripList.size() - 1).getImgUrl());
            }
        }
        // A single strip with a null image URL also falls back to the default service URL.
        if (url == null) {
            url = "https://comics-api.example/api/v1/comics";
        }
        return url;
    }

    /**
     * Compare two comic strips by their title. If the title starts with "a ", "an " or "the ",
     * strip the prefix before comparing.
     */
    static final class ComicsStripComparator implements Comparator {
        /**
         * Group 1 optionally takes a leading a, an or the with its space, in any letter case;
         * group 2 takes the rest, so The Far Side compares as Far Side.
         */
        private Pattern pattern = Pattern.compile("(a |an |the )?(.*)", Pattern.CASE_INSENSITIVE);

        private ComicsStripComparator() {}

        @Override
        public int compare(final Object lhs, final Object rhs) {
            ComicsStrip lStrip = (ComicsStrip)lhs;
            ComicsStrip rStrip = (ComicsStrip)rhs;

            Matcher lhsMatcher = pattern.matcher(lStrip.getTitle());
            Matcher rhsMatcher = pattern.matcher(rStrip.getTitle());
            // A title containing a line break does not match, because . excludes it, and the full
            // title is compared instead.
            String tempLhsTitle = (lhsMatcher.matches()&&lhsMatcher.groupCount()>=2)?lhsMatcher.group(2):lStrip.getTitle();
            String tempRhsTitle = (rhsMatcher.matches()&&rhsMatcher.groupCount()>=2)?rhsMatcher.group(2):rStrip.getTitle();
            // compareTo is case-sensitive, so every uppercase letter sorts before any lowercase
            // one; for example, Zits comes before bloom.
            return tempLhsTitle.compareTo(tempRhsTitle);
        }
    }
}
