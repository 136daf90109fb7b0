/*
 * Opens sockets for the inherited connection manager with a connect deadline. createSocket starts
 * a helper thread that builds the socket and records the outcome in a shared store. The calling
 * thread sleeps for the timeout and then reads the store. The store's done and timedOut flags are
 * read and written while holding the store's lock. They decide whether the caller gives up or the
 * helper closes a socket that connects late. A socket that connects in time gets the manager's
 * read timeout and Nagle setting before it is returned.
 */
package ice.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

public class NonBlockingConnectionManager extends ConnectionManager {
    /**
     * Static, so each constructor replaces the timeout for every instance; createSocket passes it
     * to sleep as milliseconds.
     */
    private static int timeout = -1;

    public NonBlockingConnectionManager(int timeout, ConnectionManagerSettings connectionManagerSettings) {
        super(connectionManagerSettings);
        NonBlockingConnectionManager.timeout = timeout;
    }

    public NonBlockingConnectionManager(int timeout, HttpSession httpSession) {
        super(httpSession);
        NonBlockingConnectionManager.timeout = timeout;
    }

    // Connects on a helper thread and checks the result only after the full timeout has passed.
    protected Socket createSocket(InetAddress ip, int port) throws IOException {
        // A new store for each call, shared only with this call's helper thread.
        SocketStore store = new SocketStore();
        CreateSocketThread cst = new CreateSocketThread(this);
        cst.setValues(store, ip, port);
        cst.start();
        try {
            Thread.currentThread().sleep(timeout);
        } catch (InterruptedException ie) {
        }
        // Still false after the wait means the connect has neither succeeded nor failed yet; the
        // helper thread keeps running and closes a socket that connects after this.
        synchronized (store) {
            if (store.done == false) {
                store.timedOut = true;
                throw new IOException("Socket creation timed out!" +
                                      ip + port);
            }
        }
        // Reached only when the connect finished before the deadline; a failed connect rethrows
        // the exception the helper recorded.
        if (store.exception != null) {
            throw store.exception;
        }
        store.theSocket.setSoTimeout(this.getSoTimeout());
        // Nagle enabled maps to TCP_NODELAY false, and Nagle disabled maps to true.
        store.theSocket.setTcpNoDelay(!this.isNagleEnabled());

        return store.theSocket;
    }

    private class SocketStore {
        public Socket theSocket;
        public boolean done = false;
        public boolean timedOut = false;
        public IOException exception = null;
    }

    private static class CreateSocketThread extends Thread {
        private final NonBlockingConnectionManager connectionManager;

        private CreateSocketThread(NonBlockingConnectionManager connectionManager) {
            this.connectionManager = connectionManager;
            socketToCreate = null;
            ip = null;
            port = -1;
        }

        private SocketStore socketToCreate;
        private InetAddress ip;
        private int port;

        public void setValues(SocketStore socketToCreateIn, InetAddress ipIn,
                              int portIn) {
            socketToCreate = socketToCreateIn;
            ip = ipIn;
            port = portIn;
        }

        public void run() {
	    try {
                // The blocking connect; on failure theSocket stays null and the exception is
                // stored for the caller to rethrow.
                socketToCreate.theSocket = new Socket(ip, port);
	    } catch (IOException ie) {
	        socketToCreate.exception = ie;
    	    }
	    synchronized (socketToCreate) {
	        socketToCreate.done = true;
	        try {
	            if (socketToCreate.timedOut && socketToCreate.theSocket != null)
	                socketToCreate.theSocket.close();
	        } catch (IOException ie) {
	        }
	    }
	}
    }
}
