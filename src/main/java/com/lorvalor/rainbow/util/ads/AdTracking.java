/*
 * Builds ad-tracking requests for full-screen scroll events and sends them to the ad service. Each
 * track method creates a new AdRequest and sets its action and view type. It then passes the
 * request to setGenericAdInfoAndTrack, which fills in the shared details and submits it. Those
 * details are section, key, ad frequency, screen size, app, device, platform, OS version and
 * orientation. getViewTypeString turns a pager view state into the label callers pass as viewType.
 */
package com.lorvalor.rainbow.util.ads;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;

import com.lorvalor.rainbow.RainbowApplication;
import com.lorvalor.rainbow.model.AdContentStub;
import com.lorvalor.rainbow.util.Utils;
import com.lorvalor.rainbow.views.rainbowviewpager.RainbowViewPager;
import com.elberen.ad.module.AdRequest;
import com.elberen.ad.module.adservice.AdService;

import java.util.Locale;

public final class AdTracking {

	public static void trackScrollEndEvent(Context context, AdContentStub adContentStub, String viewType) {
		// If either the context or the stub is null, no event is built or sent.
		if ((context != null) && (adContentStub != null)) {
			AdRequest request = new AdRequest();
			request.setAction(AdRequest.Action.FULL_SCREEN_SCROLL_COMPLETE_PERCENT);
			request.viewType = viewType;
			setGenericAdInfoAndTrack(context, request, adContentStub);
		}
	}

	public static void trackScrollEvent(Context context, AdContentStub adContentStub, String viewType) {
		if ((context != null) && (adContentStub != null)) {
			AdRequest request = new AdRequest();
			request.setAction(AdRequest.Action.FULL_SCREEN_SCROLL_PERCENT);
			request.viewType = viewType;
			setGenericAdInfoAndTrack(context, request, adContentStub);
		}
	}

	public static void setGenericAdInfoAndTrack(Context context, AdRequest request, AdContentStub adContentStub) {
		request.section = adContentStub.getSectionId();
		request.key = adContentStub.getUniqueId().toJson();
		request.frequency = RainbowApplication.getInstance().getConfig().getAdFrequency();
		RainbowApplication app = RainbowApplication.getInstance();
		Point screenSize = app.getScreenSizeInLandscape();
		// The landscape screen size is reported whatever the current orientation, so a 1920 by
		// 1080 point becomes "1920x1080".
		request.screenSize = String.format(Locale.US, "%sx%s", screenSize.x, screenSize.y);
		request.appName = "rainbow";
		request.deviceType = Utils.isPhone(context) ? "phone" : "tablet";
		request.platform = Utils.isAmazonDevice() ? "fireos" : "android";
		request.osVersion = Utils.detectAndroidVersion();
		// Any orientation other than landscape, including an undefined one, is reported as
		// "Portrait".
		request.orientation = app.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? "Landscape" : "Portrait";
		AdService.adService.proc(context, request);
	}

	public static String getViewTypeString(RainbowViewPager.ViewState viewState) {
		// Every state other than PREVIEW, including null, gives "FullScreen".
		String viewType = "FullScreen";
		if (viewState == RainbowViewPager.ViewState.PREVIEW) {
			viewType = "Pinch";
		}
		return viewType;
	}
}
