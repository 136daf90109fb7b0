package ice.util;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Parses the date formats of HTTP: RFC 1123, RFC 850, ANSI C asctime(), and the
 * Netscape cookie date.
 */
public class ParseDate {

    /**
     * Tried in this order; the first one that consumes the whole text wins.
     */
    private static final String[] FORMATS = {
        "EEE, dd MMM yyyy HH:mm:ss zzz",
        "EEEE, dd-MMM-yy HH:mm:ss zzz",
        "EEE MMM d HH:mm:ss yyyy",
        "EEE, dd-MMM-yyyy HH:mm:ss zzz",
    };

    /** The date, or null where the text is in none of the formats. */
    public static Date parseDate(String text) {
        if (text == null) {
            return null;
        }
        // Runs of spaces collapse so that asctime's padded day, as in "Nov  6", fits the
        // single-space pattern.
        text = text.trim().replaceAll(" +", " ");
        for (int i = 0; i < FORMATS.length; i++) {
            SimpleDateFormat f = new SimpleDateFormat(FORMATS[i], Locale.US);
            // Texts without a zone, as in asctime, are read as GMT.
            f.setTimeZone(TimeZone.getTimeZone("GMT"));
            // Strict parsing rejects out-of-range fields such as day 32 instead of rolling them
            // over.
            f.setLenient(false);
            ParsePosition pos = new ParsePosition(0);
            Date d = f.parse(text, pos);
            // A match that leaves text over counts as a miss, and the next format is tried.
            if (d != null && pos.getIndex() == text.length()) {
                return d;
            }
        }
        return null;
    }
}
