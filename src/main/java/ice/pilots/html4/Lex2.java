package ice.pilots.html4;

import ice.dombase.LexBase;
import ice.util.ICEException;
import ice.util.encoding.CharIO;
import ice.util.memory.MemoryManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * Lexer that keeps up to the first 512 bytes of the source, so the document can be decoded again
 * from its start when a different encoding is requested.
 */
final class Lex2 extends LexBase{
	private byte[] encodingPrescanBuffer;
	/**
	 * points to the next byte in <code>encodingPrescanBuffer</code> to be read.
	 * when negative, indicates that prescanning is no more active -- we are
	 * using fresh read from <code>sourceInputStream</code>
	 */
	private int encodingPrescanOffset;

	private int encodingPrescanLength;

	/**
	 * encoding requested in the middle of parsing, applied once the
	 * outermost buffer is restored
	 */
	private String requestedEncoding;

	private static final int ENCODING_SCAN_SIZE=512;

	private static final int CHAR_BUFFER_SIZE = 4096;

	/**
	 * actually used encoding for the chars read from this lexer,
	 * may differ from value requested in html source
	 */
	String curEncoding;

	private boolean lockedEncoding=false;
	private final ProgressDetail progDet=new ProgressDetail();

	Lex2(LexCallback callback){
		super(callback);

		char_buf = new char[CHAR_BUFFER_SIZE];
	}

	void appendGeneratedContent(StringBuffer sb){
		int n=sb.length();
		if(n!=0){
			// bufEnd may change inside this call, so it is read only afterwards.
			makeRoomForGeneratedContent(n);
			sb.getChars(0,n,char_buf,bufEnd);
			bufEnd+=n;
		}
	}

	public void appendGeneratedContent(String s){
		int n=s.length();
		if(n!=0){
			makeRoomForGeneratedContent(n);
			s.getChars(0,n,char_buf,bufEnd);
			bufEnd+=n;
		}
	}

	/**
	 * ensures that there's at least <code>(bufEnd+spaceSize)</code> free positions
	 * inside <code>char_buf</code>.
	 * (<code>spaceSize</code> can be seen as the size of the gen content that will be
	 * added after the next <code>appendGeneratedContent</code> call).<br>
	 * the implementation ensures the relative positions of chars inside the buffer
	 * in the range <code>[mark,bufEnd]</code> to be preseved always. Resetting of
	 * <code>mark</code> is a side effect in some cases. so, the external code shall
	 * treat that them as relative and external positions to the buffer <code>mark</code>.
	 * @param spaceSize number of chars that will be appended
	 */
	private void makeRoomForGeneratedContent(int spaceSize){
		// For example, capacity 4096, mark 4000, bufEnd 4090 and spaceSize 10 give length 90 and
		// new_length 100, so the content moves to 0 and bufEnd becomes 90. Otherwise the buffer
		// doubles, or grows to exactly new_length if doubling is not enough.
		int capacity=char_buf.length;
		int new_end=bufEnd+spaceSize;
		if(new_end>capacity){
			int length=bufEnd-mark;
			int new_length=length+spaceSize;
			if(new_length<=capacity){
				//se maintain content's relative positions.
				// enough to move to the beginning
				System.arraycopy(char_buf,mark,char_buf,0,length);
			}else{
				capacity*=2;
				if(new_length>capacity)
					capacity=new_length;
				char[] tmp=new char[capacity];
				System.arraycopy(char_buf,mark,tmp,0,length);
				char_buf=tmp;
			}
			mark=0;
			bufEnd=length;
		}
	}

	private boolean isInEncodingPrescan(){
		return encodingPrescanOffset>=0;
	}

	private void resetEncodingPrescan(){
		encodingPrescanOffset=0;
	}

	public void close() throws IOException{
		if(encodingPrescanOffset>=0){
			//low memory requirement: early release
			encodingPrescanOffset=-1;encodingPrescanBuffer=null;
		}
		super.close();
	}

	public int available() throws IOException{
		if(encodingPrescanOffset>=0)
			return encodingPrescanLength-encodingPrescanOffset;
		return super.available();
	}

	public int read() throws IOException{
		if(encodingPrescanOffset>=0){
			// Once the prescan bytes run out, the stream is read directly for good and the buffer
			// is dropped. This also ends any chance of an encoding change.
			if(encodingPrescanOffset!=encodingPrescanLength)
				// bytes in the buffer should be never negative - mask up
				return 0xFF & encodingPrescanBuffer[encodingPrescanOffset++];
			else{
				//low memory requirement: early release
				encodingPrescanOffset=-1;encodingPrescanBuffer=null;
			}
		}
		return super.read();
	}

	public int read(byte[] array,int offset,int length) throws IOException{
		if(encodingPrescanOffset>=0){
			int remainder=encodingPrescanLength-encodingPrescanOffset;
			// A call returns prescan bytes only, never bytes from both sources, so it may return
			// fewer than asked.
			if(remainder!=0){
				if(length>remainder)
					length=remainder;
				System.arraycopy(encodingPrescanBuffer,
								 encodingPrescanOffset,
								 array,
								 offset,
								 length);
				encodingPrescanOffset+=length;
				return length;
			}else{
				//low memory requirement: early release
				encodingPrescanOffset=-1;encodingPrescanBuffer=null;
			}
		}
		return super.read(array,offset,length);
	}

	public long skip(long skipAmount) throws IOException{
		if(encodingPrescanOffset>=0){
			int remainder=encodingPrescanLength-encodingPrescanOffset;
			if(remainder!=0){
				int length=remainder< skipAmount?remainder:(int)skipAmount;
				encodingPrescanOffset+=length;
				return length;
			}else{
				//low memory requirement: early release
				encodingPrescanOffset=-1;encodingPrescanBuffer=null;
			}
		}
		return super.skip(skipAmount);
	}

	/**
	 * if <code>enc</code> is null, the default encoding is taken,
	 * i.e. <code>CharIO.getDefaultEncoding</code>.
	 * @param in InputStream
	 * @param enc String
	 */
	void setInputStream(InputStream in,String enc){
		// Reads up to 512 bytes, looping over short reads. An IOException is ignored and whatever
		// was read is kept, so the prescan may be empty.
		byte[] encodingScan=new byte[ENCODING_SCAN_SIZE];
		int scanSize=0;

		try{
			// fill the prescan buffer as far as the stream allows
			do{
				int read_count=in.read(encodingScan,scanSize,ENCODING_SCAN_SIZE-scanSize);
				if(read_count<0) break;
				scanSize+=read_count;
			}while(scanSize!=ENCODING_SCAN_SIZE);
		}catch(IOException ex){
		}

		// setup the parser
		setupEncodingPrescan(encodingScan,scanSize,in);
		if(enc==null)
			enc=CharIO.getDefaultEncoding();
		setupEncodingConvertion(enc);
	}

	protected void readAtLeast(int minSize) throws IOException{
		int savedInputReadProgress=inputReadProgress;
		super.readAtLeast(minSize);
		// progress detail is not required by all, but we don't know in this
		// implementation... so, we expose it always...
		progDet.length=inputReadProgress-savedInputReadProgress;
		// progDet describes the chars added by this read, ending at bufEnd.
		progDet.startpos=bufEnd-progDet.length;
		progDet.buf=char_buf;
		progDet.enc=curEncoding;
		((LexCallback)callback).progress(inputReadProgress,progDet);
	}

	String getEncoding(){
		return curEncoding;
	}

	/**
	 * @return whether the request of the encoding change can be satisfied
	 */
	boolean applyEncodingChange(String newEncoding){
		// Accepted only when the encoding is not locked, differs from the current one, and the
		// prescan bytes are still held. The change itself waits until restoreBuffer runs at
		// nesting level 1. newEncoding must not be null.
		boolean result=false;
		if(!lockedEncoding){
			if(!newEncoding.equals(curEncoding)){
				if(sourceInputStream!=null && isInEncodingPrescan()){
					requestedEncoding=newEncoding;
					result=true;
				}
			}
		}
		return result;
	}

	void setLockedEncoding(boolean lockedEncoding){
		this.lockedEncoding=lockedEncoding;
	}

	/**
	 * Rewinds to the first prescan byte and resets the buffer, lexer state and counters, so the
	 * document is lexed again from the start.
	 */
	private void doEncodingChange(String newEncoding){
		if(sourceInputStream!=null && isInEncodingPrescan()){
			resetEncodingPrescan();
			setupEncodingConvertion(newEncoding);
			mark=0;
			bufEnd=0;
			lexerState=0;
			done=false;

			inputReadProgress=0;
			memoryCheckCounter=0;
			lineNumber=0;
		}
	}

	private void setupEncodingPrescan(byte[] buf,int length,InputStream in){
		encodingPrescanBuffer=buf;
		encodingPrescanLength=length;

		sourceInputStream=in;
	}

	private void setupEncodingConvertion(String enc){
		// Quotes are removed first. An encoding the reader can't be built for falls back to
		// ISO8859_1, and curEncoding takes the name the reader reports.
		enc=strip_quotas(enc);
		Reader converter=CharIO.createInputStreamReader(this,enc);
		if(converter==null){
			// fall back to ISO8859_1 for unsupported encodings
			enc="ISO8859_1";
			converter=CharIO.createInputStreamReader(this,enc);
		}
		if(converter instanceof InputStreamReader)
			// report the encoding actually used by the reader
			enc= ((InputStreamReader)converter).getEncoding();
		curEncoding=enc;
		setReader(converter);
	}
  	/**
  	 * Strips a leading and/or trailing single or double quote (codes 39 and 34). 'utf-8' gives
  	 * utf-8; an empty string or a lone quote gives null.
  	 */
  	private static String strip_quotas(String enc) {
	    if(enc != null){
	      int len=enc.length();
	      if(len==0)
	        enc=null;
	      else {
	    	  int c_0=enc.charAt(0),
	    	      c_last=enc.charAt(len-1);
	              if(c_0==34||c_0==39||c_last==34||c_last==39) {
	                  // then we have quota and/or double quote
	                  int begin = c_0 == 34 || c_0 == 39 ? 1 : 0;
	                  int end = c_last == 34 || c_last == 39 ? len - 1 : len;
	            	  if(begin>=end)
			        enc=null;
	            	  else
			        enc=enc.substring(begin,end);
	              }
	      }
	    }
	    return enc;
	  }

    protected void restoreBuffer(char[] saved_buf,int saved_mark,int saved_bufEnd){
	    super.restoreBuffer(saved_buf,saved_mark,saved_bufEnd);
	    // Level 1 is the outermost buffer, so a deferred change is applied only after nested
	    // content is done.
	    if(lexerNestingLevel==1 && requestedEncoding!=null){
	        doEncodingChange(requestedEncoding);
	        requestedEncoding=null;
	    }
    }

    protected void checkMemory() throws IOException{
		// Consults the memory manager once every 201 calls and throws when memory is low.
		if(memoryCheckCounter>0)
			memoryCheckCounter-=1;
		else{
			if(MemoryManager.getInstance().isLowMemory())
				throw new ICEException(1,3,2);
			else
				memoryCheckCounter=200;
			}
	    }

}
