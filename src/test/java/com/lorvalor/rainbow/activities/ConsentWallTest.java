/*
 * Checks the consent wall on the splash screen, with EU or non-EU chosen through the JVM default
 * time zone (and, outside the EU, the locale). In the EU the wall fragment fills its container and
 * the welcome text is absent. A click on the consent button records consent in preferences and
 * swaps the wall for the welcome screen. Outside the EU no wall appears and consent stays
 * unrecorded. Both defaults are JVM-wide, so they are captured per test instance and restored
 * after each test.
 */
package com.lorvalor.rainbow.activities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lorvalor.android.gdpr.ConsentWallFragment;
import com.lorvalor.rainbow.R;
import com.lorvalor.rainbow.util.PrefUtils;
import com.lorvalor.stubserver.WithContentServer;

import java.util.Locale;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** On first start in the EU the splash screen holds the app behind the consent wall until the user agrees. */
@RunWith(RobolectricTestRunner.class)
public class ConsentWallTest extends WithContentServer {
    /**
     * Captured when the test instance is built, before any test changes the default.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private final Locale locale = Locale.getDefault();

    /**
     * Restores both defaults, otherwise the Berlin zone or US locale would leak into later tests
     * in the same JVM.
     */
    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
        Locale.setDefault(locale);
    }

    /**
     * Looks the wall up by the container id from the consent library's resources; null when no
     * wall fragment is attached.
     */
    private static ConsentWallFragment wall(SplashScreenActivity splash) {
        return (ConsentWallFragment) splash.getSupportFragmentManager().findFragmentById(com.lorvalor.android.gdpr.R.id.fl_gdpr_fragmnet_container);
    }

    @Test
    public void euFirstStartShowsTheConsentWallAndConsentLeadsOn() {
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // Idles the main looper so the transaction that adds the wall has run before the lookup.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(wall(splash));
        assertNull(splash.findViewById(R.id.welcome_text));
        splash.findViewById(com.lorvalor.android.gdpr.R.id.gdpr_consent_button).performClick();
        assertTrue(PrefUtils.isConsentGiven(splash));
        assertNull(splash.findViewById(com.lorvalor.android.gdpr.R.id.gdpr_consent_button));
        assertNotNull(splash.findViewById(R.id.welcome_text));
    }

    @Test
    public void outsideTheEuThereIsNoConsentWall() {
        TimeZone.setDefault(TimeZone.getTimeZone("America/Chicago"));
        // The locale is pinned as well as the zone, so the non-EU case doesn't depend on the
        // machine's default locale.
        Locale.setDefault(Locale.US);
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        assertNull(splash.findViewById(com.lorvalor.android.gdpr.R.id.gdpr_consent_button));
        assertFalse(PrefUtils.isConsentGiven(splash));
    }
}
