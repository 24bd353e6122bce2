/*
 * Tests the sign-in reminder the main screen shows to a store subscriber without an account.
 * openMainScreen clears the reminder's stored state and marks guide and onboarding as shown. For a
 * subscriber it also writes a valid subscription ending 30 days from now. The first start shows no
 * reminder; each comeBack cycles the activity from pause to resume. The first return shows "Create
 * your free account", and after it is closed the next shows "Don't forget to sign in". That
 * screen's sign-in button starts the paywall login, and after it no reminder returns. Without a
 * subscription no reminder appears.
 */
package com.lorvalor.rainbow.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.lorvalor.android.paywall.PaywallService;
import com.lorvalor.android.paywall.R;
import com.lorvalor.android.paywall.auth.PaywallLoginActivity;
import com.lorvalor.android.paywall.reminder.ReminderScreenFragment;
import com.lorvalor.android.paywall.reminder.ReminderScreenSharedPreferenceStorage;
import com.lorvalor.rainbow.RainbowApplication;
import com.lorvalor.rainbow.onboarding.OnboardingService;
import com.lorvalor.rainbow.util.PrefUtils;
import com.lorvalor.stubserver.WithContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** A store subscriber who is not signed in is asked, on coming back to the main screen, to sign in. */
@RunWith(RobolectricTestRunner.class)
public class ReminderScreenTest extends WithContentServer {
    private static ActivityController<PhoneMainActivity> openMainScreen(boolean subscriber) throws Exception {
        RainbowApplication app = RainbowApplication.getInstance();
        PrefUtils.setPrefUserGuideShown(app, true);
        new OnboardingService(app).setShownFlag(true);
        // Clears what the reminder stored earlier, so each test starts from the first prompt.
        ReminderScreenSharedPreferenceStorage.Companion.getInstance(app).clearStorage();
        // commit writes synchronously, so the subscription is stored before the activity starts.
        // The expiry is now plus 30 × 86 400 000 ms, 30 days ahead, so it stays valid during the
        // test.
        if (subscriber) PaywallService.getSharedPreferences().edit().putString("pw_billing_subscription",
                "{\"storeSKU\":\"monthly_all_access\",\"validity\":true,\"expirationDate\":" + (System.currentTimeMillis() + 86400000L * 30) + "}").commit();
        ActivityController<PhoneMainActivity> main = Robolectric.buildActivity(PhoneMainActivity.class).setup();
        // With an always-true condition the call only lets work posted during setup run before
        // returning.
        waitForStillClock(() -> true);
        return main;
    }

    private static ReminderScreenFragment comeBack(ActivityController<PhoneMainActivity> main) throws Exception {
        // The reminder appears only on coming back; the first start alone shows none, as the test
        // asserts.
        main.pause().stop().restart().start().resume();
        waitForStillClock(() -> true);
        return main.get().getReminderScreenFragment();
    }

    private static String text(ReminderScreenFragment f, int id) {
        return ((TextView) f.requireView().findViewById(id)).getText().toString();
    }

    @Test
    public void subscriberNotSignedInIsAskedThenRemindedAndSignInOpensLogin() throws Exception {
        ActivityController<PhoneMainActivity> main = openMainScreen(true);
        assertNull(main.get().getReminderScreenFragment());
        ReminderScreenFragment ask = comeBack(main);
        assertNotNull(ask);
        assertEquals("Create your free account", text(ask, R.id.pw_reminder_title));
        assertEquals("Sign in to use your subscription on all your devices.", text(ask, R.id.pw_reminder_message));
        ask.requireView().findViewById(R.id.pw_reminder_close).performClick();
        // Waits until the closed fragment is detached, so the next comeBack doesn't find it still
        // attached.
        waitForStillClock(() -> !ask.isAdded());
        assertNull(main.get().getReminderScreenFragment());

        ReminderScreenFragment again = comeBack(main);
        assertNotNull(again);
        assertEquals("Don't forget to sign in", text(again, R.id.pw_reminder_title));
        again.requireView().findViewById(R.id.pw_reminder_sign_in).performClick();
        assertEquals(PaywallLoginActivity.class.getName(), shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
        waitForStillClock(() -> !again.isAdded());
        // After the sign-in prompt, a further return shows no reminder.
        assertNull(comeBack(main));
    }

    @Test
    public void readerWithoutSubscriptionIsNotAsked() throws Exception {
        assertNull(comeBack(openMainScreen(false)));
    }
}
