/*
 * Parses an SSLv2 server hello from handState.data, starting at handState.offset, and leaves the
 * offset just past the message. On a session-ID hit it reads only the connection ID into
 * conState.serverRandom. Otherwise it also passes the certificate to Util.treatCert, sets up the
 * cipher from the first cipher spec and sets compression to 0. isHit reports which path was taken.
 */
package ice.ssl;

import java.io.IOException;

/**
 * v2_server_hello = msg_type: server_hello
 *                   session_id_hit
 *                   certificate_type
 *                   server_version
 *                   certificate_len
 *                   cipher_spec_len
 *                   connection_id_len
 *                   certificate
 *                   cipher_specs
 *                   connection_id
 */
final class V2ServerHello extends ServerHandshake {

    private int[] next;
    private boolean hit;

    public V2ServerHello (SSLSocket socket, 
			  SessionState sesState, 
			  ConnectionState conState,
			  HandshakeState handState)
        throws IOException {
        super (socket, sesState, conState, handState);

        int cipherSuite = 0;
        int pointer = handState.offset;

        pointer++;	// Message type (server hello)

        // Session ID hit flag
        int idHit = handState.data[pointer ++];
        // Any nonzero flag byte counts as a hit.
        hit = idHit == 0 ? false : true;

	if (hit) {
	    pointer++; // certificate type
	    pointer += 2; // server version
	    pointer += 2; // certificate length
	    pointer += 2; // cipher spec length

	    // Masking with 0xFF keeps bytes such as 0x80 from sign-extending to -128; hi 0x01, lo 0x2C
	    // gives 256 + 44 = 300.
	    int hi = handState.data[pointer ++] & 0xFF; 
	    int lo = handState.data[pointer ++] & 0xFF;
	    int connectionIDLength = (hi << 8) + lo;
	    
	    // Only the connection ID is read here, so it is taken from the bytes right after the
	    // connection-ID length field.
	    conState.serverRandom = new byte [connectionIDLength];
	    System.arraycopy (handState.data, pointer, conState.serverRandom, 0, connectionIDLength);
	    pointer += connectionIDLength;
	    
	    handState.offset = pointer;
	    
	} else {
		int certificateType = handState.data[pointer++];
		pointer += 2;	// server version

		int hi = handState.data[pointer ++] & 0xFF; 
		int lo = handState.data[pointer ++] & 0xFF;
		int certificateLength = (hi << 8) + lo;

		hi = handState.data[pointer ++] & 0xFF; 
		lo = handState.data[pointer ++] & 0xFF;
		int cipherSpecLength = (hi << 8) + lo;

		hi = handState.data[pointer ++] & 0xFF; 
		lo = handState.data[pointer ++] & 0xFF;
		int connectionIDLength = (hi << 8) + lo;

		byte[] certArray = new byte [certificateLength];
		System.arraycopy(handState.data, pointer, certArray, 0, certificateLength);
		// The certificate is handled before the cipher spec is read, and pointer moves only after
		// the copy.
		Util.treatCert (certArray, socket, sesState, conState, handState);
		pointer += certificateLength;

		// Only the first cipher spec is used.
		cipherSuite = Util.byteArrayToInt (handState.data, pointer, 3);
		// The pointer skips the whole cipher-spec list by its declared length, not by 3.
		pointer += cipherSpecLength;

		// Download connection ID 

		conState.serverRandom = new byte [connectionIDLength];
		System.arraycopy (handState.data, pointer, conState.serverRandom, 0, connectionIDLength);
		pointer += connectionIDLength;

		handState.offset = pointer;

		// Cipher setup runs after handState.offset is updated, so it sees the offset past this
		// message.
		sesState.setupCipherSpec (cipherSuite, handState);

		sesState.compressionMethod = 0;
	}
    }

    boolean isHit () {
	return hit;
    }

}
