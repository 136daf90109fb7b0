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

/**
    Represents a persistent connection like HTTP/1.1.<br>
    It is used by ice.net.HttpURLConnection when the HTTP server
    provides KeepAlive.<br>
    Each HttpURLConnection can use it to read from the inputstream
    of the socket of the persistent connection. This is made possible by
    this class. Further a socket can be used for more requests than its
    the case with HTTP/1.0.
*/
class PersistentConnection extends InputStream implements Connection{

    /** Timeout of this connection */
    private int localTimeout = -1;
    
    /** Should this connection timeout silently */
    private boolean forceTimeout = false;

    /** Input stream of the socket*/
    private InputStream in;

    /** Output stream of the socket*/
    private OutputStream out;

    /** Is this Persistent Connection opened*/
    private boolean opened;

    /** read buffer*/
    private byte[] buf = null;

    /** The position in the buffer that is the last read byte*/
    private int pos = 0;

    /** The number of read bytes from the socket */
    private int numRead = 0;

    /** The position in the buffer at which the actual parsed token starts */
    private int startTokenPos = 0;

    /** Is the current mode statusline reading (0), headerline reading (1) or body reading(2) ? */
    private int mode = 0;

    /** skip the CR's and LF's ? */
    private boolean skipCRLFs = false;
    
     /** The connection which is currently reading the output stream of this PersistentConnection*/
    private HttpURLConnection curCon;

    /** The stream which is currently reading from this PersistentConnection*/
    private CachedInputStream curStream;

    /** is the transfermode chunked */
    private boolean chunked;

    /** start, last read index of the chunk decoder */
    private int startindex, lastreadindex;

    /** To synchronize the allocation of the InputStream */
    private Object allocSync=new Object();
    
    /** buffer when the Statusline parsing failed */
    private byte[] brokenStatuslineBuffer = null;

    /** buffer when the Headerline parsing failed */
    private byte[] brokenHeaderLineBuffer = null;
    
    /** indicates that a 100 continue statuscode has been read */
    private boolean continueMode = false;

    /** stores the position when a 100 continue statuscode was read */
    private int posStore = -1;
    
    /** the length of the Data body fetched by this PersistentConnection */
    int contentLength = -1;
    
    /** Indicates whether this HttpURLConnection is actually engaged in communicating with a server */
    boolean active = false;
    

    /**
     * Counts body bytes delivered so far and is compared with contentLength to detect the end of
     * the body.
     */
    int bodyBytesRead = 0;
    
    byte[] theBuffer=null;
    
    /** last byte of a chunk so we can easeyle see if it is the end of the chunk stream*/
    int lastData=0;
    
    /** buffer to read the number in a chunk anouncement */
    byte[] numberBuffer = new byte[10];
    
    /** where does the body start */
    int bodyStartsAt;
    
    /** time-stamp of the last action done by this PersistentConnection */
    long lastTimestamp = System.currentTimeMillis();
    
     /** the decoder for chunked body-data*/
     private ChunkDecoderInputStream decoder = null;
     
     /** Vector that contains the buffer */
     private Vector referenceVector = null;
     
     /** maintains the last chunksize */
     private int lastChunkLength = 0;
     
     /** is the body encoded with ZIP */
     private boolean zipMode = false;
     
     /** if the contentencoding is zip this object unzips the data */
     private GZIPInputStream gzip = null;
     
     /** Thread that owns this PC instance */
     Thread ownerThread = null;
     
     /** URL of the data request */
     String lasturl = null;

     /** holds a reference to the CacheManager <-> cache related stuff */
     private CacheManager cacheManager;
     
     /** holds a reference to the current ConnectionManager */
     private ConnectionManager connectionManager;

     /** holds a reference to the current Socket */
     private Socket socket;
     
     /** holds a reference to the currently fetching HttpSession */
     private HttpSession httpSession;

    /**
        Constructor that creates a new PersistentConnection on the passed socket.
        @param socket the PC reads of and writes into the socket; may be null
               until a socket is set with setSocket
        @access package
    */
    PersistentConnection(Socket socket, CacheManager cacheManager,
                                ConnectionManager connectionManager, MemoryManager memoryManager) throws IOException {
        // socket may be null, in which case the streams stay unset until setSocket.
        this.socket = socket;

        if(socket != null){
            in = this.socket.getInputStream();
            out = this.socket.getOutputStream();
        }

        this.cacheManager = cacheManager;

        this.connectionManager = connectionManager;
        
        // The read buffer is allocated once here, only if the memory manager allows it; a null
        // memory manager means the shared instance.
        int _readBufferSize = this.connectionManager.getReadBufferSize();

        // ask the memory manager if it is allowed to allocate <code>_readBufferSize</code> bytes
        if ((memoryManager != null ? memoryManager : MemoryManager.getInstance()).canAllocate(_readBufferSize)) {
            // the memory manager agrees
            buf = new byte[_readBufferSize];
        } else {
            // the memory manager disagrees, throw an not enough memory Exception
            throw new ICEException(2, 1, 2);
        }

        opened = true;
        active = true;
        // The creating thread is the only one whose close calls take effect.
        ownerThread = Thread.currentThread();
    }

    /**
         This constructor creates a new PersistentConnection on the passed socket,
         taking the connection and memory managers from the passed HttpSession.
         @param socket is socket that will be used for the connection
         @access package
    */
    PersistentConnection(CacheManager cacheManager, Socket socket, HttpSession httpSession) throws IOException {
        this(socket, cacheManager, httpSession.connectionMgr, httpSession.memoryManager);
    }

    /**
        Returns the output stream of the socket that
        belongs to the connection.<br>
        It is intended to send requests over it.
        @access package
    */
    public OutputStream getOutputStream() {
        return out;
    }
    
    /**
        Is the connection currently awaiting a socket creation.
    */
    public boolean awaitingSocketCreation() {
    	return socket == null;
    }
    
    /**
        Sets a socket to the PersistentConnection.
    */
    public void setSocket(Socket s) throws IOException {
        // s must not be null, since its streams are read at once.
        socket = s;
        in = socket.getInputStream();
        out = socket.getOutputStream();
    }
    
    /** 
       Reinitializes this object for further use.<br>
       @access package
    */
    void reInit() { 
        // forceTimeout, contentLength and bodyBytesRead stay as they were; getInputStream sets
        // them again when the next body starts.
        ownerThread = Thread.currentThread();
        lastTimestamp = System.currentTimeMillis();
        mode = 0;
        pos = 0;
        startTokenPos = 0;
        numRead = 0;
        localTimeout = -1;
        // With no current stream, the next getInputStream sends a new request.
        curStream = null;
        active = true;
        opened = true;
        chunked = false;
    }
    
    /** 
       Does nothing.
    */
    void clear() {
    }
    
    /** 
       Determines whether this HttpURLConnection has been inactive for too much time and is subject
       to being dropped. 
    */
    boolean hasTimedOut() {
		
        // A forced timeout drops the connection regardless of idle time.
        if (forceTimeout) {
			return true;		
		}
				
        // The subtraction is long division, so idle time is truncated to whole seconds before the
        // float conversion; 5999 ms idle gives 5.0, which with a timeout of 5 does not count as
        // timed out, because the test is strictly greater.
        float secIdle = (System.currentTimeMillis() - lastTimestamp) / 1000;
        
        if(localTimeout != -1) {
            return secIdle > localTimeout; 
        } else {
            return secIdle > connectionManager.getPersistentConnectionTimeout();
        }
    }
    
    /** 
       Checks whether this HttpURLConnection engaged.
       @access package
    */
    boolean isActive() {
       return active;
    }
	
    /**
        Closes this connection for the current request.<br>
        Calls from threads other than the owner thread are ignored.
        The socket is only closed if the connection has to time out.
        
        @access package
    */
    public void close() throws IOException {
        
        // Only the thread that created or last reinitialized this connection can close it.
        if(ownerThread != Thread.currentThread()) return;

        // curCon is set only by getInputStream, which must run before close.
        lasturl = curCon.getURL().toString();
        local_close();
    }
    private void local_close() {
        synchronized(allocSync) {
            // Unread body bytes would still be waiting on the socket and would be taken for the
            // next status line. So an incomplete body, or a chunked body whose last chunk read was
            // not empty, forces the socket closed. contentLength > 0 excludes an unknown length of
            // -1 and an empty body.
            if(bodyBytesRead < contentLength && contentLength > 0) {
                forceTimeout = true;
            } else if(chunked && lastChunkLength != 0) {
                forceTimeout = true;
            }
            active = false;            
        }
        
		if(forceTimeout) {
			// The socket is closed only when it cannot be reused, and close errors are ignored.
			try{socket.close();}catch(IOException e){};
		}
		
	}    
    
    /**
       Disconnects this connection and makes it unusable from now. Always call this method
       when this connection is no longer needed.
    */
    public void disconnect() throws IOException {

        synchronized(allocSync) {
            // Drains the rest of a chunked body so that the next response on this socket starts at
            // a status line.
            if(active == true) readRemains();
            active=false;
        }
        opened = false;
    }
    
    /**
        Reads the remaining chunked body, if any.
    */
    private void readRemains() throws ICEException {

        int bytesread=-1;
              
        // final and complete read of the remaining input in this case
        if((chunked && lastChunkLength != 0)) 
        {
            byte[] tmpBuffer = new byte[2048];

            // > READ REMAINS to make socket re-useable
            bytesread = decoder.read(tmpBuffer, 0, tmpBuffer.length);
            // Reads until the decoder returns 0 or -1.
            while ( bytesread > 0  ) {
                bytesread = decoder.read(tmpBuffer, 0, tmpBuffer.length);
            }                

        } 
    }
    
    /**
        Only here to implement InputStream workaround.
    */
    public int read() {
        // Single-byte reads always report end of stream, so data is read only through the array
        // version.
        return -1;     
    }

    /**
        Read the Contents of a body from the socket and returns it.
        The count of the read bytes is returned.
        In case, that the body is a zipped stream, it will be unzipped also.
        @param readBuffer the Content is stored here.
        @param offset the position of the data in the buffer, where the data
                should be read to
        @param readLength the maximum count of read bytes
        @return the count of the read bytes
        @access package
    */
    public int read(byte[] readBuffer, int offset, int readLength) throws IOException {
        // if contentencoding is ZIP
        if(zipMode) {
            int byteCount = gzip.read(readBuffer, offset, readLength);

            if(byteCount != -1) {
                bodyBytesRead += byteCount;
                if(contentLength > 0 && bodyBytesRead == contentLength) {
                    local_close();
                    curStream.markDone();
                }
                return byteCount;
            } else {
                local_close();
                curStream.markDone();
                return -1;
            }
        }

        lastTimestamp = System.currentTimeMillis();        
        // Once the declared length has been delivered, the socket is not read again, so bytes of a
        // following response stay unread.
        if(contentLength != -1 && bodyBytesRead == contentLength) return -1;

        if(chunked == false) {
            int byteCount = in.read(readBuffer, offset, readLength);
            
            if(byteCount != -1) {
                bodyBytesRead += byteCount;
                // Reaching the exact declared length marks the stream done and releases the
                // connection.
                if(contentLength > 0 && bodyBytesRead == contentLength) {
                    local_close();
                    curStream.markDone();
                }
                return byteCount;
            } else {
                return -1;
            }            
        } 
        else {
            // if transfer-mode == chunked - send the readcall to the "decoder" InputStream
            int bytesread = decoder.read(readBuffer, offset, readLength);
            // A result of 0 or -1 ends the body, and lastChunkLength 0 tells local_close that the
            // chunk stream was read to its end.
            if(bytesread > 0) {
                return bytesread;
            } else {
                lastChunkLength = 0;
                curStream.markDone();
                local_close();
                return -1;
            }
        }
    }
    
    /**
        Reads from the socket and does a partial parsing. Creates an
        InputStream and returns it. The InputStream is able for caching.
        Returns null if nothing could be read.

        @access package
    */
    public InputStream getInputStream(HttpURLConnection con) throws IOException {
		
        lastTimestamp = System.currentTimeMillis(); 
        
        this.curCon = con;

        // Repeated calls for the same request return the same stream without sending the request
        // again.
        if(curStream != null) {
            return curStream;
        }
        
        // The request goes out before any response byte is read.
        con.prepareRequest();
        con.sendRequest();

		int brokenCounter = 0;
        do {
            if (mode == 2) {
                // mode is body reading
                // create InputStream, if non has been created so far
        
                contentLength = this.getContentLength();
                // Body bytes that arrived in the same read as the headers already count as read.
                // With numRead 1500 and bodyStartsAt 400, 1100 body bytes are counted.
                bodyBytesRead = numRead - bodyStartsAt;

                //----------- check if the body is chunked
                chunked = "chunked".equalsIgnoreCase( con.getHeaderField("Transfer-Encoding") );           

                // ckeck for ZIP-encoding
                zipMode = "gzip".equalsIgnoreCase( con.getHeaderField("Content-Encoding") );
				
                // this socket has to timeout right after its use - so put !keep-alive
                forceTimeout = ( "close".equalsIgnoreCase( con.getHeaderField("Connection") )   ||
                                "close".equalsIgnoreCase( con.getHeaderField("Proxy-Connection") ) ||
                                !"keep-alive".equalsIgnoreCase( con.getHeaderField("Connection") ) ||
                                zipMode || (contentLength == -1 && !chunked)
                            );
    
                // retrieve the timeout value from the keep-alive header
                String alive = con.getHeaderField("keep-alive");
                
                if(alive != null)
                {
                    // The last "timeout=" in the Keep-Alive value wins. For "timeout=15, max=100",
                    // index lands on '1' after adding 8, the digit loop leaves lastIndex on '5'
                    // and substring gives "15". For "timeout=5" at the end, traverse reaches the
                    // length, the loop breaks and the text is "5".
                    int index = alive.lastIndexOf("timeout=");

                    if(index != -1)
                    {
                        index += 8;
                        int lastIndex = alive.indexOf(",", index);
                        char c = alive.charAt(index);
                        int traverse = index;
                        while(Character.isDigit(c)) {
                            lastIndex = traverse;
                            traverse++;
                            if(traverse >= alive.length()) break;
                            c = alive.charAt(traverse);
                        }
                     
                        // If the text after "timeout=" holds no digit, lastIndex stays at the
                        // comma or -1, so the substring or parseInt fails, the exception is
                        // printed and localTimeout keeps its value.
                        try {
                            String aNumber = alive.substring(index, lastIndex + 1);
                            localTimeout = (Integer.parseInt(aNumber));
                        } catch(Exception e) {
                            System.out.println(e);
                        }
                    }
                }

                // check if content is chunked
                if(chunked == false) {
                    // ok no chuncks - if mode is zipmode the whole stream has to be read (before unzipping)
                    
                    // Unzip mode
                    if(zipMode) {
                        if(contentLength == -1 || numRead - pos < contentLength) {
                            InputStream _inputStream;

                            if(contentLength != -1) {
                                // read more to have the contentlength
                                _inputStream = new ByteArrayInputStream( readNBytes(in, contentLength - (numRead - pos) ));
                            } else {
                                // With unknown length the socket is read to its end; forceTimeout
                                // is set for this case above.
                                _inputStream = in;
                            }
                        
                            GZIPInputStream gzipstream = null;                    
                            // The compressed bytes already in buf go first, so the gzip header
                            // that arrived with the response headers is not lost.
                            if(numRead > pos) {
                                gzipstream = new GZIPInputStream(
                                					new SequenceInputStream(
                                                        new ByteArrayInputStream( buf, pos, numRead - pos),
                                                        _inputStream
                                                    )
                                                );
                            } else {
                                gzipstream = new GZIPInputStream( _inputStream );
                            }
        
                            byte[] readData = readZIPFully(gzipstream);
                            // embedData replaces buf with the decompressed body, so contentLength
                            // and bodyBytesRead become the decompressed size.
                            embedData(readData);
                            
                        } else {
                            // all available
                            byte[] readData = readZIPFully (
                                                    new GZIPInputStream(
                                                            new ByteArrayInputStream( buf, pos, numRead - pos )
                                                    )
                                                );
                        
                            embedData(readData);
                            zipMode = false;
                        }
                    }
                        
                    // create the stream over the buffered body
                    curStream = HttpURLConnection.getGlobalConnectionManager().createInputStream(con, cacheManager, this, buf, pos, numRead-pos);
                        
                    // the whole body may already be buffered, so no further read may
                    // come to mark the stream done - check it here
                    if(contentLength > 0 && bodyBytesRead == contentLength) {
                        local_close();
                        curStream.markDone();
                    }

                // ------------ chunked mode ---------------
                } else {

                    // the decoder starts with the bytes already in the buffer
                    startindex = pos;
                    lastreadindex = numRead;

                    // The Vector is reused, and buf is always its first and only element.
                    if(referenceVector == null) {
                        referenceVector = new Vector(1);
                    } else {
                        referenceVector.removeAllElements();
                    }
                    // put the data-buffer as the first element in the Vector
                    referenceVector.addElement(buf);
                    
                    // create the decoder and start reading 
                    decoder = new ChunkDecoderInputStream(referenceVector, startindex, lastreadindex - startindex, in);

                    byte[] _buffer = new byte[1000];
                    // lastChunkLength holds the bytes returned by the first decoder read, at most
                    // 1000, or -1 if none. local_close and readRemains take a non-zero value to
                    // mean the chunk stream is not finished.
                    lastChunkLength = decoder.read(_buffer, 0, _buffer.length);
                                                            
                    // zipped chunked data has to be read completely before unzipping
                    if( zipMode ) {

                        int _readBufferSize = connectionManager.getReadBufferSize();
                        
                        // enlarge the buffer so that it holds at least the first chunk
                        if( lastChunkLength != -1) {
                            // The buffer is at least the read buffer size, and the decoded bytes
                            // so far are copied to its front.
                            byte[] _newBuffer = new byte[lastChunkLength > _readBufferSize ? lastChunkLength :  _readBufferSize ];
                            System.arraycopy(_buffer, 0, _newBuffer, 0, lastChunkLength);
                            _buffer = _newBuffer;
                        } else {
                            _buffer = new byte[_readBufferSize];
                        }
                    
                        // ---> Read all received data <---

                        int _totalNumberOfBytes = lastChunkLength != -1 ? lastChunkLength : 0;
                        int read = -1;
                        // Decodes until the decoder reports -1. The buffer doubles when full, for
                        // example 4096 to 8192.
                        while( (read = decoder.read( _buffer, _totalNumberOfBytes, _buffer.length - _totalNumberOfBytes )) != -1 ) {
                            if(read > 0) {
                                _totalNumberOfBytes += read;

                                // enlarge if necessary
                                if(_totalNumberOfBytes == _buffer.length) {
                                    byte[] _newBuffer = new byte[_buffer.length * 2];
                                    System.arraycopy(_buffer, 0, _newBuffer, 0, _buffer.length);
                                    _buffer = _newBuffer;
                                }
                            }
                        }

                        // --> optimize the size of the buffer - make the buffer as small as possible <--
                        // copy the information in the desired region of the big buffer into a small buffer
                        // that fits exactly to the data contained in the buffer
                        if ( _totalNumberOfBytes < _buffer.length ) {   
                            byte[] _newBuffer = new byte[_totalNumberOfBytes];
                            System.arraycopy(_buffer, 0, _newBuffer, 0, _totalNumberOfBytes);
                            _buffer = _newBuffer;
                        }
                                                
                        // --> use the GZIP-stream for the incoming data from the _buffer <--
                        ByteArrayInputStream memoryStream = new ByteArrayInputStream(_buffer);                    

                        // create the unzipper-stream
                        GZIPInputStream gzipstream = new GZIPInputStream(memoryStream);                    
        
                        byte[] readData = readZIPFully(gzipstream);
                        
                        embedData( readData );

                        // set zipmode off again
                        zipMode = false;
                        
                        // indicate that no more read-calls have to be made
                        chunked = false;

                        // create the stream over the unzipped body
                        curStream = HttpURLConnection.getGlobalConnectionManager().createInputStream(con, cacheManager, this, buf, pos, numRead-pos);
                        
                        if(contentLength > 0 && bodyBytesRead == contentLength) {
                            local_close();
                            curStream.markDone();
                        }

                        return curStream;
                    }

                    // the encoding is not ZIP: the stream starts with the first decoded chunk,
                    // further reads go through the decoder
                    curStream = HttpURLConnection.getGlobalConnectionManager().createInputStream(con, cacheManager, this, _buffer, 0, lastChunkLength != -1 ? lastChunkLength : 0);
                }
                return curStream;
            }

            // if we are here, we read the header
            
            // first see if we need to make space to read more
            if(pos == buf.length) {
                System.arraycopy(buf, startTokenPos, buf, 0, pos-startTokenPos);
                
                // update the pointers
                pos = buf.length - startTokenPos;
                startTokenPos = 0;
                numRead = pos;
            }
        
            // read a bit more, only while this connection is opened
            int n=0;
            
            try  {
                // After disconnect nothing is read, n stays 0 and null is returned.
                if(opened) {
                    n=in.read(buf, numRead, buf.length - numRead);
                    if (n==-1) {
	                    // On end of stream the request is sent again on a new socket to the same
	                    // address and port. brokenCounter bounds this through the loop condition.
	                    if (con.getRetry()) {
		                    // something here has gone wrong. try resending.
		                    brokenCounter++;
		                    socket = con.createSocket(socket.getInetAddress(),socket.getPort()); // create a new socket
		                    in = socket.getInputStream();
		                    out = socket.getOutputStream();
		                    
		                    con.prepareRequest(); // prepare the request
		                    con.sendRequest(); // and send it.
		                    n=in.read(buf, numRead, buf.length - numRead); // and read.
	                    }
                    }
                }
            } catch (IOException ex) {
                n = -1;
            }
            
            // if no read was possible, just return null and the caller
            // will take appropriate action
            if(n <= 0) {
                // This also covers end of stream when no retry is made.
                return null;
            }
            
            numRead += n;

            // do the parsing, subroutine approach is used
            while(pos < numRead && mode != 2) {
                // Skips at most one CR and one LF after a line. The flag is cleared only when
                // another byte follows, so a CRLF split across two reads is still skipped.
                if(this.skipCRLFs) {
                    if(buf[pos] == 13) pos++;
                    if(pos < numRead && buf[pos] == 10) pos++;
                    if(pos < numRead) skipCRLFs = false;
                } 

                else if(mode == 0) {
                    try {
                        parseStatusLine();
                    }
                    catch (ProtocolException e) {
					}
                }
                else if(mode == 1) {
                    try {
                        parseHeaderLine();
                    }
                    catch (ProtocolException e) {
						// A broken status line followed by a broken header line is taken as a
						// response without headers. Every 'H' byte in the saved line moves pos by
						// its offset and a status line parse is tried.
						if (brokenStatuslineBuffer != null) {

	                        // this might be garbled data, without any top-level html-code
	                        // next statusline! no discard!
	                        boolean keepReading = true;
	                        while (keepReading) {
		                        for (int i=0;i<brokenStatuslineBuffer.length;i++)  {
			                        if (brokenStatuslineBuffer[i]==72/*H*/) { // we assume that this is a statusline
				                        pos+=i;

				                        try {
					                        parseStatusLine();
				                        } catch (ProtocolException pe) {
					                        keepReading = false;
										}
			                        }
		                        }

		                        // the bytes after those at hand reach the caller through the stream
		                        keepReading = false;
	                        }

	                        // fetch the HTMLStatusLine
	                        HttpResponse _response = curCon.getResponse();
	                        // The fallback response is marked no-cache and text/html.
	                        _response.putHeader("Cache-Control", "no-cache");
	                        if (_response.containsHeader("Content-Type"))
		                        _response.removeHeaders("Content-Type");
	                        _response.putHeader("Content-Type", "text/html");

	                        // create the inputstream
	                        curStream = HttpURLConnection.getGlobalConnectionManager().createInputStream(
		                        con, cacheManager, this, buf, 0, numRead);

	                        return curStream;
                        }
					}
                }
            }
        } while (brokenCounter<=3);


		// fetch the HTMLStatusLine
		HttpResponse _response = curCon.getResponse();
		_response.putHeader("Cache-Control", "no-cache");
		if (_response.containsHeader("Content-Type"))
			_response.removeHeaders("Content-Type");
		_response.putHeader("Content-Type", "text/html");

		// create the inputstream
		curStream = HttpURLConnection.getGlobalConnectionManager().createInputStream(
			con, cacheManager, this, buf, 0, numRead);

        return curStream;
    }

    /**
     * Returns -1 when Content-Length is missing or not a number, since parseInt rejects null and
     * non-digits.
     */
    private int getContentLength() {
        int i=-1;
        String hval = curCon.getHeaderField("Content-Length");
        try {
            i = Integer.parseInt(hval);
        } catch(Exception e) {};

        return i;
    }

    /**
        Reads the statusline from the current buffer. Internal immplmentation step.
        @access private
    */
    private void parseStatusLine() throws ProtocolException {
        // If no CR or LF is in the buffer yet, nothing changes, and the next call scans again from
        // startTokenPos once more bytes are read.
        while(pos < numRead && (buf[pos]!= 10 && buf[pos]!= 13)) {
            pos++;
        }
    
        if(pos < numRead) {          
            try {
                HttpResponse _httpResponse = HttpParser.parseStatusLine(new String(buf, startTokenPos, pos-startTokenPos));
                curCon.setResponse( _httpResponse );
                // After 100 Continue, the header parser sets mode back to 0 at the blank line so
                // that the final status line is read.
                this.continueMode = _httpResponse.getStatusCode() == 100;                
            }
            catch (ProtocolException exception) {
				// parsing failed. this might be an error, or not.
				brokenStatuslineBuffer = new byte[pos];
				// Copies from the start of buf, not from startTokenPos.
				System.arraycopy(buf,0,brokenStatuslineBuffer,0,pos);
				startTokenPos = pos;
				skipCRLFs = true;
				mode = 1;
				throw exception;
            }
            startTokenPos = pos;
            skipCRLFs = true;
            mode = 1;
        }
    }

    /**
        Reads the Headerline from the current buffer. Internal implementation step.
        @access private
    */
    private void parseHeaderLine() throws ProtocolException {

        // read until an 2 subsequent CRLFs were found.
        boolean lineEnded = false;
        byte c;

        // if a continue-status has been read we have to record the position at 
        // which the check for a previous continue status can be made
        if(continueMode) posStore = pos;
        
        while(pos < numRead) {
            c = buf[pos];

            if(lineEnded) {
                // new Headerlines sometimes begin with a tab or a space. so:
                if(c != 32 && c != 9) {
                    // A CR right after a LF is the blank line. The 2 skipped bytes assume a LF
                    // follows the CR.
                    if(c == 13) {
                        // start data readin
                        // set mode to body reading
                        // and move the position to the first body byte
                        pos += 2;

                        // now body parsing has begun so reset the continueModeVar                        
                        mode = 2;
                        if(continueMode) {
                            mode = 0;
                            continueMode = false;
                        }
                        this.bodyStartsAt =pos;                        
                        break;
                    }
                    else if(c == 10) {
                        // start data readin
                        // set mode to body reading
                        // and move the position to the first body byte
                        pos++;
                        mode = 2;

                        // now body parsing has begun so reset the continueModeVar                        
                        if(continueMode) {
                            mode = 0;
                            continueMode = false;
                        }
                        this.bodyStartsAt = pos;
                        break;
                    } else {
                        // Steps back onto the LF, so the header text ends before it and skipCRLFs
                        // consumes it next.
                        pos--;
                        break;
                    }
                }
                else {                    
                    lineEnded = false;
                }
            }

            if(c == 10) {
                lineEnded = true;
            }

            pos++;

            // With one byte left, more is read so that the byte after a LF can be checked. This
            // read may block.
            if(pos == numRead-1) {
                // buffer is about to be read empty, read socket empty too                
                int byteCount = -1;
                try {
                    byteCount = in.read(buf, numRead, buf.length - numRead);
                } catch(IOException e) {
                }
                
                if(byteCount > 0) {
                    numRead += byteCount;
                }
            }                                    
        }    

        // if the previous status code was a continue status ...
        // .. and the pos variable has been increased by ONE
        // we have read the "blank line" so we can start the actual
        // body retrieval

        if(continueMode && pos == posStore + 1) {
            pos++;
            mode = 0;
            continueMode = false;
        }

        if(pos <= numRead) {
				boolean parsedOk = curCon.parseHeaderLine( new String(buf, startTokenPos, pos-startTokenPos) );
				
				if (!parsedOk) {
					brokenHeaderLineBuffer = new byte[pos-startTokenPos];
					System.arraycopy(buf,startTokenPos,brokenHeaderLineBuffer,0,pos-startTokenPos);
					startTokenPos = pos;
					
					// In body mode pos is already on the first body byte, so no CR or LF may be
					// skipped.
					if(mode==2) {
						skipCRLFs = false;
					} else {
						skipCRLFs = true; 
					}
					throw new ProtocolException("Header line parse failed.");
				}
                
				startTokenPos = pos;

                // only skip regarding the variable if the mode==1
                if(mode==2) {
					skipCRLFs = false;
				} else {
					skipCRLFs = true; 
				}
        }
    }
        
    /*
        Reads and unzips the whole gzip stream into an array that fits
        the data exactly.
    */
    private byte[] readZIPFully(GZIPInputStream gzipInputStream) {
        int _totalNumberOfBytes = 0;
        
        byte[] _buffer = new byte[connectionManager.getReadBufferSize()];

        //------- read and enlarge buffer if necessary -----------
        int _zeroCount = 0; 
        int read = -1;
        
        try {
            // Stops at end of data or at the second zero-length read, counted in total, not in a
            // row. An IOException keeps what was decoded so far.
            while( (read = gzipInputStream.read( _buffer, _totalNumberOfBytes, _buffer.length - _totalNumberOfBytes )) != -1 && _zeroCount != 2) {
                if(read == 0) {
                    _zeroCount++;
                } else {
                    _totalNumberOfBytes += read;

                    // enlarge if necessary
                    if(_totalNumberOfBytes == _buffer.length) {
                        byte[] _newBuffer = new byte[_buffer.length * 2];
                        System.arraycopy(_buffer, 0, _newBuffer, 0, _buffer.length);
                        _buffer = _newBuffer;
                    }
                }
            }
        } catch(IOException exception) {
            
        }
        //-----------------------------

        if( _totalNumberOfBytes < _buffer.length ) {   
            // copy the information in the desired region of the big buffer into a small buffer
            // that fits exactly to the data contained in the buffer
            byte[] _newBuffer = new byte[_totalNumberOfBytes];
            System.arraycopy(_buffer, 0, _newBuffer, 0, _totalNumberOfBytes);
            _buffer = _newBuffer;
        }

        return _buffer;   
    }
    
        /**
            Embeds the passed data into the local buffer as the complete body.
        @access private
    */
    private void embedData(byte[] data) {
        // Replaces the shared read buffer; the body starts at offset 0.
        buf = data;
        contentLength = data.length;
        bodyBytesRead = data.length;
        pos = 0;
        numRead = data.length;
    }

    /**
        read a certain amount of bytes from an InputStream and return
        the read data in a byte-array that has an exact size according
        to the read bytes.
    */
    private byte[] readNBytes(InputStream inStream, int bytesToRead) {
        // Starts at the smaller of the bytes needed and the read buffer size, with the read buffer
        // size taken as at least 1. For 0 bytes the loop never runs and an empty array is
        // returned.
        byte[] readBuffer = new byte[Math.min(bytesToRead, Math.max(connectionManager.getReadBufferSize(), 1))];
        int bytesRead = 0;
        int totalRead = 0;
        int zeroCount = 0;
        
        // Ends at end of stream, once enough bytes are read, or after two zero-length reads.
        while ( bytesRead >= 0 && totalRead < bytesToRead && zeroCount < 2 ) {
            if(readBuffer.length - totalRead == 0) 
            {
                // make array bigger
                byte[] tmp = new byte[(int) Math.min((long) Math.max(readBuffer.length, 1) * 2, (long) bytesToRead)];
                System.arraycopy(readBuffer, 0, tmp, 0, readBuffer.length);
                readBuffer = tmp;
            }
            
            int bytesLeft;

            try {
                bytesLeft = Math.min(bytesToRead - totalRead, readBuffer.length - totalRead);
                bytesRead = inStream.read(readBuffer, totalRead, bytesLeft);
            } catch (Throwable t) {
                Debug.trace("ice.net.PersistentConnection: " + t);
                bytesRead = -1;
            }

            if(bytesRead > 0) {
                totalRead += bytesRead;
            } else if(bytesRead == 0){
                zeroCount++;
            }
        }
        
        // cut down on the buffer to make it exactly the already read size
        byte[] tmp = new byte[totalRead];
        System.arraycopy(readBuffer, 0, tmp, 0, totalRead);
        return tmp;
    }
    
}
