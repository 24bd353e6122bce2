/*
 * Checks the horoscope feed through the app's sync against the content server and through
 * HoroscopeXMLParser on inline XML. Requests are counted by /horoscope.xml paths in
 * server.requests, and 304 answers by server.notModified.
 */
package com.lorvalor.rainbow.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lorvalor.rainbow.model.horoscopes.Astrology;
import com.lorvalor.rainbow.model.horoscopes.HoroscopeXMLParser;
import com.lorvalor.rainbow.model.horoscopes.Record;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import com.android.volley.Cache;
import com.lorvalor.rainbow.RainbowApplication;
import com.lorvalor.rainbow.cache.CacheManager;
import com.lorvalor.stubserver.WithContentServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The horoscope feed, as the horoscope page reads it. */
@RunWith(RobolectricTestRunner.class)
public class HoroscopeFeedTest extends WithContentServer {
    private static long horoscopeRequests() {
        return server.requests.stream().filter(p -> p.startsWith("/horoscope.xml")).count();
    }

    /** The next sync asks with If-Modified-Since; the server's 304 leaves the cached feed as it was. */
    @Test
    public void unchangedFeedIsKeptAsCached() throws Exception {
        RainbowApplication app = RainbowApplication.getInstance();
        CacheManager cm = app.getCacheManager();
        String url = app.getConfig().getHoroscopeUrl();
        app.mIsAppForeground = true;
        app.requestSingleSync(true, false);
        // The first sync must put the feed into the cache manager before its entry is kept for
        // comparison.
        waitForStillClock(() -> cm.get(url, false) != null);
        Cache.Entry cached = cm.get(url);
        app.requestSingleSync(true, false);
        waitForStillClock(() -> horoscopeRequests() >= 2);
        // A real second of sleep gives a stray third request time to arrive, so the count of
        // exactly two means something.
        Thread.sleep(1000);
        assertEquals(2, horoscopeRequests());
        // Only one horoscope path was answered 304, the feed itself on the second sync.
        assertEquals(java.util.Collections.singletonList("/horoscope.xml"), server.notModified.stream().filter(p -> p.startsWith("/horoscope")).collect(java.util.stream.Collectors.toList()));
        Cache.Entry after = cm.get(url);
        // The cached body, read as UTF-8 text, is the same before and after.
        assertEquals(new String(cached.data, StandardCharsets.UTF_8), new String(after.data, StandardCharsets.UTF_8));
    }

    private static Astrology parse(String xml) throws Exception {
        return new HoroscopeXMLParser().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void feedGivesEachDaysReadingPerSign() throws Exception {
        // Unknown elements, Extra inside a record and Note between records, are skipped; each
        // Record gives its ID, Date and only the signs it names.
        Astrology astrology = parse("<?xml version=\"1.0\"?><Astrology FileName=\"h.xml\" CreationDate=\"12/16/2026\">"
                + "<Record Number=\"1\"><ID>7</ID><Extra>x</Extra><Date>12/17/2026</Date><Aries>Bold day.</Aries><Pisces>Calm seas.</Pisces></Record>"
                + "<Note>n</Note><Record Number=\"2\"><ID>8</ID><Date>12/18/2026</Date><Leo>Shine.</Leo></Record></Astrology>");
        assertEquals("h.xml", astrology.getFileName());
        assertEquals(2, astrology.getRecords().size());
        Record first = astrology.getRecords().get(0);
        assertEquals(7, first.getId());
        // GregorianCalendar counts months from zero, so 11 is the feed's month 12, at local
        // midnight.
        assertEquals(new java.util.GregorianCalendar(2026, 11, 17).getTime(), first.getDate());
        assertEquals("Bold day.", first.getAries());
        assertEquals("Calm seas.", first.getPisces());
        assertEquals("Shine.", astrology.getRecords().get(1).getLeo());
    }

    @Test
    public void brokenOrEmptyFeedGivesNothing() throws Exception {
        // A cut-off document and one with no Record both parse to null.
        assertNull(parse("<Astrology><Record><Aries>cut"));
        assertNull(parse("<Astrology FileName=\"h.xml\"></Astrology>"));
    }
}
