package ice.ssl;

import ice.cert.X509Certificate;

import java.util.EventObject;

/**
 * Event describing a certificate that is verified when setting up
 * a secure socket and authenticating the remote host.
 */
public class CertificateEvent extends EventObject {
	private X509Certificate cert;
	private CertificateErrorInfo[] errors;
	
	/**
	 * Create CertificateEvent.
	 * @param socket The SSLSocket that requests authentication
	 * @param cert The certificate that is about to be verified in this event context.
	 * @param errors A possibly null array of errors detected on the verification process;
	 *		null is stored as an empty array.
	 */
	public CertificateEvent(SSLSocket socket,X509Certificate cert,
		CertificateErrorInfo[] errors) {
		// The socket becomes the event source returned by getSource().
		super(socket);
		this.cert= cert;
		// Null is replaced by an empty array, so getErrors never returns null and isVerified can
		// simply test the length.
		this.errors = errors==null ? new CertificateErrorInfo[0] : errors;
	}
	/**
	 * @return the X509 certificate
	 */
	public X509Certificate getCertificate() {
		return cert;
	}
	/**
	 * @return List of errors or empty array, if certificate is OK
	 */
	public CertificateErrorInfo[] getErrors() {
		return errors;
	}
	/** @return true if no errors were detected. */
	public boolean isVerified() { return errors.length==0; }
}
