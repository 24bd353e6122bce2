/*
 * Rebuilds the cached section-front layouts with freshly placed ads during a sync. run loads the
 * layouts for the section ids taken from the tool sections and renames the ids of horoscope and
 * comics layouts. It replaces each layout with the copy returned by
 * cloneAndReturnLayoutWithoutAds, then sorts the copies with SectionsComparator.
 * insertAdsInLayouts walks the articles of each copy in that order, keeping one running article
 * count across layouts, and insertAd places each parsed ad right after the current article. The
 * copies are then stored back into the cache and written to the database.
 */
package com.lorvalor.rainbow.sync2.strategy;

import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.lorvalor.rainbow.IRainbowPaywallConnector;
import com.lorvalor.rainbow.RainbowApplication;
import com.lorvalor.rainbow.cache.ICacheManager;
import com.lorvalor.rainbow.model.AdContentStub;
import com.lorvalor.rainbow.model.DateTimeDeserializer;
import com.lorvalor.rainbow.model.NativeContentStub;
import com.lorvalor.rainbow.model.SectionLayout;
import com.lorvalor.rainbow.model.SectionLayoutDeserializer;
import com.lorvalor.rainbow.model.nativecontent.ArticleItemDeserializer;
import com.lorvalor.rainbow.model.nativecontent.Item;
import com.lorvalor.rainbow.model.nativecontent.NativeContent;
import com.lorvalor.rainbow.model.nativecontent.NativeContentDeserializer;
import com.lorvalor.rainbow.sync2.SyncContext;
import com.lorvalor.rainbow.sync2.Syncer2;
import com.lorvalor.rainbow.util.KotlinExtensionUtilsKt;
import com.lorvalor.rainbow.util.Utils;
import com.elberen.ad.module.adservice.AdService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

/**
 * A sync step with no result value: run always returns null and works only through the cache
 * manager.
 */
public final class AdInjectorStrategy extends Syncer2.SyncerStrategy {

    /**
     * If necessary, insert house ad at appropriate point
     * then insert any necessary ads
     *
     * @param layouts            section front listing of articles
     * @param articleOffset      offset to maintain on first article inserted
     * @param syncContext        sync context
     */
    private static void insertAdsInLayouts(List<SectionLayout> layouts, int articleOffset, SyncContext syncContext) {
        AdService adService = syncContext.getAdService();
        int offset = syncContext.getAdOffset();
        int frequency = syncContext.getAdFrequency();
        String houseAdSection = syncContext.getConfig().getHouseAdSection();

        IRainbowPaywallConnector paywallConnector = syncContext.getPaywallConnector();

        // One parser is built per call and shared by the house ad and every insertAd call below.
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(Date.class, new DateTimeDeserializer(2, 2))
                .registerTypeAdapter(NativeContent.class, new NativeContentDeserializer())
                .registerTypeAdapter(Item.class, new ArticleItemDeserializer())
                .registerTypeAdapter(SectionLayout.class, new SectionLayoutDeserializer())
                .serializeNulls()
                .create();

        // Because this flag lives outside the layout loop, the first offset-based ad clears it.
        // After that, later layouts start scanning at index 0 and get only frequency-based ads.
        boolean isAdOffset = offset > 0;

        for (SectionLayout layout : layouts) {

            // Comics layouts get no ads, but their article count still advances the running count,
            // so spacing in the next layout accounts for them.
            if ("comics".equals(layout.getId())) {
                articleOffset = articleOffset + layout.getArticles().size();
                continue;
            }

            boolean hasShownHouseAd = false;

            if (TextUtils.equals(houseAdSection, layout.getId())) {
                boolean showDollarOneHouseAds = false;

                if (Utils.IS_AMAZON_BUILD) {
                    // && binds tighter than ||, so being logged in counts as subscribed only when
                    // the access level is also valid.
                    boolean isSubscriber = paywallConnector.isWpUserLoggedIn() && paywallConnector.loggedInUserHasValidAccessLevel()
                            || paywallConnector.isPremiumUser() || paywallConnector.hasUserEverSubscribed();
                    if (!isSubscriber) {
                        paywallConnector.getFreeTrialExpDate();
                        showDollarOneHouseAds = true;
                    }
                }

                try {
                    // At least two articles are needed so the upsell can sit at index 1, below the
                    // first article.
                    if (showDollarOneHouseAds && layout.getArticles().size() > 1) {
                        /* put $1 upsell just below the first article */
                        String adJson = adService.getHouseAd(null);
                        if (!TextUtils.isEmpty(adJson)) {
                            NativeContentStub dollarUpsell = gson.fromJson(adJson, AdContentStub.class);
                            layout.getArticles().add(1, dollarUpsell);
                            hasShownHouseAd = true;
                            // Restarting the count means the next regular ad in this layout comes
                            // only after frequency further articles.
                            articleOffset = 0;
                        }
                    }
                } catch (Exception e) {
                    Log.e("Syncer2", "Got an exception while doing dollar one up sell code", e);
                    // Any failure here is treated as no house ad, so the layout falls back to the
                    // normal start index.
                    hasShownHouseAd = false;
                }
            }

            // Example: with a house ad at index 1, scanning starts at index 2. With offset 3 and
            // no house ad, scanning also starts at index 2, so the first ad follows the third
            // article.
            int offsetIndex = 0;
            if (hasShownHouseAd) {
                offsetIndex = 2;
            } else if (isAdOffset) {
                offsetIndex = offset - 1;
            }

            // The min clamps the start for short lists; a start equal to the size gives an
            // iterator with no next item.
            ListIterator<NativeContentStub> iterator = layout.getArticles().listIterator(Math.min(offsetIndex, layout.getArticles().size()));

            // A frequency of 0 would divide by zero in the modulo below. So the layout gets no ads
            // at all, not even the offset one.
            if (frequency == 0) {
                continue; // no new adds on this layout
            }

            while (iterator.hasNext()) {
                NativeContentStub item = iterator.next();

                /* skip over sponsored items we have already identified */
                String sectionId = item.getSectionId();
                // Sponsored items neither trigger an ad nor advance the running count.
                if(sectionId == null || !(RainbowApplication.getInstance().isSponsoredSection(sectionId))) {
                    if (isAdOffset && !hasShownHouseAd) {
                        isAdOffset = false;
                        insertAd(gson, iterator, adService);
                    } else {
                        articleOffset++;
                        // Example: with frequency 5 and the count starting at 0, ads follow the
                        // 5th and 10th counted articles. Ads added through the iterator sit behind
                        // its cursor, so they are never counted.
                        if ((articleOffset % frequency) == 0) {
                            insertAd(gson, iterator, adService);
                        }
                    }
                }
            }
        }
    }

    /**
     * iterator.add puts the ad right after the item last returned by next. A null or empty ad JSON
     * adds nothing.
     */
    private static void insertAd(Gson gson, ListIterator<NativeContentStub> iterator, AdService adService) {
        try {
            String adJson = adService.getAd(null);
            if (!TextUtils.isEmpty(adJson)) {
                AdContentStub ad = gson.fromJson(adJson, AdContentStub.class);
                iterator.add(ad);
            }
        } catch (Exception e) {
            Log.e("Syncer2", "Failure getting ad stub", e);
        } catch (IncompatibleClassChangeError e) {
            Log.e("Syncer2", "Failure getting ad stub", e);
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @Override
    public final Object run(Syncer2 me) {
        // check if can show ad
        if (!me.syncContext.canShowAds()) {
            return null;
        }

        ICacheManager layoutCache = me.syncContext.getCacheManager();
        // The same id set drives both which layouts are loaded and the sort order below.
        Set<String> ids = KotlinExtensionUtilsKt.toRainbowSectionsIdsMap(layoutCache.getRainbowToolSections()).keySet();
        LinkedList<String> sections = new LinkedList<>(ids);

        List<SectionLayout> layouts = layoutCache.getLayouts(sections);

        // With no layouts, neither the cache nor the database is touched.
        if (layouts.isEmpty()) {
            return null;
        }

        List<SectionLayout> modifiedLayouts = new ArrayList<>();

        for (SectionLayout layout : layouts) {
            String name = layout.getName();
            if ("horoscopes".equals(name)) {
                // Fixed ids let insertAdsInLayouts recognise comics by id, whatever bundle name
                // the layout came from.
                layout.setId("horoscopes");
            } else if ("comics".equals(name) || "bundle-comics".equals(name)) {
                layout.setId("comics");
            }

            // Ads are placed on these copies, and the copies are what gets stored back.
            modifiedLayouts.add(layout.cloneAndReturnLayoutWithoutAds());
        }

        // The order matters because the running article count carries from one layout into the
        // next.
        Collections.sort(modifiedLayouts, new SectionsComparator(ids));

        insertAdsInLayouts(modifiedLayouts, 0, me.syncContext);

        for (SectionLayout currentLayout : modifiedLayouts) {
            // Stored under the possibly renamed id.
            layoutCache.putLayoutIntoMap(currentLayout.getId(), currentLayout);
        }

        layoutCache.writeLayoutToDb();

        return null;
    }

}
