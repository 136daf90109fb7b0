package ice.ssl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Date;

final class ClientHello 
extends ClientHandshake {

  private int[] cipherSuiteList, compressionMethods;

  /* package */ ClientHello(SessionState sesState, 
                        ConnectionState conState, 
                        int[] cipherSuiteList, 
                        int[] compressionMethods) {
    super(CLIENT_HELLO, sesState, conState);
    this.cipherSuiteList = cipherSuiteList;
    this.compressionMethods = compressionMethods;

    length = 2 + 32 + 1 + sesState.sessionID.length + 
      2 + cipherSuiteList.length * 2 + 1 +
      compressionMethods.length;
  }

  byte[] toByteArray() throws IOException {
    byte[] toReturn = new byte[0];

    ByteArrayOutputStream out = new ByteArrayOutputStream();

    // write the header

    out.write(super.toByteArray());
  
    // write the highest supported version number

    byte[] toSend = new byte[2];
    toSend[0] = (byte)Util.majorVersion(SSLSocket.highestProto);
    toSend[1] = (byte)Util.minorVersion(SSLSocket.highestProto);
    out.write(toSend);

    // write the current time and random bytes
    
    int time = (int)(new Date().getTime()/1000);
    byte[] timeBytes = Util.toByteArray(time, 4);
    out.write(timeBytes);
    toSend = new byte[28];
    Util.secureRandom(toSend);

    out.write(toSend);

    // save the time and bytes necessary to build the master secret

    conState.clientRandom = new byte[32];
    System.arraycopy(timeBytes, 0 , conState.clientRandom, 0, 4);
    System.arraycopy(toSend, 0, conState.clientRandom, 4, 28);

    // write the session ID

    out.write((byte)sesState.sessionID.length);
    out.write(sesState.sessionID);
    
    // write the list of cipher suites we're using

    int length = cipherSuiteList.length * 2; 
    out.write(Util.toByteArray(length, 2));
    for (int i = 0; i < cipherSuiteList.length; i++) {
      out.write(Util.toByteArray(cipherSuiteList[i], 2));
    }

    // write the compression methods we'll use

    length = compressionMethods.length;
    out.write((byte)length);
    for (int i = 0; i < compressionMethods.length; i++) {
      out.write((byte)compressionMethods[i]);
    }

    // now return the output

    toReturn = out.toByteArray();
    out.close();

    return toReturn;
  }  
}
