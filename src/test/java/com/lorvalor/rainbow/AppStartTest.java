/*
 * Robolectric tests that start the app's screens against the stub content server and check what a
 * user would see. They cover the phone path from splash to the news list and pull-to-refresh, the
 * fallback page for an unhealthy backend, the rating prompt on a counted start, and the tablet
 * pager with its section strip and rotation. Each next screen is built by hand from the intent the
 * previous one recorded, and conditions are polled through the base class. The helpers gather
 * visible, non-empty texts and print them to the test log.
 */
package com.lorvalor.rainbow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorvalor.rainbow.activities.MainActivity;
import com.lorvalor.rainbow.activities.PhoneMainActivity;
import com.lorvalor.rainbow.activities.SplashScreenActivity;
import com.lorvalor.rainbow.adapters.RecyclerViewFragmentAdapter;
import com.lorvalor.rainbow.model.NativeContentStub;
import com.lorvalor.rainbow.model.SectionLayout;
import com.lorvalor.rainbow.views.ArticlesPagerAdapter;
import com.lorvalor.stubserver.WithContentServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The app as a user starts it: launcher splash, the welcome letter, then the main screen with the synced news. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest extends WithContentServer {
    /**
     * Depth-first walk that stops at any view that is not VISIBLE, so texts under a hidden or gone
     * parent are left out; texts are added in tree order.
     */
    static void texts(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
    }

    /** The texts laid out on the activity's screen a second after the data arrived, printed under the label. */
    static List<String> onScreen(android.app.Activity a, String label) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        List<String> shown = new ArrayList<>();
        texts(a.getWindow().getDecorView(), shown);
        System.out.println(label + ": " + shown);
        return shown;
    }

    @Test
    public void launcherShowsWelcomeThenMainScreenWithNews() throws Exception {
        ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class).setup();
        List<String> shown = new ArrayList<>();
        texts(splash.get().getWindow().getDecorView(), shown);
        System.out.println("SPLASH: " + shown);
        // The welcome letter's thanks button moves a first-time user on, and it must start the
        // phone main screen.
        splash.get().findViewById(R.id.thanks_button).performClick();
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(PhoneMainActivity.class.getName(), next.getComponent().getClassName());

        // Built from the recorded intent, so the extras the splash set reach the main screen.
        ActivityController<PhoneMainActivity> main = Robolectric.buildActivity(PhoneMainActivity.class, next).setup();
        RecyclerView phlick = main.get().findViewById(R.id.phlickView);
        // Waits until the adapter exists and holds items; the headlines below come from the
        // adapter's items, not from views.
        waitFor(() -> phlick.getAdapter() != null && phlick.getAdapter().getItemCount() > 0);
        List<String> headlines = new ArrayList<>();
        for (NativeContentStub stub : ((RecyclerViewFragmentAdapter) phlick.getAdapter()).getItems()) headlines.add(stub.getTitle());
        System.out.println("MAIN: " + headlines);
        assertTrue(headlines.toString(), headlines.contains("City opens new river park"));
        // Also checks that the headline is actually laid out and visible, not only held by the
        // adapter.
        List<String> onScreen = onScreen(main.get(), "SCREEN");
        assertTrue(onScreen.toString(), onScreen.contains("City opens new river park"));

        // Counts the /sections requests so far; the refresh must add at least one more.
        long synced = server.requests.stream().filter("/sections"::equals).count();
        androidx.swiperefreshlayout.widget.SwipeRefreshLayout pull = main.get().findViewById(R.id.swipe_container);
        ((androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener) org.robolectric.util.ReflectionHelpers.getField(pull, "mListener")).onRefresh();
        assertTrue(waitFor(() -> server.requests.stream().filter("/sections"::equals).count() > synced));
    }

    @Test
    public void anUnhealthyBackendMakesTheMainScreenOpenTheFallbackPage() throws Exception {
        RainbowApplication app = RainbowApplication.getInstance();
        // The stub server's health answer turns unhealthy here and is restored in finally, so
        // later tests see a healthy backend.
        server.healthy = false;
        try {
            // The bundled config already names the health URL, but only the served one names the fallback page.
            assertTrue(waitFor(() -> app.getConfig().getBackendHealthConfig() != null && app.getConfig().getBackendHealthConfig().fallbackURL != null));
            // Started without an intent; the activity is expected to check health, finish itself
            // and open the web view screen.
            PhoneMainActivity main = Robolectric.buildActivity(PhoneMainActivity.class).setup().get();
            assertTrue(waitFor(main::isFinishing));
            assertTrue(server.requests.contains("/health"));
            Intent fallback = shadowOf(main).getNextStartedActivity();
            assertEquals(com.lorvalor.rainbow.activities.SimpleWebViewActivity.class.getName(), fallback.getComponent().getClassName());
            // The fallback URL comes from the served config and points at the stub server's
            // /pages/fallback.
            assertEquals(server.baseUrl() + "/pages/fallback", fallback.getStringExtra(com.lorvalor.rainbow.activities.SimpleWebViewActivity.URL_PARAM));
            // The sync that the main screen started ends here, not in the next test's app.
            waitFor(() -> app.getCacheManager().getLayout("world") != null && org.robolectric.util.ReflectionHelpers.getField(app.getSyncerManager(), "syncerFactoryHelper") == null);
        } finally {
            server.healthy = true;
        }
    }

    @Test
    public void everyTenthFreshStartOffersRatingAndRateItOpensTheStore() throws Exception {
        RainbowApplication app = RainbowApplication.getInstance();
        // Marks the user guide and onboarding as shown so neither covers the main screen, and sets
        // the rate count to 9 so that this start is the tenth.
        com.lorvalor.rainbow.util.PrefUtils.setPrefUserGuideShown(app, true);
        new com.lorvalor.rainbow.onboarding.OnboardingService(app).setShownFlag(true);
        com.lorvalor.rainbow.util.PrefUtils.setPrefRateAppCount(app, 9);
        PhoneMainActivity main = Robolectric.buildActivity(PhoneMainActivity.class).setup().get();
        RecyclerView phlick = main.findViewById(R.id.phlickView);
        waitFor(() -> phlick.getAdapter() != null && phlick.getAdapter().getItemCount() > 0);
        // Advances the main looper four seconds before looking for the prompt by its fragment tag.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(4));
        androidx.fragment.app.DialogFragment rate = (androidx.fragment.app.DialogFragment) main.getSupportFragmentManager().findFragmentByTag("rate-app-fragment");
        assertNotNull(rate);
        rate.getDialog().findViewById(R.id.rate_it_phone_button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        Intent store = shadowOf(main).getNextStartedActivity();
        // The store is opened with an ACTION_VIEW intent whose data contains the app's package
        // name.
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString(), store.getDataString().contains(app.getPackageName()));
        // After "Rate it" the count holds -1 rather than restarting from 0.
        assertEquals(-1, com.lorvalor.rainbow.util.PrefUtils.getPrefRateAppCount(app));
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void tabletLauncherShowsPagerWithNewsAndSectionStripMovesToSection() throws Exception {
        // A tablet gets the intro video; with no decoder here the splash's own video-error path moves on.
        ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class).setup();
        // No click is needed here, and the tablet start leads to MainActivity rather than the
        // phone screen.
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        ArticlesPagerAdapter pager = (ArticlesPagerAdapter) main.get().getPager().getAdapter();
        RecyclerView strip = main.get().findViewById(R.id.sections_list);
        // Needs pages in the pager and at least two sections in the strip, because the second
        // section is clicked below.
        waitFor(() -> pager.getCount() > 0 && strip.getAdapter().getItemCount() > 1);
        List<String> headlines = new ArrayList<>();
        for (NativeContentStub stub : pager.articles) headlines.add(stub.getTitle());
        System.out.println("TABLET: " + headlines);
        assertTrue(headlines.toString(), headlines.contains("City opens new river park"));
        List<String> onScreen = onScreen(main.get(), "TABLET SCREEN");
        // The pager's first headline must actually be visible.
        assertTrue(onScreen.toString(), onScreen.contains(headlines.get(0)));

        // The strip's second entry: its name must be visible, and clicking it must move the pager
        // to a page of that section.
        SectionLayout second = ((com.lorvalor.rainbow.adapters.SectionsListAdapter) strip.getAdapter()).getItem(1);
        assertTrue(onScreen.toString(), onScreen.contains(second.getName()));
        strip.findViewHolderForAdapterPosition(1).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        int page = main.get().getPager().getCurrentItem();
        // The move must land past the first page.
        assertTrue(page > 0);
        assertEquals(second.getId(), pager.getContentStub(page).getSectionId());

        // After a rotation each page in the pager is one the new adapter holds, none stacked beside it.
        main.recreate();
        // recreate() replaces the activity and its adapter, so the new adapter is fetched again.
        ArticlesPagerAdapter restored = (ArticlesPagerAdapter) main.get().getPager().getAdapter();
        waitFor(() -> restored.getCount() > 0);
        shadowOf(Looper.getMainLooper()).idle();
        for (androidx.fragment.app.Fragment f : main.get().getSupportFragmentManager().getFragments()) {
            // Only fragments in the pager's container are checked, each by identity against every
            // position of the new adapter; a fragment left over from before the rotation matches
            // none.
            if (f.getId() == R.id.pager) assertTrue(f.toString(), java.util.stream.IntStream.range(0, restored.getCount()).anyMatch(i -> restored.getFragment(i) == f));
        }
    }
}
