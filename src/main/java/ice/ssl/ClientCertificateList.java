package ice.ssl;

import cryptix.provider.rsa.CryptixRSAPrivateKeyPatch;

import ice.cert.CertificateException;
import ice.cert.PKCS8PrivateKeyFactory;
import ice.cert.X509Certificate;
import ice.cert.X509CertificateFactory;
import ice.crypto.KeyStore;
import ice.crypto.KeyStoreException;
import ice.crypto.RSAPublicKey;
import ice.debug.Debug;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Enumeration;
import java.util.Hashtable;

/** A list of client certificates with their private keys that the client
  * can use to authenticate itself to a server.
  * none of the methods in this class will be synchronized!
  * use your own synchronization!
  */

public class ClientCertificateList 
implements Cloneable {

  /** Stores a key together with its certificate chain */

  final class KeyEntry  {
    /** The cryptographic key for the client certificate */

    public Key theKey;
    /** The certificate chain for the matching key */

    public X509Certificate[] certChain;
  }

  // Entries are stored under the hash code of the first certificate
  // of the chain as alias.

  /** Maps aliases to their key entries */

  private Hashtable clientCertHash = new Hashtable();

  /** The password used for the keystore entries. */

  private static final char[] pwd = {};

  /** The client's keystore, which holds its private key and public certs */

  private KeyStore clientCertStore;

  /** Wraps an already loaded keystore. */

  private ClientCertificateList(KeyStore ks) {
    clientCertStore = ks;
  }

  /** Creates an empty list. */

  public ClientCertificateList() {

    clientCertStore = new KeyStore();

    try {
      clientCertStore.load(null,null);
    } 
    catch (Exception ex) {
      if (Debug.ex) Debug.ex(ex);
    } 
  }

  /** Adds this certificate and private key to our list of certificates 
    * and private keys
    * @param chain The certificate chain to add to the keychain.
    *        This array must be in order, where the first certificate is
    *        the cert for the client itself.
    * @param key The private key matching the public key of the first cert
    *        in the chain argument.
    */

  public void addCertificate(X509Certificate[] chain, PrivateKey key) {

    if (chain == null || chain.length<1) throw
      new IllegalArgumentException("The certificate chain must contain "+
                                   "at least one certificate.");

    try {

      String hashcode = Integer.toString(chain[0].hashCode());
      KeyEntry ke = new KeyEntry();
      ke.theKey = key;
      ke.certChain = chain;
      clientCertHash.put(hashcode, ke);
  
      clientCertStore.setKeyEntry(hashcode, key, pwd, chain);
    } catch (KeyStoreException ex) {
    }
  }

  /** Adds certificates and private keys read from a stream.
    * This method is not implemented.
    * @param stream The InputStream to read from.
    * @throws IllegalArgumentException Everytime because it is not implemented.
    */

  public void addCertificate(InputStream stream) {
    throw new IllegalArgumentException("This method is not implemented !");
  }

  /** Removes this certificate and any associated private key from our list
    * @param cert Remove this certificate and it's associated private key from
    *  our list so that the user may not use any longer this certificate as a
    *  client certificate.
    */

  public void removeCertificate(X509Certificate cert) {

    try {
      clientCertStore.deleteEntry(Integer.toString(cert.hashCode()));
    } 
    catch (KeyStoreException ex) {
    }
  }

  class ClientCertEnum 
  implements Enumeration {

    private KeyStore ks;
    private Hashtable certHash;
    private Enumeration internEnum;

    ClientCertEnum(KeyStore ks, Hashtable certHash) {
      this.ks = ks;
      this.certHash = certHash;
      try{
        this.internEnum = ks.aliases();
      } catch (KeyStoreException ex) {
      }
    }

    public boolean hasMoreElements() {
      return internEnum.hasMoreElements();
    }

    public Object nextElement()  {
      try {
        // the key store holds the certificates, also of a restored list
        String alias = (String)internEnum.nextElement();
        return ks.getCertificate(alias);
      } catch (KeyStoreException ex) {
        return null;
      }
    }
  }

  /** Get this certificate list as an object that implements enumeration
    * @return An enumeration containing all the client certificates
    */

  public Enumeration getList() {
    return new ClientCertEnum(clientCertStore, clientCertHash);
  }

  /** Gets the pathway from the client certificate to the top most CA
    * @param cert The client certificate to find the full chain for. 
    * @return The array of certificates stored for the given certificate,
    *    or null if it cannot be read.
    */

  public X509Certificate[] getCertificateChain(X509Certificate cert) {

    X509Certificate[] chain;
    try {
      String hashcode = Integer.toString(cert.hashCode());
      chain = clientCertStore.getCertificateChain(hashcode);
    } catch (KeyStoreException ex) {
      chain = null;
    }
    return chain;
  }

  /** Gets the private key corresponding to a certificate from the client
    * @param cert The certificate that you have in hand and want to find the
    *   private key for. 
    * @return The private key for the client certificate, or null
    */

  public PrivateKey getPrivateKey(X509Certificate cert) {

    PrivateKey pk = null;

    try {
      pk = (PrivateKey)clientCertStore.getKey(clientCertStore.
                                               getCertificateAlias (cert), 
                                              pwd);
    } catch (Exception ex) {
    }

    return pk;
  }

  /** Loads a certificate list from an InputStream in the format written
    * by {@link #save(OutputStream,char[]) save}.
    * @param in The InputStream of a stored list.
    * @param password The <code>char</code> array to decrypt the list.
    * @throws IOException The list cannot be restored.
    */

  public static ClientCertificateList restoreList(InputStream in, 
                                                  char[] password) 
  throws IOException {

    KeyStore ks = new KeyStore();
    try {
      ks.load(in, password);
    } 
    catch (Exception ex) {
      throw new IOException ("Cannot restore the list : " + ex.getMessage());
    }
    
    return new ClientCertificateList(ks);
  }

  /** Save the list to an OutputStream in the ice format, which can be loaded
    * with <code>{@link ClientCertificateList#restoreList(InputStream,char[])
    * ClientCertificateList.restoreList}</code> back.
    * @param out An OutputStream to write the list into.
    * @param password The <code>char</code> array to encrypt the list.
    * @throws IOException The protected list may not be stored.
    */

  public void save(OutputStream out, char[] password) 
  throws IOException {
    try {
      clientCertStore.store(out, password);
    }
    catch (Exception ex) {
      throw new IOException ("Cannot store the list : " + ex.getMessage());
    }
  }  


  /** Makes a duplicate copy of this list, with all the same certificates 
    * in it.
    * @return A copy of this list.
    */

  public Object clone() {
    try {
      ClientCertificateList t = (ClientCertificateList)super.clone();
      t.clientCertStore = (KeyStore)clientCertStore.clone();
      return t;
    } catch (CloneNotSupportedException e) {
      // this should never happen.
      throw new InternalError();
    }
  }

  /**
    * Reads a line, returning null at the end of the stream or on an
    * I/O error.
    */

  private String readLine(LineNumberReader reader) {
    try{
      return reader.readLine();
    } catch (IOException ex) {
      return null;
    }
  }

  /**
    * @param linereader LineNumberReader to do the reading.
    * @return A string consisting of the next certificate in the file
    */

  private String readCertificateText(LineNumberReader linereader) {
    String line = null;
    String certString = null;

    // Skip lines until a matching first line is found

    while (true) {
      line = readLine(linereader);
      if (line == null || "-----BEGIN CERTIFICATE-----".equals(line) ||
         "-----BEGIN X509 CERTIFICATE-----".equals(line) ||
         "-----BEGIN TRUSTED CERTIFICATE-----".equals(line)) {
        break;
      }
    }

    if (line == null){
      return null;
    }

    certString = line+"\n";
    
    // Read in certificate, line by line
                    
    while (true) {

      line = readLine(linereader);
      certString = certString+line+"\n";
      if (line == null || "-----END CERTIFICATE-----".equals(line)||
          "-----END X509 CERTIFICATE-----".equals(line) || 
          "-----END TRUSTED CERTIFICATE-----".equals(line)) {
        break;
      }
    }

    return certString;
  }

  /**
    * @param linereader LineNumberReader to do the reading.
    * @return A string consisting of the next private key in the file
    */
  
  private String readPrivateKeyText(LineNumberReader linereader) {
    String line = null;
    String privString = null;

    // Skip lines until a matching first line is found

    while (true) {
      line = readLine(linereader);
      if ((line == null) || "-----BEGIN PRIVATE KEY-----".equals(line) ||
         "-----BEGIN ENCRYPTED PRIVATE KEY-----".equals(line) ||
         "-----BEGIN RSA PRIVATE KEY-----".equals(line)) {
        break;
      }
    }

    if (line == null) {
      return null;
    }      

    privString = line+"\n";

    // Read in private key, line by line

    while (true) {
      line = readLine(linereader);
      privString = privString+line+"\n";
      if (line == null || "-----END PRIVATE KEY-----".equals(line) ||
          "-----END ENCRYPTED PRIVATE KEY-----".equals(line) ||
          "-----END RSA PRIVATE KEY-----".equals(line)) {
        break;
      }
    }

    return privString;
  }

  /** Creates a new list of keys and certificates based on a private key 
    * encoded in PKCS#8 format, the corresponding X.509 certificate 
    * from a PEM format file such as generated by OpenSSL genrsa and req
    */

  public static ClientCertificateList restoreListFromPEM(InputStream in,
                                                        PKCS8PrivateKeyFactory pkFactory) 
  throws IOException { 

    // the ClientCertificateList object to be returned
    
    ClientCertificateList clientCertList = new ClientCertificateList();

    // the wrapping buffered reader class to get linewise input
    
    InputStreamReader streamreader = new InputStreamReader(in);
    LineNumberReader linereader = new LineNumberReader(streamreader);
    String certString = null;
    String privString = null;

    // the importers used
    
    X509CertificateFactory cf = new X509CertificateFactory();
    PKCS8PrivateKeyFactory pkf;
    if (pkFactory == null) {
      pkf = new PKCS8PrivateKeyFactory();
    } else {
      pkf = pkFactory;
    }

    while (true) {

      // read in certificate text
      
      certString = clientCertList.readCertificateText(linereader);
      if (certString == null) {
        break;
      }      
      if (certString == null) {
        break;
      }

      // import the cert into a ice object
      
      X509Certificate cert = null;
      try {
        byte[] certbits = certString.getBytes();
        cert = cf.generateCertificate(new ByteArrayInputStream (certbits));
      } catch (CertificateException ex) {
        if (Debug.ex) Debug.ex(ex);
        if (Debug.trace) Debug.trace("WARNING: error building certificate"+ex);
        throw new IOException ("Cannot read the certificate : " + ex.getMessage());
      }
      certString = "";

      // read in private key text

      privString = clientCertList.readPrivateKeyText(linereader);
      if (privString == null) {
        return clientCertList;
      }

      // import private key into a ice object

      CryptixRSAPrivateKeyPatch privkey = null;
      try{
        byte[] keybits = privString.getBytes();
        privkey = (CryptixRSAPrivateKeyPatch) pkf.
          parsePrivateKey(new ByteArrayInputStream(keybits));
      } 
      catch (CertificateException ex) {
        if (Debug.ex) Debug.ex(ex);
	if (Debug.trace) 
	  Debug.trace("WARNING: error parsing private key" +
		      ex);
        throw new IOException ("Cannot read the private key : " + ex.getMessage());
      }

      // check that the public key and private key match

      privString = "";

      PublicKey pubkey = cert.getPublicKey();

      if (pubkey instanceof RSAPublicKey) {
	
        RSAPublicKey rsapubkey = (RSAPublicKey) pubkey;
        BigInteger privateModulus = privkey.getModulus();
        BigInteger publicModulus = rsapubkey.getModulus();

        if (!privateModulus.equals(publicModulus)) {
	  if (Debug.trace) {
	    Debug.trace("WARNING: Certificate and private key do not " +
			"match in certificate list");
	  }
	}
      }

      // add the key and certificate to the list
      
      X509Certificate[] certchain = new X509Certificate[1];
      certchain[0] = cert;
      clientCertList.addCertificate(certchain,privkey);

      if ((certString==null) || (privString==null)) break;

    } // end of while(true) loop
    
    return clientCertList;
  }
}
