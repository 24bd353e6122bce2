/*
 * Checks that once the shared content server is set to unification and the config reports it on,
 * the main screen shows a prompt the user cannot close. Its settings link opens a page that shows
 * the device's support id and finishes on up. Its transfer button starts a view intent and records
 * the migration. The server is started once per class by WithContentServer, and the first-run
 * flags are set before the activity is built. A second test checks that a stored legacy id of
 * "unknown" still gives the same support id on repeated calls.
 */
package com.lorvalor.rainbow.unification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.lorvalor.rainbow.ConfigService;
import com.lorvalor.rainbow.R;
import com.lorvalor.rainbow.RainbowApplication;
import com.lorvalor.rainbow.activities.PhoneMainActivity;
import com.lorvalor.rainbow.activities.UnificationSettingsActivity;
import com.lorvalor.rainbow.onboarding.OnboardingService;
import com.lorvalor.rainbow.util.PrefUtils;
import com.lorvalor.stubserver.WithContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A config that moves users to the other app puts a prompt they cannot dismiss over the main screen; its settings and its button work. */
@RunWith(RobolectricTestRunner.class)
public class UnificationPromptTest extends WithContentServer {
    @Test
    public void unificationPromptOpensItsSettingsAndTheNewAppsStorePage() throws Exception {
        RainbowApplication app = RainbowApplication.getInstance();
        server.unification = true;
        ConfigService.readConfig(app, ConfigService.getRemoteConfigUrl(app), null, true);
        // The loop reloads the config and polls up to 100 times, 100 ms apart (about 10 s); if the
        // flag never turns on, the loop simply ends and the checks below fail.
        for (int i = 0; i < 100 && !app.getConfig().isUnificationEnabled(); i++) {
            Thread.sleep(100);
            app.reloadConfig();
        }
        PrefUtils.setPrefUserGuideShown(app, true);
        new OnboardingService(app).setShownFlag(true);

        PhoneMainActivity main = Robolectric.buildActivity(PhoneMainActivity.class).setup().get();
        // Fragment commits made during setup run asynchronously; executing them here attaches the
        // prompt so the tag lookup finds it.
        main.getSupportFragmentManager().executePendingTransactions();
        UnificationFragment prompt = (UnificationFragment) main.getSupportFragmentManager().findFragmentByTag("UnificationFragment");
        View view = prompt.requireView();
        assertEquals("We are moving", ((TextView) view.findViewById(R.id.title)).getText().toString());
        assertEquals("This app closes soon.", ((TextView) view.findViewById(R.id.sub_title)).getText().toString());
        assertFalse(prompt.isCancelable());
        assertEquals(View.GONE, view.findViewById(R.id.close).getVisibility());

        view.findViewById(R.id.settings).performClick();
        // Robolectric only records the started intent, so the settings page is built from that
        // intent by hand.
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(UnificationSettingsActivity.class.getName(), settings.getComponent().getClassName());
        UnificationSettingsActivity page = Robolectric.buildActivity(UnificationSettingsActivity.class, settings).setup().get();
        assertEquals(PrefUtils.getUniqueDeviceId(app), ((TextView) page.findViewById(R.id.support_id_value)).getText().toString());
        page.findViewById(R.id.home_up).performClick();
        assertTrue(page.isFinishing());

        view.findViewById(R.id.transfer_button).performClick();
        // The settings intent was already taken off the queue, so this returns the intent the
        // transfer button started.
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(UnificationPrefs.hasMigratedToClassic(app));
    }

    /** A legacy id left as "unknown" gives way to one lasting id, not a new one on every call. */
    @Test
    public void supportIdStaysTheSameWhenTheLegacyIdIsUnknown() {
        RainbowApplication app = RainbowApplication.getInstance();
        // commit() writes synchronously, so the legacy value is stored before the id is read
        // twice.
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref.logging_uuid", "unknown").commit();
        assertEquals(PrefUtils.getUniqueDeviceId(app), PrefUtils.getUniqueDeviceId(app));
    }
}
