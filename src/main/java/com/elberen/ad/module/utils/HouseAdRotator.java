/*
 * Picks a house ad string by time relative to an expiration time, and keeps the time windows and
 * expiration time as JSON in the app files directory. setExpirationTime builds three windows: 28
 * to 21 days before expiration, 21 to 14 days before, and an open-ended one from 14 days before.
 * getHouseAd takes the first window containing now, fixes that window's end the first time a
 * periodic window is hit, and selects an entry by the current millisecond modulo the list size.
 * Saved state is loaded in the constructor and before the first expiration change.
 */
package com.elberen.ad.module.utils;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.elberen.ad.module.adservice.AdService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class HouseAdRotator
{
	/**
	 * Times are epoch milliseconds, and -1 means unset. An end below 0 leaves the window
	 * open-ended, and a period of 0 or more means the end will be replaced on first use.
	 */
	static final class Interval
	{
		long start = -1;
		long end = -1;
		long period = -1;

		public Interval(long start)
		{
			this.start = start;
		}

		public Interval(long start, long end)
		{
			this.start = start;
			this.end = end;
		}
	}

	/**
	 * -1 until an expiration time is loaded from the file or set.
	 */
	private long expirationTime = -1;
	/**
	 * Stays null when no valid file was loaded and no expiration was set. In that case the loop in
	 * getHouseAd throws, and its outer catch returns null.
	 */
	private Interval [] timeIntervals;

	public List<String> indexToAdMap = new ArrayList<>();

	/**
	 * Loads saved state before setExpirationTime, so passing the same expiration time keeps the
	 * saved windows instead of rebuilding them. A null argument leaves whatever was loaded.
	 */
	public HouseAdRotator(Long expirationTime)
	{
		try
		{
			loadHouseAdInfo();
		}
		catch (Exception ex)
		{
			Log.e("HouseAdRotator", "Error while get last ad index and time shown from file", ex);
		}
		if (expirationTime != null)
		{
			setExpirationTime(expirationTime);
		}
	}

	public synchronized String getHouseAd()
	{
		String	house_ad = null;

		try
		{
			Long current = System.currentTimeMillis();

			Interval	time_block = null;

			for (Interval block : timeIntervals) {
				// The first match wins and both bounds are inclusive. At exactly 21 days before
				// expiration, where the first two windows meet, the first window is chosen.
				if (current >= block.start && (block.end < 0 || current <= block.end)) {
					time_block = block;
					break;
				}
			}

			if (time_block != null && indexToAdMap != null && !indexToAdMap.isEmpty())
			{
				// The first hit in a periodic window replaces its end with now plus the period,
				// and the period becomes -1 so later calls keep that end. For example, now T with
				// a period of 86,400,000 gives an end of T + 86,400,000, saved to the file below.
				if (time_block.period >= 0)
				{
					time_block.end = current.longValue() + time_block.period;
					time_block.period = -1;
				}

				// current is non-negative, so the index is always in range. For example, 10,007 ms
				// with 3 ads gives index 2.
				int index = (int)(current % indexToAdMap.size());

				house_ad 	= indexToAdMap.get(index);

				try
				{
					storeHouseAdInfo();
				}
				catch (Exception ex)
				{
					Log.e("HouseAdRotator", "Error while storing last ad index and time shown to file", ex);
				}
			}
		}
		catch (Exception ex)
		{
			Log.e("HouseAdRotator", "Got an exception while trying to figure out what dollar one ad to return", ex);
		}

		return house_ad;
	}

	/**
	 * Clears only the ad list; the windows and the expiration time stay.
	 */
	public void reset()
	{
		try
		{
			indexToAdMap.clear();
		}
		catch (Exception ex)
		{
			// do nothing
		}
	}

	/**
	 * Appends the map's values in its iteration order and ignores the keys. Calling it twice adds
	 * the entries twice.
	 */
	public void setList(Map<Integer,String> adMap)
	{
		if (adMap == null || adMap.isEmpty()) return;

		for (String adType : adMap.values())
		{
			indexToAdMap.add(adType);
		}
	}

	/**
	 * The value is unboxed for the comparison, so a null argument throws. Windows are rebuilt only
	 * when the value changes, which discards any end already fixed in getHouseAd. For expiration
	 * E, the first window is [E - 2,419,200,000, E - 1,814,400,000] ms.
	 */
	public synchronized void setExpirationTime(Long expirationTime)
	{
		if (this.expirationTime < 0)
		{
			loadHouseAdInfo();
		}

		if (this.expirationTime != expirationTime)
		{
			this.expirationTime = expirationTime;

			timeIntervals = new Interval[3];

	        timeIntervals[0] = new Interval(this.expirationTime - (28L * 24 * 60 * 60 * 1000), this.expirationTime - (21L * 24 * 60 * 60 * 1000));
	        timeIntervals[0].period = 1 * 24 * 60 * 60 * 1000;

	        timeIntervals[1] = new Interval(this.expirationTime - (21L * 24 * 60 * 60 * 1000), this.expirationTime - (14L * 24 * 60 * 60 * 1000));
	        timeIntervals[1].period = 1 * 24 * 60 * 60 * 1000;

	        timeIntervals[2] = new Interval(this.expirationTime - (14L * 24 * 60 * 60 * 1000));

			try
			{
				storeHouseAdInfo();
			}
			catch (Exception ex)
			{
				Log.e("HouseAdRotator", "Problem storing expiration time to file. it will not restore correctly", ex);
			}
		}
	}

	/**
	 * The old file is deleted before writing, so if the write then fails no saved state remains.
	 */
	private void storeHouseAdInfo() throws Exception
	{
		File file = new File(AdService.getContext().getFilesDir(), "/ad_service_dir_000/house_ads_000.json");
		if (file.exists())
		{
			file.delete();
		}
		Gson gson = new Gson();
		String adMapStr = gson.toJson(new HouseAdInfo(timeIntervals, expirationTime));
		AdUtils.writeToFile(file, adMapStr);
		Log.i("HouseAdRotator", "Wrote ad json to file");
	}

	/**
	 * Bad JSON deletes the file. A missing file, bad JSON or a read error each set timeIntervals
	 * to null, while expirationTime changes only on a successful parse. A parsed file with no
	 * intervals keeps the current ones.
	 */
	private void loadHouseAdInfo()
	{
		File file = new File(AdService.getContext().getFilesDir(), "/ad_service_dir_000/house_ads_000.json");
		if (file.exists())
		{
			Log.i("HouseAdRotator", "Ad file exists, get ads from file");
			try
			{
				String contents = AdUtils.readFileContent(file);
				Gson gson = new Gson();
				HouseAdInfo adInfo = gson.fromJson(contents, HouseAdInfo.class);
				if (adInfo != null)
				{
					expirationTime = adInfo.expirationTime;
					if (adInfo.timeIntervals != null && adInfo.timeIntervals.length > 0) {
						timeIntervals = adInfo.timeIntervals;
					}
				}
			}
			catch (JsonSyntaxException ex)
			{
				file.delete();
				timeIntervals = null;
			}
			catch (IOException e)
			{
				timeIntervals = null;
			}
		}
		else
		{
			timeIntervals = null;
		}
	}

	/**
	 * The shape Gson writes to and reads from the JSON file; the field names form the JSON keys.
	 */
	static class HouseAdInfo
	{
		private Interval [] timeIntervals;
		private long expirationTime;

		public HouseAdInfo(Interval [] intervals, long expirationTime)
		{
			this.timeIntervals = null;
			this.expirationTime = -1;

			timeIntervals = intervals;
			this.expirationTime = expirationTime;
		}
	}
}
