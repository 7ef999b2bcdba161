/*
 * Reads an XMLTV document in one pass of pull-parser events, holding the current programme's
 * channel, times, title and description in local variables. A programme start tag resets them.
 * Title and desc tags inside it keep only their first text. The closing tag emits an entry when it
 * is complete. time turns XMLTV timestamps into epoch milliseconds.
 */
package tv.own.owntv.core.parser

import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Locale
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

/** One programme of an XMLTV guide, for the guide channel [channel]. */
data class XmltvProgramme(val channel: String, val entry: XtEpgEntry)

/** Reads the programmes of an XMLTV guide. */
object XmltvParser {
    fun parse(input: InputStream): List<XmltvProgramme> {
        val parser = XmlPullParserFactory.newInstance().newPullParser()
        parser.setInput(input, null)
        val out = mutableListOf<XmltvProgramme>()
        // A non-null channel marks being inside a programme, so title and desc tags outside one
        // are ignored.
        var channel: String? = null
        var start = 0L
        var stop = 0L
        var title: String? = null
        var description: String? = null
        var event = parser.eventType
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG) {
                when (parser.name) {
                    "programme" -> {
                        channel = parser.getAttributeValue(null, "channel")
                        start = time(parser.getAttributeValue(null, "start"))
                        stop = time(parser.getAttributeValue(null, "stop"))
                        title = null
                        description = null
                    }
                    "title" -> if (channel != null && title == null) title = parser.nextText()
                    "desc" -> if (channel != null && description == null) description = parser.nextText()
                }
            } else if (event == XmlPullParser.END_TAG && parser.name == "programme") {
                val id = channel
                // A programme needs a channel, a title and a positive window. A stop time that
                // fails to parse becomes 0 and drops the programme.
                if (id != null && title != null && stop > start) {
                    out += XmltvProgramme(id, XtEpgEntry(title, start, stop, description))
                }
                // Cleared so that stray title tags before the next programme are not taken.
                channel = null
            }
            event = parser.next()
        }
        return out
    }

    /** "20261216180000 +0000" (the zone may be missing, then UTC). */
    private fun time(value: String?): Long {
        val text = value?.trim().orEmpty()
        // Anything shorter than the 14 date-time digits yields 0.
        if (text.length < 14) return 0L
        // The text after the 14 digits is the offset, such as "+0100"; when it is absent, "+0000"
        // is used.
        val zone = text.substring(14).trim().ifEmpty { "+0000" }
        // A malformed date or offset becomes 0 instead of throwing.
        return runCatching { SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US).parse(text.substring(0, 14) + " " + zone)!!.time }
            .getOrDefault(0L)
    }
}
