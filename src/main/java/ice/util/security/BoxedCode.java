package ice.util.security;

/** Code run by SecurityKit with the permissions it chooses. */
public abstract class BoxedCode {

    /**
     * Checked exceptions must be wrapped in ProxyException to leave this method.
     */
    public abstract Object run();
}
