package ice.crypto;

/** An RSA public key (modulus and public exponent). */
public interface RSAPublicKey extends java.security.interfaces.RSAPublicKey {
}
