package ice.crypto;

import java.math.BigInteger;

/** Diffie-Hellman parameters: prime p, base g and the private value length l. */
public class DHParameterSpec extends javax.crypto.spec.DHParameterSpec {
    /**
     * Adds no state; only the ice type the DH key classes here use.
     */
    public DHParameterSpec(BigInteger p, BigInteger g, int l) { super(p, g, l); }
}
