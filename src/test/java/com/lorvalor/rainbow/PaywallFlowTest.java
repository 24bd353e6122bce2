/*
 * Walks a non-premium reader through the paywall against the stub server with a meter of one
 * article. The remote config turns the paywall on. A running free trial holds it back, and an
 * expired trial opens the native paywall with the config's offers. Buying the basic product and
 * signing in are both refused, so the reader stays non-premium and signed out.
 */
package com.lorvalor.rainbow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.lorvalor.android.paywall.PaywallService;
import com.lorvalor.android.paywall.auth.PaywallLoginActivity;
import com.lorvalor.android.paywall.billing.NativePaywallListenerActivity;
import com.lorvalor.android.paywall.newdata.model.ArticleStub;
import com.lorvalor.rainbow.activities.NativePaywallActivity;
import com.lorvalor.rainbow.util.PrefUtils;
import com.lorvalor.stubserver.WithContentServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A reader past the config's meter, after the free trial, meets the native paywall; store and sign-in say no. */
@RunWith(RobolectricTestRunner.class)
public class PaywallFlowTest extends WithContentServer {
    @BeforeClass
    public static void configure() {
        // Set before the class's tests run, so the config they fetch carries a limit of 1.
        server.paywallLimit = 1;
    }

    private static <T extends Activity> T follow(Activity from, Class<T> expected) {
        // Asserts the next started activity's class, builds that activity from the same intent and
        // idles the main looper so its setup work finishes.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        T a = Robolectric.buildActivity(expected, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    @Test
    public void pastTheMeterThePaywallShowsTheConfigOffersAndTheStoreAnswersUnpaid() throws Exception {
        RainbowApplication app = RainbowApplication.getInstance();
        ConfigService.readConfig(app, ConfigService.getRemoteConfigUrl(app), null, true);
        // Reloads on each poll until the paywall reports itself on, once the fetched config has
        // taken effect.
        waitForStillClock(() -> {
            app.reloadConfig();
            return PaywallService.getInstance().isTurnedOn();
        });
        RainbowPaywallConnector connector = app.getPaywallConnector();
        Activity reader = Robolectric.buildActivity(Activity.class).setup().get();
        PaywallService paywall = PaywallService.getInstance();
        // Limit 1 traced: article 1 is the first read and passes, while article 2 would be the
        // second, so it is at the limit.
        assertFalse(paywall.isAtLimit("world", new ArticleStub("world", server.articleUrl("1"))));
        assertTrue(paywall.isAtLimit("world", new ArticleStub("world", server.articleUrl("2"))));
        // A trial ending a day from now (86400000 ms) holds the paywall back, and one that ended a
        // minute ago (60000 ms) lets it show.
        PrefUtils.setPrefFreeTrialExpiry(app, System.currentTimeMillis() + 86400000L);
        assertFalse(connector.showPaywall(reader));
        PrefUtils.setPrefFreeTrialExpiry(app, System.currentTimeMillis() - 60000);
        assertTrue(connector.showPaywall(reader));

        NativePaywallActivity wall = follow(reader, NativePaywallActivity.class);
        assertEquals("Keep reading", ((TextView) wall.findViewById(R.id.native_paywall_heading)).getText().toString());
        assertEquals("Basic", ((TextView) wall.findViewById(R.id.product_name_basic)).getText().toString());
        assertEquals("Get Premium", ((TextView) wall.findViewById(R.id.purchase_button_premium)).getText().toString());

        wall.findViewById(R.id.purchase_button_basic).performClick();
        // peek leaves the intent queued, so follow takes the same one next.
        Intent buy = shadowOf(wall).peekNextStartedActivity();
        assertEquals("basic_4w", buy.getStringExtra("sku"));
        NativePaywallListenerActivity store = follow(wall, NativePaywallListenerActivity.class);
        // The store screen finishes at once with RESULT_CANCELED, and the reader stays
        // non-premium.
        assertTrue(store.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(store).getResultCode());
        assertFalse(paywall.isPremiumUser());

        wall.findViewById(R.id.native_paywall_sign_in).performClick();
        PaywallLoginActivity login = follow(wall, PaywallLoginActivity.class);
        ((EditText) login.findViewById(com.lorvalor.android.paywall.R.id.pw_login_email)).setText("reader@example.org");
        ((EditText) login.findViewById(com.lorvalor.android.paywall.R.id.pw_login_password)).setText("secret");
        login.findViewById(com.lorvalor.android.paywall.R.id.pw_login_submit).performClick();
        // A failed sign-in keeps the login screen open, returns RESULT_CANCELED and shows the
        // failure string in the error view.
        assertFalse(login.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(login).getResultCode());
        assertFalse(paywall.isWpUserLoggedIn());
        assertEquals(login.getString(com.lorvalor.android.paywall.R.string.pw_sign_in_failed),
                ((TextView) login.findViewById(com.lorvalor.android.paywall.R.id.pw_login_error)).getText().toString());
    }
}
