/*
 * Checks that ParseDate reads the RFC 1123, RFC 850, asctime and dashed four-digit-year forms as
 * the same instant, and returns null for unparseable text.
 */
package ice.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class ParseDateTest {

    @Test
    public void parsesTheHttpDateFormats() {
        long t = 784111777000L; // Sun, 06 Nov 1994 08:49:37 GMT
        assertEquals(t, ParseDate.parseDate("Sun, 06 Nov 1994 08:49:37 GMT").getTime());
        assertEquals(t, ParseDate.parseDate("Sunday, 06-Nov-94 08:49:37 GMT").getTime());
        assertEquals(t, ParseDate.parseDate("Sun Nov  6 08:49:37 1994").getTime());
        assertEquals(t, ParseDate.parseDate("Sun, 06-Nov-1994 08:49:37 GMT").getTime());
        assertNull(ParseDate.parseDate("yesterday"));
    }
}
