/*
 * Turns PEM text into a private key that both the JDK and Cryptix accept. The stream is read to
 * its end, and the base64 body between the BEGIN line and the END marker is decoded. A PKCS#1 body
 * is first wrapped into PKCS#8 form, then the JDK's RSA key factory builds the key, which is
 * returned wrapped in CryptixRSAPrivateKeyPatch. Every failure leaves as a CertificateException.
 */
package ice.cert;

import cryptix.provider.rsa.CryptixRSAPrivateKeyPatch;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

/** Reads a PEM encoded RSA private key (PKCS#8, or PKCS#1 "RSA PRIVATE KEY"). */
public class PKCS8PrivateKeyFactory {

    /** AlgorithmIdentifier of rsaEncryption, DER */
    private static final byte[] RSA_ALG = {
        0x30, 0x0D, 0x06, 0x09, 0x2A, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xF7, 0x0D, 0x01, 0x01, 0x01, 0x05, 0x00
    };

    public PrivateKey parsePrivateKey(InputStream in) throws CertificateException {
        try {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            for (int c; (c = in.read()) >= 0; ) buf.write(c);
            String text = buf.toString("ISO-8859-1");
            int begin = text.indexOf("-----BEGIN ");
            int start = text.indexOf('\n', begin) + 1;
            int end = text.indexOf("-----END ", start);
            // start is 0 when no newline follows BEGIN, so a BEGIN on the last line is rejected
            // too.
            if (begin < 0 || start <= 0 || end < 0) throw new CertificateParsingException("No PEM private key");
            String head = text.substring(begin, start);
            if (head.indexOf("ENCRYPTED") >= 0 || text.substring(start, end).indexOf("Proc-Type:") >= 0)
                throw new CertificateParsingException("Encrypted private keys are not supported");
            // The MIME decoder skips the line breaks inside the body.
            byte[] der = Base64.getMimeDecoder().decode(text.substring(start, end));
            if (head.indexOf("RSA PRIVATE KEY") >= 0) { // PKCS#1: wrap in a PKCS#8 PrivateKeyInfo
                ByteArrayOutputStream info = new ByteArrayOutputStream();
                info.write(new byte[] {0x02, 0x01, 0x00});
                info.write(RSA_ALG);
                // The PKCS#1 bytes become the body of a tag 0x04 element after the fixed prefix
                // and RSA_ALG, and the whole is then wrapped in a tag 0x30 element.
                derWrite(info, 0x04, der);
                ByteArrayOutputStream seq = new ByteArrayOutputStream();
                derWrite(seq, 0x30, info.toByteArray());
                der = seq.toByteArray();
            }
            RSAPrivateCrtKey key = (RSAPrivateCrtKey)
                KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
            return new CryptixRSAPrivateKeyPatch(key);
        } catch (IOException | GeneralSecurityException | RuntimeException ex) {
            // Parse errors raised above are caught here as GeneralSecurityExceptions and pass out
            // unchanged; anything else, including a key that is not an RSA CRT key, becomes a
            // CertificateParsingException.
            if (ex instanceof CertificateException) throw (CertificateException) ex;
            throw new CertificateParsingException("Bad private key: " + ex);
        }
    }

    /**
     * Writes a tag, a DER length and the body: lengths below 128 take one byte, longer ones a
     * count byte 0x80|n followed by n big-endian bytes, so 300 becomes 0x82 0x01 0x2C.
     */
    private static void derWrite(ByteArrayOutputStream out, int tag, byte[] body) throws IOException {
        out.write(tag);
        int len = body.length;
        if (len < 0x80) {
            out.write(len);
        } else {
            int n = len < 0x100 ? 1 : len < 0x10000 ? 2 : 3;
            out.write(0x80 | n);
            for (int i = n - 1; i >= 0; i--) out.write(len >> (8 * i));
        }
        out.write(body);
    }
}
