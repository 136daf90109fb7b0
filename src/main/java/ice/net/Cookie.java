package ice.net;

import java.net.HttpCookie;
import java.net.URL;
import java.util.List;

/** One cookie as a server set it, with the host and path it belongs to. */
public class Cookie {

    private HttpCookie cookie;

    private Cookie(HttpCookie cookie) {
        this.cookie = cookie;
    }

    /**
     * Parses a Set-Cookie value sent for the URL; the domain defaults to the URL's host
     * and the path to its directory. Returns null for a bad value or a foreign domain.
     */
    public static Cookie parseFromString(URL url, String str) {
        List list;
        try {
            // HttpCookie.parse needs the header name in front to read the Set-Cookie syntax. Only
            // the first cookie is kept.
            list = HttpCookie.parse("Set-Cookie: " + str);
        } catch (IllegalArgumentException e) {
            return null;
        }
        if (list.isEmpty()) return null;
        HttpCookie c = (HttpCookie) list.get(0);
        String host = url.getHost();
        if (c.getDomain() == null)
            c.setDomain(host);
        else if (!domainMatches(c.getDomain(), host))
            return null;
        if (c.getPath() == null) {
            String path = url.getPath();
            // The default path is the directory: "/a/b/c.html" gives "/a/b", and "/x" or "" gives
            // "/".
            int slash = path.lastIndexOf('/');
            c.setPath(slash > 0 ? path.substring(0, slash) : "/");
        }
        return new Cookie(c);
    }

    private static boolean domainMatches(String domain, String host) {
        domain = domain.toLowerCase();
        host = host.toLowerCase();
        if (domain.startsWith(".")) domain = domain.substring(1);
        return host.equals(domain) || host.endsWith("." + domain);
    }

    /** True if the cookie is to be sent with a request for the URL. */
    boolean matches(URL url) {
        // An empty URL path counts as "/". The path test is a plain string prefix.
        String path = url.getPath().length() == 0 ? "/" : url.getPath();
        return !cookie.hasExpired()
            && domainMatches(cookie.getDomain(), url.getHost())
            && path.startsWith(cookie.getPath())
            && (!cookie.getSecure() || "https".equalsIgnoreCase(url.getProtocol()));
    }

    /** True if this cookie replaces the other (same name, domain and path). */
    boolean sameAs(Cookie other) {
        // The domain is compared without case; the name and path are compared with case.
        return cookie.getName().equals(other.cookie.getName())
            && cookie.getDomain().equalsIgnoreCase(other.cookie.getDomain())
            && cookie.getPath().equals(other.cookie.getPath());
    }

    boolean hasExpired() {
        return cookie.hasExpired();
    }

    public String toString() {
        // The name=value form that a Cookie request header carries.
        return cookie.getName() + "=" + cookie.getValue();
    }
}
