/*
 * Gives each HttpURLConnection a Connection to an address and port. With persistence off it gives
 * a one-shot BasicConnection; otherwise it reuses an idle PersistentConnection from the pool, or
 * makes and pools a new one. pool and poolKeys are parallel vectors, and both change only under
 * the pool's lock. Settings are read on each getter call. Listeners hear of each exchange, and a
 * consumed event sets the matching cancel flag on the connection.
 */
package ice.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Vector;

/**
 * Makes the sockets and connections of HttpURLConnections, keeps idle persistent
 * connections for reuse, builds body streams and tells listeners about each exchange.
 */
public class ConnectionManager {

    /**
     * Read on every call, so changes made to the settings object take effect on later sockets and
     * lookups.
     */
    private ConnectionManagerSettings settings;

    /** Idle or busy persistent connections, with their keys at the same index. */
    private final Vector pool = new Vector();
    /**
     * Each key has the form protocol + "://" + address + ":" + port.
     */
    private final Vector poolKeys = new Vector();

    private final Vector listeners = new Vector();

    public ConnectionManager() {
        this(new ConnectionManagerSettings());
    }

    public ConnectionManager(ConnectionManagerSettings settings) {
        this.settings = settings;
    }

    public ConnectionManager(HttpSession httpSession) {
        this(new ConnectionManagerSettings());
    }

    protected Socket createSocket(InetAddress ip, int port) throws IOException {
        Socket s = new Socket(ip, port);
        // Timeout and Nagle setting come from the settings; TCP_NODELAY is the inverse of Nagle.
        s.setSoTimeout(getSoTimeout());
        s.setTcpNoDelay(!isNagleEnabled());
        return s;
    }

    /**
     * A connection to ip:port for the request of con: an idle persistent one if there is
     * one, else a new one on a socket from con.createSocket.
     */
    public Connection getConnection(HttpURLConnection con, URL url, InetAddress ip, int port)
        throws IOException {
        // Without persistence nothing is pooled, and each request gets a socket of its own.
        if (!arePersistentConnectionsEnabled())
            return new BasicConnection(con.createSocket(ip, port), con.getInstanceCacheManager(),
                                       this, con.getInstanceMemoryManager());
        String key = url.getProtocol() + "://" + ip.getHostAddress() + ":" + port;
        synchronized (pool) {
            // Goes backwards so that removeElementAt does not shift entries not yet visited.
            // Timed-out idle connections of any key are closed on the way. The scan stops at the
            // first match, so entries at lower indexes are not checked.
            for (int i = pool.size() - 1; i >= 0; i--) {
                PersistentConnection pc = (PersistentConnection) pool.elementAt(i);
                if (pc.isActive()) continue;
                if (pc.hasTimedOut()) {
                    pc.disconnect();
                    pool.removeElementAt(i);
                    poolKeys.removeElementAt(i);
                } else if (key.equals(poolKeys.elementAt(i))) {
                    // The idle match is made ready for a new exchange before it is handed out.
                    pc.reInit();
                    return pc;
                }
            }
        }
        // The socket is made outside the lock, so other threads can use the pool while it
        // connects.
        PersistentConnection pc = new PersistentConnection(con.createSocket(ip, port),
            con.getInstanceCacheManager(), this, con.getInstanceMemoryManager());
        synchronized (pool) {
            // The new connection is pooled at once, and later lookups skip it while isActive is
            // true.
            pool.addElement(pc);
            poolKeys.addElement(key);
        }
        return pc;
    }

    public CachedInputStream createInputStream(HttpURLConnection con, CacheManager cacheManager,
                                               Connection connection, byte[] buf, int off, int len) {
        return new CachedInputStream(con, cacheManager, connection, buf, off, len);
    }

    public InetAddress getByName(String host) throws UnknownHostException {
        return InetAddress.getByName(host);
    }

    public int getReadBufferSize() {
        return settings.getReadBufferSize();
    }

    public int getSoTimeout() {
        return settings.getSoTimeout();
    }

    public boolean isNagleEnabled() {
        return settings.isNagleEnabled();
    }

    public boolean arePersistentConnectionsEnabled() {
        return settings.arePersistentConnectionsEnabled();
    }

    public int getPersistentConnectionTimeout() {
        return settings.getPersistentConnectionTimeout();
    }

    public void addHttpURLConnectionListener(HttpURLConnectionListener l) {
        listeners.addElement(l);
    }

    public void removeHttpURLConnectionListener(HttpURLConnectionListener l) {
        listeners.removeElement(l);
    }

    void fireHttpURLConnectionEvent(HttpURLConnection con, int type, HttpRequest request) {
        fireHttpURLConnectionEvent(con, type, request, null);
    }

    /** A listener that consumes event 1 cancels the request, one that consumes event 3 the response. */
    void fireHttpURLConnectionEvent(HttpURLConnection con, int type, HttpRequest request,
                                    HttpResponse response) {
        HttpURLConnectionEvent e = new HttpURLConnectionEvent(con, type, request, response);
        // A snapshot, so listeners may add or remove listeners during dispatch without changing
        // this loop.
        Object[] ls = listeners.toArray();
        for (int i = 0; i < ls.length; i++)
            ((HttpURLConnectionListener) ls[i]).onHttpURLConnectionEvent(e);
        // Checked after every listener has run; consuming any other event type has no effect here.
        if (e.isConsumed()) {
            if (type == HttpURLConnectionEvent.REQUEST_PREPARED) con.requestCancelled = true;
            if (type == HttpURLConnectionEvent.RESPONSE_RECEIVED) con.responseCancelled = true;
        }
    }
}
