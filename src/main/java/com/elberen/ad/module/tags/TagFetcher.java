/*
 * Fetches the ad tag text with one GET to the configured tag URL. It returns null when no network
 * is active, returns the body on status 200, and throws on any other status.
 */
package com.elberen.ad.module.tags;

import android.util.Log;

import com.elberen.ad.module.AdConstants;
import com.elberen.ad.module.adservice.AdService;
import com.elberen.ad.module.utils.AdHttpResponse;
import com.elberen.ad.module.utils.AdHttpUtils;
import com.elberen.ad.module.utils.AdUtils;

public final class TagFetcher
{
	public static String fetchFromServer() throws Exception
	{
		if (!AdUtils.hasNetworkAccess(AdService.getContext())) return null;

		// Timeouts are in milliseconds: 20 seconds to connect and 30 seconds to read, with no
		// query data and no extra headers.
		final AdHttpResponse response = AdHttpUtils.getUrlContents(AdConstants.getAdTagsUrl, 20000, 30000, AdHttpUtils.HttpReqType.GET, null, null, AdConstants.IgnoreSsl);
		if (response.responseCode == 200)
		{
			Log.i("TagFetcher", "fetchFromServer");
			return response.content;
		}

		throw new Exception("Call to tag fetch url response code is not 200");
	}
}
