/*
 * Walks every row of the settings screen in one pass on a single SettingsActivity, with the
 * content server's tts flag on, under which the text-to-speech row shows and starts checked. After
 * each click the test checks the PrefUtils values, a shared setting, or the next started activity.
 * Dialog and fragment changes need the main looper idled before they can be found. The theme
 * switch comes last because it destroys the activity, after which a freshly built instance must
 * carry the dark style and a checked switch.
 */
package com.lorvalor.rainbow.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.CompoundButton;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import com.lorvalor.android.consent.ccpa.PrivacySettingsFragment;
import com.lorvalor.android.paywall.auth.PaywallLoginActivity;
import com.lorvalor.android.paywall.features.ccpa.CCPAUtils;
import com.lorvalor.rainbow.R;
import com.lorvalor.rainbow.RainbowApplication;
import com.lorvalor.rainbow.util.FontSizeManager;
import com.lorvalor.rainbow.util.PrefUtils;
import com.lorvalor.rainbow.util.ThemeHelper;
import com.lorvalor.stubserver.WithContentServer;

import java.time.Duration;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The settings screen's rows do what the code gives them: prefs, theme, text size, privacy, account and help. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest extends WithContentServer {
    /**
     * Runs once before any test in the class, so the flag is already set when the activity reads
     * its config.
     */
    @BeforeClass
    public static void configure() {
        server.tts = true;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void settingsRowsChangeTheirPreferenceAndEffect() {
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(R.style.Rainbow_Settings, a.getThemeResId());

        // Breaking news starts off and background data starts on, so one click flips each to the
        // value asserted next.
        a.findViewById(R.id.breaking_news_switch).performClick();
        assertTrue(PrefUtils.isBreakingNewsEnabled(a));
        a.findViewById(R.id.background_data_switch).performClick();
        assertFalse(PrefUtils.isBackgroundDataEnabled(a));

        CompoundButton tts = a.findViewById(R.id.text_to_speech_switch);
        assertTrue(tts.isShown() && tts.isChecked());
        tts.performClick();
        assertFalse(PrefUtils.isTextToSpeechEnabled(a));

        // Opens the font size dialog; it can only be found by its tag after idling commits the
        // transaction.
        a.findViewById(R.id.textSizeLayout).performClick();
        idle();
        DialogFragment fontDialog = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("font-size-dialog");
        ListView sizes = fontDialog.getDialog().findViewById(R.id.list);
        // Five size choices; index 4 is the last one, whose multiplier is about 1.33.
        assertEquals(5, sizes.getAdapter().getCount());
        sizes.getAdapter().getView(4, null, sizes).performClick();
        assertEquals(1.33f, FontSizeManager.currentFontSizeMultiplier, 0.01f);
        // Advancing the main looper clock by one second lets a delayed dismiss run, after which
        // the dialog is no longer added.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(fontDialog.isAdded());

        a.findViewById(R.id.privacySettingsLayout).performClick();
        idle();
        // The privacy screen is placed in the android.R.id.content container, so it is found by
        // that id rather than by a tag.
        PrivacySettingsFragment privacy = (PrivacySettingsFragment) a.getSupportFragmentManager().findFragmentById(android.R.id.content);
        ((CompoundButton) privacy.getView().findViewById(R.id.ccpa_switch)).performClick();
        assertTrue(CCPAUtils.isCCPAOptedOut());

        // getNextStartedActivity removes the intent it returns, so each check sees only the intent
        // from the click just before it.
        a.findViewById(R.id.signInButton).performClick();
        assertEquals(PaywallLoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        a.findViewById(R.id.subscribeButton).performClick();
        assertEquals(NativePaywallActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        a.findViewById(R.id.faqLayout).performClick();
        Intent faq = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, faq.getAction());
        // Help opens as a VIEW intent on the config's FAQ URL, leaving the app, rather than inside
        // an in-app screen.
        assertEquals(Uri.parse(RainbowApplication.getInstance().getConfig().getFaqURL()), faq.getData());

        // Toggling night mode destroys this screen, so a new instance must be built to see the
        // dark style.
        a.findViewById(R.id.theme_switch).performClick();
        idle();
        assertTrue(new ThemeHelper(a).nightModeEnabled);
        assertTrue(a.isDestroyed());
        SettingsActivity night = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(R.style.Rainbow_Settings_Dark, night.getThemeResId());
        assertTrue(((CompoundButton) night.findViewById(R.id.theme_switch)).isChecked());
    }
}
