/*
 * Holds the ad module's process-wide settings in static fields and fills them in from init:
 * scheduler frequencies, the SSL flag, the week count, the collector URLs and a map of
 * CollectConfig entries. The map stays empty until init runs. init builds the configs last, so
 * each one receives the frequencies and URLs set earlier in the same call. Other classes read the
 * public fields directly; AdPushScheduler, for example, takes its period from
 * PushSchedulerFrequencySeconds.
 */
package com.elberen.ad.module;

import android.content.Context;
import android.util.Log;

import com.elberen.ad.module.collect.CollectConfig;
import com.elberen.ad.module.collect.CollectItemMap;
import com.elberen.ad.module.collect.PageViewCollectItem;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public final class AdConstants {

    /**
     * Keyed by the fully qualified class name of the item type and filled only by init; a repeated
     * init replaces each entry.
     */
    private static Map<String, CollectConfig> CollectConfigsMap = new HashMap<>();

    public static long PushSchedulerFrequencySeconds = 15 * 60; // Push scheduled thread runs this frequently and initiates sending ads at this frequency
    public static long TagFetchSchedulerFrequencySeconds = 60;
    public static long AdRequests_MinTimeBetweenCollectorCallsMilliSeconds = PushSchedulerFrequencySeconds * 1000; // Minimum gap before subsequent urls are accessed for this collectUrl
    public static long PageView_MinTimeBetweenCollectUrlCallsMilliSeconds = PushSchedulerFrequencySeconds * 1000; // Minimum gap before subsequent urls are accessed for this collectUrl
    public static boolean IgnoreSsl = false;
    public static int NUM_OF_WEEKS_TO_SHOW_ADS = 4;
    public static String getAdTagsUrl = null;

    private static String AdEventCollectUrl;
    private static String Ads_AbTestUrl;
    private static String PageViewCollectUrl;


    private static void makeDirectories(final File filePath) throws Exception {

        if (!filePath.exists()) {
            filePath.mkdirs();
        }
    }


    /**
     * Returns null for a class name that init has not registered, which includes every call made
     * before init.
     */
    public static CollectConfig getCollectConfig(String clazname) {
        return CollectConfigsMap.get(clazname);
    }


    /**
     * pushSchedFrequency is in seconds and numWeeks may be null. A null or blank base URL leaves
     * the collector URLs as they were, which is null on a first call.
     */
    public static void init(Context context, String ad_collector_base_url, Long pushSchedFrequency, boolean ignoreSSlErrors, Integer numWeeks) throws Exception
    {

        // Only frequencies above 30 seconds are accepted
        if (pushSchedFrequency != null && pushSchedFrequency > 30)
        {
            // Example: 600 gives 600 seconds and 600000 ms for both minimum gaps. Null or 30 keeps
            // 900 seconds and 900000 ms by default, or the values from an earlier init.
            AdConstants.PushSchedulerFrequencySeconds = pushSchedFrequency;
            AdConstants.AdRequests_MinTimeBetweenCollectorCallsMilliSeconds = pushSchedFrequency * 1000;
            AdConstants.PageView_MinTimeBetweenCollectUrlCallsMilliSeconds = pushSchedFrequency * 1000;
        }
        // A null numWeeks resets the count to 4, even if an earlier call set another value.
        AdConstants.NUM_OF_WEEKS_TO_SHOW_ADS = numWeeks != null ? numWeeks.intValue() : 4;
        Log.i("AdConstants", "pschedfr: " + AdConstants.PushSchedulerFrequencySeconds + ", adrTBtw: " + AdConstants.AdRequests_MinTimeBetweenCollectorCallsMilliSeconds + ", paTBtw: " + AdConstants.PageView_MinTimeBetweenCollectUrlCallsMilliSeconds);


        AdConstants.IgnoreSsl = ignoreSSlErrors;

        if (ad_collector_base_url != null && !ad_collector_base_url.trim().equals("")) {

            AdEventCollectUrl = ad_collector_base_url + "/ad-server-collector/collect";
            Ads_AbTestUrl = ad_collector_base_url + "/ad-server-collector/abtest";
            PageViewCollectUrl = ad_collector_base_url + "/ad-server-collector/collectnapv";
            getAdTagsUrl = ad_collector_base_url + "/ad-server-collector/getAdTags";

        }


        try {
            // Each directory has its own try block, so a failure is logged and the later ones are
            // still attempted; the parent directory is created first.
            makeDirectories(new File(context.getFilesDir(), "/ad_service_dir_000"));
            Log.i("AdConstants", "Created Ad Services Dir");
        } catch (Exception e) {
            Log.e("AdConstants", "Unable to make dir: /ad_service_dir_000", e);
        }

        try {
            makeDirectories(new File(context.getFilesDir(), "/ad_service_dir_000/adstorage"));
            Log.i("AdConstants", "Created Ad Storage Dir");
        } catch (Exception e) {
            Log.e("AdConstants", "Unable to make dir: /ad_service_dir_000/adstorage", e);
        }

        try {
            makeDirectories(new File(context.getFilesDir(), "/ad_service_dir_000/pvstorage"));
            Log.i("AdConstants", "Created PageViewStorageDir Dir");
        } catch (Exception e) {
            Log.e("AdConstants", "Unable to make dir: /ad_service_dir_000/pvstorage", e);
        }

        CollectConfigsMap.put(AdRequest.class.getName(), new CollectConfig(AdRequests_MinTimeBetweenCollectorCallsMilliSeconds, 512 * 1024, AdEventCollectUrl, "1", "/ad_service_dir_000/adstorage", 10000, 1000, 20000, 30000, AdRequest.class.getName()));

        // PageViewCollectItem and CollectItemMap get identical settings: the page-view URL, the
        // page-view gap and the pvstorage directory.
        CollectConfigsMap.put(PageViewCollectItem.class.getName(), new CollectConfig(PageView_MinTimeBetweenCollectUrlCallsMilliSeconds, 512 * 1024, PageViewCollectUrl, "1", "/ad_service_dir_000/pvstorage", 10000, 1000, 20000, 30000, PageViewCollectItem.class.getName()));
        CollectConfigsMap.put(CollectItemMap.class.getName(), new CollectConfig(PageView_MinTimeBetweenCollectUrlCallsMilliSeconds, 512 * 1024, PageViewCollectUrl, "1", "/ad_service_dir_000/pvstorage", 10000, 1000, 20000, 30000, CollectItemMap.class.getName()));

    }


}
