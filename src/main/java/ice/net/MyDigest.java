package ice.net;

/**
 * A message digest as Digest authentication uses it: toString() shows the last digest
 * as lower-case hex between '<' and '>'.
 */
public abstract class MyDigest {

    /**
     * An instance method used as a factory: it returns a new digest for the algorithm name.
     */
    public abstract MyDigest getInstance(String algorithm) throws Exception;

    public abstract void update(byte[] input);

    public abstract byte[] digest();
}
