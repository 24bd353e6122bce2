/*
 * Abstract entry point that holds a static application Context and one static service instance.
 * Initialization must run before anything else: it sets the Context, configures the constants,
 * builds a MetricsOnlyAdService, starts the push scheduler and refreshes tags. The selector's file
 * helpers read the Context through getContext.
 */
package com.elberen.ad.module.adservice;

import android.content.Context;

import com.elberen.ad.module.AdConstants;
import com.elberen.ad.module.AdPushScheduler;
import com.elberen.ad.module.collect.CollectItem;
import com.elberen.ad.module.utils.AdUtils;

	public abstract class AdService {
		protected static Context Context;
		String deviceId = null;

		public static AdService adService;

		public abstract void proc(Context context, CollectItem item);
		public abstract void _trigSendPageView();

		public abstract void setAds(String adsJsonStr, Long paywallExpirationTime) throws Exception;
		public abstract String getAd(ResultCallback<String> callback) throws Exception;
		public abstract String getHouseAd(ResultCallback<String> callback);

        public abstract void setTags();
        public abstract void setTags(boolean forceAdTagReset);

		public abstract void clearAndResetAds();

        public abstract void setPaywallExpirationTime(Long paywallExpirationTime);

		/**
		 * Context is assigned first because the device-id lookup, the scheduler and setTags all
		 * need it; setTags runs last so the service instance exists.
		 */
		private synchronized static void init6(Context ctx, String deviceId, String adPushUrl, Long adPushResponseTTL, boolean isTesting, Long paywallExpirationDate, Integer collectTTL) throws Exception {
			Context = ctx;
			AdConstants.init(ctx, adPushUrl, adPushResponseTTL, isTesting, collectTTL);

			AdUtils.getDeviceId(Context);

			adService = new MetricsOnlyAdService();
			adService.deviceId = deviceId;
			AdPushScheduler.init(ctx);
			adService.setTags();
		}

		/**
		 * Passes false for isTesting and null for the paywall date.
		 */
		private synchronized static void init5(Context ctx, String deviceId, String adPushUrl, Long adPushResponseTTL, Integer collectTTL) throws Exception { init6(ctx, deviceId, adPushUrl, adPushResponseTTL, false, null, collectTTL); }

		// public methods
		public synchronized static void initWithDeviceIdAdPushUrl(Context ctx, String deviceId, String adPushUrl) throws Exception { init5(ctx, deviceId, adPushUrl, null, null); }
		public static String getServiceGeneratedDeviceId() { return AdUtils.getDeviceId(Context); }

		public static Context getContext() { return Context; }
	}
