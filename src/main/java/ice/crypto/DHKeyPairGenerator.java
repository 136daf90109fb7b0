/*
 * Generates DH key pairs with the SunJCE generator. init must come first, since generateKeyPair
 * uses the generator that init creates.
 */
package ice.crypto;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

/** Generates Diffie-Hellman key pairs for given parameters, with the JDK's generator. */
public class DHKeyPairGenerator extends KeyPairGenerator {
    private KeyPairGenerator gen;
    private DHParameterSpec params;

    public DHKeyPairGenerator() {
        super("DH");
    }

    public void init(DHParameterSpec params) {
        this.params = params;
        try {
            gen = KeyPairGenerator.getInstance("DH", "SunJCE");
            gen.initialize(params);
        } catch (GeneralSecurityException ex) {
            // An unknown provider or rejected parameters become an unchecked SecurityException.
            throw new SecurityException(ex.toString());
        }
    }

    public KeyPair generateKeyPair() {
        KeyPair kp = gen.generateKeyPair();
        final javax.crypto.interfaces.DHPublicKey pub = (javax.crypto.interfaces.DHPublicKey) kp.getPublic();
        // The public key is rewrapped so getParams returns the ice.crypto DHParameterSpec given to
        // init, not the JDK's own spec; the other values and the private key come unchanged from
        // the JDK pair.
        return new KeyPair(new DHPublicKey() {
            public DHParameterSpec getParams() { return params; }
            public BigInteger getY() { return pub.getY(); }
            public String getAlgorithm() { return pub.getAlgorithm(); }
            public String getFormat() { return pub.getFormat(); }
            public byte[] getEncoded() { return pub.getEncoded(); }
        }, kp.getPrivate());
    }
}
