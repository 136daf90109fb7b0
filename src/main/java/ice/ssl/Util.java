/*
 * Shared helpers for the SSL layer: big-endian integer packing, a single SecureRandom, array
 * concatenation, the TLS 1.0 PRF, RSA PKCS#1 encryption, the per-record MACs of SSL 2.0, SSL 3.0
 * and TLS, and parsing of the server's certificate chain. The PRF and MAC code is used by key
 * derivation, by the record layer on both sides and by the Finished checks, so its byte layouts
 * must match the peer's exactly.
 */
package ice.ssl;

import ice.cert.CertificateException;
import ice.cert.X509Certificate;
import ice.cert.X509CertificateFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** Byte, random, digest and certificate helpers of the SSL layer. */
final class Util {

    /**
     * The SSL 3.0 MAC pads, 0x36 and 0x5c repeated; callers read 48 bytes for MD5 and 40 for SHA.
     */
    static final byte[] pad1 = new byte[48], pad2 = new byte[48];
    static {
        Arrays.fill(pad1, (byte) 0x36);
        Arrays.fill(pad2, (byte) 0x5c);
    }

    private static final SecureRandom random = new SecureRandom();

    /** @return the lowest n bytes of value, big endian */
    static byte[] toByteArray(int value, int n) {
        byte[] b = new byte[n];
        toByteArray(value, b, 0, n);
        return b;
    }

    static void toByteArray(int value, byte[] b, int off, int n) {
        // Writes from the last byte backwards, keeping only the low n bytes: 0x1234 with n 3 gives
        // 00 12 34, and with n 1 gives 34.
        for (int i = n - 1; i >= 0; i--, value >>= 8) b[off + i] = (byte) value;
    }

    static int byteArrayToInt(byte[] b, int off, int n) {
        int value = 0;
        // Big-endian: bytes 00 01 02 with n 3 give 258.
        for (int i = 0; i < n; i++) value = (value << 8) | (b[off + i] & 0xFF);
        return value;
    }

    /** Protocol 1 is SSL 0.2, 2 is SSL 3.0, 3 is TLS 1.0 (3.1) */
    static int majorVersion(int proto) { return proto == 1 ? 0 : 3; }
    static int minorVersion(int proto) { return proto == 1 ? 2 : proto - 2; }

    static SecureRandom getSecureRandom() { return random; }
    static void secureRandom(byte[] b) { random.nextBytes(b); }

    static void secureRandom(byte[] b, int off, int len) {
        // Fills a fresh array and copies it in, so only the range off to off + len changes.
        byte[] r = new byte[len];
        random.nextBytes(r);
        System.arraycopy(r, 0, b, off, len);
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] c = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    /** The TLS 1.0 PRF: P_MD5 over the first half of the secret xor P_SHA1 over the second. */
    static byte[] prf(int len, byte[] secret, String label, byte[] seed) {
        // The label bytes are prefixed to the seed, so both hash chains run over label + seed.
        byte[] s = concat(label.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1), seed);
        // Rounds up so an odd-length secret shares its middle byte between the halves; a 48-byte
        // master secret splits into two 24-byte halves.
        int half = (secret.length + 1) / 2;
        byte[] out = pHash("HmacMD5", Arrays.copyOfRange(secret, 0, half), s, len);
        byte[] sha = pHash("HmacSHA1", Arrays.copyOfRange(secret, secret.length - half, secret.length), s, len);
        for (int i = 0; i < len; i++) out[i] ^= sha[i];
        return out;
    }

    private static byte[] pHash(String alg, byte[] secret, byte[] seed, int len) {
        try {
            Mac mac = Mac.getInstance(alg);
            mac.init(new SecretKeySpec(secret, alg));
            byte[] out = new byte[len];
            byte[] a = seed;
            // A(0) is the seed, each A(i) is the HMAC of A(i-1), and each output block is the HMAC
            // of A(i) followed by the seed; doFinal resets the Mac, so the update starts a new
            // computation.
            for (int p = 0; p < len; ) {
                a = mac.doFinal(a);
                mac.update(a);
                byte[] h = mac.doFinal(seed);
                // The last block is cut to fit: 12 bytes of HmacMD5 output need one 16-byte block,
                // of which 12 bytes are used.
                System.arraycopy(h, 0, out, p, Math.min(h.length, len - p));
                p += h.length;
            }
            return out;
        } catch (GeneralSecurityException ex) {
            throw new SecurityException(ex.toString());
        }
    }

    /** PKCS#1 v1.5: block type 2 with a public key, type 1 (a signature) with a private key. */
    static byte[] encryptRSAPKCS1(byte[] data, Key key) throws IOException {
        try {
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            // The shared SecureRandom supplies the random padding bytes.
            rsa.init(Cipher.ENCRYPT_MODE, key, random);
            return rsa.doFinal(data);
        } catch (GeneralSecurityException ex) {
            throw new IOException("RSA: " + ex);
        }
    }

    /**
     * The MAC of a record: the SSL 3.0 padded hash, or the TLS HMAC.
     * @param server true for a record the server sent
     * @return the MAC, empty while no cipher spec is active
     */
    static byte[] v3generateHash(boolean server, SessionState sesState, ConnectionState conState,
                                 int type, byte[] data) {
        if (sesState.hashSize == 0) return new byte[0];
        byte[] secret = server ? conState.serverWriteMACSecret : conState.clientWriteMACSecret;
        long seq = server ? conState.serverSeqNum : conState.clientSeqNum;
        // The MAC header is 8-byte sequence number, type and 2-byte length, 11 bytes for SSL 3.0;
        // TLS adds the 2 version bytes, making 13.
        byte[] head = new byte[sesState.nowProto == 2 ? 11 : 13];
        toByteArray((int) (seq >>> 32), head, 0, 4);
        toByteArray((int) seq, head, 4, 4);
        head[8] = (byte) type;
        if (sesState.nowProto != 2) {
            head[9] = (byte) majorVersion(sesState.nowProto);
            head[10] = (byte) minorVersion(sesState.nowProto);
        }
        // The length sits in the last two header bytes in both layouts: 16 bytes of content give
        // 00 10.
        toByteArray(data.length, head, head.length - 2, 2);
        try {
            if (sesState.nowProto != 2) {
                String alg = sesState.hashSize == 16 ? "HmacMD5" : "HmacSHA1";
                Mac mac = Mac.getInstance(alg);
                mac.init(new SecretKeySpec(secret, alg));
                mac.update(head);
                return mac.doFinal(data);
            }
            MessageDigest md = MessageDigest.getInstance(sesState.hashSize == 16 ? "MD5" : "SHA");
            // MD5 takes 48 pad bytes and SHA 40, as in the Finished hash.
            int padLen = sesState.hashSize == 16 ? 48 : 40;
            md.update(secret);
            md.update(pad1, 0, padLen);
            md.update(head);
            byte[] inner = md.digest(data);
            md.update(secret);
            md.update(pad2, 0, padLen);
            return md.digest(inner);
        } catch (GeneralSecurityException ex) {
            throw new SecurityException(ex.toString());
        }
    }

    /** The SSL 2.0 MAC: MD5(write key, data with padding, sequence number). */
    static byte[] v2generateHash(boolean server, SessionState sesState, ConnectionState conState, byte[] data) {
        if (sesState.hashSize == 0) return new byte[0];
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(server ? conState.serverWriteKey : conState.clientWriteKey);
            md.update(data);
            // Only the low 32 bits of the sequence number are hashed, as four big-endian bytes
            // after the key and the data.
            return md.digest(toByteArray((int) (server ? conState.serverSeqNum : conState.clientSeqNum), 4));
        } catch (GeneralSecurityException ex) {
            throw new SecurityException(ex.toString());
        }
    }

    /**
     * Takes the server's certificates (SSL 2.0: one DER certificate; else a
     * certificate_list of 3-byte lengths), keeps the server key and asks the
     * certificate callback whether to accept them.
     */
    static void treatCert(byte[] data, SSLSocket socket, SessionState sesState,
                          ConnectionState conState, HandshakeState handState) throws IOException {
        Vector certs = new Vector();
        X509CertificateFactory cf = new X509CertificateFactory();
        try {
            if (sesState.nowProto == 1) {
                certs.addElement(cf.generateCertificate(new ByteArrayInputStream(data)));
            } else {
                // Starts at 3 to skip the 3-byte length of the whole list; each entry is a 3-byte
                // length and that many DER bytes, e.g. 00 02 10 followed by 528 bytes.
                for (int pos = 3; pos < data.length; ) {
                    int len = byteArrayToInt(data, pos, 3);
                    certs.addElement(cf.generateCertificate(new ByteArrayInputStream(data, pos + 3, len)));
                    pos += 3 + len;
                }
            }
        } catch (CertificateException ex) {
            throw new IOException("Bad server certificate: " + ex.getMessage());
        }
        if (certs.isEmpty()) throw new IOException("No server certificate");
        X509Certificate[] chain = new X509Certificate[certs.size()];
        certs.copyInto(chain);
        // The first certificate is the server's own; its key is kept before the callback decides,
        // so a rejection still leaves it set.
        sesState.serverPublicKey = chain[0].getPublicKey();
        if (!SSLSocket.getCertificateCallback().acceptCertificate(chain, socket))
            throw new IOException("Server certificate rejected");
    }
}
