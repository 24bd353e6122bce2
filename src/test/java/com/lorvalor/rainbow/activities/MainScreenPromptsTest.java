/*
 * Exercises the prompts PhoneMainActivity raises by itself; each test starts it through
 * startMainScreen with the user guide marked as shown. With the onboarding flag unset, the
 * onboarding fragment appears and leaves once its bottom button sets the flag. Its settings button
 * leads to SettingsActivity2, whose sign-in row starts the paywall login and whose help row opens
 * a web page. That page passes the FAQ URL on in a VIEW intent and finishes. A light reading of 2
 * makes the night mode dialog appear. A forced update from the served config disables "later", and
 * cancelling the dialog finishes the main screen.
 */
package com.lorvalor.rainbow.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import com.lorvalor.android.paywall.auth.PaywallLoginActivity;
import com.lorvalor.rainbow.ConfigService;
import com.lorvalor.rainbow.R;
import com.lorvalor.rainbow.RainbowApplication;
import com.lorvalor.rainbow.fragments.NightModeDialog;
import com.lorvalor.rainbow.onboarding.BaseOnboardingFragment;
import com.lorvalor.rainbow.onboarding.OnboardingService;
import com.lorvalor.rainbow.util.PrefUtils;
import com.lorvalor.rainbow.util.ThemeHelper;
import com.lorvalor.stubserver.WithContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/**
 * The prompts the main screen offers on its own: onboarding on first start (with its settings screen), a forced
 * update from the config, night mode when the light sensor reports darkness.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenPromptsTest extends WithContentServer {
    private final RainbowApplication app = RainbowApplication.getInstance();
    /**
     * main and fm are set by startMainScreen and read by every test after it.
     */
    private PhoneMainActivity main;
    private FragmentManager fm;

    /** Reads the served config (a forced update if asked), then starts the main screen. */
    private void startMainScreen(boolean forceUpdate) throws Exception {
        // The stub server is told to list this build's own version code for update only when
        // forcing; otherwise the field is cleared to null.
        server.updateVersionCode = forceUpdate ? RainbowApplication.getVersionCode(app) : null;
        server.forceUpdate = forceUpdate;
        if (forceUpdate) {
            // Fetches the remote config explicitly so the forced-update settings are stored before
            // the main screen starts.
            ConfigService.readConfig(app, ConfigService.getRemoteConfigUrl(app), null, true);
            // reloadConfig runs on each check so the predicate sees the newly stored config; it
            // holds once the Play Store list of version codes to update is non-empty.
            waitForStillClock(() -> {
                app.reloadConfig();
                return !app.getConfig().getAppUpdateConfig().getPlayStore().getVersionCodesToUpdate().isEmpty();
            });
        }
        // Only the user guide is marked as shown; the onboarding flag is left unset, so onboarding
        // appears in these tests.
        PrefUtils.setPrefUserGuideShown(app, true);
        main = Robolectric.buildActivity(PhoneMainActivity.class).setup().get();
        fm = main.getSupportFragmentManager();
        // Runs pending transactions so fragments the activity added during setup can be found
        // right away.
        fm.executePendingTransactions();
    }

    /**
     * Returns the first attached BaseOnboardingFragment, or null when there is none.
     */
    private BaseOnboardingFragment onboarding() {
        for (Object f : fm.getFragments()) if (f instanceof BaseOnboardingFragment) return (BaseOnboardingFragment) f;
        return null;
    }

    @Test
    public void firstStartShowsOnboardingUntilItsButtonIsTapped() throws Exception {
        startMainScreen(false);
        BaseOnboardingFragment onboarding = onboarding();
        assertNotNull(onboarding);
        assertEquals("Welcome", ((TextView) onboarding.requireView().findViewById(R.id.main_header)).getText().toString());
        onboarding.requireView().findViewById(R.id.bottom_button).performClick();
        // Read through a new service instance, so the flag must be kept outside the fragment
        // itself.
        assertTrue(new OnboardingService(main).isShown());
        // The removal is a fragment transaction, and isAdded turns false only after it is
        // executed.
        fm.executePendingTransactions();
        assertFalse(onboarding.isAdded());
    }

    @Test
    public void onboardingSettingsSignInAndHelpPage() throws Exception {
        startMainScreen(false);
        onboarding().requireView().findViewById(R.id.settings_button).performClick();
        android.content.Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity2.class.getName(), settings.getComponent().getClassName());
        SettingsActivity2 s2 = Robolectric.buildActivity(SettingsActivity2.class, settings).setup().get();
        s2.findViewById(R.id.signInButton).performClick();
        assertEquals(PaywallLoginActivity.class.getName(), shadowOf(s2).getNextStartedActivity().getComponent().getClassName());
        s2.findViewById(R.id.faqLayout).performClick();
        android.content.Intent help = shadowOf(s2).getNextStartedActivity();
        assertEquals(app.getConfig().getFaqURL(), help.getStringExtra(SimpleWebViewActivity.URL_PARAM));
        SimpleWebViewActivity page = Robolectric.buildActivity(SimpleWebViewActivity.class, help).setup().get();
        // The help page passes the URL on to a VIEW intent and finishes, as the asserts below
        // check.
        android.content.Intent browser = shadowOf(page).getNextStartedActivity();
        assertEquals(android.content.Intent.ACTION_VIEW, browser.getAction());
        assertEquals(app.getConfig().getFaqURL(), browser.getDataString());
        assertTrue(page.isFinishing());
    }

    @Test
    public void darknessOffersNightMode() throws Exception {
        // The light sensor is added before startMainScreen, so it exists when the main screen
        // looks for it.
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
        shadowOf(sensors).addSensor(light);
        startMainScreen(false);
        // A single reading of 2 lux is enough to bring up the night mode dialog.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(light, new float[]{2f}).build());
        fm.executePendingTransactions();
        // Looked up by the tag the main screen shows the dialog under.
        NightModeDialog night = (NightModeDialog) fm.findFragmentByTag("night_mode_dialog");
        night.getDialog().findViewById(R.id.yes_button).performClick();
        assertTrue(new ThemeHelper(main).nightModeEnabled);
    }

    @Test
    public void forcedUpdateCannotBePutOff() throws Exception {
        startMainScreen(true);
        DialogFragment update = (DialogFragment) fm.findFragmentByTag("update-app-fragment");
        // With "later" disabled, cancelling the dialog is the only way out.
        assertFalse(update.getDialog().findViewById(R.id.b_update_later).isEnabled());
        update.getDialog().cancel();
        // Idling lets the cancel handling run, which finishes the main screen.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
    }
}
