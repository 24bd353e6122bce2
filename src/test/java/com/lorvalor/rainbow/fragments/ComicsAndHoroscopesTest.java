/*
 * Runs the phone main screen against the content server and checks the comics and horoscope pages
 * of its pager. The user guide and onboarding are marked shown and an active zodiac is stored
 * before the activity starts. The test then waits until sync has cached both layouts, opens each
 * page through the left menu and lays out its RecyclerView by hand at 480 by 2000 px so view
 * holders exist. Horoscope cards are read at adapter position 0, which follows the stored active
 * sign.
 */
package com.lorvalor.rainbow.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.lorvalor.rainbow.R;
import com.lorvalor.rainbow.RainbowApplication;
import com.lorvalor.rainbow.activities.PhoneMainActivity;
import com.lorvalor.rainbow.cache.CacheManager;
import com.lorvalor.rainbow.fragments.comics.ComicsFragment;
import com.lorvalor.rainbow.model.ComicsContentStub;
import com.lorvalor.rainbow.model.HoroscopeContentStub;
import com.lorvalor.rainbow.util.PrefUtils;
import com.lorvalor.rainbow.views.LeftMenuNewGenPhone;
import com.lorvalor.stubserver.WithContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The comics and horoscope pages of the main pager, opened from the left menu, show what the sync brought from the content server. */
@RunWith(RobolectricTestRunner.class)
public class ComicsAndHoroscopesTest extends WithContentServer {
    /**
     * Null when no holder is bound at the position yet, so waits can retry until layout has made
     * one.
     */
    private static String text(RecyclerView list, int position, int id) {
        RecyclerView.ViewHolder h = list.findViewHolderForAdapterPosition(position);
        return h == null ? null : ((TextView) h.itemView.findViewById(id)).getText().toString();
    }

    /** Taps the left menu's row for a section and returns the page the main pager then shows for it. */
    private static <T extends Fragment> T openFromMenu(PhoneMainActivity main, String sectionId, Class<T> page) throws InterruptedException {
        LeftMenuNewGenPhone menu = main.findViewById(R.id.leftMenuPhone);
        int row = -1;
        // The row is the index of the section named sectionId, the last one if several match, and
        // -1 if none does.
        for (int i = 0; i < menu.sections.size(); i++) if (sectionId.equals(menu.sections.get(i).getName())) row = i;
        // A null view is passed, and the row serves as both position and id.
        menu.sectionListView.performItemClick(null, row, row);
        // A one-element array of the page type lets the lambda store the fragment it finds.
        T[] found = (T[]) java.lang.reflect.Array.newInstance(page, 1);
        waitFor(() -> {
            // Only an instance whose view exists counts, so the returned page can be searched at
            // once.
            for (Fragment f : main.getSupportFragmentManager().getFragments()) if (page.isInstance(f) && f.getView() != null) found[0] = page.cast(f);
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void comicsAndHoroscopePagesInTheMainPagerShowServerData() throws Exception {
        RainbowApplication app = RainbowApplication.getInstance();
        PrefUtils.setPrefUserGuideShown(app, true);
        new com.lorvalor.rainbow.onboarding.OnboardingService(app).setShownFlag(true);
        // The active zodiac is set to 4 before the activity starts; the assertions below expect
        // Leo's reading first.
        PrefUtils.setActiveZodiac(4, app);
        PhoneMainActivity main = Robolectric.buildActivity(PhoneMainActivity.class).setup().get();
        CacheManager cm = app.getCacheManager();
        waitFor(() -> cm.getLayout("comics") != null && cm.getLayout("horoscopes") != null);
        RecyclerView phlick = main.findViewById(R.id.phlickView);
        waitFor(() -> phlick.getAdapter() != null && phlick.getAdapter().getItemCount() > 2);

        ComicsContentStub strips = (ComicsContentStub) cm.getLayout("comics").getArticles().get(0);
        ComicsFragment comicsPage = openFromMenu(main, "comics", ComicsFragment.class);
        comicsPage.turnFullModeOn();
        RecyclerView list = comicsPage.getView().findViewById(R.id.comics_recycler);
        // Measuring and laying out by hand makes the RecyclerView bind holders, which
        // findViewHolderForAdapterPosition needs.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        // One card per strip of the first cached comics stub, and at least two.
        assertEquals(strips.getStrips().size(), list.getAdapter().getItemCount());
        assertTrue(list.getAdapter().getItemCount() >= 2);
        assertEquals(strips.getStrips().get(0).getTitle(), text(list, 0, R.id.comic_title));

        HoroscopeFragment page = openFromMenu(main, "horoscopes", HoroscopeFragment.class);
        page.turnFullModeOn();
        RecyclerView signs = page.getView().findViewById(R.id.horoscope_recycler);
        signs.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        signs.layout(0, 0, 480, 2000);
        waitFor(() -> {
            // Laid out again on each check, since the readings may bind after the first layout.
            signs.layout(0, 0, 480, 2000);
            return String.valueOf(text(signs, 0, R.id.sign_text)).contains("Leo");
        });
        assertEquals("A calm day for Leo with good news by evening.", text(signs, 0, R.id.sign_text));
        assertEquals("Leo", text(signs, 0, R.id.sign_title));
        // Tapping the fourth card makes another sign active: the first card then reads for that
        // sign, and the adapter's first sign has the stored active zodiac as its order.
        signs.findViewHolderForAdapterPosition(3).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        signs.layout(0, 0, 480, 2000);
        String picked = text(signs, 0, R.id.sign_text);
        assertTrue(picked, picked.startsWith("A calm day for ") && !picked.contains("Leo"));
        assertEquals(PrefUtils.getActiveZodiac(app), ((com.lorvalor.rainbow.views.horoscope.HoroscopeAdapter) signs.getAdapter()).signList.get(0).order);
    }
}
