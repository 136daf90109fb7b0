package ice.ssl;

import ice.debug.Debug;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;

/**
 * Builds the client's CertificateVerify message: a signature over the hashes of all handshake
 * messages exchanged so far.
 */
final class CertificateVerify extends ClientHandshake {
	private HandshakeState handState;

	/**
	 * Constructor.
	 */
	CertificateVerify(SessionState sesState,ConnectionState conState,HandshakeState handState) {
		// certificate verify handshake type
		super(CERTIFICATE_VERIFY,sesState,conState);
		length=0;
		this.handState=handState;
		
	}

	/**
	 * Convert to byte array.
	 */
	byte[] toByteArray() {
		byte[] toReturn = new byte[0];
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] bodybytes;
			byte[] mdArray;
			ByteArrayOutputStream hashes = new ByteArrayOutputStream();
			boolean useRSA = (handState.keyExchange==CertificateRequest.RSA_SIGN||handState.keyExchange==CertificateRequest.RSA_SIGN); // RSA_FIXED_DH has no such msg
			MessageDigest md5 = null, sha = null;
			
			try {
				md5 = MessageDigest.getInstance("MD5");
				sha = MessageDigest.getInstance("SHA");
			}
			catch (NoSuchAlgorithmException ex) {
				// md5 is still null only if the MD5 lookup failed, so the message names the
				// missing digest.
				throw new SecurityException("Algorithm not found : "+( md5==null ? "MD5" : "SHA")+" digest");
			}
			
			if (sesState.nowProto==2) // SSL 3.0: padded digests including the master secret
			{
				// SSL 3.0 form: hash(masterSecret + pad2 + hash(messages + masterSecret + pad1)),
				// with 48 pad bytes for MD5 and 40 for SHA.
				MessageDigest[] md = {md5, sha};
				int endLoop = useRSA ? 2 : 1;
				
				for (int i=0;i<endLoop;i++)
				{
					md[i].update(handState.messages.toByteArray());
					md[i].update(sesState.masterSecret);
					md[i].update(Util.pad1,0,(i==0 ? 48 : 40));
					
					mdArray = md[i].digest();
					md[i].reset();
					md[i].update(sesState.masterSecret);
					md[i].update(Util.pad2,0,(i==0 ? 48 : 40));
					md[i].update(mdArray);
					hashes.write(md[i].digest());
				}
			}
			else // plain digests of the handshake messages
			{
				// Hash with MD5 if needed, then SHA1
				if (useRSA)
				{
					md5.reset();
					md5.update(handState.messages.toByteArray());
					hashes.write(md5.digest());
				}
				
				sha.reset();
				sha.update(handState.messages.toByteArray());
				hashes.write(sha.digest());
			}
			if (useRSA) // if this cert uses RSA we simply encrypt with client key
			{
				// With both digests present this is MD5 then SHA-1, 16 + 20 = 36 bytes, signed
				// with the client's private key.
				byte[] md5sha = hashes.toByteArray();
				PrivateKey privateKey = null;

				// the key comes from where the certificate was chosen: the manager, else the callback
				if (CertificateManager.getCertificateManager()!=null)
					privateKey = CertificateManager.getCertificateManager().supplyPrivateKey(handState.clientCertificate);
				// Falls back to the callback when there is no manager or it holds no key for this
				// certificate; a callback must then be registered.
				if (privateKey==null)
					privateKey = SSLSocket.getCertificateCallback().supplyPrivateKey(handState.clientCertificate);
				
				byte[] encrypted = Util.encryptRSAPKCS1(md5sha,privateKey);
				
				// The signature is preceded by its length in two bytes.
				body.write(Util.toByteArray(encrypted.length,2));
				body.write(encrypted);
			}
			else // DSS - not implemented yet
			{
				if (Debug.trace) Debug.trace("WARNING: Certificate verify message not yet implemented for DSA");
			}
				
			bodybytes = body.toByteArray();
			body.close();
			length = bodybytes.length;
			out.write(super.toByteArray());
			out.write(bodybytes);
			
			toReturn = out.toByteArray();
			out.close();
		}
		catch (IOException ex) {}
		return toReturn;
	}
} // end CertificateVerify
