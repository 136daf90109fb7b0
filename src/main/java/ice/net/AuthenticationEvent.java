package ice.net;

import java.util.EventObject;

/** Tells a listener that a server asks for credentials; the listener fills them in. */
public class AuthenticationEvent extends EventObject {

    private int id;
    private Authentication authentication;

    public AuthenticationEvent(int id, Authentication authentication, Object source) {
        super(source);
        this.id = id;
        this.authentication = authentication;
    }

    /**
     * The listener fills in this shared object's credentials instead of returning them.
     */
    public Authentication getAuthentication() {
        return authentication;
    }
}
