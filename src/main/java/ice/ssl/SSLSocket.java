package ice.ssl;

import cryptix.provider.Cryptix;

import ice.debug.Debug;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.security.Security;

/**
 * A client socket speaking SSL 3.0 or TLS 1.0. The handshake runs in the
 * constructor; the streams then carry the application data.
 */
public class SSLSocket extends Socket {

    /** The highest protocol offered: 2 SSL 3.0, 3 TLS 1.0 */
    public static int highestProto = 3;

    /**
     * Null until set; getCertificateCallback then falls back to the shared certificate manager.
     */
    private static CertificateCallback certificateCallback;

    static {
        // the record ciphers are looked up by name, and must come from Cryptix
        Security.insertProviderAt(new Cryptix(), 1);
    }

    /** The socket this connection runs over (a proxy tunnel), or null for this socket itself */
    private Socket tunnel;
    private String targetHost;
    private WriteRecord writeRecord;
    private ReadRecord readRecord;

    /** Connects to the host and runs the handshake. */
    public SSLSocket(InetAddress ip, int port) throws IOException {
        super(ip, port);
        // the name the address was looked up by, without a reverse lookup
        String name = ip.toString();
        // InetAddress.toString gives "name/addr", or "/addr" when no name is known. The part
        // before the slash is kept, else the address text.
        targetHost = name.startsWith("/") ? ip.getHostAddress() : name.substring(0, name.indexOf('/'));
        // The super streams are the raw TCP ones. This class's own getters return the record
        // streams, which do not exist yet.
        handshake(super.getInputStream(), super.getOutputStream());
    }

    /** Runs the handshake with the host over a connected socket (a proxy tunnel). */
    public SSLSocket(Socket socket, String host) throws IOException {
        // This Socket itself stays unconnected; timeouts, no-delay, address and port go to the
        // tunnel instead.
        tunnel = socket;
        targetHost = host;
        handshake(socket.getInputStream(), socket.getOutputStream());
    }

    /** Sets the callback that accepts server certificates and supplies client certificates. */
    public static void setCertificateCallback(CertificateCallback callback) {
        certificateCallback = callback;
    }

    /** @return the callback set, else the certificate manager */
    public static CertificateCallback getCertificateCallback() {
        return certificateCallback != null ? certificateCallback : manager();
    }

    /** @return the shared certificate manager; one trusting the default CAs is made if none is set */
    public CertificateManager getCertificateManager() {
        return manager();
    }

    /**
     * Synchronized so that concurrent first calls make only one manager.
     */
    private static synchronized CertificateManager manager() {
        if (CertificateManager.getCertificateManager() == null) {
            CertificateManager m = new CertificateManager();
            m.setCAList(ServerCertificateList.getDefaultCAList());
            CertificateManager.setCertificateManager(m);
        }
        return CertificateManager.getCertificateManager();
    }

    /** @return the host name the connection was asked for */
    public String getTargetHostName() {
        return targetHost;
    }

    private void handshake(InputStream in, OutputStream out) throws IOException {
        SessionState sesState = new SessionState();
        ConnectionState conState = new ConnectionState();
        HandshakeState handState = new HandshakeState();
        // Records before the change cipher spec use these empty states: with no cipher and
        // hashSize 0 they are neither encrypted nor MACed.
        SessionState plain = new SessionState(); // no cipher until the change cipher spec
        // The hello carries the highest version; ServerHello then sets the agreed one.
        plain.nowProto = sesState.nowProto = highestProto;
        ConnectionState plainCon = new ConnectionState();
        writeRecord = new WriteRecord(out, plain, plainCon);
        readRecord = new ReadRecord(in, plain, plainCon);
        try {
            // Offers only compression method 0, which ServerHello insists on.
            send(new ClientHello(sesState, conState, SessionState.CIPHER_SUITES, new int[] {0}), handState);
            handState.next = new int[] {ServerHandshake.SERVER_HELLO};
            // The loop ends after ServerHelloDone, which sets next to FINISHED.
            while (handState.next[0] != ServerHandshake.FINISHED) {
                int start = handState.offset;
                switch (nextMessage(handState)) {
                case ServerHandshake.SERVER_HELLO:
                    new ServerHello(this, sesState, conState, handState);
                    // Plaintext records from here on carry the agreed version.
                    plain.nowProto = sesState.nowProto;
                    break;
                case ServerHandshake.CERTIFICATE:
                    new ServerCertificate(this, sesState, conState, handState);
                    break;
                case ServerHandshake.CERTIFICATE_REQUEST:
                    new CertificateRequest(this, sesState, conState, handState);
                    break;
                default:
                    new ServerHelloDone(this, sesState, conState, handState);
                }
                // Each server message is added to the transcript whole, header included, after it
                // is parsed. The Finished hashes depend on this order.
                handState.messages.write(handState.data, start, handState.offset - start);
            }
            // The order is fixed: Certificate, ClientKeyExchange, CertificateVerify, then change
            // cipher spec and Finished.
            if (handState.askedCert) send(new ClientCertificate(sesState, conState, handState), handState);
            send(new ClientKeyExchange(sesState, conState, handState), handState);
            if (handState.clientCertificate != null)
                send(new CertificateVerify(sesState, conState, handState), handState);
            // Needs the master secret from the key exchange and both randoms.
            sesState.generateKeys(conState);
            // The change cipher spec goes out under the plain state; only the records after it are
            // encrypted.
            writeRecord.write(20, new byte[] {1});
            writeRecord.setStates(conState, sesState);
            // The Finished is the first record under the new keys.
            send(new ClientFinished(sesState, conState, handState), handState);

            // The server's change cipher spec must come next. Handshake bytes already buffered in
            // data are still parsed after it.
            SSLPlaintext msg = readRecord.readRecord();
            if (msg == null || msg.type != 20) throw new IOException("SSL: change cipher spec expected");
            readRecord.setStates(conState, sesState);
            // The server's Finished is checked but never added to the transcript.
            nextMessage(handState);
            new ServerFinished(this, sesState, conState, handState);
        } catch (IOException | RuntimeException ex) {
            // On any failure a fatal alert is sent where possible and the socket is closed.
            // Runtime exceptions are rethrown wrapped as IOException.
            if (Debug.ex) Debug.ex(ex);
            try {
                writeRecord.write(21, new Alert(Alert.L_FATAL, Alert.D_HANDSHAKE_FAILURE).toByteArray());
            } catch (IOException ignore) {
            }
            closeSocket();
            throw ex instanceof IOException ? (IOException) ex : new IOException("SSL: " + ex, ex);
        }
    }

    private void send(ClientHandshake msg, HandshakeState handState) throws IOException {
        byte[] b = msg.toByteArray();
        // The transcript gets each message before it is written, in send order.
        handState.messages.write(b);
        writeRecord.write(22, b);
    }

    /** Reads records until a whole handshake message is at handState.offset. @return its type */
    private int nextMessage(HandshakeState handState) throws IOException {
        // The 4-byte header (type and 3-byte length) must be present before the length is read,
        // then the whole body. A message may span records, or a record may hold several messages.
        while (handState.data.length - handState.offset < 4 || handState.data.length - handState.offset
               < 4 + Util.byteArrayToInt(handState.data, handState.offset + 1, 3)) {
            SSLPlaintext msg = readRecord.readRecord();
            if (msg == null) throw new IOException("SSL: connection closed in the handshake");
            // Any other record, even a warning alert, ends the handshake.
            if (msg.type != 22) throw new IOException("SSL " + new Alert(Alert.L_FATAL, Alert.D_UNEXPECTED_MESSAGE));
            handState.data = Util.concat(handState.data, msg.data);
        }
        // Offset stays at the header; the message class reads it and moves on.
        int type = handState.data[handState.offset];
        for (int i = 0; i < handState.next.length; i++) {
            if (handState.next[i] == type) return type;
        }
        throw new IOException("SSL: unexpected handshake message " + type);
    }

    public InputStream getInputStream() throws IOException {
        return readRecord;
    }

    public OutputStream getOutputStream() throws IOException {
        return writeRecord;
    }

    /** Sends close_notify and closes the connection. */
    public synchronized void close() throws IOException {
        // Repeated calls do nothing.
        if (isClosed()) return;
        try {
            if (writeRecord != null) // null when the connection failed
                writeRecord.write(21, new Alert(Alert.L_WARNING, Alert.D_CLOSE_NOTIFY).toByteArray());
        } catch (IOException ignore) {
        }
        closeSocket();
    }

    private void closeSocket() throws IOException {
        // Closing the tunnel first also ends the connection the handshake ran over.
        if (tunnel != null) tunnel.close();
        super.close();
    }

    public void setSoTimeout(int timeout) throws SocketException {
        if (tunnel != null) tunnel.setSoTimeout(timeout);
        else super.setSoTimeout(timeout);
    }

    public void setTcpNoDelay(boolean on) throws SocketException {
        if (tunnel != null) tunnel.setTcpNoDelay(on);
        else super.setTcpNoDelay(on);
    }

    public InetAddress getInetAddress() {
        return tunnel != null ? tunnel.getInetAddress() : super.getInetAddress();
    }

    public int getPort() {
        return tunnel != null ? tunnel.getPort() : super.getPort();
    }
}
