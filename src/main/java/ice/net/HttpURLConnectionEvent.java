/*
 * Carries one HTTP request, an optional response and one of three phase codes to event listeners.
 * The constructor rejects an unknown phase code or a null request, so getRequest never returns
 * null. Listeners can call consume to set a flag that isConsumed reports.
 */
package ice.net;

public class HttpURLConnectionEvent extends java.util.EventObject
	implements java.io.Serializable {

    /**
     * These three phase codes are the only values the constructor accepts; any other value throws
     * IllegalArgumentException.
     */
    public final static int REQUEST_PREPARED = 1;
    public final static int REQUEST_SENT     = 2;
    public final static int RESPONSE_RECEIVED= 3;

    /**
     * Starts false; consume sets it, and nothing in this class clears it again.
     */
    protected boolean consumed;
    private HttpRequest request;
    private HttpResponse response;
    private int eventType;

    
    public HttpURLConnectionEvent(Object source, int eventType, 
				  HttpRequest request) 
	throws IllegalArgumentException {
	// Delegates with a null response, so getResponse returns null for events built this way.
	this(source, eventType, request, null);
    }

    public HttpURLConnectionEvent(Object source, int eventType, 
				  HttpRequest request, HttpResponse response)
	throws IllegalArgumentException {
	super(source);
	if(eventType!=REQUEST_PREPARED &&
	   eventType!=REQUEST_SENT &&
	   eventType!=RESPONSE_RECEIVED) {
	    throw new IllegalArgumentException("unknown evenType: "+eventType);
	}
	if(request==null) {
	    throw new IllegalArgumentException("request is null");
	}
	this.eventType = eventType;
	this.request   = request;
	this.response  = response;
    }
	  
    public void consume() {
	this.consumed = true;
    }

    public int getEventType() {
	return this.eventType;
    }

    public HttpRequest getRequest() {
	return this.request;
    }

    public HttpResponse getResponse() {
	return this.response;
    }

    public boolean isConsumed() { 
	return this.consumed;
    }
}
