package ice.net.proxy;

import ice.net.Authentication;
import ice.net.Indirect;

/**
 * An HTTP proxy. Plain HTTP requests are forwarded with the absolute URL; https goes
 * through a CONNECT tunnel. It keeps the proxy credentials once they are known.
 */
public class Proxy extends Indirect {

    private Authentication authentication;

    public Proxy(String host, int port) {
        // No requested URL is set: one Proxy is shared by every URL routed through it.
        super(null, host, port);
    }

    /** Plain HTTP is forwarded, not tunnelled. */
    public boolean isTunneling() {
        // Always false here.
        return false;
    }

    public Authentication getAuthentication() {
        return authentication;
    }

    public void setAuthentication(Authentication authentication) {
        this.authentication = authentication;
    }

    /**
     * The same field as getAuthentication; the two pairs of accessors are interchangeable.
     */
    public Authentication getProxyAuthentication() {
        return getAuthentication();
    }

    public void setProxyAuthentication(Authentication authentication) {
        setAuthentication(authentication);
    }
}
