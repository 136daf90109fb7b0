package ice.ssl;

import ice.cert.CertificateExpiredException;
import ice.cert.CertificateNotYetValidException;
import ice.cert.X500Name;
import ice.cert.X509Certificate;
import ice.debug.Debug;

import java.security.Principal;
import java.security.PrivateKey;
import java.util.Enumeration;
import java.util.Vector;

/**
 * This class should be used as simple management of X509 certificates, especially
 * for SSL socket object to act as authenticating agent in an automatical way.
 */
public class CertificateManager implements CertificateCallback {

	/** The shared certificate manager */
	public static CertificateManager theInstance = null;

	/* This certificate has to be rejected. */
	static final int CERT_REJECT = 0;
	/* Session accept of this certificate */
	static final int CERT_SESSIONACCEPT = 1;
	/* This certificate is always accepted (without user interaction) */
	static final int CERT_ALWAYSACCEPT = 2;


	/** The list of CA certificates */
	private ServerCertificateList cacerts = new ServerCertificateList();
	/** This list is used for trusted certificates, which will be always 
	 *  considered valid/trusted
	 */
	private ServerCertificateList trustedSites = new ServerCertificateList();

	/**
	 * The client certificates.
	 */
	private ClientCertificateList clientCerts = new ClientCertificateList();

	/**
	 * These certificates are selected for their respective CA and
	 * supply the private keys used for client authentication.
	 */
	private ClientCertificateList signList = new ClientCertificateList();

	/** Setup CertificateManager for use of Secure Sockets. */
	public static void setCertificateManager(CertificateManager manager) {
		// A single static instance shared by all callers; setting null clears it.
		theInstance = manager;
	}

	/** Get current CertificateManager object.
	 * @return CertificateManager
	 */
	public static CertificateManager getCertificateManager() {
		return theInstance;
	}

	/**
	 * Get certificate errors.
	 * @param certs The certificate chain. The chain starts with server certificate followed by recommended Certs
	 * @param socket The SSLSocket which is being established
	 * @return List of errors or null, if there are no errors.
	 */
	public CertificateErrorInfo[] getErrorInfo(X509Certificate[] certs, SSLSocket socket) {
		// Precondition: certs holds at least one certificate with the server certificate first,
		// and its subject carries a CN. Each detected problem adds one entry, so a single failure
		// may be reported under several ids.
		Enumeration enumCA;
		boolean valid=true;
		String messages="";

		Vector errors = new Vector();

		// Check ranges
		try
		{
			// Only the server certificate's validity dates are checked, never those of the chain
			// certificates.
			certs[0].checkValidity();
		}
		catch (CertificateExpiredException ex)
		{
			errors.addElement(new CertificateErrorInfo(CertificateErrorInfo.EXPIRED_DATE, "Certificate is expired\n", null, null));
			valid=false;
		}

		catch (CertificateNotYetValidException ex)
		{
			errors.addElement(new CertificateErrorInfo(CertificateErrorInfo.NOT_YET_VALID_DATE, "Certificate is not yet valid\n", null, null));
			valid=false;
		}
			
		String hostName = socket.getTargetHostName(); //raw target
			
		String certServerName = ((X500Name)certs[0].getSubjectDN()).getElement("CN");
		// Both names are lowercased, so the comparison ignores case.
		certServerName = certServerName.toLowerCase();
		hostName = hostName.toLowerCase();
			
		if (!certServerName.startsWith("*.")) {

			// Compare the certificate name with the target name
			if (!certServerName.equals(hostName)) {
				errors.addElement(new CertificateErrorInfo(CertificateErrorInfo.NOT_MATCHING_HOST_NAME, "Certificate is not issued for this host\n", null, null));
				valid=false;
			}
		}
		else 
		{
			// keep the leading dot so only real subdomains match;
			// the wildcard stands for exactly one label
			String suffix = certServerName.substring(1);
			String label = hostName.endsWith(suffix)
				? hostName.substring(0, hostName.length() - suffix.length())
				: "";
			if (label.length() == 0 || label.indexOf('.') >= 0)
			{
				errors.addElement(new CertificateErrorInfo(CertificateErrorInfo.NOT_MATCHING_HOST_NAME, "Certificate is not issued for this host\n", null, null));
				valid=false;
			}
		}
		
		// Verify certificate chains: each certificate is signed by the next
		
		for (int i=1;i<certs.length;i++)
		{
			// Check for correct names
			if (!certs[i-1].getIssuerDN().equals(certs[i].getSubjectDN()))
			{
				errors.addElement(new CertificateErrorInfo(CertificateErrorInfo.NOT_TRUSTED_CA, "Issuer and subject dont match in chain \n", null, null));
			}

			try { certs[i-1].verify(certs[i].getPublicKey());} catch (Exception ex) {errors.addElement(new CertificateErrorInfo(CertificateErrorInfo.NOT_TRUSTED_CA, "Signature chain is incorrect\n", null, null));}

			// Basic constraints check used only for CA certs except signing cert:
			// certs[i] has i-1 CA certificates below it
			if (certs[i].getBasicConstraints()<i-1)
				errors.addElement(new CertificateErrorInfo(CertificateErrorInfo.NOT_TRUSTED_CA, "Basic constraints are violated\n", null, null));
		}

		// Verify signing by CA
		enumCA = cacerts.getList();
		// Looks for a CA whose subject is the last chain certificate's issuer and whose key
		// verifies that certificate. break keeps the match; otherwise caCert is reset, so it is
		// null after the loop exactly when no CA verified the chain.
		X509Certificate caCert = null;
		while (enumCA.hasMoreElements())
		{
			caCert = (X509Certificate) enumCA.nextElement();
			if (caCert.getSubjectDN().equals(certs[certs.length-1].getIssuerDN()))
			{
				try {certs[certs.length-1].verify(caCert.getPublicKey());break;} catch(Exception ex) {if(Debug.ex)Debug.ex(ex);}
			}
			caCert = null;
		}
		if (caCert==null)
		{
			valid=false;
			errors.addElement(new CertificateErrorInfo(CertificateErrorInfo.NOT_TRUSTED_CA, "Certificate is not trusted \n", null, null));
		}

		CertificateErrorInfo[] errorArray = new CertificateErrorInfo[errors.size()];

		// Chain errors do not clear valid but still count through errors.size(). Null is returned
		// only when nothing was recorded.
		if (!valid || errors.size()>0)
		{
			Enumeration e = errors.elements();
			for(int i = 0; i<errors.size();i++ )
			{
				errorArray[i] = (CertificateErrorInfo) e.nextElement();
			}

			return errorArray;	
		}
		else return null;	
	}

	/**
	 * Compares the given server certificate with the items in the trusted sites list
	 * @return true if this very certificate is in the trusted sites list
	 */
	private boolean inTrustedSitesList(X509Certificate[] certs)
	{
		Enumeration list = trustedSites.getList();
		X509Certificate listcert;
		// Only the server certificate is compared, by equals; the rest of the chain is ignored.
		X509Certificate cert = certs[0];

		while(list.hasMoreElements())
		{
			listcert=(X509Certificate)list.nextElement();
			if (cert.equals(listcert)) return true;
		}
		return false;
	}

	/**
	 * Check, if a received certificate is under all circumstances valid.
	 * @param cert The certificate chain of the remote host
	 * @param socket The SSLSocket this happens for.
	 * @return true, if this certificate should be accepted
	 */
	public boolean acceptCertificate(X509Certificate[] cert,SSLSocket socket) {
		// getErrorInfo runs before the trusted-sites check, so its preconditions apply even to
		// trusted sites.
		if (getErrorInfo(cert,socket)==null) return true;

		// Certificate errors were detected.
		if (inTrustedSitesList(cert)) return true;

		return false;
	}

	/**
	 * The certificate chain of client to send to server.
	 * @param origlist the names of the certificate issuers accepted by
	 * the server.
	 * @return the matching certificates from the sign list, or null
	 * if none match.
	 */
	public X509Certificate[] selectName(X500Name[] origlist)
	{
		X509Certificate[] certs = matchList(origlist,signList);
		// matchList never returns null; an empty match is turned into null here for callers that
		// test for it.
		if (certs.length<=0) return null;
		return certs;
	}

	/**
	 * Matching private key for the selected certificate is supplied here.
	 * @param cert is the certificate for which the key is selected.
	 */
	public PrivateKey supplyPrivateKey(X509Certificate cert) {
		// Returns whatever the sign list holds for this certificate; CertificateVerify falls back
		// to the callback when this is null.
		return signList.getPrivateKey(cert);
	}

	/** Set list of trusted CA - certificates.
	 */
	public void setCAList(ServerCertificateList certlist) {
		cacerts = certlist;
	}

	/** Get list of trusted CA - certificates.
	 */
	public ServerCertificateList getCAList() {
		return cacerts;
	}

	/** Set list of trusted sites.
	 */
	public void setTrustedSites(ServerCertificateList certlist) {
		trustedSites = certlist;
	}

	/** Get list of trusted sites
	 */
	public ServerCertificateList getTrustedSites() {
		return trustedSites;
	}

	/** Set list of client certificates.
	 */
	public void setClientCertificates(ClientCertificateList certlist) {
		clientCerts = certlist;
	}

	/** Get list of client certificates.
	 */
	public ClientCertificateList getClientCertificates() {
		return clientCerts;
	}

	/** Set sign list */
	public void setSignList(ClientCertificateList certlist) {
		signList = certlist;
	}

	/** get sign list */
	public ClientCertificateList getSignList() {
		return signList;
	}

	/**
	 * Auxiliary function to get the certificates of a given list
	 * issued by one of the given names.
	 */
	private X509Certificate[] matchList(X500Name[] origlist,ClientCertificateList ccl)
	{
		// strategy: collect every certificate whose issuer matches one
		// of the names from origlist and return them as an array

		X509Certificate cert;
		Principal certIssuer;
		Enumeration certEnum = ccl.getList();
		Vector certVec = new Vector();
		X500Name name;

		// iterate names
		for (int i=0;i<origlist.length;i++)
		{
			name = origlist[i];
			// A fresh enumeration is needed for every name, because an Enumeration can be walked
			// only once.
			certEnum = ccl.getList();
			// iterate certs
			while (certEnum.hasMoreElements())
			{
				cert = (X509Certificate)certEnum.nextElement();
				if (cert!=null)
				{
					certIssuer = cert.getIssuerDN();
					if (name.equals(certIssuer))
					{
						// Results follow the order of origlist. A certificate matching a name
						// listed twice is added twice.
						certVec.addElement(cert);
					}
				}
			}
		}

		X509Certificate[] certs = new X509Certificate[certVec.size()];
		for (int i=0;i<certVec.size();i++)
		{
			certs[i] = (X509Certificate) certVec.elementAt(i);
		}

		return certs;
	}
	
	public X509Certificate[] matchIssuers(X500Name[] origlist) {
		// Uses the client certificates, not the sign list used by selectName.
		if (clientCerts!=null)
			return matchList(origlist,clientCerts);
		else return null;
	}
}
