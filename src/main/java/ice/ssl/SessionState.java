package ice.ssl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.util.Arrays;

/** The parameters a handshake negotiates: protocol, cipher suite, secrets. */
final class SessionState {

    /** The cipher suites offered, most wanted first: RSA key exchange with AES or 3DES and SHA */
    static final int[] CIPHER_SUITES = {0x002F, 0x0035, 0x000A};

    /** suite, key exchange, key bytes, block bytes (0: stream cipher), MAC bytes */
    private static final int[][] SPECS = {
        {0x002F, 1, 16, 16, 20}, {0x0035, 1, 32, 16, 20}, {0x000A, 1, 24, 8, 20}
    };
    /** Cryptix names of their bulk ciphers */
    private static final String[] NAMES = {"Rijndael", "Rijndael", "DES-EDE3"};

    /** 1 SSL 2.0, 2 SSL 3.0, 3 TLS 1.0 */
    int nowProto;
    /**
     * Filled by the key exchange before generateKeys and the Finished check read it.
     */
    byte[] masterSecret = new byte[48];
    byte[] sessionID = new byte[0];
    PublicKey serverPublicKey;
    int cipherSuite;
    /** 0: no encryption */
    int bulkCipherAlgorithm;
    String bulkCipherAlgorithmName;
    boolean blockCipher;
    int keySize, blockSize;
    byte[] clientWriteIV, serverWriteIV;
    /** MAC length: 0 none, 16 MD5, 20 SHA */
    int hashSize;
    int compressionMethod;

    void setupCipherSpec(int suite, HandshakeState handState) throws IOException {
        for (int i = 0; i < SPECS.length; i++) {
            if (SPECS[i][0] == suite) {
                cipherSuite = suite;
                handState.keyExchange = SPECS[i][1];
                keySize = SPECS[i][2];
                blockSize = SPECS[i][3];
                hashSize = SPECS[i][4];
                blockCipher = blockSize > 0;
                // Index plus one, so 0 keeps meaning no encryption.
                bulkCipherAlgorithm = i + 1;
                bulkCipherAlgorithmName = NAMES[i];
                return;
            }
        }
        throw new IOException("Cipher suite not offered: " + Integer.toHexString(suite));
    }

    /** Derives the MAC secrets, keys and IVs from the master secret (key expansion). */
    void generateKeys(ConnectionState con) throws IOException {
        // Two of each MAC secret, key and IV. 0x002F needs 2 * (20 + 16 + 16) = 104 bytes, 0x0035
        // needs 136, 0x000A needs 104.
        int n = 2 * (hashSize + keySize + blockSize);
        // The server random comes first in key expansion.
        byte[] seed = Util.concat(con.serverRandom, con.clientRandom);
        byte[] block;
        if (nowProto == 2) { // SSL 3.0: MD5(master + SHA('A' + master + randoms)), 'BB', 'CCC', ...
            try {
                MessageDigest md5 = MessageDigest.getInstance("MD5"), sha = MessageDigest.getInstance("SHA");
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // Each round yields 16 bytes, so 104 bytes need 7 rounds, with salts "A" up to
                // "GGGGGGG"; the excess is ignored.
                for (int i = 1; out.size() < n; i++) {
                    byte[] salt = new byte[i];
                    Arrays.fill(salt, (byte) ('A' + i - 1));
                    sha.update(salt);
                    sha.update(masterSecret);
                    md5.update(masterSecret);
                    // digest resets each hash, so every round starts fresh.
                    out.writeBytes(md5.digest(sha.digest(seed)));
                }
                block = out.toByteArray();
            } catch (GeneralSecurityException ex) {
                throw new IOException(ex.toString());
            }
        } else {
            block = Util.prf(n, masterSecret, "key expansion", seed);
        }
        // Slice order: client MAC, server MAC, client key, server key, client IV, server IV.
        int p = 0;
        con.clientWriteMACSecret = Arrays.copyOfRange(block, p, p += hashSize);
        con.serverWriteMACSecret = Arrays.copyOfRange(block, p, p += hashSize);
        con.clientWriteKey = Arrays.copyOfRange(block, p, p += keySize);
        con.serverWriteKey = Arrays.copyOfRange(block, p, p += keySize);
        clientWriteIV = Arrays.copyOfRange(block, p, p += blockSize);
        serverWriteIV = Arrays.copyOfRange(block, p, p += blockSize);
    }
}
