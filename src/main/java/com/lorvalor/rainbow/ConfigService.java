/*
 * Loads the app config, preferring a copy cached as "config.json" in the files directory and
 * falling back to the bundled raw resource. readConfig first deletes the cached copy when the
 * stored app version code differs from the current one. It can then start a background thread that
 * downloads, parses and caches the remote config and hands it to the application. The caller gets
 * the cached or bundled config at once, read under a lock on the same interned "config.json"
 * literal the thread writes under, so file reads and writes do not overlap.
 */
package com.lorvalor.rainbow;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Process;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.evrerel.util.Util;
import com.lorvalor.rainbow.model.Config;
import com.lorvalor.rainbow.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

public class ConfigService {

	final static String TAG = "ConfigService";

	/** The content server base the bundled config names; contentBaseUrl replaces it. */
	public static final String BUNDLED_BASE_URL = "http://localhost:8080";

	/**
	 * The content server base: the system property "rainbow.content.url", else the default
	 * preference "pref.content_base_url", else the one the bundled config names.
	 */
	public static String contentBaseUrl(final Context context) {
		String base = System.getProperty("rainbow.content.url");
		if (base == null || base.isEmpty()) {
			base = PreferenceManager.getDefaultSharedPreferences(context).getString("pref.content_base_url", BUNDLED_BASE_URL);
		}
		// Drops one trailing slash so "/config" appends cleanly: a base ending in "/" would
		// otherwise yield "//config".
		return base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
	}

	/** Where the app downloads its config from: "/config" on the content server. */
	public static String getRemoteConfigUrl(final Context context) {
		return contentBaseUrl(context) + "/config";
	}

	public static Config readConfig(final Context context, final String url, final byte[] configEncryptKey, final boolean updateFromRemote) {

		// Clear old config on version change
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		// The -1 default makes a first run count as an app update, which is harmless because
		// clearOldConfig skips a missing file.
		int appVersionCode = settings.getInt("pref.config.version.code", -1);
		final int newAppVersionCode = Util.getAppVersionCode(context);
		boolean appUpdated = appVersionCode != newAppVersionCode;
		if (appUpdated) {
			clearOldConfig(context);
		}
		// The current version is stored on every call, so only the first call after an update
		// clears the cache.
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("pref.config.version.code", newAppVersionCode);
		editor.commit();

		// The download is asynchronous: this call never waits for it, and the new config reaches
		// the app only through setConfig when the thread finishes.
		if (url != null && !url.isEmpty() && updateFromRemote) {

			Thread t = new Thread(new Runnable() {

				@Override
				public void run() {

					Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

					FileOutputStream fos = null;
					String configEncoded = null;
					try {

						try {
							configEncoded = Utils.remoteUrlContentsToString(url);
						} catch (Exception e) {
							String errorMsg = "Can't download remote config from " + url;
							FirebaseCrashlytics.getInstance().log(errorMsg);
							FirebaseCrashlytics.getInstance().recordException(e);
							// Each stage logs its own message, then rethrows so the outer catch
							// also records the failure and stops later steps.
							throw e; // rethrow downstream, to be caught by our catch below
						}

						Config c = null;

						try {
							// parse the json before we write it to file
							c = Config.parseJson(configEncoded, context, configEncryptKey);
						} catch (Exception e) {
							String errorMsg = "Can't parse remote config from " + url;
							FirebaseCrashlytics.getInstance().log(errorMsg);
							FirebaseCrashlytics.getInstance().recordException(e);
							throw e; // rethrow to caught by our catch below
						}

						// The file is only overwritten after a successful parse, so a broken
						// download leaves the previous cache in place.
						if (c != null) {

							synchronized ("config.json") {
								File configFile = new File(context.getFilesDir(), "config.json");
								// The stream truncates the file and receives the downloaded text
								// unchanged, which the next readConfig parses with
								// configFromJSONObject.
								fos = new FileOutputStream(configFile);

								try {
									IOUtils.write(configEncoded, fos);
								} catch (IOException e) {
									String errorMsg = "Can't write remote config to device";
									FirebaseCrashlytics.getInstance().log(errorMsg);
									FirebaseCrashlytics.getInstance().recordException(e);
									throw e; // rethrow to caught by our catch below
								}
							}

							// Runs after the lock is released, once the file is written.
							RainbowApplication.getInstance().setConfig(c);

							if (Log.isLoggable(TAG, Log.VERBOSE)) {
								Log.v(TAG, "Updated Config.json from " + url);
							}
						}

					} catch (Exception e) {
						String errorMsg = "Cannot process remote config from " + url;
						FirebaseCrashlytics.getInstance().log(errorMsg);
						FirebaseCrashlytics.getInstance().recordException(e);
					} finally {
						IOUtils.closeQuietly(fos);
					}
				}

			}, "th-updateConfig");

			t.start();
		}

		synchronized ("config.json") {
			File configFile = new File(context.getFilesDir(), "config.json");

			Config config = null;
			if (configFile.exists()) {
				FileInputStream fis = null;
				try {
					fis = new FileInputStream(configFile);

					String configString = Utils.inputStreamToString(fis);
					JSONObject configJson = new JSONObject(configString);
					config = Config.configFromJSONObject(configJson, context, configEncryptKey);
					// Returning inside try still runs the finally block, which closes the stream.
					return config;
				} catch (Exception e) {
					FirebaseCrashlytics.getInstance().recordException(e);
					// A cache that fails to read or parse is deleted so later calls stop hitting
					// it, then the bundled config is used.
					clearOldConfig(context);
					return readRawConfig(context, configEncryptKey);
				} finally {
					IOUtils.closeQuietly(fis);
				}
			}
		}
		// Reached when no cached file exists.
		return readRawConfig(context, configEncryptKey);
	}

	private static Config readRawConfig(final Context context, final byte[] configEncryptKey) {
		InputStream inputStream = null;
		Config config;
		try {
			inputStream = context.getResources().openRawResource(R.raw.config);
			// Swaps the bundled server base for the configured one before parsing; with no
			// property or preference set, contentBaseUrl returns BUNDLED_BASE_URL and the text is
			// unchanged.
			String configString = Utils.readFromInputStream(inputStream).replace(BUNDLED_BASE_URL, contentBaseUrl(context));
			config = Config.parseJson(configString, context, configEncryptKey);
			return config;
		} catch (final Exception e) {
			// Since readConfig falls back here, a bundled config that fails to parse makes
			// readConfig itself throw.
			throw new RuntimeException("Can not parse a config", e);
		} finally {
			IOUtils.closeQuietly(inputStream);
		}
	}

	/**
	 * Failures are swallowed and the delete result is not checked, so a file that cannot be
	 * removed stays in place.
	 */
	private static void clearOldConfig(final Context context) {
		try {
			File f = new File(context.getFilesDir(), "config.json");
			if (f.exists()) {
				f.delete();
			}
		} catch (Exception e) {
			new StringBuilder("Unable to delete old config").append(e.toString());
		}
	}
}
