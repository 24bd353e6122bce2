/*
 * Turns an XML stream into an Astrology object with Android's pull parser. Malformed XML or a read
 * failure gives null, and a non-null stream is closed afterwards either way.
 */
package com.lorvalor.rainbow.model.horoscopes

import android.util.Xml
import java.io.IOException
import java.io.InputStream
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

class HoroscopeXMLParser {

    @Throws(IOException::class)
    fun parse(stream: InputStream?): Astrology? {
        var astrology: Astrology? = null
        try {
            val parser = Xml.newPullParser()
            parser.setInput(stream, null)
            // Moves to the first start tag, so readAstrology begins on the root element.
            parser.nextTag()
            astrology = Astrology.readAstrology(parser)
        } catch (e: XmlPullParserException) {
            return null
        } catch (e: IOException) {
            return null
        } finally {
            stream?.close()
        }
        return astrology
    }
}
