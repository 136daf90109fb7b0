package ice.crypto;

/** A Diffie-Hellman public key (y and its parameters). */
public interface DHPublicKey extends javax.crypto.interfaces.DHPublicKey {
    /**
     * Narrows the return type to the ice parameter spec.
     */
    DHParameterSpec getParams();
}
