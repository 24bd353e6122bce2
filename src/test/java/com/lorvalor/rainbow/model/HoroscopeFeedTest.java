package com.lorvalor.rainbow.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lorvalor.rainbow.model.horoscopes.Astrology;
import com.lorvalor.rainbow.model.horoscopes.HoroscopeXMLParser;
import com.lorvalor.rainbow.model.horoscopes.Record;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The horoscope feed, as the horoscope page reads it. */
@RunWith(RobolectricTestRunner.class)
public class HoroscopeFeedTest {

    private static Astrology parse(String xml) throws Exception {
        return new HoroscopeXMLParser().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void feedGivesEachDaysReadingPerSign() throws Exception {
        Astrology astrology = parse("<?xml version=\"1.0\"?><Astrology FileName=\"h.xml\" CreationDate=\"12/16/2026\">"
                + "<Record Number=\"1\"><ID>7</ID><Date>12/17/2026</Date><Aries>Bold day.</Aries><Pisces>Calm seas.</Pisces></Record>"
                + "<Record Number=\"2\"><ID>8</ID><Date>12/18/2026</Date><Leo>Shine.</Leo></Record></Astrology>");
        assertEquals("h.xml", astrology.getFileName());
        assertEquals(2, astrology.getRecords().size());
        Record first = astrology.getRecords().get(0);
        assertEquals(7, first.getId());
        assertEquals("Bold day.", first.getAries());
        assertEquals("Calm seas.", first.getPisces());
        assertEquals("Shine.", astrology.getRecords().get(1).getLeo());
    }

    @Test
    public void brokenOrEmptyFeedGivesNothing() throws Exception {
        assertNull(parse("<Astrology><Record><Aries>cut"));
        assertNull(parse("<Astrology FileName=\"h.xml\"></Astrology>"));
    }
}
