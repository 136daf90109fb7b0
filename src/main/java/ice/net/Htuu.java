package ice.net;

/** Base64 encoding, as used by Basic authentication. */
class Htuu {
    static String encode(String s) {
        // getBytes() uses the platform default charset, so non-ASCII text depends on the platform.
        return java.util.Base64.getEncoder().encodeToString(s.getBytes());
    }
}
