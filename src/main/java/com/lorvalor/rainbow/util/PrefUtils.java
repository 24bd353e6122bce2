/*
 * Static accessors over Android SharedPreferences that keep the app's flags, timestamps, counters,
 * identifiers and paywall data across launches. Most methods read or write a single key in the
 * default preferences file, fetched fresh from PreferenceManager on each call, so no preference
 * value is cached in the class. A setter and its getter are linked only by sharing the exact key
 * string, and the getter's default value stands for "never written". A few methods use other
 * files: notification ids live in "notification.pref.name", subscriber tracking data in
 * "APP_MEASUREMENT_CACHE", and one read goes through PaywallService's own preferences. Structured
 * values such as receipts, the device profile, IAP items and consumed recommendation URLs are
 * stored as Gson JSON strings, and writes go through apply(), so later reads in the same process
 * see them at once while the disk write finishes in the background.
 */
package com.lorvalor.rainbow.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lorvalor.android.paywall.PaywallService;
import com.lorvalor.android.paywall.newdata.model.DeviceProfile;
import com.lorvalor.android.paywall.newdata.model.IAPSubItems;
import com.lorvalor.android.paywall.newdata.model.StoreReceipt;
import com.lorvalor.rainbow.RainbowApplication;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Final holder of static methods only; each call takes the Context it needs, so callers can use
 * any Context whose default preferences file is the app's own.
 */
public final class PrefUtils {

    /**
     * Reads the first bundle-free clean-up flag; a fresh install reports false until
     * setFirstCleanUpDoneForBundleFree stores true.
     */
    public static boolean isFirstCleanUpDoneForBundleFree(final Context context) {
        final SharedPreferences textPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return textPreferences.getBoolean("pref.PREF_FIRST_TIME_CLEAN_UP_FOR_BUNDLE_FREE", false);
    }

    /**
     * Uses its own key, independent of the first clean-up flag; nothing here enforces that the
     * first clean-up runs before the second.
     */
    public static boolean isSecondCleanUpDoneForBundleFree(final Context context) {
        final SharedPreferences textPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return textPreferences.getBoolean("pref.PREF_SECOND_TIME_CLEAN_UP_FOR_BUNDLE_FREE", false);
    }

    /**
     * Passing false writes an explicit false rather than removing the key; the getter's default is
     * also false, so both read the same.
     */
    public static void setSecondCleanUpDoneForBundleFree(final Context context, boolean done) {
        final SharedPreferences textPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = textPreferences.edit();
        editor.putBoolean("pref.PREF_SECOND_TIME_CLEAN_UP_FOR_BUNDLE_FREE", done);
        editor.apply();
    }

    /**
     * Writes under the same key that isFirstCleanUpDoneForBundleFree reads; apply() makes the new
     * value visible to the next read right away.
     */
    public static void setFirstCleanUpDoneForBundleFree(final Context context, boolean done) {
        final SharedPreferences textPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = textPreferences.edit();
        editor.putBoolean("pref.PREF_FIRST_TIME_CLEAN_UP_FOR_BUNDLE_FREE", done);
        editor.apply();
    }

    /**
     * Defaults to true, unlike most flags here: a missing key means the app is on its first launch
     * until setFirstLaunch(context, false) is stored.
     */
    public static boolean isFirstLaunch(final Context context) {
        final SharedPreferences textPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return textPreferences.getBoolean("pref.first_launch", true);
    }

    /**
     * Reads the key written by setPrefUserGuideShown; false when nothing has been stored yet.
     */
    public static boolean isUserGuideShown(final Context context) {
        final SharedPreferences textPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return textPreferences.getBoolean("pref.user_guide_shown", false);
    }

    /**
     * Reads the key written by setArticleToolTipShown; false until that setter stores true.
     */
    public static boolean isArticleToolTipShown(final Context context) {
        final SharedPreferences textPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return textPreferences.getBoolean("pref.user_article_tooltip_shown", false);
    }

    /**
     * False until setPreviewDone stores true, so a new install starts with the preview not done.
     */
    public static boolean isPreviewDone(final Context context) {
        final SharedPreferences textPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return textPreferences.getBoolean("pref.preview_done", false);
    }

    /**
     * Paired with setCoverLetterShown through the key "pref.cover_letter_shown"; absent means not
     * shown.
     */
    public static boolean isCoverLetterShown(final Context context) {
        final SharedPreferences textPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return textPreferences.getBoolean("pref.cover_letter_shown", false);
    }

    public static void setCoverLetterShown(final Context context, boolean cover) {
        final SharedPreferences textPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = textPreferences.edit();
        editor.putBoolean("pref.cover_letter_shown", cover);
        editor.apply();
    }

    public static void setPreviewDone(final Context context, boolean done) {
        final SharedPreferences textPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = textPreferences.edit();
        editor.putBoolean("pref.preview_done", done);
        editor.apply();
    }

    /**
     * Storing false here is what ends the first-launch state, because isFirstLaunch defaults to
     * true when the key is absent.
     */
    public static void setFirstLaunch(final Context context, boolean launch) {
        final SharedPreferences textPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = textPreferences.edit();
        editor.putBoolean("pref.first_launch", launch);
        editor.apply();
    }

    /**
     * False by default, so no temporary access is granted unless setTempAccessForMissingReceipts
     * has stored true.
     */
    public static boolean isTempAccessForMissingReceipts(final Context context) {
        final SharedPreferences textPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return textPreferences.getBoolean("pref.temp_access_for_missing_receipts", false);
    }

    /**
     * Stores the flag as given; clearing it needs an explicit call with false.
     */
    public static void setTempAccessForMissingReceipts(final Context context, final boolean set) {
        final SharedPreferences textPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = textPreferences.edit();
        editor.putBoolean("pref.temp_access_for_missing_receipts", set);
        editor.apply();
    }

    /**
     * Takes the Context parameter named con like several other methods; the key matches
     * isUserGuideShown.
     */
    public static void setPrefUserGuideShown(final Context con, final boolean guideShown) {
        final SharedPreferences textPreferences = PreferenceManager.getDefaultSharedPreferences(con);
        final SharedPreferences.Editor editor = textPreferences.edit();
        editor.putBoolean("pref.user_guide_shown", guideShown);
        editor.apply();
    }

    public static void setArticleToolTipShown(final Context con, final boolean shown) {
        final SharedPreferences textPreferences = PreferenceManager.getDefaultSharedPreferences(con);
        final SharedPreferences.Editor editor = textPreferences.edit();
        editor.putBoolean("pref.user_article_tooltip_shown", shown);
        editor.apply();
    }

    /**
     * Stores the caller's value unchanged; no unit or clock is imposed here, so writer and reader
     * must agree on one. The getter returns 0 when nothing was stored.
     */
    public static void setLastActivityBackgroundTime(final Context con, final long backgroundTime) {
        final SharedPreferences textPreferences = PreferenceManager.getDefaultSharedPreferences(con);
        final SharedPreferences.Editor editor = textPreferences.edit();
        editor.putLong("pref.last_activity_background_time", backgroundTime);
        editor.apply();
    }

    /**
     * Returns 0 when no background time has been recorded, which callers can treat as "never
     * backgrounded".
     */
    public static long getLastActivityBackgroundTime(final Context con) {
        final SharedPreferences textPreferences = PreferenceManager.getDefaultSharedPreferences(con);
        return textPreferences.getLong("pref.last_activity_background_time", 0);
    }

    /**
     * The parameter is named backgroundTime but is stored under the resume-time key read by
     * getLatestActivityResumeTime.
     */
    public static void setLatestActivityResumeTime(final Context context, final long backgroundTime) {
        final SharedPreferences textPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = textPreferences.edit();
        editor.putLong("pref.latest_activity_resume_time", backgroundTime);
        editor.apply();
    }

    /**
     * Returns 0 until setLatestActivityResumeTime has been called.
     */
    public static long getLatestActivityResumeTime(final Context con) {
        final SharedPreferences textPreferences = PreferenceManager.getDefaultSharedPreferences(con);
        return textPreferences.getLong("pref.latest_activity_resume_time", 0);
    }

    /**
     * Kept under a key separate from setLastActivityBackgroundTime, so the main screen's time and
     * the time of any activity are tracked apart.
     */
    public static void setMainActivityBackgroundTime(final Context context, final long backgroundTime) {
        final SharedPreferences textPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = textPreferences.edit();
        editor.putLong("pref.last_main_activity_background_time", backgroundTime);
        editor.apply();
    }

    /**
     * Returns 0 when the main activity has never stored a background time.
     */
    public static long getMainActivityBackgroundTime(final Context con) {
        final SharedPreferences textPreferences = PreferenceManager.getDefaultSharedPreferences(con);
        return textPreferences.getLong("pref.last_main_activity_background_time", 0);
    }

    /**
     * Stores the time the no-connection dialog was last shown; callers compare it with the current
     * time themselves, since no throttling happens here.
     */
    public static void setLastNoConnectionDialogShownTime(final Context con, final long lastNoconnectionShownTime) {
        final SharedPreferences textPreferences = PreferenceManager.getDefaultSharedPreferences(con);
        final SharedPreferences.Editor editor = textPreferences.edit();
        editor.putLong("pref.last_noconnection_shown_time", lastNoconnectionShownTime);
        editor.apply();
    }

    /**
     * Returns 0 when the dialog has never been recorded, so any time-since check against it yields
     * a large elapsed value.
     */
    public static long getLastNoConnectionDialogShownTime(final Context con) {
        final SharedPreferences textPreferences = PreferenceManager.getDefaultSharedPreferences(con);
        return textPreferences.getLong("pref.last_noconnection_shown_time", 0);
    }

    /**
     * Stores an absolute count; incrementing means reading with getPrefRateAppCount and writing
     * back, which is not atomic if two threads do it at once.
     */
    public static void setPrefRateAppCount(final Context con, final int rateAppCount) {
        final SharedPreferences textPreferences = PreferenceManager.getDefaultSharedPreferences(con);
        final SharedPreferences.Editor editor = textPreferences.edit();
        editor.putInt("pref.rate_app_count", rateAppCount);
        editor.apply();
    }

    /**
     * Returns 0 before the first write.
     */
    public static int getPrefRateAppCount(final Context con) {
        final SharedPreferences textPreferences = PreferenceManager.getDefaultSharedPreferences(con);
        return textPreferences.getInt("pref.rate_app_count", 0);

    }

    /**
     * Like the rate counter, this overwrites the stored value; callers do the read-add-write
     * themselves.
     */
    public static void setPrefAppLaunchedCount(final Context con, final int appLaunchedCount) {
        final SharedPreferences textPreferences = PreferenceManager.getDefaultSharedPreferences(con);
        final SharedPreferences.Editor editor = textPreferences.edit();
        editor.putInt("pref.launched_count", appLaunchedCount);
        editor.apply();
    }

    /**
     * Returns 0 on a fresh install, so the first launch after incrementing reads 1.
     */
    public static int getPrefAppLaunchedCount(final Context con) {
        final SharedPreferences textPreferences = PreferenceManager.getDefaultSharedPreferences(con);
        return textPreferences.getInt("pref.launched_count", 0);

    }

    /**
     * Defaults to true, so background data is treated as enabled until
     * setBackgroundDataEnabled(con, false) is stored.
     */
    public static boolean isBackgroundDataEnabled(final Context con) {
        final SharedPreferences textPreferences = PreferenceManager.getDefaultSharedPreferences(con);
        return textPreferences.getBoolean("pref.background_data_enabled", true);
    }

    /**
     * Defaults to false, unlike background data; this flag is separate from the push registration
     * keys further down.
     */
    public static boolean isBreakingNewsEnabled(final Context con) {
        final SharedPreferences textPreferences = PreferenceManager.getDefaultSharedPreferences(con);
        return textPreferences.getBoolean("pref.breaking_news_enabled", false);
    }

    /**
     * Writes the flag read by isBreakingNewsEnabled; registration with the push service is tracked
     * by a different key.
     */
    public static void setBreakingNews(final Context con, final boolean isEnabled) {
        final SharedPreferences textPreferences = PreferenceManager.getDefaultSharedPreferences(con);
        final SharedPreferences.Editor editor = textPreferences.edit();
        editor.putBoolean("pref.breaking_news_enabled", isEnabled);
        editor.apply();
    }


    public static void setBackgroundDataEnabled(final Context con, final boolean enabled) {
        final SharedPreferences textPreferences = PreferenceManager.getDefaultSharedPreferences(con);
        final SharedPreferences.Editor editor = textPreferences.edit();
        editor.putBoolean("pref.background_data_enabled", enabled);
        editor.apply();
    }

    /**
     * The remote config must be active before the stored preference is looked at at all; because
     * of the short-circuit, an inactive config returns false even if the user stored true.
     */
    public static boolean isTextToSpeechEnabled(final Context con) {
        final SharedPreferences textPreferences = PreferenceManager.getDefaultSharedPreferences(con);
        // When the user has never chosen, the config's enabled value is the default. Example:
        // config active and enabled true with no stored key gives true, while a stored false gives
        // false.
        return RainbowApplication.getInstance().getConfig().getTextToSpeechConfig().getActive() &&
                textPreferences.getBoolean("pref.text_to_speech_enabled", RainbowApplication.getInstance().getConfig().getTextToSpeechConfig().getEnabled());
    }

    /**
     * The stored choice only takes effect while the config reports active, as
     * isTextToSpeechEnabled checks that first.
     */
    public static void setTextToSpeechEnabled(final Context con, final boolean enabled) {
        final SharedPreferences textPreferences = PreferenceManager.getDefaultSharedPreferences(con);
        final SharedPreferences.Editor editor = textPreferences.edit();
        editor.putBoolean("pref.text_to_speech_enabled", enabled);
        editor.apply();
    }

    /**
     * Defaults to true, so text selection is allowed until explicitly turned off.
     */
    public static boolean isTextSelectionEnabled(final Context con) {
        final SharedPreferences textPreferences = PreferenceManager.getDefaultSharedPreferences(con);
        return textPreferences.getBoolean("pref.text_selection_enabled", true);
    }

    public static void setTextSelectionEnabled(final Context con, final boolean enabled) {
        final SharedPreferences textPreferences = PreferenceManager.getDefaultSharedPreferences(con);
        final SharedPreferences.Editor editor = textPreferences.edit();
        editor.putBoolean("pref.text_selection_enabled", enabled);
        editor.apply();
    }

    /**
     * False until setSaveMsgShown stores true, so the save message counts as not yet shown on a
     * new install.
     */
    public static boolean isSaveMsgShown(final Context con) {
        final SharedPreferences textPreferences = PreferenceManager.getDefaultSharedPreferences(con);
        return textPreferences.getBoolean("pref.save_msg_shown", false);
    }

    /**
     * The parameter is named enabled but records whether the save message was shown.
     */
    public static void setSaveMsgShown(final Context con, final boolean enabled) {
        final SharedPreferences textPreferences = PreferenceManager.getDefaultSharedPreferences(con);
        final SharedPreferences.Editor editor = textPreferences.edit();
        editor.putBoolean("pref.save_msg_shown", enabled);
        editor.apply();
    }

    /**
     * Persists the player's playing state under "pref.text_to_speech_player_state"; false when
     * never written.
     */
    public static boolean getTextToSpeechPlayerIsPlaying(final Context context) {
        final SharedPreferences textPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return textPreferences.getBoolean("pref.text_to_speech_player_state", false);
    }

    /**
     * Because the state lives in preferences, it survives process death; a stale true can remain
     * if the player stops without calling this with false.
     */
    public static void setTextToSpeechPlayerIsPlaying(final Context context, boolean playing) {
        final SharedPreferences textPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = textPreferences.edit();
        editor.putBoolean("pref.text_to_speech_player_state", playing);
        editor.apply();
    }

    /**
     * Returns a stored id when present; otherwise it derives one from the device, stores it and
     * returns it, so later calls reuse the first result.
     */
    public static String getLoggingId(final Context context) {
        final SharedPreferences textPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String loggingId = textPreferences.getString("pref.logging_id", null);
        if (loggingId == null) {
            // Uses Build.SERIAL unless it is null or equals Build.UNKNOWN ignoring case; in either
            // of those cases it falls back to the Settings.Secure ANDROID_ID value.
            loggingId = Build.SERIAL != null && !Build.UNKNOWN.equalsIgnoreCase(Build.SERIAL) ? Build.SERIAL : Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            final SharedPreferences.Editor editor = textPreferences.edit();
            // Under the SharedPreferences contract, putString with null removes the key, so if the
            // chosen source yields null nothing is kept and the next call derives the id again.
            editor.putString("pref.logging_id", loggingId);
            editor.apply();
        }
        return loggingId;
    }

    /**
     * The legacy key "pref.logging_uuid" wins whenever it holds a usable value. Only when it is
     * absent or unusable is "pref.new.logging_id" consulted. The legacy key is never cleared, so it keeps
     * priority on every later call.
     */
    public static String getUniqueDeviceId(final Context context) {
        // Starts as null, so if an exception is thrown before any value is read, the method
        // returns null.
        String uniqueId = null;
        try {
            final SharedPreferences textPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            uniqueId = textPreferences.getString("pref.logging_uuid", null);
            // No legacy value means the id comes from the newer key instead.
            if (uniqueId == null) {
                uniqueId = textPreferences.getString("pref.new.logging_id", null);
            } else if (uniqueId.equalsIgnoreCase("unknown") || uniqueId.isEmpty()) {
                uniqueId = textPreferences.getString("pref.new.logging_id", null);
            }
            // Only when neither key gives a value is a random UUID created. Example: a legacy
            // "unknown" and an absent newer key yield a new UUID, stored below, and the next call
            // gets that same UUID back from the newer key.
            if (uniqueId == null) {
                uniqueId = UUID.randomUUID().toString();
            }
            // Every successful call writes the chosen id into the newer key, so a usable legacy
            // value is copied over it each time.
            final SharedPreferences.Editor editor = textPreferences.edit();
            editor.putString("pref.new.logging_id", uniqueId);
            editor.apply();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return uniqueId;
    }

    /**
     * One-way flag: this only ever writes true, and hasResampledForMetrics returns false until it
     * runs.
     */
    public static void setResampledForMetrics(final Context context) {
        final SharedPreferences textPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = textPreferences.edit();
        editor.putBoolean("pref.resampled_for_metrics", true);
        editor.apply();
    }


    public static boolean hasResampledForMetrics(final Context context) {
        final SharedPreferences textPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return textPreferences.getBoolean("pref.resampled_for_metrics", false);
    }

    /**
     * Stores the caller's number as the sampling segment; no range is checked here.
     */
    public static void setMetricsSamplingSegment(final Context context, final int randomNumber) {
        final SharedPreferences textPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = textPreferences.edit();
        editor.putInt("pref.sampled_for_metrics", randomNumber);
        editor.apply();
    }

    /**
     * False until setHasResetCarouselIcon runs once; that setter only writes true.
     */
    public static boolean hasResetCarouselIcon(Context context) {
        final SharedPreferences textPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return textPreferences.getBoolean("pref.has_reset_carousel_icon", false);
    }

    public static void setHasResetCarouselIcon(final Context context) {
        final SharedPreferences textPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = textPreferences.edit();
        editor.putBoolean("pref.has_reset_carousel_icon", true);
        editor.apply();
    }

    /**
     * Returns -1 when no segment has been stored, a value distinct from any segment a caller might
     * store as 0 or above.
     */
    public static int getMetricsSamplingSegment(final Context context) {
        final SharedPreferences textPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return textPreferences.getInt("pref.sampled_for_metrics", -1);
    }

    /**
     * Stores the next planned carousel download time as given by the caller.
     */
    public static void setNextCarouselDownloadTime(final Context context, final long nextCarouselDownloadTime) {
        final SharedPreferences textPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = textPreferences.edit();
        editor.putLong("pref.carousel_next_download_time", nextCarouselDownloadTime);
        editor.apply();
    }

    /**
     * Returns -1 when never scheduled, so callers can tell "no schedule yet" apart from a stored
     * 0.
     */
    public static long getNextCarouselDownloadTime(final Context context) {
        final SharedPreferences textPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return textPreferences.getLong("pref.carousel_next_download_time", -1);
    }

    public static void setNextCarouselUpdateTime(final Context context, final long nextCarouselUpdateTime) {
        final SharedPreferences textPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = textPreferences.edit();
        editor.putLong("pref.carousel_next_update_time", nextCarouselUpdateTime);
        editor.apply();
    }

    /**
     * Also defaults to -1, with the same meaning as getNextCarouselDownloadTime.
     */
    public static long getNextCarouselUpdateTime(final Context context) {
        final SharedPreferences textPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return textPreferences.getLong("pref.carousel_next_update_time", -1);
    }

    /**
     * Returns -1 when unset; the setter's parameter name imageSizePercent is the only hint of the
     * unit and is not checked here.
     */
    public static int getCarouselImageSize(final Context context) {
        final SharedPreferences textPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return textPreferences.getInt("pref.carousel_image_size", -1);
    }

    public static void setCarouselImageSize(final Context context, final int imageSizePercent) {
        final SharedPreferences textPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = textPreferences.edit();
        editor.putInt("pref.carousel_image_size", imageSizePercent);
        editor.apply();
    }

    /**
     * Defaults to true, so the first fullscreen tap is reported until
     * setFirstFullscreenTap(context, false) is stored.
     */
    public static boolean isFirstFullscreenTap(final Context context) {
        final SharedPreferences textPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return textPreferences.getBoolean("pref.first_fullscreen_tap", true);
    }

    public static void setFirstFullscreenTap(final Context context, final boolean firstFullscreenTap) {
        final SharedPreferences textPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = textPreferences.edit();
        editor.putBoolean("pref.first_fullscreen_tap", firstFullscreenTap);
        editor.apply();
    }

    /**
     * Stores the caller's time of the last sync; the getter returns 0 when none was recorded.
     */
    public static void setLastSyncedTime(final Context context, long syncTime) {
        final SharedPreferences textPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = textPreferences.edit();
        editor.putLong("pref.last_synced_time", syncTime);
        editor.apply();
    }

    public static long getLastSyncedTime(final Context context) {
        final SharedPreferences textPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return textPreferences.getLong("pref.last_synced_time", 0);
    }

    /**
     * Writes the section update time under its own key; no getter for this key appears in this
     * class.
     */
    public static void setLastSyncSectionUpdateTime(final Context context, final long lastSyncSectionUpdateTime) {
        final SharedPreferences textPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = textPreferences.edit();
        editor.putLong("pref.last_sync_section_update_time", lastSyncSectionUpdateTime);
        editor.apply();
    }

    /**
     * Defaults to -1, unlike getLastSyncedTime which defaults to 0, so a missing first-sync time
     * is signalled by a negative value.
     */
    public static long getFirstSyncTime(final Context context) {
        final SharedPreferences textPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return textPreferences.getLong("pref.first_sync_time", -1);
    }

    public static void setFirstSyncTime(final Context context, long syncTime) {
        final SharedPreferences textPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = textPreferences.edit();
        editor.putLong("pref.first_sync_time", syncTime);
        editor.apply();
    }

    /**
     * False until setRegisteredForPushAlerts stores true.
     */
    public static boolean isRegisteredForPushAlerts(final Context context) {
        final SharedPreferences textPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return textPreferences.getBoolean("pref.registered_for_push_alerts", false);
    }

    public static void setRegisteredForPushAlerts(final Context context, boolean isRegistered) {
        // Same edit and apply steps as the other setters, chained into one expression.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("pref.registered_for_push_alerts", isRegistered).apply();
    }

    /**
     * Uses a key distinct from both the push-alert flag and the breaking-news enabled flag, so
     * registration and user choice are tracked apart.
     */
    public static void setRegisteredForBreakingNewsAlerts(final Context context, boolean isRegistered) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("pref.registered_for_breaking_news_alerts", isRegistered).apply();
    }

    /**
     * The topic id itself is the key in the default file, with no prefix; a topic id equal to
     * another key here would read that key's value.
     */
    public static boolean isRegisteredForTopic(final Context context, final String topicId) {
        final SharedPreferences textPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return textPreferences.getBoolean(topicId, false);
    }

    /**
     * Stores under the raw topic id as well; callers must pass exactly the same string to
     * isRegisteredForTopic to read it back.
     */
    public static void setRegisteredForTopic(final Context context, final String topicId, boolean isregistered) {
        final SharedPreferences textPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = textPreferences.edit();

        editor.putBoolean(topicId, isregistered);
        editor.apply();
    }

    /**
     * False until setHasMigratedPushRegistration runs, which only ever writes true.
     */
    public static boolean hasMigratedPushRegistration(final Context context) {
        final SharedPreferences textPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return textPreferences.getBoolean("pref.has_migrated_airship_push_registration", false);
    }

    public static void setHasMigratedPushRegistration(final Context context) {
        final SharedPreferences textPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = textPreferences.edit();

        editor.putBoolean("pref.has_migrated_airship_push_registration", true);
        editor.apply();
    }

    /**
     * One-way flag like the migration flag above: false until setAirshipTagsUnregistered writes
     * true.
     */
    public static boolean hasAirshipTagsUnregistered(final Context context) {
        final SharedPreferences textPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return textPreferences.getBoolean("pref.has_airship_tags_unregistered", false);
    }

    public static void setAirshipTagsUnregistered(final Context context) {
        final SharedPreferences textPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = textPreferences.edit();

        editor.putBoolean("pref.has_airship_tags_unregistered", true);
        editor.apply();
    }

    /**
     * Stores the registration id string; passing null removes the key under the SharedPreferences
     * contract, after which the getter returns an empty string.
     */
    public static void setPushRegistrationId(final Context context, String registrationId) {
        final SharedPreferences textPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = textPreferences.edit();
        editor.putString("pref.GCM.ADM.regID", registrationId);
        editor.apply();
    }

    /**
     * Defaults to an empty string rather than null, so callers test for emptiness instead of null.
     */
    public static String getPushRegistrationId(final Context context) {
        final SharedPreferences textPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return textPreferences.getString("pref.GCM.ADM.regID", "");
    }

    /**
     * Stores whether the opening animation should run; shouldShowOpeningAnimation defaults to
     * false when unset.
     */
    public static void setShouldShowOpeningAnimation(Context context, boolean show) {
        final SharedPreferences textPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = textPreferences.edit();

        editor.putBoolean("pref.PREF_SHOULD_SHOW_OPENING_ANIMATION", show);
        editor.apply();
    }

    public static boolean shouldShowOpeningAnimation(Context context) {
        final SharedPreferences textPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return textPreferences.getBoolean("pref.PREF_SHOULD_SHOW_OPENING_ANIMATION", false);
    }

    /**
     * Once true is stored, neverAskForNightMode reports true until a later call stores false.
     */
    public static void setNeverAskForNightMode(Context context, boolean neverAskForNightMode) {
        final SharedPreferences textPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = textPreferences.edit();

        editor.putBoolean("pref.NEVER_ASK_FOR_NIGHT_MODE", neverAskForNightMode);
        editor.apply();
    }

    public static boolean neverAskForNightMode(Context context) {
        final SharedPreferences textPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return textPreferences.getBoolean("pref.NEVER_ASK_FOR_NIGHT_MODE", false);
    }

    /**
     * The free-trial expiry is kept under the key "pref.PREF_SIX_MONTHS_EXPIRY", which
     * getFreeTrialExpiryDate reads.
     */
    public static void setPrefFreeTrialExpiry(final Context context, final long expiryTime) {
        final SharedPreferences textPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = textPreferences.edit();

        editor.putLong("pref.PREF_SIX_MONTHS_EXPIRY", expiryTime);
        editor.apply();

    }

    /**
     * Returns 0 when no expiry has been stored.
     */
    public static long getFreeTrialExpiryDate(final Context context) {
        final SharedPreferences textPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return textPreferences.getLong("pref.PREF_SIX_MONTHS_EXPIRY", 0);
    }

    /**
     * Stores the next check time under "pref.PREF_DOLLAR_ONE_NEXT_CHECK"; getNextCheckTime reads
     * the same key.
     */
    public static void setNextCheckTime(final Context context, final long time) {
        final SharedPreferences textPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = textPreferences.edit();

        editor.putLong("pref.PREF_DOLLAR_ONE_NEXT_CHECK", time);
        editor.apply();

    }

    /**
     * Returns 0 when unset, so a "now is past the next check" comparison is true on a fresh
     * install.
     */
    public static long getNextCheckTime(final Context context) {
        final SharedPreferences textPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return textPreferences.getLong("pref.PREF_DOLLAR_ONE_NEXT_CHECK", 0);
    }

    /**
     * Reads from PaywallService's preferences, not the default file, and takes no Context;
     * getInstance() is called first and its result is not used.
     */
    public static String getFreeTrialSub() {
        PaywallService.getInstance();
        SharedPreferences preferences = PaywallService.getSharedPreferences();
        // Returns null when the key has not been written in that preferences file.
        return preferences.getString("pref.PREF_SIX_MONTHS_SUBSCRIPTION_DETAILS", null);
    }

    /**
     * Writes the start time under "pref.PURCHASE_DATE", which getFreeTrialStartDate turns back
     * into a Date.
     */
    public static void setFreeTrialStartTime(final Context context, final long time) {
        final SharedPreferences textPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = textPreferences.edit();

        editor.putLong("pref.PURCHASE_DATE", time);
        editor.apply();

    }



    /**
     * Decodes the receipt list from JSON; returns null both when nothing is stored and when
     * parsing fails for any reason.
     */
    public static List<StoreReceipt> getPrefAllReceipts(final Context context) {
        final SharedPreferences textPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String json = textPreferences.getString("pref.PREF_ALL_RECEIPTS", null);
        if (json == null) return null;

        try {
            // The anonymous TypeToken keeps the generic element type, so Gson builds StoreReceipt
            // objects rather than untyped maps.
            Type listType = new TypeToken<List<StoreReceipt>>() {}.getType();
            return new Gson().fromJson(json, listType);
        }
        catch (Exception ignore) {
            return null;
        }
    }

    /**
     * The caller picks the concrete DeviceProfile subclass through klass; unlike
     * getPrefAllReceipts there is no catch, so malformed JSON makes Gson throw out of this method.
     */
    public static DeviceProfile getDeviceProfile(final Context context, final Class<? extends DeviceProfile> klass) {
        final SharedPreferences textPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String json = textPreferences.getString("pref.PREF_DEVICE_PROFILE", null);
        if (json == null) return null;
        return new Gson().fromJson(json, klass);
    }

    /**
     * Returns null when no start time was stored.
     */
    public static Date getFreeTrialStartDate(final Context context) {
        final SharedPreferences textPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        long startTime = textPreferences.getLong("pref.PURCHASE_DATE", 0);
        // A stored 0 cannot be told apart from a missing key; both give null.
        if (startTime == 0) return null;
        return new Date(startTime);
    }

    /**
     * A Boolean rather than a boolean, so null can mean "no override".
     */
    public static void setDebugPaywallOn(Context context, Boolean paywallOn) {
        final SharedPreferences textPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = textPreferences.edit();

        // Null removes the key instead of storing false, so readers using contains() can tell
        // "unset" from an explicit false.
        if (paywallOn != null) editor.putBoolean("pref.PREF_DEBUG_PAYWALL_ON", paywallOn);
        else editor.remove("pref.PREF_DEBUG_PAYWALL_ON");
        editor.apply();

    }

    /**
     * Returns null when no override is stored, and the stored int otherwise, including 0.
     */
    public static Integer getDebugRemainingDaysFree(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The contains() check comes before getInt, because the getInt default of 0 alone could
        // not tell an unset key from a stored 0.
        if (!preferences.contains("pref.PREF_DEBUG_REMAINING_DAYS_FREE")) return null;
        return preferences.getInt("pref.PREF_DEBUG_REMAINING_DAYS_FREE", 0);
    }

    public static void setDebugRemainingDaysFree(Context context, Integer days) {
        final SharedPreferences textPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = textPreferences.edit();

        // Null removes the key, so getDebugRemainingDaysFree returns null again afterwards.
        if (days != null) editor.putInt("pref.PREF_DEBUG_REMAINING_DAYS_FREE", days);
        else editor.remove("pref.PREF_DEBUG_REMAINING_DAYS_FREE");
        editor.apply();

    }

    /**
     * Same null-for-unset scheme as the remaining-days override, but for a long value.
     */
    public static Long getDebugLastOpenedOverride(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (!preferences.contains("pref.PREF_DEBUG_LAST_OPENED_OVERRIDE")) return null;
        return preferences.getLong("pref.PREF_DEBUG_LAST_OPENED_OVERRIDE", 0);
    }

    public static void setDebugLastOpenedOverride(Context context, Long lastOpened) {
        final SharedPreferences textPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = textPreferences.edit();

        // Storing null removes the override rather than writing 0.
        if (lastOpened != null) editor.putLong("pref.PREF_DEBUG_LAST_OPENED_OVERRIDE", lastOpened);
        else editor.remove("pref.PREF_DEBUG_LAST_OPENED_OVERRIDE");
        editor.apply();

    }

    /**
     * When no notification time is stored, Integer.MAX_VALUE widened to long is returned, not
     * Long.MAX_VALUE or 0.
     */
    public static long getLastSubscriptionNotification(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getLong("pref.PREF_SUBSCRIPTION_LAST_NOTIFICATION", Integer.MAX_VALUE);
    }

    /**
     * Returns true at most once per interval: when the stored next-update time has passed, it
     * schedules the next one and reports that ads should be reset.
     */
    public static boolean shouldClearAndResetAds(Context context, long next_ad_tag_update) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        long now = System.currentTimeMillis();
        // A missing key reads as 0, which is earlier than any current time, so the first call
        // after install returns true.
        long next_update = prefs.getLong("pref.NEXT_AD_TAG_UPDATE", 0);
        // Strictly less than: a stored time equal to now returns false. Example: interval 3600000,
        // first call at now=T stores T+3600000 and returns true; calls before that time return
        // false.
        if (next_update < now) {
            SharedPreferences.Editor editor = prefs.edit();
            // The next time is measured from this call, not from the previously scheduled time, so
            // late checks push the schedule later.
            editor.putLong("pref.NEXT_AD_TAG_UPDATE", now + next_ad_tag_update);
            editor.apply();
            return true;
        }
        return false;
    }

    /**
     * Returns 0 when unset; any meaning of 0 is left to callers.
     */
    public static int getAdFrequency(Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getInt("pref.AD_FREQUENCY", 0);
    }

    public static void setAdFrequency(Context context, int ad_frequency) {
        final SharedPreferences textPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = textPreferences.edit();
        editor.putInt("pref.AD_FREQUENCY", ad_frequency);
        editor.apply();
    }

    /**
     * Defaults to 3 rather than 0 when no offset has been stored.
     */
    public static int getAdOffset(Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getInt("pref.AD_OFFSET", 3);
    }

    public static void setAdOffset(Context context, int ad_offset) {
        final SharedPreferences textPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = textPreferences.edit();
        editor.putInt("pref.AD_OFFSET", ad_offset);
        editor.apply();
    }

    /**
     * Stores the set under a key derived from the widget id, so each widget keeps its own
     * selection.
     */
    public static void setWidgetSectionsSelected(final Context context, final int widgetId, final HashSet<String> sectionIds) {
        final SharedPreferences textPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = textPreferences.edit();
        editor.putStringSet(createSelectedSectionsKeyForWidgetId(widgetId), sectionIds);
        editor.apply();
    }

    /**
     * The sectionIds argument is the default used when this widget has nothing stored; it is not
     * merged with stored values.
     */
    public static HashSet<String> getWidgetSectionsSelected(final Context context, final int widgetId, final HashSet<String> sectionIds) {
        final SharedPreferences textPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The result is a new HashSet copy, so callers can change it freely; the set returned by
        // getStringSet must not be modified by callers.
        HashSet<String> selectedSections = new HashSet<>();
        selectedSections.addAll(textPreferences.getStringSet(createSelectedSectionsKeyForWidgetId(widgetId), sectionIds));
        return selectedSections;
    }

    /**
     * Builds a per-widget key by appending ".widget_id." and the id to a fixed prefix. Example:
     * widget id 7 gives "pref.widget_sections_selected_key_set.widget_id.7".
     */
    private static String createSelectedSectionsKeyForWidgetId(final int widgetId) {
        return String.format("%s%s%s", "pref.widget_sections_selected_key_set", ".widget_id.", String.valueOf(widgetId));
    }

    /**
     * Returns null when no test SKU is stored; only the single SKU is read here, not the set.
     */
    public static String getPaywallTestSku(Context context) {
        final SharedPreferences textPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return textPreferences.getString("pref.DEBUG_PAYWALL_TEST_SKU", null);
    }

    /**
     * Both the SKU and the SKU set are put on one editor, so the single apply() commits them
     * together.
     */
    public static void setPaywallTestSku(Context context, String sku, Set<String> skuSet) {
        final SharedPreferences textPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = textPreferences.edit();

        editor.putString("pref.DEBUG_PAYWALL_TEST_SKU", sku);
        editor.putStringSet("pref.PREF_DEBUG_PAYWALL_TEST_SKU_SET", skuSet);
        editor.apply();
    }

    /**
     * Stores the first open time as given; this method does not guard against overwriting an
     * earlier value.
     */
    public static void setFirstAppOpenTime(Context context, long time) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();

        editor.putLong("pref.PREF_FIRST_APP_OPEN_TIME", time);
        editor.apply();
    }

    /**
     * Stores the bundle key string under "pref.debug_bundle_type".
     */
    public static void setDebugBundleType(Context context, String bundleKey) {
        final SharedPreferences textPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = textPreferences.edit();

        editor.putString("pref.debug_bundle_type", bundleKey);

        editor.apply();
    }

    /**
     * Shares its key with isAppEverLaunched despite the different method names.
     */
    public static void setIsAppLaunched(Context context, boolean launched) {
        final SharedPreferences textPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = textPreferences.edit();

        editor.putBoolean("pref.IS_APP_EVER_LAUNCHED", launched);

        editor.apply();
    }

    /**
     * False until setIsAppLaunched stores true.
     */
    public static boolean isAppEverLaunched(Context context) {
        final SharedPreferences textPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return textPreferences.getBoolean("pref.IS_APP_EVER_LAUNCHED", false);
    }

    public static boolean isNativeToastShown(Context context) {
        final SharedPreferences textPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return textPreferences.getBoolean("pref.NATIVE_TOAST_SHOWN", false);
    }

    /**
     * Writes the flag read by isNativeToastShown.
     */
    public static void setPrefNativeToastFlag(Context context, boolean toastShown) {
        final SharedPreferences textPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = textPreferences.edit();

        editor.putBoolean("pref.NATIVE_TOAST_SHOWN", toastShown);

        editor.apply();
    }

    /**
     * Shares "pref.login_after_iap" with isLoginAfterIapDialogShown.
     */
    public static void setLoginAfterIapDialog(Context context, boolean shwon) {
        final SharedPreferences textPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = textPreferences.edit();

        editor.putBoolean("pref.login_after_iap", shwon);

        editor.apply();
    }

    public static boolean isLoginAfterIapDialogShown(Context context) {
        final SharedPreferences textPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return textPreferences.getBoolean("pref.login_after_iap", false);
    }

    /**
     * Stores the sent flag under "pref.PREF_IS_LWA_SENT"; any reader must use that exact key, not
     * one based on the method name.
     */
    public static void setPrefDeviceProfileSent(Context context, boolean sent) {
        final SharedPreferences textPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = textPreferences.edit();

        editor.putBoolean("pref.PREF_IS_LWA_SENT", sent);
        editor.apply();
    }

    /**
     * Device-level source is kept under a key separate from setPrefPaywallSubSource, so the two do
     * not overwrite each other.
     */
    public static void setPrefPaywallDeviceSubSource(Context context, String source) {
        final SharedPreferences textPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = textPreferences.edit();

        editor.putString("pref.PREF_PAYWALL_DEVICE_SUB_SOURCE", source);
        editor.apply();
    }

    public static void setPrefPaywallSubSource(Context context, String source) {
        final SharedPreferences textPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = textPreferences.edit();

        editor.putString("pref.PREF_PAYWALL_SUB_SOURCE", source);
        editor.apply();
    }

    /**
     * Returns null when no source has been stored.
     */
    public static String getPrefPaywallSubSource(Context context) {
        final SharedPreferences textPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return textPreferences.getString("pref.PREF_PAYWALL_SUB_SOURCE", null);
    }

    public static void setPrefPaywallSubShortTitle(Context context, String shortTitle) {
        final SharedPreferences textPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = textPreferences.edit();

        editor.putString("pref.PREF_PAYWALL_SUB_SHORT_TITLE", shortTitle);
        editor.apply();
    }

    /**
     * Returns null until setPrefPaywallSubShortTitle stores a title.
     */
    public static String getPrefPaywallSubShortTitle(Context context) {
        final SharedPreferences textPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return textPreferences.getString("pref.PREF_PAYWALL_SUB_SHORT_TITLE", null);
    }

    public static void setPrefPaywallSubProduct(Context context, String product) {
        final SharedPreferences textPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = textPreferences.edit();

        editor.putString("pref.PREF_PAYWALL_SUB_PRODUCT", product);
        editor.apply();
    }

    /**
     * Stores the last open date as a long under "pref.LAST_APP_OPEN_DATE".
     */
    public static void setPrefLastAppOpenDate(Context context, long date) {
        final SharedPreferences textPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = textPreferences.edit();

        editor.putLong("pref.LAST_APP_OPEN_DATE", date);
        editor.apply();
    }

    /**
     * Takes the position first and the Context second, the reverse of most setters here.
     */
    public static void setActiveZodiac(int zodiacPosition, Context context) {
        final SharedPreferences textPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = textPreferences.edit();

        editor.putInt("pref.active_zodiac_pos", zodiacPosition);
        editor.apply();
    }

    /**
     * Returns 0 when no position was stored, which is also a valid position value.
     */
    public static int getActiveZodiac(Context context) {
        final SharedPreferences textPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return textPreferences.getInt("pref.active_zodiac_pos", 0);
    }

    public static int getTextToSpeechServiceStatus(Context context) {
        final SharedPreferences textPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns -999 when no status has been stored, a value callers can use to mean "unknown".
        return textPreferences.getInt("pref.tts_service_status", -999);
    }

    public static void setTextToSpeechServiceStatus(int status, Context context) {
        final SharedPreferences textPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = textPreferences.edit();
        editor.putInt("pref.tts_service_status", status);
        editor.apply();
    }

    public static int getSamsungIapMode(Context context) {
        final SharedPreferences textPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The default comes from an integer resource referenced by its numeric id; once a mode is
        // stored, that stored value is returned instead.
        return textPreferences.getInt("pref.PREF_DEBUG_SAMSUNG_IAP_MODE", context.getResources().getInteger(2131361821));
    }

    /**
     * Position of the Context argument follows setActiveZodiac, after the value.
     */
    public static void setSamsungIapMode(int iapMode, Context context) {
        final SharedPreferences textPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = textPreferences.edit();
        editor.putInt("pref.PREF_DEBUG_SAMSUNG_IAP_MODE", iapMode);
        editor.apply();

    }

    /**
     * False until setFirstLaunchTracked stores true; this is separate from isFirstLaunch, which
     * defaults to true.
     */
    public static boolean isFirstLaunchTracked(final Context context) {
        final SharedPreferences textPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return textPreferences.getBoolean("pref.track_launch", false);
    }

    public static void setFirstLaunchTracked(final Context context, boolean track) {
        final SharedPreferences textPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = textPreferences.edit();
        editor.putBoolean("pref.track_launch", track);
        editor.apply();
    }

    /**
     * Stores the current rate id string; passing null removes the key.
     */
    public static void setPrefPaywallSubCurrentRateID(Context context, String currentRateID) {
        final SharedPreferences textPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = textPreferences.edit();
        editor.putString("pref.PREF_PAYWALL_SUB_CURRENT_RATE_ID", currentRateID);
        editor.apply();
    }

    /**
     * The parameter is named currentRateID but the value is stored under the subscriber-type key.
     */
    public static void setPrefPaywallSubscriberType(Context context, String currentRateID) {
        final SharedPreferences textPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = textPreferences.edit();
        editor.putString("pref.PREF_PAYWALL_SUBSCRIBER_TYPE", currentRateID);
        editor.apply();
    }

    /**
     * Stores whether history items exist; hasHistoryItems defaults to false.
     */
    public static void setHasHistoryItems(Context context, boolean hasItems) {
        final SharedPreferences textPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = textPreferences.edit();

        editor.putBoolean("pref.PREF_HAS_HISTORY_ITEMS", hasItems);

        editor.apply();
    }

    public static boolean hasHistoryItems(Context con) {
        final SharedPreferences textPreferences = PreferenceManager.getDefaultSharedPreferences(con);
        return textPreferences.getBoolean("pref.PREF_HAS_HISTORY_ITEMS", false);
    }

    /**
     * False until setConsentGiven stores true, so consent counts as not given on a new install.
     */
    public static boolean isConsentGiven(Context con) {
        final SharedPreferences textPreferences = PreferenceManager.getDefaultSharedPreferences(con);
        return textPreferences.getBoolean("pref.PREF_CONSENT_GIVEN", false);
    }

    /**
     * The parameter name shwon is the consent value stored under "pref.PREF_CONSENT_GIVEN".
     */
    public static void setConsentGiven(Context context, boolean shwon) {
        final SharedPreferences textPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = textPreferences.edit();

        editor.putBoolean("pref.PREF_CONSENT_GIVEN", shwon);

        editor.apply();
    }

    /**
     * False until setAmazonFTLoginPromoArticleConsumed stores true.
     */
    public static boolean isAmazonFTLoginPromoArticleConsumed(Context context) {
        final SharedPreferences textPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return textPreferences.getBoolean("pref.PREF_AMAZON_FT_LOGIN_PROMO_ARTICLE_CONSUMED", false);
    }

    public static void setAmazonFTLoginPromoArticleConsumed(Context context, boolean promoArticleConsumed) {
        final SharedPreferences textPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = textPreferences.edit();
        editor.putBoolean("pref.PREF_AMAZON_FT_LOGIN_PROMO_ARTICLE_CONSUMED", promoArticleConsumed);
        editor.apply();
    }

    /**
     * Uses a private preferences file "notification.pref.name" whose keys are decimal notification
     * ids, e.g. id 42 is key "42".
     */
    public static boolean isNotificationActive(Context con, int id) {
        final SharedPreferences textPreferences = con.getSharedPreferences("notification.pref.name", Context.MODE_PRIVATE);
        return textPreferences.getBoolean(Integer.toString(id), false);
    }

    /**
     * Active ids are stored as true, and inactive ones are removed rather than stored as false, so
     * the file holds only active ids.
     */
    public static void updateActiveNotification(Context con, int id, boolean active) {
        SharedPreferences.Editor pref = con.getSharedPreferences("notification.pref.name", Context.MODE_PRIVATE).edit();
        if (active) {
            pref.putBoolean(Integer.toString(id), true);
        } else {
            // Removing gives the same answer in isNotificationActive as storing false, since that
            // getter defaults to false.
            pref.remove(Integer.toString(id));
        }
        pref.apply();
    }

    /**
     * Appends one URL to a JSON list of consumed recommendations in the default file.
     */
    public static void setConsumedRecommendationArticle(final Context context, final String articleUrl) {
        // A null context or an empty URL returns without reading or writing anything.
        if (context == null || TextUtils.isEmpty(articleUrl)) {
            return;
        }
        final SharedPreferences textPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        List<String> consumedRecommendations = null;
        String text = textPreferences.getString("pref.PREF_CONSUMED_RECOMMENDATIONS", null);
        // An empty or missing string skips parsing and leaves the list null; malformed JSON is not
        // caught here and throws from Gson.
        if (!TextUtils.isEmpty(text)) {
            Type listType = new TypeToken<List<String>>() {
                }.getType();
            consumedRecommendations = new Gson().fromJson(text, listType);
        }
        // Covers both an absent value and JSON that parses to null, such as the literal "null".
        if (consumedRecommendations == null) {
            consumedRecommendations = new ArrayList<>(1);
        }

        // Keeps only the newest 100 entries before adding, so the stored list holds at most 101.
        // Example: 150 entries become entries 50 to 149, then the new URL makes 101; a list of
        // exactly 100 is not trimmed and also becomes 101.
        if (consumedRecommendations.size() > 100) {
            consumedRecommendations = consumedRecommendations.subList(consumedRecommendations.size() - 100, consumedRecommendations.size());
        }

        // Duplicates are not checked, so the same URL can appear several times.
        consumedRecommendations.add(articleUrl);

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString("pref.PREF_CONSUMED_RECOMMENDATIONS", new Gson().toJson(consumedRecommendations));
        editor.apply();
    }

    /**
     * False until setFailoverState stores true.
     */
    public static boolean isFailoverActive(final Context context) {
        final SharedPreferences textPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return textPreferences.getBoolean("pref.PREF_FAILOVER_STATUS", false);
    }

    public static void setFailoverState(final Context context, boolean failoverState) {
        final SharedPreferences textPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = textPreferences.edit();
        editor.putBoolean("pref.PREF_FAILOVER_STATUS", failoverState);
        editor.apply();
    }

    /**
     * Reads the flag written by setRegitrationForTesting; false when unset.
     */
    public static boolean isRegitrationClearedForTesting(Context context) {
        final SharedPreferences textPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return textPreferences.getBoolean("pref.PREF_CLEAR_REGISTRATION_FLAG", false);
    }

    public static void setRegitrationForTesting(Context context, boolean isRegistrationCleared) {
        final SharedPreferences textPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = textPreferences.edit();
        editor.putBoolean("pref.PREF_CLEAR_REGISTRATION_FLAG", isRegistrationCleared);
        editor.apply();
    }

    /**
     * False until setHistoryRecordsFromUserPreferenceTableCleanedUp stores true, so the clean-up
     * counts as pending on a new install.
     */
    public static boolean isHistoryRecordsFromUserPreferenceTableCleanedUp(Context context) {
        final SharedPreferences textPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return textPreferences.getBoolean("pref.PREF_HISTORY_FROM_USER_PREFERENCE_TABLE_CLEARED", false);
    }

    public static void setHistoryRecordsFromUserPreferenceTableCleanedUp(Context context, boolean isCleanedUp) {
        final SharedPreferences textPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = textPreferences.edit();
        editor.putBoolean("pref.PREF_HISTORY_FROM_USER_PREFERENCE_TABLE_CLEARED", isCleanedUp);
        editor.apply();
    }

    /**
     * Stores the last send time under "pref.PREF_SAVED_ARTICLE_COUNT_SUMO", which
     * getLastSavedArticleCountLogTime reads.
     */
    public static void setLastSavedArticleCountLogTime(final Context context, final long lastSendTime) {
        final SharedPreferences textPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = textPreferences.edit();
        editor.putLong("pref.PREF_SAVED_ARTICLE_COUNT_SUMO", lastSendTime);
        editor.apply();
    }

    /**
     * Returns 0 when nothing was stored, so any elapsed-time check against it is true on the first
     * run.
     */
    public static long getLastSavedArticleCountLogTime(final Context context) {
        final SharedPreferences textPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return textPreferences.getLong("pref.PREF_SAVED_ARTICLE_COUNT_SUMO", 0);
    }

    /**
     * Reads from the separate "APP_MEASUREMENT_CACHE" file; a null context gives null without
     * touching any preferences.
     */
    public static String getSubscriberTrackingInfoPrefs(Context context) {
        return context != null? context.getSharedPreferences("APP_MEASUREMENT_CACHE", Context.MODE_PRIVATE).getString("pref.PREF_APP_MEASUREMENT_PAYWALL_SUBSCRIBER_TYPE_TRACKING_INFO", null) : null;
    }

    /**
     * A null context is ignored silently; a null value removes the key, and the getter then
     * returns null.
     */
    public static void saveSubscriberTrackingInfoIntoPrefs(Context context, String subscriberTrackingInfo) {
        if (context == null) {
            return;
        }
        SharedPreferences.Editor editor = context.getSharedPreferences("APP_MEASUREMENT_CACHE", Context.MODE_PRIVATE).edit();
        editor.putString("pref.PREF_APP_MEASUREMENT_PAYWALL_SUBSCRIBER_TYPE_TRACKING_INFO", subscriberTrackingInfo);
        editor.apply();
    }

    /**
     * Flattens the map into a set of strings and stores it in "APP_MEASUREMENT_CACHE"; a null
     * context returns without writing.
     */
    public static void setPrefPaywallSubAttributes(Context context, Map<String, String> attributes) {
        if (context == null) {
            return;
        }
        SharedPreferences.Editor editor = context.getSharedPreferences("APP_MEASUREMENT_CACHE", Context.MODE_PRIVATE).edit();

        Set<String> items = null;
        // Only a non-empty map builds a set; null or empty leaves items null.
        if (attributes != null && attributes.isEmpty() == false) {
            items = new HashSet<>(attributes.size());
            for (Map.Entry<String, String> entry : attributes.entrySet()) {
                // Each entry becomes "key:value" with no escaping, e.g. key "plan" and value
                // "annual" give "plan:annual"; map order is not kept because a Set is stored.
                items.add(entry.getKey()+":"+entry.getValue());
            }
        }
        // A null set removes the key under the SharedPreferences contract, so passing a null or
        // empty map clears any earlier attributes.
        editor.putStringSet("pref.PREF_APP_MEASUREMENT_PAYWALL_SUBSCRIBER_ATTRIBUTES", items);
        editor.apply();
    }

    /**
     * Returns null for a null context or when no attributes are stored; the returned set comes
     * straight from getStringSet, so callers must not modify it.
     */
    public static Set<String> getPrefPaywallSubAttributes(Context context) {
        if (context == null) {
            return null;
        }
        return context.getSharedPreferences("APP_MEASUREMENT_CACHE", Context.MODE_PRIVATE).getStringSet("pref.PREF_APP_MEASUREMENT_PAYWALL_SUBSCRIBER_ATTRIBUTES", null);
    }

    /**
     * Stored in the default file, unlike the tracking info itself, which lives in
     * "APP_MEASUREMENT_CACHE".
     */
    public static boolean isForceSubVerifyDoneForSubTrackingInfo(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getBoolean("pref.PREF_APP_FORCE_SUB_VERIFY_FOR_SUB_TRACKING_INFO", false);
    }

    /**
     * Writes the flag in one chained call; false is stored explicitly rather than removing the
     * key.
     */
    public static void setForceSubVerifyDoneForSubTrackingInfo(Context context, boolean state) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit().putBoolean("pref.PREF_APP_FORCE_SUB_VERIFY_FOR_SUB_TRACKING_INFO", state).apply();
    }

    /**
     * Serializes the whole IAPSubItems object to JSON; a null argument is stored as the JSON text
     * "null".
     */
    public static void setPrefPaywallIAPSubItems(Context context, IAPSubItems iapSubItems) {
        final SharedPreferences textPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = textPreferences.edit();
        String jsonStrings = new Gson().toJson(iapSubItems, IAPSubItems.class);
        editor.putString("pref.PREF_PAYWALL_IAP_SUB_ITEMS", jsonStrings);
        editor.apply();
    }

    /**
     * Never returns null: a missing key or JSON that decodes to null yields a new empty
     * IAPSubItems, while malformed JSON throws from Gson.
     */
    public static IAPSubItems getPrefPaywallIAPSubItems(Context context) {
        final SharedPreferences textPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String strJsonSkuDetailList = textPreferences.getString("pref.PREF_PAYWALL_IAP_SUB_ITEMS", null);
        // IAPSubItems is not generic, so this TypeToken gives the same type as IAPSubItems.class.
        Type listType = new TypeToken<IAPSubItems>() {
        }.getType();
        // Gson returns null for a null input string, which is how a missing key reaches the
        // fallback below.
        IAPSubItems iapSubItems = new Gson().fromJson(strJsonSkuDetailList, listType);
        if(iapSubItems==null){
            iapSubItems = new IAPSubItems();
        }
        return iapSubItems;
    }

    private static final Object SYNC_OBJECT_FOR_ID = new Object();
}
