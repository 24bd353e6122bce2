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
 * The prompts the main screen offers on its own: onboarding on first start, a forced update from the config,
 * night mode when the light sensor reports darkness. The server goes away once the config is read and the cache
 * is emptied, so no stories load (the story pages are not under test here).
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenPromptsTest extends WithContentServer {
    @Test
    public void firstStartShowsOnboardingForcedUpdateAndNightModeOffer() throws Exception {
        RainbowApplication app = RainbowApplication.getInstance();
        server.updateVersionCode = RainbowApplication.getVersionCode(app);
        server.forceUpdate = true;
        ConfigService.readConfig(app, ConfigService.getRemoteConfigUrl(app), null, true);
        for (int i = 0; i < 100 && app.getConfig().getAppUpdateConfig().getPlayStore().getVersionCodesToUpdate().isEmpty(); i++) {
            Thread.sleep(100);
            app.reloadConfig();
        }
        server.stop();
        app.getCacheManager().clear();
        app.getCacheManager().getAllLayoutsHelper().clear();
        app.getCacheManager().alc.evictAll();
        PrefUtils.setPrefUserGuideShown(app, true);
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
        shadowOf(sensors).addSensor(light);

        PhoneMainActivity main = Robolectric.buildActivity(PhoneMainActivity.class).setup().get();
        FragmentManager fm = main.getSupportFragmentManager();
        fm.executePendingTransactions();

        BaseOnboardingFragment onboarding = null;
        for (Object f : fm.getFragments()) if (f instanceof BaseOnboardingFragment) onboarding = (BaseOnboardingFragment) f;
        assertNotNull(onboarding);
        assertEquals("Welcome", ((TextView) onboarding.requireView().findViewById(R.id.main_header)).getText().toString());
        onboarding.requireView().findViewById(R.id.settings_button).performClick();
        android.content.Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity2.class.getName(), settings.getComponent().getClassName());
        SettingsActivity2 s2 = Robolectric.buildActivity(SettingsActivity2.class, settings).setup().get();
        s2.findViewById(R.id.signInButton).performClick();
        assertEquals(PaywallLoginActivity.class.getName(), shadowOf(s2).getNextStartedActivity().getComponent().getClassName());
        s2.findViewById(R.id.faqLayout).performClick();
        android.content.Intent help = shadowOf(s2).getNextStartedActivity();
        assertEquals(app.getConfig().getFaqURL(), help.getStringExtra(SimpleWebViewActivity.URL_PARAM));
        SimpleWebViewActivity page = Robolectric.buildActivity(SimpleWebViewActivity.class, help).setup().get();
        assertEquals(app.getConfig().getFaqURL(), shadowOf(page).getNextStartedActivity().getDataString());
        onboarding.requireView().findViewById(R.id.bottom_button).performClick();
        assertTrue(new OnboardingService(main).isShown());
        fm.executePendingTransactions();
        assertFalse(onboarding.isAdded());

        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(light, new float[]{2f}).build());
        fm.executePendingTransactions();
        NightModeDialog night = (NightModeDialog) fm.findFragmentByTag("night_mode_dialog");
        night.getDialog().findViewById(R.id.yes_button).performClick();
        assertTrue(new ThemeHelper(main).nightModeEnabled);

        DialogFragment update = (DialogFragment) fm.findFragmentByTag("update-app-fragment");
        assertFalse(update.getDialog().findViewById(R.id.b_update_later).isEnabled());
        update.getDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
    }
}
