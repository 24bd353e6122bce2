/*
 * Updates an already-downloaded bundle zip in place with the DrabeBex library, instead of
 * downloading it again in full. The base strategy runs first, and its NOT_MODIFIED result is
 * returned as it is. Otherwise the result is marked FAIL and becomes SUCCESS only when
 * getWithDrabebex returns an existing file. The helper swallows and records ordinary exceptions
 * and returns null. It rethrows Errors, which run catches and logs to Crashlytics together with
 * the bundle URL.
 */
package com.lorvalor.rainbow.sync2.strategy;

import android.content.Context;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.lorvalor.android.commons.logger.EventTimerLog;
import com.lorvalor.rainbow.model.Section;
import com.lorvalor.rainbow.sync2.Syncer2;
import com.drabebex.android.DrabeBex;

import java.io.File;
import java.util.Date;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;

public final class DrabebexBundleDownloadStrategy extends BundleDownloadStrategy {
    public DrabebexBundleDownloadStrategy(Section section, Map<String, Date> lmtLookUp) {
        super(section, lmtLookUp);
    }

    @Override
    public BundleDownloadResult run(Syncer2 syncer) {
        // DRABEBEX
        BundleDownloadResult result;
        // The base run decides whether the bundle changed. Its result object is reused, so any
        // section data it set is kept.
        result = super.run(syncer);
        if (result.status == BundleDownloadResult.Status.NOT_MODIFIED) return result;
        // FAIL is the default from here on. Only a synced file that exists on disk upgrades it to
        // SUCCESS, so a null return or a missing file both leave FAIL.
        result.status = BundleDownloadResult.Status.FAIL;
        try{
        // The size limit passed to DrabeBex is 5242880 bytes, which is 5 × 1024 × 1024, or 5 MiB.
        final File file = getWithDrabebex(
                section.getBundle().getUrl(),
                syncer.syncContext.getZipDir(),
                syncer.syncContext.getDrabeBexDir(),
                5242880L, syncer.context);

        if (null != file && file.exists()) {
            result.file = file;
            result.status = BundleDownloadResult.Status.SUCCESS;
            return result;
        }
        } catch (Error error) {
            // Each link of the URL chain is checked before it is logged, so the logging itself
            // cannot throw while an Error is being handled.
            if (section != null && section.getBundle() != null && section.getBundle().getUrl() != null) {
                FirebaseCrashlytics.getInstance().log("Section being downloaded" + section.getBundle().getUrl());
            }
            FirebaseCrashlytics.getInstance().log(error.getMessage());
        }
        return result;
    }

    /**
     * <P>Update the cached Bundle using DrabeBex; returns null if there is no cached file or the sync fails
     */
    private File getWithDrabebex(String url, File destDir, File drabebexRepo, Long maxSize, Context context) {
        // The local copy is named after the last path segment of the URL. For example,
        // ".../bundles/ads.zip" maps to destDir/ads.zip. With no such file there is nothing to
        // update, so null is returned and the caller reports FAIL.
        final File file = new File(destDir, FilenameUtils.getName(url));
        if (!file.exists()) return null;

        final DrabeBex drabeBex = new DrabeBex();
        // The control file is expected at the bundle URL with ".drabebex" appended.
        final String drabebexFile = url + ".drabebex";
        try {
            // A return code of 0 means the sync succeeded. Any other code falls through to the
            // final null.
            final int err = drabeBex.syncOrThrow(drabebexFile, destDir, drabebexRepo, maxSize);
            if (0 == err) {
                drabeBex.getBytesLoaded();
                // The size is the file's length after the sync, and it is logged as
                // drabebex_bytes.
                long bytesCached = file.length();
                EventTimerLog.appendNewMessageTimingEvent(
                        section.getName() != null ? section.getName().toLowerCase() : "",
                        section.getName() != null ? section.getName().toLowerCase() : "",
                        ", drabebex_bytes=" + bytesCached);
                return file;
            }
        } catch (Throwable e) {
            // Errors are rethrown so that run can log them with the section URL. Every other
            // Throwable is recorded to Crashlytics here, and null is returned.
            if (e instanceof Error) throw (Error) e;
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return null;
    }
}
