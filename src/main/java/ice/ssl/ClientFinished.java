package ice.ssl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

final class ClientFinished 
extends ClientHandshake {

  private static final byte[] CLIENT = {
    0x43, 0x4C, 0x4E, 0x54 // the SSL 3.0 sender "CLNT"
  };
  
  private HandshakeState handState;

  /* package */ ClientFinished(SessionState sesState, 
                               ConnectionState conState,
                               HandshakeState handState) {
    super(CLIENT_FINISHED, sesState, conState);
    this.handState = handState;
    // SSL 3.0: MD5 and SHA hashes; TLS: 12 bytes of verify data
    length = sesState.nowProto == 2 ? 36 : 12;
  }

  byte[] toByteArray() throws IOException {
    byte[] toReturn = new byte[0];

    ByteArrayOutputStream out = new ByteArrayOutputStream();

    // write the header

    out.write(super.toByteArray());

    // Digest all handshake messages sent so far

    MessageDigest md5 = null, sha = null;

    try {
      md5 = MessageDigest.getInstance("MD5");
      sha = MessageDigest.getInstance("SHA");
    } catch (NoSuchAlgorithmException ex) {
      throw new SecurityException("Algorithm not found : "+ 
                                  (md5 == null ? "MD5" : "SHA")+ 
                                  " digest"); 
    }

    // protocol 2: nested digests with the pads

    if (sesState.nowProto == 2) {

      for (int i=0; i<2; i++) {
        MessageDigest[] md = new MessageDigest[2];
        md[0] = md5; md[1] = sha;
        md[i].reset();
        md[i].update(handState.messages.toByteArray());
        md[i].update(CLIENT);
        md[i].update(sesState.masterSecret);
        md[i].update(Util.pad1, 0, i == 0 ? 48 : 40);    
        byte[] mdArray = md[i].digest();
        md[i].reset();
        md[i].update(sesState.masterSecret);
        md[i].update(Util.pad2, 0, i == 0 ? 48 : 40);    
        md[i].update(mdArray);
        out.write(md[i].digest());
      }

    } 
    else {

      // other protocols: PRF over both message digests

      md5.reset();
      md5.update(handState.messages.toByteArray());
      sha.reset();
      sha.update(handState.messages.toByteArray());
      out.write(Util.prf(12, sesState.masterSecret, 
                         "client finished",
                         Util.concat(md5.digest(), sha.digest())));    
    }

    toReturn = out.toByteArray();
    
    out.close();

    return toReturn;
  }
}
