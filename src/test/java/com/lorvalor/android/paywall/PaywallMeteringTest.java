/*
 * Checks PaywallService's article meter as built from an inline JSON config, with "playstore" as
 * the config's second argument and null for the other init arguments. The first test traces a
 * limit of 2 with one section omitted, and the second turns the paywall off.
 */
package com.lorvalor.android.paywall;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lorvalor.android.paywall.newdata.model.ArticleStub;
import com.lorvalor.android.paywall.newdata.model.ServiceConfigStub;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The article meter a non-subscriber reads under, with the config's limit and omitted sections. */
@RunWith(RobolectricTestRunner.class)
public class PaywallMeteringTest {

    @Test
    public void meterStopsAtTheLimitButSparesRereadsAndOmittedSections() throws Exception {
        // Limit 2 traced: /a1 and /a2 fill the meter, rereading /a1 and reading /c1 in comics
        // count nothing, and /a3 is the third distinct article, so it reaches the limit.
        ServiceConfigStub config = ServiceConfigStub.fromJSONObject(
                new JSONObject("{\"on\":true,\"limit\":2,\"omitPwSectionsList\":[\"comics\"]}"), "playstore");
        PaywallService service = PaywallService.init(RuntimeEnvironment.getApplication(), null, null, config);

        assertFalse(service.isPremiumUser());
        assertFalse(service.isAtLimit("world", new ArticleStub("world", "/a1")));
        assertFalse(service.isAtLimit("world", new ArticleStub("world", "/a2")));
        assertFalse(service.isAtLimit("world", new ArticleStub("world", "/a1")));
        assertFalse(service.isAtLimit("comics", new ArticleStub("comics", "/c1")));
        // shouldShowPaywall is asked first, and isAtLimit agrees for the same article.
        assertTrue(service.shouldShowPaywall("world", new ArticleStub("world", "/a3")));
        assertTrue(service.isAtLimit("world", new ArticleStub("world", "/a3")));
    }

    @Test
    public void meterIsOffWhenTheConfigTurnsThePaywallOff() throws Exception {
        // With "on" false, the first article passes even with a limit of 0.
        ServiceConfigStub config = ServiceConfigStub.fromJSONObject(new JSONObject("{\"on\":false,\"limit\":0}"), "playstore");
        PaywallService service = PaywallService.init(RuntimeEnvironment.getApplication(), null, null, config);
        assertFalse(service.isAtLimit("world", new ArticleStub("world", "/a1")));
    }
}
