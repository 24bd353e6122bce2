package com.lorvalor.rainbow.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.lorvalor.rainbow.R;
import com.lorvalor.rainbow.RainbowApplication;
import com.lorvalor.rainbow.cache.CacheManager;
import com.lorvalor.rainbow.fragments.comics.ComicsFragment;
import com.lorvalor.rainbow.model.ComicsContentStub;
import com.lorvalor.rainbow.model.HoroscopeContentStub;
import com.lorvalor.rainbow.model.SectionLayout;
import com.lorvalor.rainbow.util.PrefUtils;
import com.lorvalor.stubserver.ContentServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The comics and horoscope pages show what the sync brought from the content server. */
@RunWith(RobolectricTestRunner.class)
public class ComicsAndHoroscopesTest {
    private static ContentServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = ContentServer.start(0);
        System.setProperty("rainbow.content.url", server.baseUrl());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        System.clearProperty("rainbow.content.url");
    }

    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < deadline && !done.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    private static FragmentActivity show(Fragment f) {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static String text(RecyclerView list, int position, int id) {
        RecyclerView.ViewHolder h = list.findViewHolderForAdapterPosition(position);
        return h == null ? null : ((TextView) h.itemView.findViewById(id)).getText().toString();
    }

    @Test
    public void syncedComicsAndHoroscopePagesShowServerData() throws Exception {
        RainbowApplication app = RainbowApplication.getInstance();
        CacheManager cm = app.getCacheManager();
        app.mIsAppForeground = true;
        app.requestSingleSync(true, false);
        waitFor(() -> cm.getLayout("comics") != null && cm.getLayout("horoscopes") != null);

        SectionLayout comics = cm.getLayout("comics");
        assertNotNull(comics);
        ComicsContentStub strips = (ComicsContentStub) comics.getArticles().get(0);
        ComicsFragment comicsPage = ComicsFragment.createInstance(strips);
        show(comicsPage);
        comicsPage.turnFullModeOn();
        RecyclerView list = comicsPage.getView().findViewById(R.id.comics_recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        assertEquals(strips.getStrips().size(), list.getAdapter().getItemCount());
        assertTrue(list.getAdapter().getItemCount() >= 2);
        assertEquals(strips.getStrips().get(0).getTitle(), text(list, 0, R.id.comic_title));

        HoroscopeContentStub horoscopes = (HoroscopeContentStub) cm.getLayout("horoscopes").getArticles().get(0);
        PrefUtils.setActiveZodiac(4, app);
        HoroscopeFragment page = HoroscopeFragment.createInstance(horoscopes);
        show(page);
        page.turnFullModeOn();
        RecyclerView signs = page.getView().findViewById(R.id.horoscope_recycler);
        signs.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        signs.layout(0, 0, 480, 2000);
        waitFor(() -> {
            signs.layout(0, 0, 480, 2000);
            return String.valueOf(text(signs, 0, R.id.sign_text)).contains("Leo");
        });
        assertEquals("A calm day for Leo with good news by evening.", text(signs, 0, R.id.sign_text));
        signs.findViewHolderForAdapterPosition(3).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        signs.layout(0, 0, 480, 2000);
        String picked = text(signs, 0, R.id.sign_text);
        assertTrue(picked, picked.startsWith("A calm day for ") && !picked.contains("Leo"));
        assertEquals(PrefUtils.getActiveZodiac(app), ((com.lorvalor.rainbow.views.horoscope.HoroscopeAdapter) signs.getAdapter()).signList.get(0).order);
    }
}
