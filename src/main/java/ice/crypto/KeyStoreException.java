package ice.crypto;

import java.security.GeneralSecurityException;

/** A key store operation failed. */
public class KeyStoreException extends GeneralSecurityException {
    /**
     * Wraps JDK key store failures, keeping only their message.
     */
    public KeyStoreException(String msg) { super(msg); }
}
