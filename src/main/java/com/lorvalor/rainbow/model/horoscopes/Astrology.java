/*
 * Reads an Astrology XML element with a pull parser into a list of Record objects, keeping its
 * FileName and CreationDate attributes. readAstrology expects the parser on the Astrology start
 * tag. It collects each Record child through Record.readRecord and passes every other child to
 * Record.skip. It returns null when no record survives. The creation date is stored as text and
 * parsed on first request with the MM/dd/yyyy format it shares with Record.
 */
package com.lorvalor.rainbow.model.horoscopes;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Astrology {

    /**
     * The same formatter instance that Record uses, so creation dates and record dates follow one
     * pattern.
     */
    private static final SimpleDateFormat DFormat = Record.DFormat;

    private static final String START_TAG = "Astrology";

    private static final String ATTRIBUTE_FILENAME = "FileName";
    private static final String ATTRIBUTE_CREATION_DATE = "CreationDate";
    private static final String RECORD_START_TAG = "Record";

    private Date creationDate;
    private String creationDateStr;

    private String fileName;
    private List<Record> records;

    public Astrology(final String creationDateStr, final String fileName, final List<Record> records) {
        this.creationDateStr = creationDateStr;
        this.fileName = fileName;
        this.records = records;
    }

    public synchronized Date getCreationDate() {
        // Parsed once and cached. A string that does not fit the pattern leaves creationDate null,
        // so every later call parses again and still returns null.
        if (creationDate == null && creationDateStr != null) {
            try {
                creationDate = DFormat.parse(creationDateStr);
            } catch (ParseException e) {
            }
        }
        return creationDate;
    }

    public synchronized String getFileName() {
        return fileName;
    }

    public synchronized List<Record> getRecords() {
        // A null list, which the public constructor allows, is reported as an empty immutable
        // list.
        if (records == null) {
            return Collections.emptyList();
        }
        return records;
    }

    public static Astrology readAstrology(XmlPullParser parser) throws XmlPullParserException, IOException {
        List<Record> records = new LinkedList<>();
        Astrology astrology = null;
        parser.require(XmlPullParser.START_TAG, null, START_TAG);
        String fileName = null;
        String creationDateStr = null;

        // Only the FileName and CreationDate attributes are read. Either one stays null when
        // absent.
        for (int idx = 0; idx < parser.getAttributeCount(); idx++) {
            if (ATTRIBUTE_FILENAME.equals(parser.getAttributeName(idx))) {
                fileName = parser.getAttributeValue(idx);
            }
            if (ATTRIBUTE_CREATION_DATE.equals(parser.getAttributeName(idx))) {
                creationDateStr = parser.getAttributeValue(idx);
            }
        }
        // Stops at the Astrology end tag. readRecord and skip each leave the parser on their
        // child's own end tag, so no inner END_TAG reaches this check. Text between children is
        // ignored.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if (RECORD_START_TAG.equals(name)) {
                    Record rec = Record.readRecord(parser);
                    if (rec != null) {
                        records.add(rec);
                    }
                } else {
                    Record.skip(parser);
                }
            }
        }
        // A document without any usable record yields null rather than an empty Astrology.
        if (!records.isEmpty()) {
            astrology = new Astrology(creationDateStr, fileName, records);
        }
        return astrology;
    }
}
