/*
 * Concrete AdService that passes every ad call to one AdSelectorCampaignRotate and sends metrics
 * as collect requests on an AsyncTask. Which CollectConfig a request uses depends on a class name:
 * AdRequest for proc and CollectItemMap for page views. proc fills in a missing device id on the
 * item before the background work starts.
 */
package com.elberen.ad.module.adservice;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.elberen.ad.module.AdConstants;
import com.elberen.ad.module.AdRequest;
import com.elberen.ad.module.collect.CollectConfig;
import com.elberen.ad.module.collect.CollectItem;
import com.elberen.ad.module.collect.CollectItemMap;
import com.elberen.ad.module.collect.GenericCollectRequestProcessor;
import com.elberen.ad.module.utils.AdUtils;

	final class MetricsOnlyAdService extends AdService {
		private AdSelectorCampaignRotate adSelector;
		/**
		 * Each service instance owns one selector, so all ad state lives with the static instance
		 * created during initialization.
		 */
		public MetricsOnlyAdService() { adSelector = new AdSelectorCampaignRotate(); }
		@Override public final void proc(Context ctx, CollectItem collectItem) { sendCollectRequest(collectItem, AdRequest.class); }
		@Override public final void _trigSendPageView() { sendCollectRequest(null, CollectItemMap.class); }

		private void sendCollectRequest(final CollectItem collectItem, final Class clazz) {
			try {
				// Only a blank device id is filled, from the id given at initialization; page
				// views pass a null item and skip this step.
				if (collectItem != null) { if (AdUtils.isBlank(collectItem.getDeviceId())) { collectItem.setDeviceId(deviceId); } }
				new AsyncTask<Void, Void, Void>() {
					@Override protected Void doInBackground(final Void ... params) {
						final CollectConfig collectConfig = AdConstants.getCollectConfig(clazz.getName());
						// A missing config for the class name stops this request after logging and
						// sends nothing.
						if (collectConfig == null) { Log.e("MetricsOnlyAdService", "Unable to get CollectConfig", new Exception("CollectConfig is null")); return null; }

						GenericCollectRequestProcessor proc;
						try { proc = new GenericCollectRequestProcessor(collectItem, collectConfig); proc.processCollectRequest(); }
						catch(Exception e) { Log.e("MetricsOnlyAdService", "GenericCollectRequestProcessor.processCollectRequest", e); }

						return null;
					}
				}.execute();
			}
			catch(Exception e) { Log.e("MetricsOnlyAdService", "Unable to complete Async task", e); }
		}

		/**
		 * Always persists, so ads set through the service can later be reloaded from disk by getAd
		 * or clearAndResetAds.
		 */
		@Override public final void setAds(final String adsJsonStr, final Long paywallExpirationTime) throws Exception { adSelector.setAds(adsJsonStr, true, paywallExpirationTime); }
		/**
		 * The selector takes a primitive long, so a null Long here throws NullPointerException
		 * when unboxed.
		 */
		@Override public final void setPaywallExpirationTime(final Long paywallExpirationTime) { adSelector.setPaywallExpirationTime(paywallExpirationTime); }
		@Override public final String getAd(ResultCallback<String> callback) throws Exception { return adSelector.getAd(callback); }
    	@Override public final String getHouseAd(ResultCallback<String> callback) { return adSelector.getHouseAd(callback); }

        @Override public final void setTags() { adSelector.setTags(); }
        @Override public final void setTags(boolean forceAdTagReset) { adSelector.setTags(forceAdTagReset); }

		@Override public final void clearAndResetAds() { adSelector.clearAndResetAds(); }
	}
