/*
 * Drives the debug bundle switch end to end. A foreground sync first fills the cache from the
 * content server. A tap on the second of the two bundle rows must then empty the cached "world"
 * layout, store "preview" under the debug bundle preference and replace the config object. The
 * switch's loading curtain must stay visible until the main looper is advanced.
 */
package com.lorvalor.rainbow.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import com.lorvalor.rainbow.R;
import com.lorvalor.rainbow.RainbowApplication;
import com.lorvalor.rainbow.cache.CacheManager;
import com.lorvalor.rainbow.model.Config;
import com.lorvalor.stubserver.WithContentServer;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The debug bundle switch clears the cached content, stores the choice and reloads the config. */
@RunWith(RobolectricTestRunner.class)
public class BundleSwitchActivityTest extends WithContentServer {
    @Test
    public void pickingABundleClearsCachesAndReloadsConfig() throws Exception {
        RainbowApplication app = RainbowApplication.getInstance();
        CacheManager cm = app.getCacheManager();
        app.mIsAppForeground = true;
        app.requestSingleSync(true, false);
        // The "world" layout shows that the sync has written to the cache, so its absence after
        // the tap proves the switch cleared it.
        assertTrue(waitForStillClock(() -> cm.getLayout("world") != null));
        Config before = app.getConfig();

        BundleSwitchActivity a = Robolectric.buildActivity(BundleSwitchActivity.class).setup().get();
        ListView list = a.findViewById(R.id.bundle_list);
        assertEquals(2, list.getAdapter().getCount());
        // Row 1 is the second of the two rows asserted above, and its choice is stored as
        // "preview".
        shadowOf(list).performItemClick(1);
        assertNull(cm.getLayout("world"));
        assertEquals("preview", PreferenceManager.getDefaultSharedPreferences(app).getString("pref.debug_bundle_type", null));
        // Compared by reference: the reload must hand out a new Config instance, even if its
        // content is equal.
        assertTrue(app.getConfig() != before);
        View curtain = a.findViewById(R.id.loading_layout);
        assertEquals(View.VISIBLE, curtain.getVisibility());
        // The curtain is still visible right after the tap; it is hidden only once nine seconds of
        // main-looper time are let run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertEquals(View.GONE, curtain.getVisibility());
    }
}
