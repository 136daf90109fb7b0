package ice.net;

import java.util.EventListener;

/** Answers authentication challenges, e.g. by asking the user. */
public interface AuthenticationListener extends EventListener {
    /**
     * Called once per challenge. The answer goes into the event's Authentication.
     */
    void onAuthenticationEvent(AuthenticationEvent e);
}
