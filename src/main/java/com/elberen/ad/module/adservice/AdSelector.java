package com.elberen.ad.module.adservice;

import android.content.Context;
import android.os.Looper;
import android.os.Process;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.elberen.ad.module.adservice.model.Ad;
import com.elberen.ad.module.adservice.model.AdsConfig;
import com.elberen.ad.module.tags.TagFetcher;
import com.elberen.ad.module.utils.AdUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Holds responsibilities for consuming ads json and returning a single ad to caller on subsequent calls.
 * Holds ads in memory in a list guarded by a lock. Takes ads json object, and parses each ad
 * out of json, then places it in the list, and the next time the {@code getAd()} is called, non-destructive
 * iteration returns the next ad.
 */ 
class AdSelector {
	/**
	 * Separate from the subclass's own Tag, so each class logs under its own simple name.
	 */
	private static String Tag = AdSelector.class.getSimpleName();

	private Gson gson = new GsonBuilder().create();

	private List<String> adList = new ArrayList<String>();
	/**
	 * Advanced in getAd's finally block, so it moves on even when that call returns null or fails;
	 * the modulo in getAd keeps it in range.
	 */
	private int adIdx = 0;

	private List<String> paywallAdList = new ArrayList<String>();

	/**
	 * Allows use of ReentrantLock to lock and unlock
	 */
	final ReentrantLock lock = new ReentrantLock();

	/**
	 * Specifies ExecutorService to allow tasks executed in singlethread.
	 * Each worker thread sets its priority to background, then calls super.run().
	 */
	final ExecutorService worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable runnable) {
			// Set the background priority (_so lower_)
			return new Thread(runnable) {
				@Override
				public void run() {
					// Set inside run() so the priority applies to the worker thread itself, not to
					// the thread that created it.
					Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
					super.run();
				}
			}; 
		}
	});

	protected static boolean isMainThread() {
		// True only on the thread that owns the main Looper; every public entry point uses this to
		// decide whether to hand work to the worker.
		return (Thread.currentThread().getId() == Looper.getMainLooper().getThread().getId());
	}

	/**
	 * On the main thread a non-null callback is required and the work is re-queued; off it, null
	 * is allowed and the call runs inline.
	 */
	protected static <T> boolean isMainThreadCheckCallback(ResultCallback<T> callback) {
		if (isMainThread()) {
			if (callback == null) {
				throw new IllegalStateException("callback must be specified if on main thread");
			}
			return true;
		}
		return false;
	}

	/**
	 * @param strAdsJson : takes json string of ads in AdsConfig model.
	 */
	final void setAds(final String strAdsJson, final boolean persistToFile) throws Exception {
		// return if isBlank
		if (AdUtils.isBlank(strAdsJson)) {
			return;
		}

		// If on main thread, execute this method on the worker thread.
		if (isMainThread()) {
			// Runs again on the worker, where isMainThread() is false, so it continues past here.
			// The main-thread caller returns at once, and exceptions are only logged.
			worker.execute(new Runnable() {
				@Override
				public void run() {
					try { setAds(strAdsJson, persistToFile); } catch(Exception e) { Log.e(Tag, Log.getStackTraceString(e)); }
				}
			});
			return;
		}

		// Clearing, persisting and parsing all happen under one lock, so getAd never sees a
		// half-filled list.
		lock.lock();
		try {
			// new paywallAdList
			if (paywallAdList != null) { paywallAdList.clear(); }
			else { paywallAdList = new ArrayList<String>(); }

			// Both lists are emptied before parsing, so a config that parses to null leaves them
			// empty rather than stale.
			if (adList != null) { adList.clear(); }
			else { adList = new ArrayList<String>(); }

			// Store Ads on file system
			if (persistToFile) { try { storeAdsOnFileSystem(strAdsJson); } catch(Exception e) { Log.e(Tag, "Unable to store ads json on file system", e); } }

			// add each ad to the list as a json string
			Gson gson = new Gson();
			// This local instance shadows the gson field.
			AdsConfig r = gson.fromJson(strAdsJson, AdsConfig.class);

			// Make sure AdsConfig loaded
			if (r != null) {
				for (Ad ad : r.getResponseList()) {
					adList.add(gson.toJson(ad, Ad.class));
				}
			}
			else {
				Log.e(Tag, "Unable to load ads.json, value is null");
			}

		}
		finally {
			lock.unlock();
		}
	}

	/**
	 * Retrieves the next ad in the in-memory list of ads.
	 * @return {@link String} - JSON string of an ad in {@link AdsConfig#getResponseList()}
	 */
	protected String getAd(final ResultCallback<String> callback) throws Exception {
		// If on main thread, return result from onComplete later
		if (isMainThreadCheckCallback(callback)) {
			// The caller on the main thread gets null right away. The worker then runs the same
			// lookup with a null callback.
			worker.execute(new Runnable() {
				@Override
				public void run() {
					try { getAd(null); } catch(Exception e) { Log.e(Tag, Log.getStackTraceString(e)); }
				}
			});
			return null;
		}

		lock.lock();
		try {
			// NULL Check adList
			if ((adList == null) || (adList.size() <= 0)) {
				// Lazy reload from disk. setAds runs inline here because this code is already off
				// the main thread, and it re-takes the ReentrantLock this thread holds.
				// persistToFile is false so the file being read is not rewritten.
				try { String adsJsonStr = getAdsFromFileSystem(); if (AdUtils.isBlank(adsJsonStr)) { return null; } setAds(adsJsonStr, false); Log.i(Tag, "Got ads from file system and called setAds()"); if (adList == null || adList.size() <= 0) { return null; } }
				catch(Exception e) { Log.e(Tag, "Unable to get ads from file system", e); return null; }
			}

			// If adIdx exceeds ads length, start iteration at 0 index again
			adIdx = adIdx % adList.size();
			Log.i(Tag, "returning ad idx: " + adIdx);
			return adList.get(adIdx);
		}
		catch(Exception e) { Log.e(Tag, "Unable to serialize ad json to string", e); return null; }
		finally { adIdx++; lock.unlock(); }
	}

	// No-op in this base class
	void clearAndResetAds() {}

	/**
	 * Leaves adIdx as is; the modulo in getAd copes with a later list of any size.
	 */
	void clearAds() {
		if (isMainThread()) {
			worker.execute(new Runnable() { @Override public void run() { clearAds(); }});
			return;
		}

		lock.lock();
		try {
			if (adList != null) { adList.clear(); }
			if (paywallAdList != null) { paywallAdList.clear(); }
			Log.i(Tag, "Cleared Ads");
		} finally { lock.unlock(); }
	}

	protected static void storeAdsOnFileSystem(String adsJsonStr) throws Exception {
		Context ctx = AdService.getContext();
		// setAds writes this path and the lazy reloads read it, so both must keep it identical.
		File tmpAdsFile = new File(ctx.getFilesDir(), "/ad_service_dir_000/ads_000.json");
		if (tmpAdsFile.exists()) { tmpAdsFile.delete(); }
		AdUtils.writeToFile(tmpAdsFile, adsJsonStr);
		Log.i(Tag, "Wrote ad json to file");
	}

	/**
	 * Returns null when the file is absent; callers treat null or blank as "no ads".
	 */
	protected static String getAdsFromFileSystem() throws Exception {
		Context ctx = AdService.getContext();
		File tmpAdsFile = new File(ctx.getFilesDir(), "/ad_service_dir_000/ads_000.json");

		// Make sure the ads file exists, and pull ads from it or return null otherwise
		String adsJsonStr = null;
		if (tmpAdsFile.exists()) {
			Log.i(Tag, "Ad file exists, get ads from file");
			adsJsonStr = AdUtils.readFileContent(tmpAdsFile);
		}
		else {
			Log.i(Tag, "Ad file does not exist, return null");
		}
		return adsJsonStr;
	}

	private static void storeAdsTagsOnFileSystem(String adsTagsStr) throws Exception {
		Context ctx = AdService.getContext();
		File tmpAdsTagsFile = new File(ctx.getFilesDir(), "/ad_service_dir_000/adTags.json");
		if (tmpAdsTagsFile.exists()) { tmpAdsTagsFile.delete(); }
		AdUtils.writeToFile(tmpAdsTagsFile, adsTagsStr);
		Log.i(Tag, "Wrote ad json to file");
	}

	private static boolean adsTagsExistOnFileSystem() throws Exception {
		Context ctx = AdService.getContext();
		File tmpAdsFile = new File(ctx.getFilesDir(), "/ad_service_dir_000/adTags.json");
		return tmpAdsFile.exists();
	}

    /**
     * Keeps only the ads that have a tag whose tagName is in the stored comma list. With no tags
     * file, or a blank one, the input is returned unchanged. The output holds only "responseList";
     * other top-level keys are dropped.
     */
    protected final String getAdsBasedOnTags(String adsJsonStr) throws Exception {

        Map<String, Object> finalStr = new HashMap<String, Object>();
        Set<String> tags = new HashSet<String>();
        Context ctx = AdService.getContext();
        File tmpAdsTagsFile = new File(ctx.getFilesDir(), "/ad_service_dir_000/adTags.json");

        String tagsStr = null;
        if (tmpAdsTagsFile.exists()) {
            Log.i(Tag, "Ad file exists, get ads from file");
            tagsStr = AdUtils.readFileContent(tmpAdsTagsFile);
        }
        else {
            Log.i(Tag, "Ad file does not exist, return null");
        }

        if (AdUtils.isBlank(tagsStr)) { return adsJsonStr; }
        // String.split drops trailing empty strings, so the stored "US,NoGeo," yields {US, NoGeo}.
        tags.addAll(Arrays.asList(tagsStr.split(",")));

        List<Map> filteredAds = new ArrayList<Map>();
        Map<String, Object> serverResponse = gson.fromJson(adsJsonStr, Map.class);
        // "responseList" must be present. A missing list throws here, outside the per-ad try
        // block.
        for (Map ad : (List<Map>) serverResponse.get("responseList")) {
            try {

                adLoop:
                for (Map tag : (List<Map>) ad.get("tags")) {
                    if (tags.contains(tag.get("tagName"))) {
                        filteredAds.add(ad);
                        // Stops at the first matching tag so an ad is added at most once.
                        break adLoop;
                    }
                }

            }
            catch(Exception e) { Log.e(Tag, "Unable to parse single ad.", e); }
        }

        finalStr.put("responseList", filteredAds);
        return gson.toJson(finalStr);

    }

	final void setTags() {
		setTags(false);
	}

	final void setTags(final boolean forceAdTagReset) {
		// If on main thread, execute this method on the worker thread.
		if (isMainThread()) {
			worker.execute(new Runnable() {
				@Override
				public void run() {
					setTags(forceAdTagReset);
				}
			});
			return;
		}

		lock.lock();
		try {

			// Refetches when an update is due, when no tags file exists, or when forced.
			if (AdUtils.isAdTagsUpdateRequired(AdService.getContext()) || !adsTagsExistOnFileSystem() || forceAdTagReset) {

				new TagFetcher();
				String results = TagFetcher.fetchFromServer();
				String tags = "";
				if (results != null && results.length() > 0) {
					JsonParser parser = new JsonParser();
					JsonElement element = parser.parse(results);
					if (element instanceof JsonObject) {
						JsonObject elObj = element.getAsJsonObject();
						JsonArray elArray = elObj.getAsJsonArray("tags");

						for (JsonElement el : elArray) {
							if (el instanceof JsonObject && el.getAsJsonObject().has("tagName")) {
								// Builds a list with a trailing comma, e.g. "US,Local,".
								tags += (el.getAsJsonObject().get("tagName").getAsString() + ",");
							}
						}
					}
					// Stores and marks the update even when the response was not an object; an
					// empty tag list then turns filtering off.
					storeAdsTagsOnFileSystem(tags);
					AdUtils.markAdTagUpdate(AdService.getContext());
				} else if (!adsTagsExistOnFileSystem()) {
					// Defaults are written only when no tags file exists, so an earlier list
					// survives a failed fetch.
					storeAdsTagsOnFileSystem("US,NoGeo");
				}
			}
		}
		catch(Exception e) { Log.e(Tag, "Unable to store tags json on file system", e); }
		finally {
			lock.unlock();
		}
	}
}
