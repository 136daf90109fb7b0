package ice.net;

import java.net.URL;
import java.util.Vector;

/** The cookie jar: takes the cookies of responses and sends them back with requests. */
public class CookieManager {

    private final Vector cookies = new Vector();

    /** Adds the cookie; it replaces one of the same name, domain and path, and an expired one removes it. */
    public synchronized void addCookie(Cookie cookie) {
        // Walks backwards so that removing one element does not skip the one after it; every
        // stored cookie that is sameAs the new one goes.
        for (int i = cookies.size() - 1; i >= 0; i--) {
            if (((Cookie) cookies.elementAt(i)).sameAs(cookie))
                cookies.removeElementAt(i);
        }
        // An expired cookie is never stored, so adding one only deletes the earlier cookie with
        // the same name, domain and path.
        if (!cookie.hasExpired())
            cookies.addElement(cookie);
    }

    /** The Cookie header value for the URL, or null if no cookie applies. */
    public synchronized String getCookieStr(URL url) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < cookies.size(); i++) {
            Cookie c = (Cookie) cookies.elementAt(i);
            // Matching cookies are joined with "; " in the order they were added.
            if (c.matches(url))
                sb.append(sb.length() > 0 ? "; " : "").append(c);
        }
        return sb.length() > 0 ? sb.toString() : null;
    }

    /** Sets the Cookie header of the connection before its request is sent. */
    public void applyAllCookies(URL url, HttpURLConnection con) {
        String value = getCookieStr(url);
        if (value != null) {
            // Request properties are refused while connected (a POST connects early), so the
            // connection is dropped first, as is done for the Authorization header.
            if (con.isConnected()) con.disconnect();
            con.setRequestProperty("Cookie", value);
        }
    }

    /** Takes every Set-Cookie field of the connection's response. */
    public void extractAllCookies(URL url, HttpURLConnection con) {
        HttpResponse response = con.getResponse();
        // Without a response there is nothing to take.
        if (response == null) return;
        String[] values = response.getFieldValues("Set-Cookie");
        for (int i = 0; i < values.length; i++) {
            Cookie c = Cookie.parseFromString(url, values[i]);
            // Values that parseFromString turns down (null) are skipped.
            if (c != null) addCookie(c);
        }
    }
}
