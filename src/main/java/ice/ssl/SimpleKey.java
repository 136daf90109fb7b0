/*
 * Wraps an algorithm name and raw key bytes as a Key so the record ciphers can be initialised with
 * the derived write keys.
 */
package ice.ssl;

import java.security.Key;

/** A raw symmetric key for the record ciphers. */
final class SimpleKey implements Key {
    private final String algorithm;
    private final byte[] key;

    SimpleKey(String algorithm, byte[] key) {
        this.algorithm = algorithm;
        this.key = key;
    }

    public String getAlgorithm() { return algorithm; }
    public String getFormat() { return "RAW"; }
    /**
     * Returns a copy so callers cannot change the stored key bytes.
     */
    public byte[] getEncoded() { return key.clone(); }
}
