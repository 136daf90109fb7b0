package ice.util.net;

/** The cookies of the browser as scripts see them (<code>document.cookie</code>). */
public interface CookieSet {

    /** Stores a cookie given in the form of a Set-Cookie header for the URL. */
    void addCookie(String url, String cookie);

    /** The cookies to send to the URL, in the form of a Cookie header. */
    String getCookieStr(String url);
}
