package ice.ssl;

import ice.cert.X500Name;
import ice.cert.X509Certificate;

import java.security.PrivateKey;

/**
 * This interface should be implemented by network agents which are
 * willing to receive callbacks while certificates are verified/selected
 * for authentication purpose.
 * @see SSLSocket
 */
public interface CertificateCallback {

	/**
	 * Server certificate chain is to be checked. The chain and the
	 * socket it was received on are supplied so a decision can be made.
	 * @return true, if this certificate should be accepted
	 */
	public boolean acceptCertificate(X509Certificate[] cert,SSLSocket socket);
	
	/**
	 * Client has to select its certificate for authentication purposes to server.
	 * @param origlist is the list of certificate issuers accepted by
	 * the server.
	 * @return should return the certificate chain to be used
	 */
	public X509Certificate[] selectName(X500Name[] origlist);
	
	/**
	 * As soon as the client certificate is selected, it must be possible
	 * to supply a matching private key.
	 * @param cert The certificate to match this key
	 * @return The private key to be used
	 */
	public PrivateKey supplyPrivateKey(X509Certificate cert);

}
