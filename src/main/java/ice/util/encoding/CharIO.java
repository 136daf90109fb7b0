package ice.util.encoding;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;

/** Character encodings of documents. */
public class CharIO {

    public static String getDefaultEncoding() {
        // Java's name for Latin-1.
        return "ISO8859_1";
    }

    /** A reader for the encoding, or null where the name is null or not supported. */
    public static Reader createInputStreamReader(InputStream in, String enc) {
        if (enc == null) {
            return null;
        }
        try {
            // Spaces around the name are trimmed before lookup.
            return new InputStreamReader(in, Charset.forName(enc.trim()));
        } catch (RuntimeException e) {
            return null;
        }
    }
}
