/*
 * Base sync step for a section's bundle download, whose run only decides whether the download can
 * be skipped. It looks up the last-modified time recorded for the bundle URL and reports
 * NOT_MODIFIED when that time is the same or later than the bundle's. Otherwise the result keeps
 * status 0, which matches no Status constant, and a null file.
 */
package com.lorvalor.rainbow.sync2.strategy;

import com.lorvalor.rainbow.model.Section;
import com.lorvalor.rainbow.sync2.Syncer2;

import java.io.File;
import java.util.Date;
import java.util.Map;

public abstract class BundleDownloadStrategy extends Syncer2.SyncerStrategy<BundleDownloadStrategy.BundleDownloadResult> {

    final Section section;
    private final Map<String, Date> oldLmtLookUp;

    protected BundleDownloadStrategy(Section section, Map<String, Date> oldLmtLookUp) {
        super();
        this.section = section;
        this.oldLmtLookUp = oldLmtLookUp;
    }

    @Override
    protected BundleDownloadResult run(Syncer2 me) {
        BundleDownloadResult result = new BundleDownloadResult();
        result.section = section;
        // A null lookup map disables the skip check entirely.
        if(this.oldLmtLookUp != null) {
            Date oldLmt = this.oldLmtLookUp.get(section.getBundle().getUrl());
            // A URL with no recorded time is treated as changed.
            if(oldLmt != null && oldLmt.compareTo(section.getBundle().getLmt()) >= 0) {
                result.status = BundleDownloadResult.Status.NOT_MODIFIED;
                return result;
            }
        }

        return result;
    }

    public static final class BundleDownloadResult {
        public static final class Status {
            protected Status() {
            }

            public static final int SUCCESS = 1;
            public static final int FAIL = 2;
            public static final int NOT_MODIFIED = 3; /* bundle is not newer than the last known LMT */

            private static final int[] VALUES = new int[]{SUCCESS, FAIL, NOT_MODIFIED};

            public static int[] values() {
                // Returns a copy, so callers cannot alter the shared array.
                return VALUES.clone();
            }
        }

        public int status;
        public Section section;
        public File file;
    }

}
