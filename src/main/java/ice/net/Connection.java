package ice.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Represents a persistent connection. A persistent connection takes care of
 * communication between client and server till connection is live.
 */
public interface Connection {
	/**
     * Used to read bytes from input stream.
     */
    public int read(byte readBuffer[], int offset, int readLength) throws IOException;

	/**
     * Closes this connection.
     */
    public void close() throws IOException;

    /**
     * Closes this connection.
     */
    public void disconnect() throws IOException;

    /*
     * @return InputStream
     */
    public InputStream getInputStream(HttpURLConnection con) throws IOException;

    /**
	 * getOutputStream
	 *
	 * @return OutputStream
	 */
	public OutputStream getOutputStream();


	/**
	 * Returns true if the connection has been allocated but
	 * the socket has not yet been created.
	 */
	public boolean awaitingSocketCreation();

	/**
	 * Assigns the socket to this connection object.
	 */
	public void setSocket(Socket socket) throws IOException;
}
