/*
 * Wraps java.security.MessageDigest; getInstance returns a new object and leaves this one
 * unchanged, so any instance serves as a factory.
 */
package ice.net;

import java.security.MessageDigest;

/** MyDigest on java.security.MessageDigest; loaded by name. */
public class MyMessageDigest extends MyDigest {

    private MessageDigest md;
    private byte[] last;

    public MyDigest getInstance(String algorithm) throws Exception {
        MyMessageDigest d = new MyMessageDigest();
        d.md = MessageDigest.getInstance(algorithm);
        return d;
    }

    public void update(byte[] input) {
        md.update(input);
    }

    public byte[] digest() {
        // The result is kept so toString can show it.
        return last = md.digest();
    }

    public String toString() {
        StringBuffer sb = new StringBuffer(md.getAlgorithm()).append(" Message Digest <");
        // Each byte gives two hex digits, high nibble first: 0x3f gives "3f"; before any digest
        // the brackets stay empty.
        for (int i = 0; last != null && i < last.length; i++)
            sb.append(Character.forDigit((last[i] >> 4) & 15, 16)).append(Character.forDigit(last[i] & 15, 16));
        return sb.append('>').toString();
    }
}
