package cryptix.provider.rsa;

import java.math.BigInteger;
import java.security.interfaces.RSAPrivateCrtKey;

/**
 * An RSA private key that Cryptix and the JDK both accept: a Cryptix key
 * that also carries the CRT parts and the PKCS#8 encoding of a JDK key.
 */
public class CryptixRSAPrivateKeyPatch extends BaseRSAPrivateKey implements RSAPrivateCrtKey {
    private final RSAPrivateCrtKey key;

    public CryptixRSAPrivateKeyPatch(RSAPrivateCrtKey key) {
        this.key = key;
        // The Cryptix side gets only the modulus and private exponent; every getter below reads
        // the wrapped JDK key instead.
        setRsaParams(key.getModulus(), key.getPrivateExponent());
    }

    /**
     * Fixed to PKCS#8, the format of the JDK key's encoding returned by getEncoded.
     */
    public String getFormat() { return "PKCS#8"; }
    public byte[] getEncoded() { return key.getEncoded(); }
    public BigInteger getPrivateExponent() { return key.getPrivateExponent(); }
    public BigInteger getPublicExponent() { return key.getPublicExponent(); }
    public BigInteger getPrimeP() { return key.getPrimeP(); }
    public BigInteger getPrimeQ() { return key.getPrimeQ(); }
    public BigInteger getPrimeExponentP() { return key.getPrimeExponentP(); }
    public BigInteger getPrimeExponentQ() { return key.getPrimeExponentQ(); }
    public BigInteger getCrtCoefficient() { return key.getCrtCoefficient(); }
}
