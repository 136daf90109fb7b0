/*
 * A key agreement service whose engine methods each forward to a JDK DH KeyAgreement made at
 * construction. Calls must follow the usual order: init with the private key, doPhase with the
 * other side's public key, then generate the secret.
 */
package ice.crypto;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyAgreement;
import javax.crypto.KeyAgreementSpi;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;

/** Diffie-Hellman key agreement, with the JDK's. */
public class DHKeyAgreement extends KeyAgreementSpi {
    private final KeyAgreement ka;

    public DHKeyAgreement() {
        try {
            ka = KeyAgreement.getInstance("DH");
        } catch (GeneralSecurityException ex) {
            // A missing DH implementation is reported as an unchecked SecurityException, since the
            // constructor declares no checked exceptions.
            throw new SecurityException(ex.toString());
        }
    }

    public void engineInit(Key key, SecureRandom random) throws InvalidKeyException {
        ka.init(key, random);
    }

    public void engineInit(Key key, AlgorithmParameterSpec params, SecureRandom random)
        throws InvalidKeyException, InvalidAlgorithmParameterException {
        ka.init(key, params, random);
    }

    public Key engineDoPhase(Key key, boolean lastPhase) throws InvalidKeyException {
        return ka.doPhase(key, lastPhase);
    }

    public byte[] engineGenerateSecret() {
        return ka.generateSecret();
    }

    public int engineGenerateSecret(byte[] secret, int offset) throws ShortBufferException {
        return ka.generateSecret(secret, offset);
    }

    public SecretKey engineGenerateSecret(String algorithm) throws InvalidKeyException {
        try {
            return ka.generateSecret(algorithm);
        } catch (GeneralSecurityException ex) {
            throw new InvalidKeyException(ex.toString());
        }
    }
}
