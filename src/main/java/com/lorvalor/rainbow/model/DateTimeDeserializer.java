/*
 * Tries the forms in order: a JSON number, numeric text as epoch milliseconds, each ISO pattern in
 * UTC, and finally the DateFormat built from the given styles. The first form that parses wins.
 * Only a failure of the final form throws.
 */
package com.lorvalor.rainbow.model;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** Reads a Date given as epoch milliseconds, as ISO 8601 text or in the given DateFormat styles. */
public class DateTimeDeserializer implements JsonDeserializer<Date> {
    /**
     * Longer patterns come first because SimpleDateFormat.parse may stop before the end of the
     * text, so the date-only pattern would also accept a full timestamp and drop its time.
     */
    private static final String[] ISO = {"yyyy-MM-dd'T'HH:mm:ss.SSSZ", "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd"};
    private final int dateStyle;
    private final int timeStyle;

    public DateTimeDeserializer(int dateStyle, int timeStyle) {
        this.dateStyle = dateStyle;
        this.timeStyle = timeStyle;
    }

    @Override
    public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        if (json == null || json.isJsonNull()) return null;
        JsonPrimitive p = json.getAsJsonPrimitive();
        if (p.isNumber()) return new Date(p.getAsLong());
        String s = p.getAsString().trim();
        // Blank text gives null instead of an error.
        if (s.isEmpty()) return null;
        try {
            // Numeric text such as "1000" is read as epoch milliseconds.
            return new Date(Long.parseLong(s));
        } catch (NumberFormatException ignored) {
        }
        for (String pattern : ISO) {
            SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
            // UTC applies to patterns with no offset or with the literal 'Z'; the unquoted Z
            // pattern takes the parsed offset instead.
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                // Strips the colon from a trailing offset, so "+02:00" becomes "+0200", the form
                // the Z pattern reads.
                return f.parse(s.replaceAll("([+-]\\d\\d):(\\d\\d)$", "$1$2"));
            } catch (ParseException ignored) {
            }
        }
        try {
            // The US locale keeps this fallback independent of the device's locale.
            return DateFormat.getDateTimeInstance(dateStyle, timeStyle, Locale.US).parse(s);
        } catch (ParseException e) {
            throw new JsonParseException("Unparseable date: " + s, e);
        }
    }
}
