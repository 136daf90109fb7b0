package ice.ssl;

import ice.cert.CertificateException;
import ice.cert.X509Certificate;
import ice.debug.Debug;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

final class ClientCertificate
extends ClientHandshake {

  HandshakeState handState;
  /* package */ ClientCertificate(SessionState sesState,
                              ConnectionState conState,
                              HandshakeState handState) {
    super(CERTIFICATE,sesState,conState);
    length = 0;
    this.handState = handState;
  }

  byte[] toByteArray() throws IOException {
    byte[] toReturn = new byte[0];

    ByteArrayOutputStream certchain_out = new ByteArrayOutputStream();

    ByteArrayOutputStream out = new ByteArrayOutputStream();

    // Write certificate chain, each certificate after its 3-byte length
    if (handState.clientCertificate != null) {
      try {
	X509Certificate[] clientCertificates = handState.clientCertificateChain;
	for (int i = 0; i < clientCertificates.length; i++){
	  byte[] encoded = clientCertificates[i].getEncoded();
	  certchain_out.write(Util.toByteArray(encoded.length, 3));
	  certchain_out.write(encoded);
	}
      } catch (CertificateException ex) {
	throw new IOException(ex.getMessage());
      }
    } else {
      Debug.trace("Client certificate is null");
    }

    int length = certchain_out.size();
    this.length = length + 3;

    // Now put all together
    out.write (super.toByteArray());
    out.write (Util.toByteArray (length ,3));
    out.write (certchain_out.toByteArray());

    toReturn = out.toByteArray();
    out.close();
    return toReturn;
  }
}
