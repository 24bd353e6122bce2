/*
 * Turns an ads JSON document into two in-memory stores: campaign ads grouped by campaign id, one
 * rotator per campaign inside a main rotator, and house ads keyed by their order in a house-ad
 * rotator. setAds first filters the JSON against the stored tag list, then parses it, and getAd
 * and getHouseAd read from these stores. When a store is empty, they reload the JSON saved on disk
 * by calling setAds again. Methods called on the main thread repost themselves to the single
 * background worker and return at once, and the worker does the work under the shared
 * ReentrantLock. Because that lock is reentrant, getAd, getHouseAd and clearAndResetAds can call
 * setAds and clearAds while already holding it.
 */
package com.elberen.ad.module.adservice;

import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.elberen.ad.module.utils.AdUtils;
import com.elberen.ad.module.utils.HouseAdRotator;
import com.elberen.ad.module.utils.Rotator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Holds responsibilities for consuming ads json and returning a single ad or house ad to caller on subsequent calls.
 * Campaign ads are grouped per campaign and rotated, house ads are kept ordered in a {@link HouseAdRotator}.
 */ 
public final class AdSelectorCampaignRotate extends AdSelector {
	/**
	 * Hides the parent's static Tag, so log lines from this class carry this class's name.
	 */
	private static String Tag = AdSelectorCampaignRotate.class.getSimpleName();
	/**
	 * Its list holds one Rotator per campaign; it is created on the first setAds call.
	 */
	protected Rotator<Object> mainRotator;
	/**
	 * Created by whichever runs first, setAds or setPaywallExpirationTime.
	 */
	protected HouseAdRotator houseAdRotator;

	/**
	 * @param strAdsJson : takes json string of ads in AdsConfig model.
	 */
	final void setAds(final String strAdsJson, final boolean persistToFile, final Long paywallExpirationTime) throws Exception {
		// return if isBlank
		if (AdUtils.isBlank(strAdsJson)) { return; }

		// If on main thread, execute this method on the worker thread.
		if (isMainThread()) {
			// On the worker thread the rerun passes the main-thread check and takes the lock;
			// exceptions there can only be logged because the caller has already returned.
			worker.execute(new Runnable() {
				@Override
				public void run() {
					try { setAds(strAdsJson, persistToFile, paywallExpirationTime); } catch(Exception e) { Log.e(Tag, Log.getStackTraceString(e)); }
				}
			});
			return;
		}

		lock.lock();
		try {

			if (mainRotator == null) {
				mainRotator = new Rotator<Object>();
				mainRotator.setList(new ArrayList<Object>());
			}

			// The expiration time is used only when the rotator is first created; later setAds
			// calls leave an existing rotator's expiry as it is, and only setPaywallExpirationTime
			// changes it.
			if (houseAdRotator == null) { houseAdRotator = new HouseAdRotator(paywallExpirationTime); }

			// Store Ads on file system
			if (persistToFile) { try { storeAdsOnFileSystem(strAdsJson); } catch(Exception e) { Log.e(Tag, "Unable to store ads json on file system", e); } }

            // The disk copy is the unfiltered JSON, so a later reload from file is filtered again
            // against whatever tags are stored then; with no tags file or blank tags the JSON
            // passes through unchanged.
            String filteredStrAdsJson = getAdsBasedOnTags(strAdsJson);

			JsonParser parser = new JsonParser();
			JsonElement element = parser.parse(filteredStrAdsJson);
			JsonArray elArray = null;
			// A top level that is not an object, such as a bare array, gives an empty array, which
			// then fails the no-campaign check below.
			if (element instanceof JsonObject) {
				JsonObject elObj = element.getAsJsonObject();
				elArray = elObj.getAsJsonArray("responseList");
			}
			else { elArray = new JsonArray(); }

			// The TreeMap keeps house ads sorted by ascending order value; two house ads with the
			// same order share one key, so the later one replaces the earlier.
			Map<Integer, String> houseAdPreRotator = new TreeMap<Integer, String>();
			// Maps each campaign id to its ad JSON strings in input order; being a HashMap, it
			// iterates campaigns in no fixed order.
			Map<String, List<Object>> preRotator = new HashMap<String, List<Object>>();
			for (JsonElement el : elArray) {
				if (el instanceof JsonObject) {
					JsonObject elObj = el.getAsJsonObject();

					// Only house ads use this value. Ads without a numeric order get 1000, so
					// orders 5, missing and 2 become keys 2, 5 and 1000.
					int defaultOrder = 1000;
					if (elObj.has("order")) {
						JsonElement orderJsonElement = elObj.get("order");
						if (orderJsonElement instanceof JsonPrimitive) {
							if (orderJsonElement.getAsJsonPrimitive().isNumber()) {
								defaultOrder = orderJsonElement.getAsInt();
							}
						}
					}

                    // Ads without a creative type are treated as campaign ads
                    JsonElement creativeTypeJsonElement = elObj.get("creativeType");
                    // A missing creativeType, or "external" or "brandconnect" in any letter case,
                    // makes a campaign ad; "housead" goes to the house-ad map, and any other type
                    // is dropped.
                    if (creativeTypeJsonElement == null || creativeTypeJsonElement.getAsString() == null || creativeTypeJsonElement.getAsString().equalsIgnoreCase("external") || creativeTypeJsonElement.getAsString().equalsIgnoreCase("brandconnect")) {
                        try {
                            // If uniqueId or campaignId is missing, the resulting exception is
                            // caught below and only this ad is skipped.
                            JsonObject uniqueIdJsonObject = elObj.getAsJsonObject("uniqueId");
                            JsonElement campaignIdJsonElement = uniqueIdJsonObject.get("campaignId");
                            // toString gives JSON text, so a string id keeps its quotes while a
                            // number does not; 42 and "42" end up as different campaigns.
                            String campaignId = campaignIdJsonElement.toString();

                            List<Object> tmpAdList = preRotator.get(campaignId);
                            // The whole ad object is stored as JSON text.
                            if (tmpAdList == null) { tmpAdList = new ArrayList<Object>(); tmpAdList.add(elObj.toString()); preRotator.put(campaignId, tmpAdList); }
                            else { tmpAdList.add(elObj.toString()); }
                        }
                        catch(Exception e) { Log.e(Tag, "Unable to parse single ad.", e); }
                    }
                    else if (creativeTypeJsonElement != null && creativeTypeJsonElement.getAsString() != null && creativeTypeJsonElement.getAsString().equalsIgnoreCase("housead")) {
                        JsonObject adJsonObject = elObj;
                        houseAdPreRotator.put(defaultOrder, adJsonObject.toString());
                    }

				}
			}

			// This throw comes before either rotator is reset, so a document with no campaign ads,
			// even one that has house ads, leaves the previous ads in place; the catch logs the
			// exception and rethrows it.
			int totalPreRotatorEntries = preRotator.size();
			if (totalPreRotatorEntries <= 0) {
				throw new Exception("No entries in pre rotator map");
			}

			// One rotator per campaign inside the main rotator
			Set<Map.Entry<String, List<Object>>> preRotatorEntrySet = preRotator.entrySet();
			// Campaigns are rebuilt from scratch, so campaigns missing from the new document drop
			// out.
			mainRotator.reset();
			for (Map.Entry<String, List<Object>> curEntry : preRotatorEntrySet) {
				Rotator<Object> tmpRotator = new Rotator<Object>();
				tmpRotator.setList(curEntry.getValue());
				mainRotator.getList().add(tmpRotator);
			}

			// House ads are replaced only after the campaign step has succeeded.
			houseAdRotator.reset();
			houseAdRotator.setList(houseAdPreRotator);

		}
		catch(Exception e) { Log.e(Tag, "Unable to parse ads json", e); throw e; }
		finally {
			lock.unlock();
		}
	}

	/**
	 * Retrieves the next campaign ad from the main rotator.
	 * @return {@link String} - JSON string of an ad
	 */
	@Override
	protected final String getAd(final ResultCallback<String> callback)throws Exception {
		// If on main thread, return result from onComplete later
		if (isMainThreadCheckCallback(callback)) {
			// The worker's return value is dropped, so a main-thread call only starts the work and
			// always gets null.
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

			// NULL Check mainRotator
			if ((mainRotator == null) || (mainRotator.getList().size() <= 0)) {
				// An empty main rotator triggers a reload from the saved file, re-entering setAds
				// under the lock already held; a missing file or any failure in setAds yields
				// null.
				try { String adsJsonStr = getAdsFromFileSystem(); if (AdUtils.isBlank(adsJsonStr)) { return null; } setAds(adsJsonStr, false, null); Log.i(Tag, "Got ads from file system and called setAds()"); }
				catch(Exception e) { Log.e(Tag, "Unable to get ads from file system", e); return null; }
			}

			// The value from the main rotator is cast to String.
			Object returnObject = mainRotator.get();
			if (returnObject == null) { return null; }
			else { return (String) returnObject; }
		}
		catch(Exception e) { Log.e(Tag, "Unable to serialize ad json to string", e); return null; }
		finally {
			lock.unlock();
		}
	}

    /**
     * Works like getAd but checks the house-ad map. A feed with no house ads leaves that map
     * empty, so each call re-reads and re-parses the saved file. All errors become null instead of
     * being thrown.
     */
    protected final String getHouseAd(final ResultCallback<String> callback) {
        // If on main thread, return result from onComplete later
        if (isMainThreadCheckCallback(callback)) {
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    try { getHouseAd(null); } catch(Exception e) { Log.e(Tag, Log.getStackTraceString(e)); }
                }
            });
            return null;
        }

        lock.lock();
        try {

            // NULL Check houseAdRotator
            if ((houseAdRotator == null) || (houseAdRotator.indexToAdMap == null || houseAdRotator.indexToAdMap.isEmpty())) {
                try { String adsJsonStr = getAdsFromFileSystem(); if (AdUtils.isBlank(adsJsonStr)) { return null; } setAds(adsJsonStr, false, null); Log.i(Tag, "Got ads from file system and called setAds()"); } catch(Exception e) { Log.e(Tag, "Unable to get ads from file system", e); return null; }
            }

            return houseAdRotator.getHouseAd();
        }
        catch(Exception e) { Log.e(Tag, "Unable to serialize ad json to string", e); return null; }
        finally {
            lock.unlock();
        }
    }

    @Override
    final void clearAds() {
        if (isMainThread()) {
            // On the worker thread the check fails, so the rerun takes the lock and resets.
            worker.execute(new Runnable() { @Override public void run() { clearAds(); }});
            return;
        }

        lock.lock();
        try {
            // Only memory is reset; the saved ads file is kept for later reloads.
            if (mainRotator != null) { mainRotator.reset(); }
            if (houseAdRotator != null) { houseAdRotator.reset(); }
            Log.i(Tag, "Cleared Ads");
        }
        finally {
            lock.unlock();
        }
    }

	public final void setPaywallExpirationTime(long expiry) {
		// Not moved to the worker and not locked. If no rotator exists yet, it is created with
		// this expiry, which a later setAds then keeps.
		if (houseAdRotator != null) { houseAdRotator.setExpirationTime(expiry); }
		else { houseAdRotator = new HouseAdRotator(expiry); }
	}

    @Override
    final void clearAndResetAds() {
        if (isMainThread()) {
            worker.execute(new Runnable() { @Override public void run() { clearAndResetAds(); }});
            return;
        }

        lock.lock();
        try {

            // clear all ads
            clearAds();

            String adsJsonStr = getAdsFromFileSystem();
            if (AdUtils.isBlank(adsJsonStr)) { return; }
            // Rebuilds memory from the saved JSON filtered by the current tags; if no file exists,
            // the ads stay cleared.
            setAds(adsJsonStr, false, null);
            Log.i(Tag, " For clearAndResetAds ,Got ads from file system and called setAds()");
        }
        catch(Exception e) { Log.e(Tag, "clearAndResetAds, Unable to get ads from file system", e); return; }
        finally {
            lock.unlock();
        }
    }
}
