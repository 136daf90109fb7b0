package ice.net;

/** Socket and keep-alive settings of a ConnectionManager. */
public class ConnectionManagerSettings {

    private int readBufferSize = 8192;
    /**
     * 60000 ms is one minute. A socket read timeout of 0 means no timeout.
     */
    private int soTimeout = 60000;
    /**
     * createSocket turns this into setTcpNoDelay(false).
     */
    private boolean nagleEnabled = true;
    private boolean persistentConnectionsEnabled = true;
    private int persistentConnectionTimeout = 15;

    /** Bytes read at once; the header block of a response must fit. */
    public int getReadBufferSize() {
        return readBufferSize;
    }

    /** Read timeout of the sockets in milliseconds. */
    public int getSoTimeout() {
        return soTimeout;
    }

    public void setSoTimeout(int soTimeout) {
        this.soTimeout = soTimeout;
    }

    public boolean isNagleEnabled() {
        return nagleEnabled;
    }

    public boolean arePersistentConnectionsEnabled() {
        return persistentConnectionsEnabled;
    }

    /**
     * When off, getConnection opens a new connection for every request and keeps none.
     */
    public void setPersistentConnectionsEnabled(boolean enabled) {
        persistentConnectionsEnabled = enabled;
    }

    /** Seconds an idle persistent connection is kept. */
    public int getPersistentConnectionTimeout() {
        return persistentConnectionTimeout;
    }
}
