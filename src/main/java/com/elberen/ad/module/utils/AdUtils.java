/*
 * Shared helpers for the ad module. They write and read plain-text files, send a form POST to a
 * collector with a digest header, and keep a device id cached in memory and stored in a file. They
 * also check connectivity and run a 24-hour gate for tag updates kept in the default shared
 * preferences. getDeviceId builds on readFileContent, writeToFile and isBlank, and
 * httpPushToCollector delegates to AdHttpUtils.getUrlContents.
 */
package com.elberen.ad.module.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import com.elberen.ad.module.AdConstants;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class AdUtils
{
	/**
	 * In-memory cache of the device id; it is read and written only inside the synchronized
	 * getDeviceId.
	 */
	private static String DeviceId = null;

	/**
	 * Overwrites the file, with no append, and returns its absolute path. The parent directory
	 * must already exist; otherwise the FileWriter constructor throws, the exception propagates,
	 * and the null closes in finally are swallowed.
	 */
	public static String writeToFile(final File file, final String text) throws Exception
	{
		FileWriter writer = null;
		BufferedWriter buffer = null;
		PrintWriter pw = null;
		String res = null;
		try
		{
			writer = new FileWriter(file);
			buffer = new BufferedWriter(writer);
			pw = new PrintWriter(buffer);
			pw.println(text);
			res = file.getAbsolutePath();
		}
		finally
		{
			// Flushes run outermost first, then the closes, so buffered text reaches the file
			// before the underlying writer shuts.
			try
			{
				pw.flush();
			}
			catch (Exception ex)
			{
				// do nothing.
			}
			try
			{
				buffer.flush();
			}
			catch (Exception ex)
			{
				// do nothing.
			}
			try
			{
				writer.flush();
			}
			catch (Exception ex)
			{
				// do nothing.
			}
			try
			{
				pw.close();
			}
			catch (Exception ex)
			{
				// do nothing.
			}
			try
			{
				buffer.close();
			}
			catch (Exception ex)
			{
				// do nothing.
			}
			try
			{
				writer.close();
			}
			catch (Exception ex)
			{
				// do nothing.
			}
		}

		return res;
	}

	/**
	 * Joins all lines with no separator, so a file holding "ab\ncd\n" reads as "abcd". Text
	 * written by writeToFile without inner newlines reads back unchanged, because the trailing
	 * newline from println is dropped.
	 */
	public static String readFileContent(final File file) throws IOException
	{
		FileReader reader = null;
		BufferedReader buffer = null;
		StringBuilder output;
		String res = null;
		try
		{
			reader = new FileReader(file);
			buffer = new BufferedReader(reader);
			String input = null;
			output = new StringBuilder();
			while ((input = buffer.readLine()) != null)
			{
				output.append(input);
			}
			res = output.toString();
		}
		finally
		{
			try
			{
				buffer.close();
			}
			catch (Exception ex)
			{
				// do nothing.
			}
			try
			{
				reader.close();
			}
			catch (Exception ex)
			{
				// do nothing.
			}
		}
		return res;
	}

	/**
	 * Sends jsonData as the single form field "data" in a POST body. Two headers go with it: a
	 * fixed prefix, and the Base64 SHA-256 digest of the combined string built on the next line.
	 */
	public static AdHttpResponse httpPushToCollector(final String serviceUrl, final String jsonData, final int connectTimeout, final int readTimeout) throws Exception
	{
		Map<String,String> requestData = new HashMap<String, String>();
		requestData.put("data", jsonData);

		Map<String,String> headerData = new HashMap<String,String>();
        final String val = "android-adcollect-" + "YOUR_COLLECTOR_SECRET";
		headerData.put("H-ADCOLL-PRE", "android-adcollect-");
		final MessageDigest digest = MessageDigest.getInstance("SHA-256");
		digest.update(val.getBytes());
		// SHA-256 gives 32 bytes, which is 44 Base64 characters. Base64.DEFAULT adds a trailing
		// newline, and trim removes it so the header value holds no line break.
		String dataHash = Base64.encodeToString(digest.digest(), Base64.DEFAULT);
		if (dataHash != null) dataHash = dataHash.trim();
		headerData.put("H-ADCOLL-HA", dataHash);

		return AdHttpUtils.getUrlContents(serviceUrl, connectTimeout, readTimeout, AdHttpUtils.HttpReqType.POST, requestData, headerData, AdConstants.IgnoreSsl);
	}

	/**
	 * Lookup order is memory cache, then the file, then a new random UUID that is written back to
	 * the file. Being synchronized, concurrent first calls all get the same id. If the write
	 * fails, the id lasts only for this process.
	 */
	public static synchronized String getDeviceId(final Context context)
	{
		if (DeviceId != null) return DeviceId;
		// The leading slash in the child path is still resolved under the app's files directory.
		File deviceIdFile = new File(context.getFilesDir(), "/ad_service_dir_000/devid_000.info");
		try
		{
			if (deviceIdFile.exists())
			{
				String deviceId = AdUtils.readFileContent(deviceIdFile);
				// An empty or whitespace-only file is treated as invalid, and execution falls
				// through to generate a new id that replaces it.
				if (!AdUtils.isBlank(deviceId))
				{
					DeviceId = deviceId;
					Log.i("AdUtils", "Got device id from existing device id file: " + deviceId);
					return DeviceId;
				}
				else
				{
					Log.w("AdUtils", "Device id file exists but contains invalid data: " + deviceId);
				}
			}
		}
		catch (Exception ex)
		{
			Log.e("AdUtils", "Unable to read contents of existing device id file", ex);
		}

		try
		{
			DeviceId = UUID.randomUUID().toString();
		}
		catch (Exception ex)
		{
			Log.e("AdUtils", "Unable to generate uuid. Setting to default", ex);
			// The fallback is also written to the file, so later runs read "unknown" back as a
			// valid id.
			DeviceId = "unknown";
		}
		try
		{
			AdUtils.writeToFile(deviceIdFile, DeviceId);
			Log.i("AdUtils", "Wrote device id to file: " + DeviceId);
		}
		catch (Exception ex)
		{
			Log.e("AdUtils", "Got an error while writing device id to file", ex);
		}
		return DeviceId;
	}

	/**
	 * Example: " \t\n" is blank because trim removes it entirely.
	 */
	public static boolean isBlank(final String str)
	{
		// EXPLANATION: Null strings or strings with white space are blank.
		return str == null || str.trim().equals("");
	}

	/**
	 * Returns false when there is no active network, when the active network is not connected, or
	 * when any exception is raised, such as a null context.
	 */
	public static boolean hasNetworkAccess(final Context context)
	{
		try
		{			
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo ni = cm.getActiveNetworkInfo();
			return (ni != null && ni.isConnected());
		}
		catch (Exception ex)
		{
			Log.e("AdUtils", "Unable to check network connectivity", ex);
			return false;
		}
	}

	/**
	 * The preference holds the earliest time of the next update, and a missing key reads as 0, so
	 * the first call returns true. A true result already moves the mark 24 hours ahead (86,400,000
	 * ms, which fits in an int). For example, current 1,000 stores 86,401,000, so calls before
	 * then return false even if the update itself fails.
	 */
	public static boolean isAdTagsUpdateRequired(final Context context)
	{		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		long current = System.currentTimeMillis();
		if (prefs.getLong("pref.TAG_UPDATE", 0) < current)
		{
			SharedPreferences.Editor editor = prefs.edit();
			editor.putLong("pref.TAG_UPDATE", (current + (3600 * 1000 * 24)));
			editor.apply();
			return true;
		}
		return false;
	}

	/**
	 * Restarts the 24-hour window from now unconditionally; apply updates memory at once and
	 * writes to disk in the background.
	 */
	public static void markAdTagUpdate(final Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong("pref.TAG_UPDATE", (System.currentTimeMillis() + (3600 * 1000 * 24)));
		editor.apply();
	}

}
