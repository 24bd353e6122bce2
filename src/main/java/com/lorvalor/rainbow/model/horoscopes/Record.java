/*
 * Holds one entry of an astrology feed: a Number attribute, an ID, a date string in MM/dd/yyyy and
 * one text per zodiac sign. readRecord builds it from a Record XML element. It reads each known
 * child's text with readText and passes unknown children to skip, which Astrology also uses. The
 * date is parsed lazily on the first getDate call, and records order by that parsed date.
 */
package com.lorvalor.rainbow.model.horoscopes;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 *  Date - Date in MM/DD/YYYY format
 */
public class Record implements Comparable<Record> {
    private static final String START_TAG = "Record";

    private static final String ATTRIBUTE_NUMBER = "Number";

    private static final String TAG_ID = "ID";

    private static final String TAG_DATE = "Date";

    /**
     * Package-visible so Astrology parses its creation date with the same pattern. The fixed
     * Locale.US keeps the pattern from following the device's default locale.
     */
    static final SimpleDateFormat DFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.US);

    private static final String TAG_ARIES = "Aries";
    private static final String TAG_TAURUS = "Taurus";
    private static final String TAG_GEMINI = "Gemini";
    private static final String TAG_CANCER = "Cancer";
    private static final String TAG_LEO = "Leo";
    private static final String TAG_VIRGO = "Virgo";
    private static final String TAG_LIBRA = "Libra";
    private static final String TAG_SCORPIO = "Scorpio";
    private static final String TAG_SAGITTARIUS = "Sagittarius";
    private static final String TAG_CAPRICORN = "Capricorn";
    private static final String TAG_AQUARIUS = "Aquarius";
    private static final String TAG_PISCES = "Pisces";

    /**
     * From the Number attribute; 0 when it is missing or not an integer.
     */
    private int number;

    /**
     * From the ID child; 0 when it is missing or not an integer.
     */
    private int id;

    /**
     * Raw text of the Date child. date caches its parsed form.
     */
    private String dateStr;
    private Date date;

    private String aries;
    private String taurus;
    private String gemini;
    private String cancer;
    private String leo;
    private String virgo;
    private String libra;
    private String scorpio;
    private String sagittarius;
    private String capricorn;
    private String aquarius;
    private String pisces;

    /**
     * Leaves every field at its default, so getDate returns null and compareTo on this record
     * throws.
     */
    public Record() {
    }

    public Record(final int number,
                  final int id,
                  final String date,
                  final String aries,
                  final String taurus,
                  final String gemini,
                  final String cancer,
                  final String leo,
                  final String virgo,
                  final String libra,
                  final String scorpio,
                  final String sagittarius,
                  final String capricorn,
                  final String aquarius,
                  final String pisces) {
        this.number = number;
        this.id = id;
        this.dateStr = date;
        this.aries = aries;
        this.taurus = taurus;
        this.gemini = gemini;
        this.cancer = cancer;
        this.leo = leo;
        this.virgo = virgo;
        this.libra = libra;
        this.scorpio = scorpio;
        this.sagittarius = sagittarius;
        this.capricorn = capricorn;
        this.aquarius = aquarius;
        this.pisces = pisces;
    }

    /**
     * Sets only the parsed date. dateStr stays null, so getDate returns this value directly and
     * compareTo works against parsed records.
     */
    public Record(Date date) {
        this.date = date;
    }

    public int getNumber() {
        return number;
    }

    public int getId() {
        return id;
    }

    public Date getDate() {
        // Parsed once and cached. Parsing is lenient by default, so an out-of-range day rolls into
        // the next month. Text that does not fit the pattern, including an empty Date element,
        // leaves date null and is parsed again on each call.
        if (date == null && dateStr != null) {
            try {
                date = DFormat.parse(dateStr);
            } catch (ParseException e) {
            }
        }
        return date;
    }

    public String getAries() {
        return aries;
    }

    public String getTaurus() {
        return taurus;
    }

    public String getGemini() {
        return gemini;
    }

    public String getCancer() {
        return cancer;
    }

    public String getLeo() {
        return leo;
    }

    public String getVirgo() {
        return virgo;
    }

    public String getLibra() {
        return libra;
    }

    public String getScorpio() {
        return scorpio;
    }

    public String getSagittarius() {
        return sagittarius;
    }

    public String getCapricorn() {
        return capricorn;
    }

    public String getAquarius() {
        return aquarius;
    }

    public String getPisces() {
        return pisces;
    }

    @Override
    public int compareTo(Record another) {
        // Orders by parsed date. If either record's date is null, this throws
        // NullPointerException, whether that record is the receiver or the argument.
        return getDate().compareTo(another.getDate());
    }

    public static Record readRecord(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Throws XmlPullParserException unless the parser sits on a Record start tag.
        parser.require(XmlPullParser.START_TAG, null, START_TAG);
        int number = 0;
        // Only the Number attribute counts. A value that is not an integer, such as "3a", gives 0.
        for (int idx = 0; idx < parser.getAttributeCount(); idx++) {
            if (ATTRIBUTE_NUMBER.equals(parser.getAttributeName(idx))) {
                String numStr = parser.getAttributeValue(idx);
                try {
                    number = Integer.parseInt(numStr);
                } catch (NumberFormatException e) {
                    number = 0;
                }
            }
        }
        int id = 0;
        String dateStr = null;
        String aries = null;
        String taurus = null;
        String gemini = null;
        String cancer = null;
        String leo = null;
        String virgo = null;
        String libra = null;
        String scorpio = null;
        String sagittarius = null;
        String capricorn = null;
        String aquarius = null;
        String pisces = null;
        // Ends on the Record end tag, since readText and skip each leave the parser on the child's
        // own end tag.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                String name = parser.getName();
                // A repeated child, for example two Aries elements, keeps the text of the last
                // one.
                switch (name) {
                    case TAG_ID:
                        String idStr = readText(parser);
                        try {
                            // parseInt does not trim, so " 5" or an empty ID element fails and
                            // gives 0.
                            id = Integer.parseInt(idStr);
                        } catch (NumberFormatException e) {
                            id = 0;
                        }
                        break;
                    case TAG_DATE:
                        dateStr = readText(parser);
                        break;
                    case TAG_ARIES:
                        aries = readText(parser);
                        break;
                    case TAG_TAURUS:
                        taurus  = readText(parser);
                        break;
                    case TAG_GEMINI:
                        gemini = readText(parser);
                        break;
                    case TAG_CANCER:
                        cancer = readText(parser);
                        break;
                    case TAG_LEO:
                        leo = readText(parser);
                        break;
                    case TAG_VIRGO:
                        virgo = readText(parser);
                        break;
                    case TAG_LIBRA:
                        libra = readText(parser);
                        break;
                    case TAG_SCORPIO:
                        scorpio = readText(parser);
                        break;
                    case TAG_SAGITTARIUS:
                        sagittarius = readText(parser);
                        break;
                    case TAG_CAPRICORN:
                        capricorn = readText(parser);
                        break;
                    case TAG_AQUARIUS:
                        aquarius = readText(parser);
                        break;
                    case TAG_PISCES:
                        pisces = readText(parser);
                        break;
                    default:
                        skip(parser);
                        break;
                }
            }
        }
        // A record without a Date child is dropped, and Astrology skips the null. An empty Date
        // element gives "" rather than null, so that record is kept, but its getDate later returns
        // null. Missing sign texts simply stay null.
        if (dateStr == null) {
            return null;
        }
        return new Record(number, id, dateStr, aries, taurus, gemini, cancer, leo, virgo, libra, scorpio, sagittarius, capricorn, aquarius, pisces);
    }

    // Reads the text content of the current tag, or an empty string if it has none.
    private static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = "";
        // For an empty element, next already returns its end tag and "" is returned. After text,
        // nextTag moves on to the end tag, so the caller's loop resumes correctly.
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }

    // Skips the current element and all of its children, leaving the parser on its end tag.
    static void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        // The current start tag counts as depth 1. For <a><b/></a>, b's start raises depth to 2,
        // its end drops it to 1, and a's end brings it to 0, leaving the parser on a's end tag.
        int depth = 1;
        while (depth != 0) {
            // Text and other events leave the depth unchanged.
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }
}
