package ice.ssl;

import java.io.IOException;

abstract class ClientHandshake {

  static final int CLIENT_HELLO = 1;
  static final int CERTIFICATE = 11;
  static final int CERTIFICATE_VERIFY = 15;
  static final int CLIENT_KEY_EXCHANGE = 16;
  static final int CLIENT_FINISHED = 20;

  static final int V2_CLIENT_HELLO = 1;
  static final int V2_CERTIFICATE = 8;
  static final int V2_CLIENT_MASTER_KEY = 2;
  static final int V2_CLIENT_FINISHED = 3;

  /** The length of the handshake message without a header */

  protected int length;
  protected int messageType;
  protected SessionState sesState;
  protected ConnectionState conState;

  /* package */ ClientHandshake(int messageType,
                              SessionState sesState, 
                              ConnectionState conState) {
    this.messageType = messageType;
    this.sesState = sesState;
    this.conState = conState;
  }

  byte[] toByteArray() throws IOException {
    byte[] toReturn;

    if (sesState.nowProto == 1) {
      toReturn = new byte[1];
      toReturn[0] = (byte)messageType;
    }
    else {
      toReturn = new byte[4];
      toReturn[0] = (byte)messageType;
      Util.toByteArray(getLength(), toReturn, 1, 3);
    }

    return toReturn;
  }

  /** Returns the length written into the header. */

  protected int getLength() { return length; } 
}
