package ice.ssl;

import ice.crypto.DHKeyAgreement;
import ice.crypto.DHKeyPairGenerator;
import ice.crypto.DHParameterSpec;
import ice.crypto.DHPublicKey;
import ice.crypto.RSAPublicKey;
import ice.debug.Debug;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;

final class ClientKeyExchange 
extends ClientHandshake {

  private HandshakeState handState;

  /* package */ ClientKeyExchange(SessionState sesState,
                                  ConnectionState conState,
                                  HandshakeState handState) {

    super(CLIENT_KEY_EXCHANGE, sesState, conState);
    this.handState = handState;

    // RSA: the length is the byte length of the server's modulus,
    // with TLS after a 2-byte length
    if (handState.keyExchange == 1 || handState.keyExchange == 1) {
      length = (((RSAPublicKey) 
                 sesState.serverPublicKey).getModulus().bitLength()-1)/8+1
        + (sesState.nowProto == 2 ? 0 : 2);
    } 

    else if ((handState.keyExchange == 7) ||
             (handState.keyExchange == 6) ||
             (handState.keyExchange == 9) ||
             (handState.keyExchange == 8)) {
      if (Debug.trace) Debug.trace("WARNING: I don't know how to calculate the length field !");
    }
  }

  byte[] toByteArray() throws IOException {
    byte[] toReturn = new byte[0];

    ByteArrayOutputStream out = new ByteArrayOutputStream();

    // write the header

    out.write(super.toByteArray());

    byte[] preMasterSecret = null;

    // if client certificate is configured and fixed Diffie-Hellman is used 
    // than do a DH key exchange for the pre master secret...

    if ((handState.clientCertificate != null) &&
        ((handState.keyExchange == 3) ||
         (handState.keyExchange == 2) ||
         (handState.keyExchange == 5) ||
         (handState.keyExchange == 4))) {

      // compare clients DH parameters with server's ones...
      
      DHPublicKey dhClientKey = (DHPublicKey) handState.
        clientCertificate.getPublicKey();
      
      DHPublicKey dhServerKey = (DHPublicKey) sesState.serverPublicKey;
      
      DHParameterSpec clientParams = dhClientKey.getParams();
      DHParameterSpec serverParams = dhServerKey.getParams();
           
      if ((clientParams.getL() == serverParams.getL()) &&
          (clientParams.getP().equals(serverParams.getP())) &&
          (clientParams.getG().equals(serverParams.getG()))) {

        // do the DH key agreement in order to obtain the pre master secret
        
        DHKeyAgreement ka = new DHKeyAgreement();

        try {  
          PrivateKey clientPrivateKey = SSLSocket.
            getCertificateCallback().
            supplyPrivateKey(handState.clientCertificate);
          ka.engineInit(clientPrivateKey, Util.getSecureRandom());
          ka.engineDoPhase(dhServerKey, true);
        } 
        catch (InvalidKeyException ex) {
          if (Debug.ex) Debug.ex(ex);
	  if (Debug.trace) 
	    Debug.trace("WARNING: Invalid Key in DH key agreement");
        }
        
        preMasterSecret = ka.engineGenerateSecret();
      }
    }

    // if not yet a pre master secret... do the normal software based key exchanges..
    
    if ((handState.keyExchange == 7) ||
        (handState.keyExchange == 6) ||
        (handState.keyExchange == 9) ||
        (handState.keyExchange == 8) ||
        (handState.keyExchange == 3) ||
        (handState.keyExchange == 2) ||
        (handState.keyExchange == 5) ||
        (handState.keyExchange == 4)) {

      if (preMasterSecret == null) {

        // DH key exchange

        KeyPairGenerator dhkpg = null;

        try {
          dhkpg = KeyPairGenerator.getInstance("DH");
        } 
        catch (NoSuchAlgorithmException ex) {
          throw new SecurityException("Key agreement algorithm DH not found");
        }

        ((DHKeyPairGenerator)dhkpg).init(((DHPublicKey)sesState.serverPublicKey).getParams());

        KeyPair kp = dhkpg.generateKeyPair();
        
        out.write(((DHPublicKey)kp.getPublic()).getY().toByteArray());

        DHKeyAgreement ka = new DHKeyAgreement();
        
        try{
          ka.engineInit(kp.getPrivate(), Util.getSecureRandom());
          ka.engineDoPhase(sesState.serverPublicKey, true);
        } 
        catch (InvalidKeyException ex) {
          if (Debug.ex) Debug.ex(ex);
	  if (Debug.trace) 
	    Debug.trace("WARNING: Invalid Key in DH key agreement");
        }

        preMasterSecret = ka.engineGenerateSecret();
      }
    } 
    else if (handState.keyExchange == 1 || 
	     handState.keyExchange == 1) {
      
      // RSA key exchange - the pre master secret is encrypted using the
      // public key of the server
      
      preMasterSecret = new byte[48];
      // the version offered in the client hello
      preMasterSecret[0] = (byte) Util.majorVersion(SSLSocket.highestProto);
      preMasterSecret[1] = (byte) Util.minorVersion(SSLSocket.highestProto);
      Util.secureRandom(preMasterSecret, 2, 46);
      
      byte[] encrypted = Util.encryptRSAPKCS1(
					      preMasterSecret, 
					      sesState.serverPublicKey);
      if (sesState.nowProto != 2) out.write(Util.toByteArray(encrypted.length, 2));
      out.write(encrypted);
    }

    toReturn = out.toByteArray();
    out.close();
    calculateMasterSecret(preMasterSecret);

    return toReturn; 
  }

  private void calculateMasterSecret(byte[] preMasterSecret) {
    if (sesState.nowProto == 2) {
      MessageDigest md5 = null, sha = null;
      
      try {
        md5 = MessageDigest.getInstance("MD5");
        sha = MessageDigest.getInstance("SHA");
      } 
      
      catch (NoSuchAlgorithmException ex) {
        throw new SecurityException("Algorithm not found : "+ 
                                    (md5 == null ? "MD5" : "SHA")+" digest"); 
      }

      byte[][] pads = {
        {(byte)0x41},
        {(byte)0x42, (byte)0x42},
        {(byte)0x43, (byte)0x43, (byte)0x43}
      };

      for (int i=0; i<3; i++) {
        sha.reset();
        sha.update(pads[i]);
        sha.update(preMasterSecret);
        sha.update(conState.clientRandom);
        sha.update(conState.serverRandom);
        byte[] shaArray = sha.digest();
        md5.reset();
        md5.update(preMasterSecret);
        md5.update(shaArray);
        byte[] md5Array = md5.digest();
        System.arraycopy(md5Array, 0, sesState.masterSecret, i*16, 16);
      }
    } 
    else {

      // label = "master secret"

      sesState.masterSecret = 
        Util.prf(48, preMasterSecret, "master secret", 
                 Util.concat(conState.clientRandom, conState.serverRandom));
    }
  }
}
