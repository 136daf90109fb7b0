/*
 * Parses a certificate request handshake message from the server and picks the client certificate
 * chain to answer it with. The constructor reads the message at handState.offset and stores the
 * accepted issuer names. It then asks the socket's certificate manager, and after that the global
 * callback, for a chain. Finally it sets the next expected message to server hello done.
 */
package ice.ssl;

import ice.cert.CertificateParsingException;
import ice.cert.X500Name;
import ice.debug.Debug;

import java.security.PrivateKey;
import java.util.Hashtable;

final class CertificateRequest extends ServerHandshake {
	private static Hashtable keyCertPairs = new Hashtable();

	// server hello done
	private static final int[] next = {SERVER_HELLO_DONE};

	/** Constants */
	static final int RSA_SIGN           = 1;
	static final int DSS_SIGN           = 2;
	static final int RSA_FIXED_DH       = 3;
	static final int DSS_FIXED_DH       = 4;
	static final int RSA_EPHEMERAL_DH   = 5;
	static final int DSS_EPHEMERAL_DH   = 6;

	/**
	 * Constructor.
	 */
	CertificateRequest(SSLSocket socket,SessionState sesState,
			ConnectionState conState,HandshakeState handState) {
		super(socket,sesState,conState,handState);
		
		// Records that the server asked for a client certificate.
		handState.askedCert = true;
		int pos = handState.offset;
		// The layout is one length byte and that many certificate-type bytes, then a two-byte
		// big-endian length and the encoded CA names. For example, 01 01 00 05 gives one type byte
		// followed by five name bytes.
		int len = handState.data[pos++] & 0xFF;
		byte[] types = new byte[len];
		System.arraycopy(handState.data,pos,types,0,len);
		pos+=len;
		len = (handState.data[pos++] & 0xFF) << 8;
		len += handState.data[pos++] & 0xFF;
		byte[] cas = new byte[len];
		System.arraycopy(handState.data,pos,cas,0,len);
		pos+=len;
		
		try
		{
			handState.acceptedIssuers = X500Name.parseNames(cas);
		}
			
		catch (CertificateParsingException ex)
		{
			// On a parse error acceptedIssuers keeps its earlier value, and handling continues.
			if (Debug.ex) Debug.ex(ex);
		}
		
		// we should check for private key ops being available, if not we should
		// not set the certificate as it will cause a throw
		PrivateKey clientKey = null;
		
		if (socket.getCertificateManager()!=null)
		{
			handState.clientCertificateChain = socket.getCertificateManager().selectName(handState.acceptedIssuers);
			
			if (handState.clientCertificateChain!=null)
			{
				// The first element of the chain is taken as the client's own certificate.
				handState.clientCertificate = handState.clientCertificateChain[0];
			}
		}

		// The callback is asked only when there is no manager or the manager offered no chain.
		if (handState.clientCertificate==null&&SSLSocket.getCertificateCallback()!=null)
		{
			handState.clientCertificateChain = SSLSocket.getCertificateCallback().selectName(handState.acceptedIssuers);
			if (handState.clientCertificateChain!=null)
			{
				handState.clientCertificate = handState.clientCertificateChain[0];
			}
		}

		handState.next = next;
		// Advances offset by the inherited length minus four.
		handState.offset+=length-4;
	}

}
