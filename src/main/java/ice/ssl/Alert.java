/*
 * Holds one SSL alert as a level and a description code. It is built either from the first two
 * bytes of a received plaintext record or from explicit values. toByteArray gives the two-byte
 * wire form. The string methods turn the codes into readable text and fall back to the decimal
 * number for codes without a name.
 */
package ice.ssl;

final class Alert {

    //levels
    public static final int L_WARNING = 1;
    /**
     * Level codes, carried in the first byte of an alert.
     */
    public static final int L_FATAL = 2;

    //descriptions
    public static final int  D_CLOSE_NOTIFY        = 0;
    /**
     * Description codes, carried in the second byte. They are not listed in numeric order, so 21
     * and 22 appear after 47, but the switch below matches by value.
     */
    public static final int  D_UNEXPECTED_MESSAGE  = 10;
    public static final int  D_BAD_RECORD_MAC      = 20;
    public static final int  D_DECOMPRESSION_FAILURE = 30;
    public static final int  D_HANDSHAKE_FAILURE     = 40;
    public static final int  D_NO_CERTIFICATE        = 41;
    public static final int  D_BAD_CERTIFICATE       = 42;
    public static final int  D_UNSUPPORTED_CERTIFICATE = 43;
    public static final int  D_CERTIFICATE_REVOKED     = 44;
    public static final int  D_CERTIFICATE_EXPIRED     = 45;
    public static final int  D_CERTIFICATE_UNKNOWN     = 46;
    public static final int  D_ILLEGAL_PARAMETER       = 47;
    public static final int  D_DECRYPTION_FAILED       = 21;
    public static final int  D_RECORD_OVERFLOW         = 22;
    public static final int  D_UNKNOWN_CA              = 48;
    public static final int  D_ACCESS_DENIED           = 49;
    public static final int  D_DECODE_ERROR            = 50;
    public static final int  D_DECRYPT_ERROR           = 51;
    public static final int  D_EXPORT_RESTRICTION      = 60;
    public static final int  D_PROTOCOL_VERSION        = 70;
    public static final int  D_INSUFFICIENT_SECURITY   = 71;
    public static final int  D_INTERNAL_ERROR          = 80;
    public static final int  D_USER_CANCELED           = 90;
    public static final int  D_NO_RENEGOTIATION        = 100;

    private int level;
    private int description;

	/**
	 * Constructor.
	 */
    public Alert(SSLPlaintext msg) {
    	// Takes data[0] as the level and data[1] as the description, so the message must hold at
    	// least two bytes.
    	level = msg.data[0];
    	description =  msg.data[1];
    }

	/**
	 * Constructor.
	 */
     public Alert(int level, int description) {
    	this.level = level;
    	this.description = description;
    }

	/**
	 * Get the Alert level.
	 */
     public int getLevel() {
    	return level;
    }
     
	/**
	 * Get the error description.
	 */

     public int getDescription() {
    	return description;
    }

	/**
	 * Convert to byte array.
	 */
    public byte[] toByteArray() {
		byte[] toReturn = new byte[2];
		// Casting keeps the low eight bits of each int, so the array is exactly level then
		// description; for example, (2, 40) gives {2, 40}.
		toReturn[0] = (byte)level;
		toReturn[1] = (byte)description;
		return toReturn;
    }

	/**
	 * String description of error.
	 */
    public String getDescriptionString() {
		switch(description) {
		case D_CLOSE_NOTIFY:
			return "close notify";
		case D_UNEXPECTED_MESSAGE:
			return "unexpected message";
		case D_BAD_RECORD_MAC:
			return "bad record mac";
		case D_DECOMPRESSION_FAILURE:
			return "decompression failure";
		case D_HANDSHAKE_FAILURE:
			return "handshake failure";
		case D_NO_CERTIFICATE:
			return "no certificate";
		case D_BAD_CERTIFICATE:
			return "bad certificate";
		case D_UNSUPPORTED_CERTIFICATE:
			return "unsupported certificate";
		case D_CERTIFICATE_REVOKED:
			return "certificate revoked";
		case D_CERTIFICATE_EXPIRED:
			return "certificate expired";
		case D_CERTIFICATE_UNKNOWN:
			return "certificate unknown";
		case D_ILLEGAL_PARAMETER:
			return "illegal parameter";
		case D_DECRYPTION_FAILED:
			return "decryption failed";
		case D_RECORD_OVERFLOW:
			return "record overflow";
		case D_UNKNOWN_CA:
			return "unknown ca";
		case D_ACCESS_DENIED:
			return "access denied";
		case D_DECODE_ERROR:
			return "decode error";
		case D_DECRYPT_ERROR:
			return "decrypt error";
		case D_EXPORT_RESTRICTION:
			return "export restriction";
		case D_PROTOCOL_VERSION:
			return "protocol version";
		case D_INSUFFICIENT_SECURITY:
			return "insufficient security";
		case D_INTERNAL_ERROR:
			return "internal error";
		case D_USER_CANCELED:
			return "user canceled";
		case D_NO_RENEGOTIATION:
			return "no renegotiation";
		default :
			// Codes without a name print as their number, so 99 gives "99".
			return "" + description;
		}
	}

	/**
	 * String description of level.
	 */
    public String getLevelString() {
		switch(level) {
		case L_WARNING:
			return "warning";
		case L_FATAL:
			return "fatal error";
		default :
			// Levels use the same fallback, so 3 gives "3".
			return "" + level;
		}
	}

	/**
	 * Display String.
	 */
    public String toString() {
      // For level 2 and description 40 this gives "fatal error: handshake failure".
      return getLevelString() + ": " + getDescriptionString();
    }
}
