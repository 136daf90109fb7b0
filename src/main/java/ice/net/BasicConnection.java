package ice.net;

import ice.debug.Debug;
import ice.util.ICEException;
import ice.util.memory.MemoryManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.net.ProtocolException;
import java.net.Socket;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

class BasicConnection implements Connection {

    /* InputStream used to read the data from the connection */
    private InputStream in;

    /* OutputStream used to write the data to the connection */
    private OutputStream out;

    /* true while the connection may be read from */
    private boolean opened;

    /* Refers to Operating System level Socket  */
    private Socket socket;

    /* Reference to global manager of socket connections */
    private ConnectionManager connectionManager;

    /* Reference to global manager for cache.  */
    private CacheManager cacheManager;

    /* Reference to the memory manager consulted before growing buffers */
    private MemoryManager memoryManager;

    /* Buffer where data is stored. */
    private byte buf[] = null;

    /* refers to position where last parsable input data has been consumed */
    private int pos = 0;

    /* The number of bytes read.
     * Actually, it's the position of last parsable input data + 1 */
    private int numRead = 0;

    /* Position from which token is gleamed. */
    private int startTokenPos = 0;

    /** Parsing mode: 0 = status line, 1 = header lines, 2 = headers finished */
    private int mode = 0;

    /* true if CR LF characters need to be skipped during header line processing */
    private boolean skipCRLFs = false;

    /* Create non-null value only if data arrives chunked*/
    private ChunkDecoderInputStream decoder= null;

    /* New vector will be created upon processing chunked data for the first time.
     * Vector is reused b/w chunked data processing sessions.
     */
    private Vector referenceVector= null;

    /* refers to URL connection dealing with the current chunk of response data */
    private HttpURLConnection curCon;

    /* InputStream straight data feeder to HttpURLConnection for the current chunk of data */
    private CachedInputStream curStream;

    /* Determines if response is chunked */
    private boolean chunked;

    /* Position in buffer from which retrieveable input data starts */
    private int startindex;

    /* Position in buffer following last available input data */
    private int lastreadindex;

    /* Buffer used to store incomplete status line data */
    private byte brokenStatuslineBuffer[] = null;

    /* Buffer used to store header line data that could not be parsed */
    private byte brokenHeaderLineBuffer[] = null;

    /* Indicates whether we are parsing a 100 continue header response. */
    private boolean continueMode = false;

    /* Represents content length as per response header,
     * or the length of the embedded decompressed data.
     */
    private int contentLength = 0;

    /* Represents number of content bytes served to the client. */
    private int contentBytesServed = 0;

    /* When 100 continue response is encountered the parse position
     * is temporarily stored here.
     */
    private int posStore = -1;

    /* Length of the first chunk that has been read and cached to a buffer
     * which is used later for processing the data.
     */
    private int lastChunkLength = 0;

    /* Represents whether content is zipped */
    private boolean zipMode;

    /* Reference to the session within which data is received */
    private HttpSession httpSession;

    /** Standard constructor */
    BasicConnection(Socket socket, CacheManager cacheManager,
                     ConnectionManager connMgr,
                     MemoryManager memoryMgr) throws IOException {
        this.socket = socket;
        in = socket.getInputStream();
        out = socket.getOutputStream();
        this.cacheManager = cacheManager;
        this.connectionManager = connMgr;

        int readSize = connectionManager.getReadBufferSize();
        if (memoryMgr == null) {
            // A null memory manager falls back to the shared instance.
            memoryMgr = MemoryManager.getInstance();
        }
        this.memoryManager = memoryMgr;
        // The read buffer is created only when the memory manager allows it; otherwise
        // construction fails.
        if (memoryMgr.canAllocate(readSize)) {
            buf = new byte[readSize];
        } else {
            throw new ICEException(2, 2, 2);
        }

        opened = true;
    }

    /**
    * construct connection with session
    */
     BasicConnection(CacheManager cacheManager, Socket socket, HttpSession session)
          throws IOException {
    	// The session supplies the connection and memory managers.
    	this(socket,cacheManager, session.connectionMgr, session.memoryManager);
		    this.httpSession = session;
    }


    public OutputStream getOutputStream() {
        return out;
    }

    /**
     * Closes this connection.
     */
    public void close() throws IOException {
        // Cleared first, so getInputStream stops reading even if closing throws.
        opened = false;
        socket.close();
    }

    /**
     * Closes the underlying socket.
     */
    public void disconnect() throws IOException {
        // Cleared only after the socket closes without an exception.
        socket.close();
        opened = false;
    }

    /**
     * A connection can have a mixture of normal and chunked data. Chunked data
     * is retrieved through the chunk decoder, other data straight from the socket.
     */
    public int read(byte readBuffer[], int offset, int readLength) throws IOException {
        // Without chunking, the socket is closed and -1 returned once the served count reaches
        // contentLength; while nothing has been served yet, no limit applies. Any exception also
        // closes the socket and returns -1.
        if (!chunked) {
            try {
                if (contentBytesServed > 0
                   && contentBytesServed == contentLength) {
                    disconnect();
                    return -1;
                }

                int byteCount = in.read(readBuffer, offset, readLength);
                contentBytesServed += byteCount;
                return byteCount;
            } catch (Exception e) {
                disconnect();
                return -1;
            }
        } else {
        	return decoder.read(readBuffer, offset, readLength);
        }
    }

    /**
     * Returns the input data stream to which download stream will be written.
     */
    public InputStream getInputStream(HttpURLConnection con) throws IOException {
    	// Updated on every call, even when an existing stream is returned.
    	curCon = con;

        // Return if already parsing is done.
        if (curStream != null) {
            return curStream;
        }

        con.prepareRequest();
        con.sendRequest();

        while (mode != 2) {
            if (pos == buf.length) {
                // When the buffer is full, the unfinished token is moved to the front so the next
                // read has room; e.g. with buf.length 8192 and startTokenPos 8000, 192 bytes move
                // and pos and numRead become 192.
                System.arraycopy(buf, startTokenPos, buf, 0, pos - startTokenPos);
                pos = buf.length -startTokenPos;
                startTokenPos = 0;
                numRead = pos;
            }

            int n = 0;
            try {
                if (opened) {
                    n = in.read(buf, numRead, (buf.length - numRead));
                }
            } catch (IOException ex) {
                n =  -1;
            }

            // End of stream, a read error or a closed connection before the headers are complete
            // yields null instead of a stream.
            if (n <= 0) {
                return null;
            }

            numRead += n;

            // Parsing mechanism for status line and header line
            while (pos < numRead &&
                   mode != 2) {

                // A terminator may be CR LF, a bare LF or a bare CR. The flag stays set when the
                // data ends right after the terminator, so skipping continues after the next
                // socket read.
                if (skipCRLFs) {
                    /* Cautious of both CR and LF characters */
                    if (buf[pos] == '\r') {
                        pos++;
                    }
                    if (pos < numRead &&
                        buf[pos] == '\n') {
                        pos++;
                    }
                    if (pos < numRead) {
                        skipCRLFs = false;
                    }
                } else if (mode == 0) {
                    // A status line that fails to parse is kept in brokenStatuslineBuffer, and
                    // parsing goes on with the header lines.
                    try {
                        parseStatusLine();
                    } catch (ProtocolException ex) {

                    }
                } else if (mode == 1) {
                    try {
                        parseHeaderLine();
                    } catch (ProtocolException ex) {

                        // When both the status line and a header line failed, everything read so
                        // far, from offset 0, is served as uncached text/html.
                        if (brokenStatuslineBuffer != null) {
                            /* Serve the raw data as uncached HTML */
                            HttpResponse response = curCon.getResponse();
                            response.putHeader("Cache-Control", "no-cache");

                            if (response.containsHeader("Content-Type")) {
                                response.removeHeaders("Content-Type");
                            }
                            response.putHeader("Content-Type", "text/html");

                            curStream = HttpURLConnection.getGlobalConnectionManager().createInputStream(con, cacheManager,
                            		this, buf, 0, numRead);
                            return curStream;
                        }
                    }
                }
            }
        }

        /* Header parsing is done, so go ahead with reading body */
        String _contentLength = con.getHeaderField("Content-Length");
        if (_contentLength != null) {
            try {
                contentLength = Integer.parseInt(_contentLength);
            } catch (NumberFormatException ex) {
            	Debug.ex(ex);
            }
        }

        chunked = "chunked".equalsIgnoreCase(con.getHeaderField("Transfer-Encoding"));
        zipMode = "gzip".equalsIgnoreCase(con.getHeaderField("Content-Encoding"));

        if (!chunked) {
            if (zipMode) {
                // A gzip body is decompressed in full here and then served as plain data. With a
                // known length, only the compressed bytes not yet buffered are read; e.g.
                // Content-Length 5000 with 1200 body bytes buffered reads 3800 more. With no
                // length, the socket is read to its end.
                if (contentLength == 0 || (numRead - pos) < contentLength) {
                    InputStream inStream;
                    if (contentLength != 0) {
                        inStream = new ByteArrayInputStream(
                            readNBytes(in, contentLength - (numRead - pos)));
                    } else {
                        inStream = in;
                    }

                    // Body bytes already buffered behind the headers must come before the socket
                    // bytes in the gzip stream.
                    if (numRead > pos) {
                        embedData(readZIPFully(new GZIPInputStream(
                            new SequenceInputStream(
                                new ByteArrayInputStream(buf, pos, (numRead - pos)),
                                inStream))));
                    } else {
                        embedData(readZIPFully(new GZIPInputStream(inStream)));
                    }
                    zipMode = false;
                } else {
                    embedData(readZIPFully(new GZIPInputStream(
                        new ByteArrayInputStream(buf, pos, (numRead - pos)))));
                    zipMode = false;
                }
            }

            // For an embedded body this equals contentLength, so read() reports the end on its
            // first call. Otherwise the buffered body bytes count toward contentLength.
            contentBytesServed =  numRead - pos;
            curStream = HttpURLConnection.getGlobalConnectionManager().createInputStream(con, cacheManager, this, buf,
                        pos, (numRead - pos));
        }
        else {
            // The decoder starts with the buffered bytes from pos to numRead and then continues
            // from the socket.
            startindex = pos;
            lastreadindex = numRead;

            // The vector is reused across responses and holds only the current buffer.
            if(referenceVector == null) {
            	referenceVector= new Vector(1);
            }
            else {
            	referenceVector.removeAllElements();
            }

            referenceVector.addElement(buf);
            decoder = new ChunkDecoderInputStream(referenceVector, startindex,
                    lastreadindex - startindex, in);

            // The first decoded chunk, at most 1000 bytes, is read now; lastChunkLength is -1 when
            // there is none.
            byte[] _buffer = new byte[1000];
            lastChunkLength = decoder.read(_buffer, 0, _buffer.length);

            // A gzip chunked body is first collected whole. E.g. with a read buffer size of 4096
            // and a first chunk of 1000, the buffer starts at 4096 with those 1000 bytes copied
            // in.
            if (zipMode) {
                int _readBufferSize = connectionManager.getReadBufferSize();
                if (lastChunkLength != -1) {
                    byte[] _newBuffer = new byte[
                        (lastChunkLength > _readBufferSize) ?
                            lastChunkLength : _readBufferSize];
                    System.arraycopy(_buffer, 0, _newBuffer, 0, lastChunkLength);
                    _buffer = _newBuffer;
                } else {
                    _buffer = new byte[_readBufferSize];
                }

                int _totalNumberOfBytes = (lastChunkLength != -1) ?
                    lastChunkLength : 0;
                int read;

                while ((read = decoder.read(_buffer, _totalNumberOfBytes,
                    _buffer.length -_totalNumberOfBytes)) != -1) {
                    if (read > 0) {
                        _totalNumberOfBytes += read;

                        // Doubling as soon as the buffer fills keeps the next read length above
                        // zero.
                        if (_totalNumberOfBytes == _buffer.length) {
                            /* Clone buffer to a double size */
                            byte[] _newBuffer = new byte[_buffer.length * 2];
                            System.arraycopy(_buffer, 0, _newBuffer, 0,
                                _buffer.length);
                            _buffer = _newBuffer;
                        }
                    }
                }

                /* Strip off buffer to right size. */
                if (_totalNumberOfBytes < _buffer.length) {
                    byte[] _newBuffer = new byte[_totalNumberOfBytes];
                    System.arraycopy(_buffer, 0, _newBuffer, 0,
                        _totalNumberOfBytes);
                    _buffer = _newBuffer;
                }

                embedData(readZIPFully(new GZIPInputStream(
                    new ByteArrayInputStream(_buffer))));
                zipMode = false;
                // Cleared so read() no longer goes through the decoder; the decompressed body is
                // served from buf.
                chunked = false;
                curStream = HttpURLConnection.getGlobalConnectionManager().createInputStream(con, cacheManager, this, buf,
                            pos, (numRead - pos));

                return curStream;
            }
            // The stream starts with the first decoded chunk; the rest arrives through read() from
            // the decoder.
            curStream = HttpURLConnection.getGlobalConnectionManager().createInputStream(con, cacheManager, this, _buffer,
                        0, (lastChunkLength != -1) ? lastChunkLength : 0);

        }
        return curStream;
    }

    /**
     * The socket is supplied at construction, so this is always false.
     */
    public boolean awaitingSocketCreation() {
        return false;
    }


    /**
     * Does nothing; the socket is fixed at construction.
     */
    public void setSocket(Socket socket) throws IOException {
    }


    /**
     * Parses the status line once it is complete and switches to header parsing.
     */
    private void parseStatusLine() throws ProtocolException {
        // Advances to the first CR or LF. If none is buffered, mode is unchanged and scanning
        // resumes after the next read, with startTokenPos still at the line start.
        while (pos < numRead && (buf[pos] != '\n' && buf[pos] != '\r')) {
            pos++;
        }

        if (pos < numRead) {
            try {
                String token = new String(buf, startTokenPos, pos - startTokenPos);
                HttpResponse httpResponse = HttpParser.parseStatusLine(token);
                curCon.setResponse(httpResponse);
                // After a 100 response, a second status line follows the header block.
                continueMode = (httpResponse.getStatusCode() == 100);
            } catch (ProtocolException ex) {
                // The copy starts at offset 0, not at startTokenPos.
                brokenStatuslineBuffer = new byte[pos];
                System.arraycopy(buf, 0, brokenStatuslineBuffer, 0, pos);

                startTokenPos = pos;
                skipCRLFs = true;
                mode = 1;

                // The mode is switched to headers before rethrowing, so parsing can go on.
                throw ex; // to be saved by caller of the method.
            }
            /* Status line processing is done, force to process remaining strings */
            startTokenPos = pos;
            skipCRLFs = true;
            mode = 1;
        }
    }

    /**
     * Method can parse header lines. Upon reading any incomplete header line,
     * it comes out of parsing, expecting the caller to supply more data.
     */
    private void parseHeaderLine() throws ProtocolException {
        /* Needed for folded header lines */
        boolean lineEnded = false;
        // posStore lets an empty header block right after a 100 status line be detected.
        if (continueMode) {
            posStore = pos;
        }

        while (pos < numRead) {
            byte c = buf[pos];

            // After an LF, a space or tab starts a folded continuation. CR or LF is the blank line
            // that ends the headers. Any other byte starts a new header, so pos steps back onto
            // the LF, which is then skipped through skipCRLFs.
            if (lineEnded) {
                if (c!= ' ' && c != '\t') {
                    if (c == '\r') {
                        // Skips the CR and the LF that is expected after it.
                        pos += 2;
                        mode = 2;
                        // The end of a 100 block returns to status line parsing for the real
                        // response.
                        if (continueMode) {
                            mode = 0;
                            continueMode = false;
                        }
                        break;
                    }
                    if (c == '\n') {
                        pos += 1;
                        mode = 2;
                        if (continueMode) {
                            mode = 0;
                            continueMode = false;
                        }
                        break;
                    }
                    pos -= 1;
                    break;
                }
                lineEnded = false;
            }
            if (c == '\n') {
                lineEnded = true;
            }
            pos++;

            // With one byte left, more data is read in place so the following-line check can see
            // the next byte.
            if (pos == numRead - 1) {
                // expand;
                int byteCount = -1;
                try {
                    byteCount = in.read(buf, numRead, (buf.length - numRead));
                } catch (IOException ex) {

                }

                if (byteCount > 0) {
                    numRead += byteCount;
                }
            }
        }

        if (continueMode) {
            // The blank line came right after the 100 status line.
            if (pos == posStore + 1) {
                pos++;
                mode = 0;
                continueMode = false;
            }
        }

        if (pos <= numRead) {
            String token = new String(buf, startTokenPos, pos - startTokenPos);
            // The token includes any folded continuation lines. A rejected line is saved and
            // reported to the caller by the exception.
            boolean parsedOk = curCon.parseHeaderLine(token);
            if (!parsedOk) {
                brokenHeaderLineBuffer =
                    new byte [pos - startTokenPos];
                System.arraycopy(buf, startTokenPos,
                    brokenHeaderLineBuffer, 0, pos - startTokenPos);

                startTokenPos = pos;
                // After the blank line there is nothing left to skip; otherwise the current line's
                // terminator is skipped.
                if (mode == 2) {
                    skipCRLFs = false;
                } else {
                    skipCRLFs = true;
                }
                throw new ProtocolException("Header line parse failed.");
            }


            /* Header parsing is done, force to process remaining strings */
            startTokenPos = pos;
            if (mode == 2) {
                skipCRLFs = false;
            } else {
                skipCRLFs = true;
            }
        }
    }

    /**
     * Decompresses into a buffer that starts at the read buffer size and doubles when full while
     * the memory manager allows it, e.g. 4096 to 8192 to 16384. It stops at the end, after two
     * zero-length reads, on refused growth or on an IOException, and returns what was decompressed
     * so far, possibly nothing.
     */
    private byte[] readZIPFully(GZIPInputStream gzipInputStream) {

        byte[] _buffer = new byte[connectionManager.getReadBufferSize()];
        int _totalNumberOfBytes = 0;
        int read;
        int _zeroCount = 0;
        try {
            while ((read = gzipInputStream.read(_buffer, _totalNumberOfBytes,
                (_buffer.length -_totalNumberOfBytes))) != -1 && _zeroCount != 2) {
                if (read == 0) {
                    _zeroCount++;
                    continue;
                }

                _totalNumberOfBytes += read;
                if (_totalNumberOfBytes == _buffer.length) {
                    if (!memoryManager.canAllocate(_buffer.length * 2)) {
                        break;
                    }
                    /* Clone buffer to a double size */
                    byte[] _newBuffer = new byte[_buffer.length * 2];
                    System.arraycopy(_buffer, 0, _newBuffer, 0,
                        _buffer.length);
                    _buffer = _newBuffer;
                }
            }
        } catch (IOException ex) {
                    ;
        }

        /* Strip off buffer to right size. */
        if (_totalNumberOfBytes < _buffer.length) {
            byte[] _newBuffer = new byte[_totalNumberOfBytes];
            System.arraycopy(_buffer, 0, _newBuffer, 0,
                _totalNumberOfBytes);
            _buffer = _newBuffer;
        }

        return _buffer;
    }

    /**
     * Replaces buf with the decompressed body; contentLength becomes its length and the parse
     * positions point into it.
     */
    private void embedData(byte[] data) {
        buf = data;
        contentLength = data.length;
        pos = 0;
        numRead = data.length;
    }

    /**
     * Reads up to bytesToRead bytes. The buffer starts at min(bytesToRead, read buffer size) and
     * doubles, capped at bytesToRead; e.g. for 10000 and 4096 it grows 4096, 8192, 10000. It stops
     * at the end, on an error or after two zero-length reads, and returns exactly the bytes read.
     */
    private byte[] readNBytes(InputStream inStream, int bytesToRead) {
        byte[] readBuffer = new byte[Math.min(bytesToRead,
            connectionManager.getReadBufferSize())];
        int bytesRead = 0;
        int totalRead = 0;
        int zeroCount = 0;
        while (bytesRead >= 0 && totalRead < bytesToRead) {
            if (zeroCount == 2) {
                break;
            }
            if (((readBuffer.length - totalRead) == 0)) {
                // The max with 1 keeps growth above zero for an empty starting buffer.
                byte fresh[] = new byte[(int) Math.min(
                    Math.max((long) readBuffer.length * 2, 1L), (long) bytesToRead)];
                System.arraycopy(readBuffer, 0, fresh, 0, readBuffer.length);
                readBuffer = fresh;
            }
            try {
                int bytesToReadThisTime =  Math.min(bytesToRead - totalRead,
                    readBuffer.length - totalRead);
                bytesRead = inStream.read(readBuffer, totalRead,
                    bytesToReadThisTime);
            } catch (Throwable ex) {
                Debug.trace("ice.net.PersistentConnection: " + ex);
                bytesRead = -1;
            }

            if (bytesRead > 0) {
                totalRead += bytesRead;
            } else if (bytesRead == 0) {
                zeroCount++;
            }
        }

        byte[] fresh = new byte[totalRead];
        System.arraycopy(readBuffer, 0, fresh, 0, totalRead);
        return fresh;
    }
}
