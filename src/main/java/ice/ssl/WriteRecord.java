/*
 * Implements the client's write-side SSL record layer over a wrapped stream. Stream writes become
 * application-data records (type 23); while setHandshake(true) is in force they are held in
 * bufferStream and sent as one write when the flag turns false. setStates installs new states and
 * builds the write cipher; until it sets one, records carry the MAC but are not encrypted.
 * Sessions with nowProto 1 use SSLv2 framing via write_v2, all others a 5-byte v3 header, and
 * every record sent increments conState.clientSeqNum.
 */
package ice.ssl;

import ice.debug.Debug;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyException;
import java.security.NoSuchAlgorithmException;

import xjava.security.Cipher;
import xjava.security.FeedbackCipher;

/**
 * The SSL record layer on the write side.
 */

final class WriteRecord extends FilterOutputStream {

  private final static boolean debug = false;
    
    private final static int MAX_PLAINTEXT = 16384;
    
    private SessionState sesState;
    private ConnectionState conState;
    private Cipher cipher;
    private boolean handshake;
    private boolean closed;
    private Key key;

    private ByteArrayOutputStream bufferStream = new ByteArrayOutputStream ();

    
    public WriteRecord (OutputStream out, 
			SessionState sesState, 
			ConnectionState conState) {
	super (out);
	this.sesState = sesState;
	this.conState = conState;
    }
    
    
    
    /**
     * Flags whether the handshake is still being processed.
     * While it is, application data is diverted into a buffer.
     */
    public void setHandshake (boolean flag) throws IOException {
	// Acts only on a true-to-false change; handshake is cleared first so the recursive write(23,
	// ...) sends the buffered bytes instead of buffering them again.
	if (handshake && !flag) {
	    handshake = flag;
	    // send the application data held back, if any
	    if (bufferStream.size () > 0)
		write (23, bufferStream.toByteArray ());
	    bufferStream.reset ();
	}
	handshake = flag;
    }

    
    
    /**
     * Close the connection.
     */
    
    public void close () throws IOException {
	closed = true;
	super.close ();
    }
    

    
    /**
     * Installs new connection and session states and sets up the write cipher.
     */

    public void setStates (ConnectionState conState, SessionState sesState) throws IOException {
	// For nowProto 1 the sequence number carries over from the old connection state into the new
	// one.
	if (sesState.nowProto == 1) 
	    conState.clientSeqNum = this.conState.clientSeqNum;
	
	this.conState = conState;
	this.sesState = sesState;
	cipher = null;
	
	// Algorithm 0 means no bulk cipher: cipher stays null and the key is left as it was.
	if (sesState.bulkCipherAlgorithm == 0)
	    return;
	
	try {
	    if (sesState.blockCipher) {
		Cipher cbcCipher;
		// Block ciphers run in CBC mode, named by appending "/CBC", with clientWriteIV as the IV.
		cbcCipher = Cipher.getInstance (sesState.bulkCipherAlgorithmName + "/CBC");
		((FeedbackCipher) cbcCipher).setInitializationVector (sesState.clientWriteIV);
		cipher = cbcCipher;
	    } else {
		cipher = Cipher.getInstance (sesState.bulkCipherAlgorithmName);
	    }
	} catch (NoSuchAlgorithmException ex) {
	    if (Debug.ex) Debug.ex (ex);
	    throw new IOException ("SSL: cipher not available : " + sesState.bulkCipherAlgorithmName);
	}
	
	if (cipher != null) {
	    key = new SimpleKey (sesState.bulkCipherAlgorithmName, conState.clientWriteKey);
	    try {
		cipher.initEncrypt (key);
	    } catch (KeyException ex) {
		if (Debug.ex) Debug.ex (ex);
	    }
	}
    }
    
    
    SessionState getSessionState () {
	return sesState;
    }
	
    /**
     * Copies the slice so write(int, byte[]) receives an array of exactly len bytes.
     */
    public void write (byte data[], int off, int len) throws IOException {
	byte newData [] = new byte [len];
	System.arraycopy (data, off, newData, 0, len);
	write (23, newData);
    }
	    
    
    void write (int type, byte data[]) throws IOException {
	    if (type < 20 || type > 23)
            throw new IllegalArgumentException ("Unknown content type : " + type);
	    
	    // Application data during the handshake
	    if (type == 23 && handshake) {
		if (bufferStream != null) {
				bufferStream.write (data);
		}
	    }
	    else {
			if (sesState.nowProto == 1) {
			    write_v2 (type, data);
			    return;
			}
			
			// Ceiling division: 40000 bytes give 2 + 1 = 3 records of 16384, 16384 and 7232 bytes;
			// empty data gives 0 records.
			int lim = data.length / MAX_PLAINTEXT + (data.length % MAX_PLAINTEXT == 0 ? 0 : 1);
			for (int i=0; i<lim; i++) {
			    byte item [] = new byte [Math.min (data.length - i * MAX_PLAINTEXT, MAX_PLAINTEXT)];
			    System.arraycopy (data, i * MAX_PLAINTEXT, item, 0, item.length);
				
			    item = compress (item);
			    item = encrypt  (type, item);
				
			    byte toWrite [] = new byte [item.length + 5];
			    toWrite[0] = (byte) type;
			    
			    // Protocol version of the session
				
			    toWrite[1] = (byte) Util.majorVersion (sesState.nowProto);
			    toWrite[2] = (byte) Util.minorVersion (sesState.nowProto);
			    // Length is of the compressed, MACed and encrypted item, big-endian: 300 gives
			    // 0x01, 0x2C.
			    toWrite[3] = (byte) (item.length >> 8);
			    toWrite[4] = (byte) (item.length & 0xff);
				
			    System.arraycopy (item, 0, toWrite, 5, item.length);
				
			    // After close the record is not written, but the sequence number still advances.
			    if (!closed) out.write (toWrite);
			    conState.clientSeqNum ++;
			}
	    }
    }
    
    public void write (int b) throws IOException {
	write (new byte[] {(byte) b}, 0, 1);
    }
	
    /**
     * Appends the v3 MAC to the plaintext, pads for block ciphers, then encrypts if a cipher is
     * set.
     */
    private byte [] encrypt (int type, byte data []) {
	byte hash [] = Util.v3generateHash (false, sesState, conState, type, data);
	byte toEncrypt[];
	
	if (sesState.blockCipher) {
	    int x     = data.length + hash.length;
	    // Pads so that data, MAC, pad bytes and the length byte fill whole blocks: blockSize 8,
	    // data 10, MAC 20 gives x 30, pad 7 - 6 = 1, total 32.
	    int pad   = sesState.blockSize - 1 - x % sesState.blockSize;
	    toEncrypt = new byte [(x + pad) + 1];
	    
	    System.arraycopy (data, 0, toEncrypt, 0        , data.length);
	    System.arraycopy (hash, 0, toEncrypt, data.length, hash.length);
	    for (int i=x; i < x + pad; i++) toEncrypt[i] = (byte) pad;
	    toEncrypt[x + pad] = (byte) pad;
	} else {
	    toEncrypt = new byte [data.length + hash.length];
	    System.arraycopy (data, 0, toEncrypt, 0        , data.length);
	    System.arraycopy (hash, 0, toEncrypt, data.length, hash.length);
	}

	if (cipher != null) {
	    toEncrypt = cipher.crypt (toEncrypt);
	}

	return toEncrypt;
    }
    
    
    private byte[] compress (byte data []) {
	// No compression
	return data;
    }
	
    
    
    private int v2_pad = 0;
    private void write_v2 (int type, byte data[]) throws IOException {
	
	// Unlike the v3 count, empty data still yields one record, since (0 - 1) / 16384 is 0 in Java.
	int lim = (data.length - 1) / MAX_PLAINTEXT + 1;
	
	for (int i=0; i<lim; i++) {
	    byte item [] = new byte [Math.min (data.length - i * MAX_PLAINTEXT, MAX_PLAINTEXT)];
	    System.arraycopy (data, i * MAX_PLAINTEXT, item, 0, item.length);
								  
	    item = encrypt_v2  (type, item);
	    
	    byte toWrite [];
	    
	    // v2_pad is set by encrypt_v2 just above, so the header choice depends on that call coming
	    // first: no padding uses the 2-byte header with the high bit set, padding uses a 3-byte
	    // header whose third byte is the pad count.
	    if (v2_pad == 0) {
		toWrite = new byte [item.length + 2];
		toWrite[0] = (byte) (0x80 | item.length >> 8);
		toWrite[1] = (byte) (item.length & 0xff);
		
		System.arraycopy (item, 0, toWrite, 2, item.length);
	    } else {
		toWrite = new byte [item.length + 3];
		toWrite[0] = (byte) (item.length >> 8);
		toWrite[1] = (byte) (item.length & 0xff);
		toWrite[2] = (byte) v2_pad;
		
		System.arraycopy (item, 0, toWrite, 3, item.length);
	    }
	    
	    if (!closed) out.write (toWrite);
	    conState.clientSeqNum ++;
	}
    }

    
    /**
     * Pads data to a multiple of 8 together with hashSize, then places the v2 MAC, computed over
     * the padded data, before it.
     */
    private byte [] encrypt_v2 (int type, byte data []) {
	if (sesState.blockCipher) {
	    int x     = data.length + sesState.hashSize;
	    int pad = 8;
	    // data 10, hashSize 16 gives x 26 and v2_pad 6; when x is already a multiple of 8, v2_pad
	    // is 8.
	    v2_pad = pad - (x % pad);
	    byte[] tmp = new byte [data.length + v2_pad];
	    System.arraycopy(data, 0, tmp, 0, data.length);
	    data = tmp;
	} else {
	    v2_pad = 0;
	}
	
	byte hash [] = Util.v2generateHash (false, sesState, conState, data);
	byte toEncrypt[] = new byte [data.length + hash.length];
	
	// Hash is actually PREPENDED to data;
	
	System.arraycopy (hash, 0, toEncrypt, 0, hash.length);
	System.arraycopy (data, 0, toEncrypt, hash.length, data.length);
	
	if (cipher != null) {
	    toEncrypt = cipher.crypt (toEncrypt);
	}
	
	return toEncrypt;
    }
    
}
