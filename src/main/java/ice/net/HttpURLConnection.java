package ice.net;

import ice.debug.Debug;
import ice.net.pac.ConnectionRouteNotFoundException;
import ice.net.proxy.Proxy;
import ice.net.proxy.ProxyManager;
import ice.net.proxy.ProxyResolver;
import ice.util.Defs;
import ice.util.Emulation;
import ice.util.ParseDate;
import ice.util.alg.HashArray;
import ice.util.memory.MemoryManager;
import ice.util.net.CookieSet;
import ice.util.security.BoxedCode;
import ice.util.security.ProxyException;
import ice.util.security.SecurityKit;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

/**
 * ICEhttp's implementation of the java.net.HttpURLConnection abstract class. Although this
 * class is an implementation of the HttpURLConnection abstract class in the java.net package,
 * this class only contains method overrides from its abstract class (and therefore bears more
 * resemblance to its ancestor, URLconnection than HttpURLConnection. In fact, most of the
 * methods in HttpURLConnection are not overriden.<br><br>
 *
 * If all is working as it should, the http library should have been specified as the
 * factory for all HttpURLConnection requests, making this class transparent to the
 * developer. A directly call to <i>new HttpURLConnection</i> would be nice to use in your
 * code; however, you may choose to stick with the more textbook solution of calling
 * <i>URL.openConnection()</i> with the http factory bootstrapped. The former has not be tested... 
 */
public class HttpURLConnection extends java.net.HttpURLConnection implements CacheCallback, CookieSet
{
  /**
   * The software version number and product name of ICEhttp, e.g. v1_5_0
   */
  public static final String VERSION = "v1_5_0";

  /**
   * The software name value of ICEhttp, e.g. ICEhttp/v1_5_0
   */
  public static final String PRODUCT_NAME = "ICEhttp/" + VERSION;

  /**
   * A date formatter used to format and parse RFC 1123 dates
   */
  private static final DateFormat RFC_1123_DATE_FORMAT = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", new Locale("en", "US"));

  /**
   * A list of the preferred user languages for this HttpURLConnection instance
   */
  private Vector acceptLanguageList;

  /**
   * AuthenticationManager for this HttpURLConnection instance, overriden by  AuthenticationManager
   * from the HttpSession if an HttpSession was provided to the constructor
   */
  protected AuthenticationManager authenticationManager;

  /**
   * True if the request was cancelled (via the HttpURLConnectionListener)
   */
  boolean requestCancelled = false;

  /**
   * True if the response was cancelled and is to be ignored (via the HttpURLConnectionListener)
   */
  boolean responseCancelled = false;

  /**
   * A proxy host, or the host in URL if there is no proxy
   */
  protected String host;

  /**
   * A proxy port, or the port in URL if there is no proxy
   */
  protected int port;

  /**
   * True if the POST method was used
   */
  protected boolean wasPosted = false;

  /**
   * Buffers the data written to the output stream; it is sent as the request body
   */
  private ByteArrayOutputStream cachedOutput;

  /** 
   * CacheManager for this HttpURLConnection instance, overriden by CacheManager
   * from the HttpSession if an HttpSession was provided to the constructor
   */
  protected CacheManager cacheManager;

  /**
   * True if the HTTP response was an error (of some kind)
   */
  private boolean returnedError;

  /**
   * The native Connection object used by this HttpURLConnection instance's request
   * when connected
   */
  private Connection conn;

  /**
   * ConnectionManager for this HttpURLConnection instance, overriden by
   * ConnectionManager from the HttpSession if an HttpSession was provided to the constructor
   */
  protected ConnectionManager connectionManager;

  /**
   * Alternative URL objects to attempt when the address contained more than one URL
   */
  private Vector fallbackURLs = null;

  /**
   * True if there was more than one URL in the input string
   */
  private boolean multipleURLS = false;
    
  /**
   * True if a Proxy-Authorization header was sent and has not yet been confirmed
   */
  private boolean pendingProxyAuth = false;

  /**
   * The CachedObject for this HttpURLConnection instance's request in this HttpURLConnection, if any
   */
  CachedObject theCachedObject = null;

  /**
   * CookieManager for this HttpURLConnection instance, overriden by CookieManager from
   * the HttpSession if an HttpSession was provided to the constructor
   */
  protected CookieManager cookieManager;
  
  /**
   * The connection route to the origin server for this HttpURLConnection instance's HTTP request;
   * this will be a proxy, the origin server, or even a proxy bypass setting depending on the
   * user defaults, proxy filters, etc.
   */
  private ConnectionRoute connectionRoute;

  /**
   * MemoryManager for this HttpURLConnection instance, overriden by 
   * MemoryManager from the HttpSession, if an HttpSession was provided to the 
   * constructor
   */
  protected MemoryManager memoryManager;

  /**
   * ProxyResolver for this HttpURLConnection instance, overriden by ProxyResolver
   * from the HttpSession if an HttpSession was provided to the constructor
   */
  protected ProxyResolver proxyResolver;

  /**
   * If the preceeding getInputStream() call throws an IO exception, we set this to the
   * avove exception and throw it again. Without this, calling getInputStream() twice on
   * a failed connection triggers an unreal exception.
   */
  private IOException pendingException = null;

  /**
   * The HttpRequest object for this HttpURLConnection's request that represents the
   * raw bytes sent to the server
   */
  private HttpRequest httpRequest;

  /**
   * The local retry mode (one of the RETRY_ values); RETRY_UNDEFINED falls back to
   * the instance or httpSession setting
   */
  private int localRetry = 0;

  /**
   * The HttpResponse object for this HttpURLConnection's request; it represents the
   * raw bytes returned by the server
   */
  private HttpResponse httpResponse;

  /**
   * Holds the underlying request's HTTP version
   */
  private String httpVersion;

  /**
   * The HeaderMap object for this HttpURLConnection's request that contains the
   * prepared headers and their values
   */
  private HeaderMap requestHeaderMap;

  /**
   * The redirect policy of this HttpURLConnection
   */
  private boolean redirectsEnabled;

  /**
   * Whether ICEhttp will try to retry broken connection
   */
  private boolean retryBrokenConnections;

  /**
   * The HttpSession object used to construct this HttpURLConnection instance, if any
   */
  private HttpSession httpSession;

  /**
   * Hold the fallback values from which all new HttpURLConnection instances on
   */
  private static final HttpURLConnectionSettings FALLBACK_HTTP_URL_CONNECTION_SETTINGS = new HttpURLConnectionSettings();

  /**
   * Standardized numeric retry values indicating whether or not ICEhttp was asked
   * to retry the request (on IOExceptions)
   */
  private static final int RETRY_UNDEFINED = 0;
  private static final int RETRY_TRUE = 1;
  private static final int RETRY_FALSE = 2;

  static {
    if (Debug.trace)
      Debug.traceAsIs("ICEhttp " + VERSION);
    else if (Defs.sysPropertyBoolean("ice.browser.verbose", true))
      System.out.println("ICEhttp " + VERSION + "\r\n(c) Sample Vendor Ltd.");

    // SimpleDateFormat is not thread-safe; this shared instance is used by every connection that
    // has no session.
    RFC_1123_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
  }

  /**
   * Creates a new URLConnection from the URL (using global factory settings).
   *
   * @param url the url to connect to.
   */
  public HttpURLConnection(URL url)
  {
    this(url, FALLBACK_HTTP_URL_CONNECTION_SETTINGS);
  }

  /**
   * Creates a new URLConnection from the URL using the settings specified by the
   * HttpURLConnectionSettings object.
   *
   * @param url the url to connect to.
   * @param httpUrlConnectionSettings an HttpURLConnectionSettings object holding
   *        the authentication manager, cache manager, connection manager, cookie manager,
   *        memory manager, proxy resolver, etc., to assign this instance of HttpURLConnection
   */
  public HttpURLConnection(URL url, HttpURLConnectionSettings httpUrlConnectionSettings)
  {
    super(url);

    httpVersion = httpUrlConnectionSettings.getHttpVersion();

    // The headers are cloned, so changes on this instance leave the shared defaults untouched; the
    // emulated User-Agent then replaces any default one.
    requestHeaderMap = (HeaderMap) httpUrlConnectionSettings.getRequestHeaders().clone();
  
    //if the emulated user agent is set, override any user agent that was set
    requestHeaderMap.putHeader("User-Agent", Emulation.getEmulatedUserAgent());

    acceptLanguageList = httpUrlConnectionSettings.getAcceptLanguageList();

    setInstanceAuthenticationManager(httpUrlConnectionSettings.getAuthenticationManager());
    setInstanceCacheManager(httpUrlConnectionSettings.getCacheManager());
    setInstanceConnectionManager(httpUrlConnectionSettings.getConnectionManager());
    setInstanceCookieManager(httpUrlConnectionSettings.getCookieManager());
    setInstanceMemoryManager(httpUrlConnectionSettings.getMemoryManager());
    setInstanceProxyResolver(httpUrlConnectionSettings.getProxyResolver());

    if (proxyResolver != null) {
      try {
        connectionRoute = proxyResolver.findProxyForUrl(url);
      } catch (Exception ex) {
        Debug.ex(ex);
      }
    }
    // A resolver that fails or returns nothing falls through to the URL's own host, with 443 or 80
    // when the URL has no port.
    if (connectionRoute instanceof Direct) {
      host = connectionRoute.getRequestedUrl().getHost();
      port = (connectionRoute.getRequestedUrl().getPort() < 0)
        ? getDefaultPort()
        : connectionRoute.getRequestedUrl().getPort();
    } else if (connectionRoute instanceof Indirect) { // proxy or socks
      host = ((Indirect)connectionRoute).getHost();
      port = ((Indirect)connectionRoute).getPort();
    } else { // else happens in last resort
      host = url.getHost();
      port = (url.getPort() >= 0) ? url.getPort() : getDefaultPort();
    }

    this.redirectsEnabled = httpUrlConnectionSettings.areRedirectsEnabled();
    this.retryBrokenConnections = httpUrlConnectionSettings.shouldRetryBrokenConnections();
    
    if (Defs.sysPropertyBoolean("ice.net.debug.request", false) ||
        Defs.sysPropertyBoolean("ice.net.debug.all", false))
      Debug.trace("Request for URL " + this.url);

    // fixAddress may replace this.url, but host and port were already taken from the URL given
    // here.
    fixAddress(url);
  }

  /**
   * Creates an HttpURLConnection For the given URL with a HttpSession using information such as cookies.
   *
   * @param url the url to use to connect to.
   * @param httpSession the HttpSession used connect to the URL and get data.
   */
  public HttpURLConnection(URL url, HttpSession httpSession)
  {
    super(url);

    // A session version of 10 selects HTTP/1.0; any other value selects HTTP/1.1.
    httpVersion = (httpSession.HTTPVersion == 10) ? "HTTP/1.0" : "HTTP/1.1";

    requestHeaderMap = new HeaderMap();
        
    //if the emulated user agent is set, override any user agent that was set
    requestHeaderMap.putHeader("User-Agent", Emulation.getEmulatedUserAgent());

    HashArray.Entry[] entries = httpSession.defaultRequestProperties.getEntries();
    for (int i = 0; i < entries.length; i++)
      requestHeaderMap.putHeader((String) entries[i].key(), (String) entries[i].value);
        
    //set the Accept-language field
    updateAcceptLanguage(requestHeaderMap, httpSession.acceptLanguageList);
    acceptLanguageList = httpSession.acceptLanguageList;

    this.httpSession = httpSession;
 
    setInstanceAuthenticationManager(this.httpSession.authManager);
    setInstanceCacheManager(this.httpSession.cacheMgr);
    setInstanceConnectionManager(this.httpSession.connectionMgr);
    setInstanceCookieManager(this.httpSession.cookieMgr);
    setInstanceMemoryManager(this.httpSession.memoryManager);
    setInstanceProxyResolver(this.httpSession.proxyResolver);

    if (proxyResolver != null) {
      try {
        connectionRoute = proxyResolver.findProxyForUrl(url);
      } catch (Exception e) { 
        Debug.trace(e.toString());
        Debug.ex(e); 
      }
    }

    if (connectionRoute instanceof Direct) {
      host = connectionRoute.getRequestedUrl().getHost();
      port = (connectionRoute.getRequestedUrl().getPort() < 0)
        ? getDefaultPort()
        : connectionRoute.getRequestedUrl().getPort();
    } else if (connectionRoute instanceof Indirect) {
      host = ((Indirect)connectionRoute).getHost();
      port = ((Indirect)connectionRoute).getPort();
    } else {
      host = url.getHost();
      port = (url.getPort() >= 0) ? url.getPort() : getDefaultPort();
    }
        
    localRetry = RETRY_UNDEFINED;

    if (Defs.sysPropertyBoolean("ice.net.debug.request", false) ||
        Defs.sysPropertyBoolean("ice.net.debug.all", false))
      Debug.trace("Request for URL " + this.url);
    
    fixAddress(url);
  }

  /**
   * True if redirects are enabled
   */
  public boolean areRedirectsEnabled()
  {
    return redirectsEnabled;
  }

  /**
   * Returns a Vector of Locales for the Accept-language field
   *
   * @return a Vector object holding a list of Locales in the Accept-language field
   */
  public Vector getAcceptLanguageList()
  {
    return acceptLanguageList;
  }

  /**
   * Gets the default authenticationManager.
   *
   * @return AuthenticationManager the current
   *       AuthenticationManager for this class.
   *
   */
  public static AuthenticationManager getAuthenticationManager()
  {
    return getGlobalAuthenticationManager();
  }

  /**
   * Gets the default CacheManager.
   *
   * @return CacheManager the current CacheManager for this class.
   */
  public static CacheManager getCacheManager()
  {
    return getGlobalCacheManager();
  }

  /**
   * Gets the default ConnectionManager.
   *
   * @return ConnectionManager the current ConnectionManager for this class.
   */
  public static ConnectionManager getConnectionManager()
  {
    return getGlobalConnectionManager();
  }

  /**
   * Parses the content type field and returns the type of the data the server has sent back.
   *
   * @return the type (at this point a magic word) of the data that was returned from the server. For
   *      example if the Content-type is "text/html; charset=ISO-8859-1",
   *      text/html; charset=ISO-8859-1 will be returned.
   */
  public String getContentType()
  {
    // A failure here is stored and null is returned; the next getInputStream call rethrows the
    // same exception.
    if (httpResponse == null) {
      try {
        getInputStream();
      } catch (IOException exception) {
        pendingException = exception;

        return null;
      }
    }

    String[] fieldValues = httpResponse.getFieldValues("Content-Type");

    return fieldValues.length > 0 ? fieldValues[0] : null; 
  }

  /**
   * Gets the default CookieManager.
   *
   * @return a CookieManager object belonging to this HttpURLConnection
   */
  public static CookieManager getCookieManager()
  {
    return getGlobalCookieManager();
  }

  /**
   * Gets the value of the default request property for a specified field name.
   *
   * @param fieldName - the keyword by which we know this property.
   * @return String - the value of the default request property.
   */
  public static String getDefaultRequestProperty(String fieldName)
  {
    String[] fieldValues = FALLBACK_HTTP_URL_CONNECTION_SETTINGS.getRequestHeaders().getFieldValues(fieldName);

    return fieldValues.length > 0 ? fieldValues[0] : null;
  }

  /**
   * Returns a boolean indicating whether or not HTTP redirects (3xx) should
   * be automatically followed.
   *
   * @return boolean True if redirect is enabled.
   */
  public static boolean getFollowRedirects()
  {
    return FALLBACK_HTTP_URL_CONNECTION_SETTINGS.areRedirectsEnabled();
  }

  /**
   * Gets the default authenticationManager used by this class.
   *
   * @return AuthenticationManager the current
   *       AuthenticationManager for this class.
   *
   */
  public static AuthenticationManager getGlobalAuthenticationManager()
  {
    return FALLBACK_HTTP_URL_CONNECTION_SETTINGS.getAuthenticationManager();     
  }

  /**
   * Gets the default CacheManager used by this class.
   *
   * @return CacheManager the current CacheManager for this class.
   */
  public static CacheManager getGlobalCacheManager()
  {
    return FALLBACK_HTTP_URL_CONNECTION_SETTINGS.getCacheManager();
  }

  /**
   * Gets the default ConnectionManager used by this class.
   *
   * @return ConnectionManager the current ConnectionManager for this class.
   */
  public static ConnectionManager getGlobalConnectionManager()
  {
    return FALLBACK_HTTP_URL_CONNECTION_SETTINGS.getConnectionManager();
  }
    
  /**
   * Gets the default CookieManager used by this class.
   *
   * @return CookieManager a CookieManager object belonging to this HttpURLConnection object
   */
  public static CookieManager getGlobalCookieManager()
  {
    return FALLBACK_HTTP_URL_CONNECTION_SETTINGS.getCookieManager();
  }

  /**
   * Gets the default MemoryManager used by this class.
   *
   * @return a MemoryManager object belonging to this HttpURLConnection object
   */
  public static MemoryManager getGlobalMemoryManager()
  {
    return FALLBACK_HTTP_URL_CONNECTION_SETTINGS.getMemoryManager();
  }

  /**
   * Gets the default ProxyManager used by this class (it gets the global
   * ProxyResolver object first and casts it to a ProxyManager if so doubly inherits).
   *
   * @return ProxyManager the current ProxyManager for this class.
   */
  public static ProxyManager getGlobalProxyManager()
  {
    ProxyResolver proxyResolver = getGlobalProxyResolver();

    return proxyResolver instanceof ProxyManager ? (ProxyManager) proxyResolver : null;
  }

  /**
   * Gets the default ProxyResolver used by this class.
   *
   * @return a ProxyResolver object belonging to this HttpURLConnection object
   */
  public static ProxyResolver getGlobalProxyResolver()
  {
    return FALLBACK_HTTP_URL_CONNECTION_SETTINGS.getProxyResolver();
  }

  /**
   * Gets the number of header fields in the HTTP response.
   *
   * @return the number of header fields in the HTTP response.
   */
  public int getHeaderCount()
  {
    // A failed connect is only logged, so the count is 0 when there is no response. Otherwise it
    // is the header count plus one for the status line.
    if (!connected) {
      try {
        connect();
      } catch (IOException ioe) {
        Debug.ex(ioe);
      }
    }

    if (httpResponse != null)
      return httpResponse.getHeaderCount() + 1;

    return 0;
  }

  /**
   * Gets the field or status line at position n.
   *
   * @param n the index of the field within the http headers.
   * @return the String value of the field (the case of the string is the same
   *      as what was returned from the server.
   */
  public String getHeaderField(int n)
  {
    if (!connected) {
      try {
        connect();
      } catch (IOException ioe) {
        Debug.ex(ioe);
      }
    }

    // Index 0 is the status line, and header n sits at n-1 in the response; without a response
    // there is no field, as in getHeaderField(String).
    if (httpResponse == null) return null;

    return (n == 0) ? httpResponse.getStatusLine() : httpResponse.getFieldValue(n - 1);
  }

  /**
   * Returns the value of the headerfield whose String key is name (e.g. User-agent)
   * the value will be the String which follows the ':'.
   *
   * @param name A String key (typically a real HTTP field name) such as "User-Agent:".
   * @return The header value.
   */
  public String getHeaderField(String name)
  {
    if (!connected) {
      try {
        connect();
      } catch (IOException ioe) {
        Debug.ex(ioe);
      }
    }

    if (httpResponse != null) {
      String[] fieldValues = httpResponse.getFieldValues(name);

      return fieldValues.length > 0 ? fieldValues[0] : null;
    }

    return null;
  }

  /**
   * Gets the name of the n'th header field returned from the server; index 0 is the status line.
   *
   * @param n int the index of the field within the array of headers returned from the server.
   * @return String - the field name.
   */
  public String getHeaderFieldKey(int n)
  {
    // The call to the superclass runs before connecting; its result is not used.
    super.getHeaderFieldKey(n);

    if (!connected) {
      try {
        connect();
      } catch (IOException ioe) {
        Debug.ex(ioe);
      }
    }

    if (n == 0) return "statusline";

    return httpResponse == null ? null : httpResponse.getFieldName(n - 1);
  }

  /**
   * Returns the HTTP version used by this instance of the HttpURLConnection class
   *
   * @return the http version used by this connection
   */
  public String getHttpVersion()
  {
    return httpVersion;
  }

  /**
   * Returns the AuthenticationManager in use by this instance of URLConnection
   *
   * @return an AuthenticationManager object handling the HTTP authentication for this URLConnection
   */
  public AuthenticationManager getInstanceAuthenticationManager()
  {
    return authenticationManager;
  }

  /**
   * Returns the CacheManager in use by this instance
   *
   * @return a CacheManager object handling the caching for this instance
   */
  public CacheManager getInstanceCacheManager()
  {
    return cacheManager;
  }

  /**
   * Returns the ConnectionManager in use by this instance
   *
   * @return a ConnectionManager object handling the network I/O
   *         for this instance
   */
  public ConnectionManager getInstanceConnectionManager()
  {
    return connectionManager;
  }
    
  /**
   * Returns the current CookieManager in use by this instance
   *
   * @return a CookieManager object handling the HTTP cookies for this instance
   */
  public CookieManager getInstanceCookieManager()
  {
    return cookieManager;
  }

  /**
   * Returns the current MemoryManager in use by this instance
   *
   * @return the MemoryManager
   */
  public MemoryManager getInstanceMemoryManager()
  {
    return memoryManager;
  }
    
  /**
   * Gets the ProxyManager of this instance by casting the ProxyResolver
   * as a ProxyManager. A null ProxyManager object may be returned.
   *
   * @return ProxyManager the current ProxyManager for this instance.
   */
  public ProxyManager getInstanceProxyManager()
  {
    return proxyResolver instanceof ProxyManager
      ? (ProxyManager) proxyResolver
      : null;
  }

  /**
   * Gets the ProxyResolver currently installed.
   *
   * @return a ProxyResolver object belonging to this HttpURLConnection object
   */
  public ProxyResolver getInstanceProxyResolver()
  {
    return proxyResolver;
  }
    
  /**
   * Returns the default ProxyManager, or null if the default ProxyResolver
   * is not a ProxyManager.
   *
   * @return ProxyManager the current ProxyManager for this class.
   */
  public static ProxyManager getProxyManager()
  {
    return getGlobalProxyManager();
  }

  /**
   * Gets a read-only copy of request object parsed by this HttpURLConnection.
   *
   * @return the cloned HttpRequest object if one has been created, null otherwise
   */
  public HttpRequest getRequest()
  {
    return httpRequest != null ? (HttpRequest) httpRequest.clone() : null; 
  }

  /**
   * Returns the request method used by this instance of the HttpURLconnection class
   *
   * @return the request method used by this connection
   */
  public String getRequestMethod()
  {
    return method;
  }

  /**
   * Returns the value of a specific request property.
   *
   * @param field String - the field for which the request property value
   *                       will be returned.
   * @return String - the request property for the field above.
   */
  public String getRequestProperty(String field)
  {
    String[] fieldValues = requestHeaderMap.getFieldValues(field);

    return fieldValues.length > 0 ? fieldValues[0] : null;
  }

  /**
   * Gets the fully parsed HTTP response for this HttpURLConnection
   *
   * @return the HttpResponse object containing the parsed header fields, if any, and the body entity if retrieved
   */
  public HttpResponse getResponse()
  {
    return httpResponse;
  }

  /**
   * Attempts to parse an HTTP header line. Note that the supplied line should not contain either the status line, or the
   * terminating blank line of the headers.
   *
   * @param headerLine the line to be parsed. If there is no current response yet, a default
   *                   "HTTP/1.0 200 OK" response is created first.
   * @return the success of having parsed the given header
   */
  public boolean parseHeaderLine(String headerLine)
  {
    try {
      // Headers parsed before any status line go into a placeholder HTTP/1.0 200 response.
      if (httpResponse == null) httpResponse = new HttpResponse("HTTP/1.0", 200, "OK");

      HttpParser.parseHeader(headerLine, httpResponse);
    } catch (ProtocolException pe) {
      Debug.trace("Invalid header");

      return false;
    }

    return true;
  }

  /**
   * Removes the cookie manager from the system.
   */
  public static void removeCookieManager()
  {
    setGlobalCookieManager(null);
  }

  /**
   * Sets the default Authentication Manager for the system.
   *
   * @param am AuthenticationManager the authentication manager installed.
   */
  public static void setAuthenticationManager(AuthenticationManager am)
  {
    setGlobalAuthenticationManager(am);
  }

  /**
   * Sets the default CacheManager for the system. The CacheManager
   * object must implement CacheManager interface.
   *
   * @param cm CacheManager the cache manager installed.
   */
  public static void setCacheManager(CacheManager cm)
  {
    setGlobalCacheManager(cm);
  }

  /**
   * Sets the default ConnectionManager for the system. The ConnectionManager
   * object must implement ConnectionManager interface.
   *
   * @param cm ConnectionManager the connection manager installed.
   * @throws IllegalArgumentException if the connectionManager argument is null
   */
  public static void setConnectionManager(ConnectionManager cm)
    throws IllegalArgumentException
  {
    setGlobalConnectionManager(cm);
  }

  /**
   * Sets the default CookieManager for the system. The CookieManager
   * object must implement CookieManager interface.
   *
   * @param cm CookieManager the cookie manager installed.
   */
  public static void setCookieManager(CookieManager cm)
  {
    setGlobalCookieManager(cm);
  }

  /**
   * Sets a default request property, that is a value that is set every time a
   * new connection is established.
   *
   * @param field - String the keyword by which we know this property.
   * @param newValue - String the value of the property.
   */
  public static void setDefaultRequestProperty(String field, String newValue)
  {
    FALLBACK_HTTP_URL_CONNECTION_SETTINGS.getRequestHeaders().putHeader(field, newValue);
  }

  /**
   * Sets whether HTTP redirects (requests with response code 3xx) should be automatically followed or not.
   *
   * @param set a boolean indicating whether or not to follow HTTP redirects.
   * @throws java.lang.SecurityException if a security manager exists and its checkSetFactory method doesn't allow the operation.
   */
  public static void setFollowRedirects(boolean set)
  {
    SecurityManager sm = System.getSecurityManager();
    if (sm != null) sm.checkSetFactory(); 

    FALLBACK_HTTP_URL_CONNECTION_SETTINGS.setRedirectsEnabled(set);
  }

  /**
   * Sets the default Authentication Manager for the system.
   *
   * @param am AuthenticationManager the authentication manager installed.
   */
  public static void setGlobalAuthenticationManager(AuthenticationManager am)
  {
    FALLBACK_HTTP_URL_CONNECTION_SETTINGS.setAuthenticationManager(am);
  }

  /**
   * Sets the default CacheManager for the system. The CacheManager
   * object must implement CacheManager interface.
   *
   * @param cm CacheManager the cache manager installed.
   */
  public static void setGlobalCacheManager(CacheManager cm)
  {
    FALLBACK_HTTP_URL_CONNECTION_SETTINGS.setCacheManager(cm);
  }

  /**
   * Sets the default ConnectionManager for the system. The ConnectionManager
   * object must implement ConnectionManager interface.
   *
   * @param cm ConnectionManager the connection manager installed.
   * @throws IllegalArgumentException if the connectionManager argument is null
   */
  public static void setGlobalConnectionManager(ConnectionManager cm)
    throws IllegalArgumentException
  {
    FALLBACK_HTTP_URL_CONNECTION_SETTINGS.setConnectionManager(cm);
  }

  /**
   * Sets the default CookieManager for the system. The CookieManager
   * object must implement CookieManager interface.
   *
   * @param cm CookieManager the cookie manager installed.
   */
  public static void setGlobalCookieManager(CookieManager cm)
  {
    FALLBACK_HTTP_URL_CONNECTION_SETTINGS.setCookieManager(cm);
  }
    
  /**
   * Sets the default MemoryManager for the system.
   *
   * @param mm MemoryManager the memory manager installed.
   */
  public static void setGlobalMemoryManager(MemoryManager mm)
  {
    FALLBACK_HTTP_URL_CONNECTION_SETTINGS.setMemoryManager(mm);
  }

  /**
   * Sets the default ProxyManager for the system. The ProxyManager
   * object must implement ProxyManager interface.
   *
   * @param pm ProxyManager the proxy manager installed.
   */
  public static void setGlobalProxyManager(ProxyManager pm)
  {
    setGlobalProxyResolver(pm);
  }

  /**
   * Sets the default ProxyResolver for the system. The ProxyResolver
   * object must implement ProxyResolver interface.
   *
   * @param pr ProxyResolver the proxy resolver installed.
   */
  public static void setGlobalProxyResolver(ProxyResolver pr)
  {
    FALLBACK_HTTP_URL_CONNECTION_SETTINGS.setProxyResolver(pr);
  }
    
  /**
   * Sets the If Modified Since date
   *
   * @param modDate long - the date in milliseconds to send in the
   *                       If-Modified-Since request header.
   * @throws IllegalAccessError - if unable to set the field
   */
  public void setIfModifiedSince(long modDate) throws IllegalAccessError
  {
    if (connected)
      throw new IllegalAccessError("already connected");

    ifModifiedSince = modDate;

    requestHeaderMap.putHeader(
      "If-Modified-Since",
      httpSession == null
        ? RFC_1123_DATE_FORMAT.format(new Date(ifModifiedSince))
        : httpSession.RFC1123Date.format(new Date(ifModifiedSince))
      );
  }

  /**
   * Sets the AuthenticationManager in use by this instance
   *
   * @param am an AuthenticationManager object to handle HTTP authentication for 
   *        this instance
   */
  public void setInstanceAuthenticationManager(AuthenticationManager am)
  {
    authenticationManager = am;
  }

  /**
   * Sets the CacheManager in use by this URLConnection
   *
   * @param cm a CacheManager object handling the caching for 
   *       this instance of URLConnection
   */
  public void setInstanceCacheManager(CacheManager cm)
  {
    cacheManager = cm;
  }

  /**
   * Sets the ConnectionManager in use by this instance of URLConnection
   *
   * @param cm a ConnectionManager object handling the network I/O
   *        for this instance of a URLConnection
   * @throws IllegalArgumentException if the connectionManager argument is null
   */
  public void setInstanceConnectionManager(ConnectionManager cm)
    throws IllegalArgumentException
  {
    // A connection manager is required because connect, prepareRequest and sendRequest use it
    // without checking.
    if (cm == null)
      throw new IllegalArgumentException("connectionManager is null");

    connectionManager = cm;
  }

  /**
   * Sets the CookieManager in use by this instance of URLConnection
   *
   * @param cm a CookieManager object handling the HTTP cookies for this instance
   */
  public void setInstanceCookieManager(CookieManager cm)
  {
    cookieManager = cm;
  }

  /**
   * Sets the MemoryManager for this instance of URLConnection
   *
   * @param mm a MemoryManager object handling the memory management for this instance
   */
  public void setInstanceMemoryManager(MemoryManager mm)
  {
    memoryManager = mm;
  }

  /**
   * Sets the ProxyManager in use by this instance. The ProxyManager
   * object must implement ProxyManager interface.
   *
   * @param proxyManager a ProxyManager object used to resolve HTTP proxies
   */
  public void setInstanceProxyManager(ProxyManager proxyManager)
  {
    setInstanceProxyResolver(proxyManager);
  }

  /**
   * Sets the proxy resolver in use by this instance of URLConnection
   *
   * @param proxyResolver a ProxyResolver object to handle HTTP proxy resolution form this instance
   */
  public void setInstanceProxyResolver(ProxyResolver proxyResolver)
  {
    this.proxyResolver = proxyResolver;
  }

  /**
   * Sets the default ProxyManager for the system. The ProxyManager
   * object must implement ProxyManager interface.
   *
   * @param pm ProxyManager the proxy manager installed.
   */
  public static void setProxyManager(ProxyManager pm)
  {
    setGlobalProxyManager(pm);
  }
    
  /**
   * Sets the value of a request property.
   *
   * @param requestHeader String - the request property header to be set
   * @param date Date - the new value for the specified request property
   * @throws IllegalAccessError - if unable to set the field
   */
  public void setRequestProperty(String requestHeader, Date date)
    throws IllegalAccessError
  {
    // Dates are formatted as RFC 1123 in GMT, or with the session's formatter when there is one.
    setRequestProperty(requestHeader, (httpSession == null
      ? RFC_1123_DATE_FORMAT.format(date)
      : httpSession.RFC1123Date.format(date)));
  }

  /**
   * Sets the value of a request property.
   *
   * @param field String - the request property header to be set
   * @param newValue String - the new value for this request property header
   * @throws IllegalAccessError - if unable to set the field
   */
  public void setRequestProperty(String field, String newValue)
    throws IllegalAccessError
  {
    if (connected) throw new IllegalAccessError("already connected");

    requestHeaderMap.putHeader(field, newValue);
  }
    
  /**
   * True if ICEhttp should retry broken connections
   */
  public boolean shouldRetryBrokenConnections()
  {
    return retryBrokenConnections;
  }

  /**
   * Clears all managers of the fallback settings
   */
  public static void unload()
  {
    FALLBACK_HTTP_URL_CONNECTION_SETTINGS.setAuthenticationManager(null);
    FALLBACK_HTTP_URL_CONNECTION_SETTINGS.setCacheManager(null);
    FALLBACK_HTTP_URL_CONNECTION_SETTINGS.setConnectionManager(null);
    FALLBACK_HTTP_URL_CONNECTION_SETTINGS.setCookieManager(null);
    FALLBACK_HTTP_URL_CONNECTION_SETTINGS.setMemoryManager(null);
    FALLBACK_HTTP_URL_CONNECTION_SETTINGS.setProxyResolver(null);
  }

  /**
   * Attempts to parse an HTTP status line. A valid status line will contain the information "HTTP/x.x DDD" (where x = version number, 
   * and DDD = the three digit return code).
   *
   * @param statusLine the line to be parsed 
   * @throws ProtocolException if the provided statusLine is not valid according to the previous description
   */
  void parseStatusLine(String statusLine)
    throws ProtocolException
  {
    httpResponse = HttpParser.parseStatusLine(statusLine);
  }

  /**
   * Sets the HttpResponse for this instance along with its response code and message
   */
  void setResponse(HttpResponse response)
  {
    httpResponse = response;
    responseCode = httpResponse.getStatusCode();

    // Only codes 400 and above set the error flag used by getErrorStream; it is never cleared.
    if (responseCode >= 400)
      returnedError = true;

    responseMessage = httpResponse.getReasonPhrase();
  }

  /**
   * Removes any pre-existing HTTP Accept-Language header field and, if a non-null
   * acceptLanguageList has at least one Locale element, sets a new one. Language and
   * country combinations are retained in decreasing order of the RFC's q priorities.
   *
   * @param requestHeaders the HeaderMap of fields and values to be sent in the HTTP request
   * @param acceptLanguageList a Vector of Locales to set the priority of language; the first element has
   *        the highest priority (must be a Vector<Locale>)
   */
  static void updateAcceptLanguage(HeaderMap requestHeaders, Vector acceptLanguageList)
  {
    if (requestHeaders.containsFieldName("Accept-Language"))
      requestHeaders.removeHeaders("Accept-Language");

    if (acceptLanguageList != null) {
      int size = acceptLanguageList.size();

      if (size > 0) {
        StringBuffer acceptLanguage = new StringBuffer();

        // Each language after the first is given a q that drops by 1/size, rounded to one decimal,
        // and q=1.0 is left out. For three locales the header reads "en-US,de;q=0.7,fr;q=0.3".
        if (size != 1) {
          double priority = 1.0;
          double interval = 1.0 / size;

          for (int i = 0; i < size; i++) {
            if (i > 0) acceptLanguage.append(",");

            Locale locale = (Locale) acceptLanguageList.elementAt(i);

            acceptLanguage.append(locale.getLanguage());

            String country = locale.getCountry();

            if (country.length() != 0)
              acceptLanguage.append("-" + country);

            // The rounding can produce q=0.0 when the steps are smaller than 0.05 and the list is
            // long.
            double roundedPriority = ice.util.Math.round(priority, 1);

            if (roundedPriority != 1.0)
              acceptLanguage.append(";q=" + roundedPriority);

            priority -= interval;
          }
        } else { //size == 1
          Locale locale = (Locale) acceptLanguageList.elementAt(0);

          acceptLanguage.append(locale.getLanguage());

          String country = locale.getCountry();
      
          if (country.length() != 0)
            acceptLanguage.append("-" + country);
        }

        requestHeaders.putHeader("Accept-Language", acceptLanguage.toString());
      }
    }
  }

  /**
   * Enables / Disables local retry for java.net.HttpURLConnection
   *
   * @param retry  true/false if retry IOException or not.
   */
  public void setRetry(boolean retry)
  {
    if(retry)
      localRetry = RETRY_TRUE;
    else
      localRetry = RETRY_FALSE;
  }

  /**
   * Gets the retry flag value from java.net.HttpURLConnection
   * @return true/false if retry IOException or not.
   */
  public boolean getRetry()
  {
    // RETRY_UNDEFINED defers to the session setting when a session exists, otherwise to this
    // instance's setting; any explicit local choice overrides either of them.
    return httpSession == null
      ? localRetry == RETRY_UNDEFINED
        ? retryBrokenConnections
        : localRetry == RETRY_TRUE
      : localRetry == RETRY_UNDEFINED
        ? httpSession.retryBrokenConnections
        : localRetry == RETRY_TRUE;
  }

  /**
   * HttpURLConnection is using proxy
   *
   * @return true if it will use proxy, otherwise return false (also if no ProxyLocator)
   */
  public boolean usingProxy()
  {
    return connectionRoute instanceof Proxy;
  }

  /**
   * Set a proxy, if this proxy is null it will return a direct connection.
   *
   * @param proxy proxy that wants to set
   */
  public void setProxy(Proxy proxy)
  {
    // The proxy can only change before connecting; null makes the route direct to the URL's host.
    if (connected)
      throw new IllegalAccessError("Already connected");

    connectionRoute = proxy;

    if (proxy == null) {
      host = url.getHost();
      port = url.getPort() < 0 ? getDefaultPort() : url.getPort();
    } else {
      host = ((Proxy)connectionRoute).getHost();
      port = ((Proxy) connectionRoute).getPort();
    }
  }
  public Proxy getProxy()
  {
    return usingProxy() ? (Proxy)connectionRoute : null;
  }

  /**
   * Give the connection status of it.
   *
   * @return connection status
   */
  public boolean isConnected()
  {
    return connected;
  }

  /**
   * Alters the input URL: removes the first '/./' segment, resolves '..' segments and,
   * if the address contains more than one URL, collects them as fallback URLs
   *
   * @param u = the input URL
   */
  private void fixAddress(URL u)
  {
    String theAddress = u.toString(); //retrieve the String representation of the URL

    if (theAddress.indexOf("/./") != -1) {
      int index = theAddress.indexOf("/./"); //retrieve the index of the starting slash
      String firstPart  = theAddress.substring(0, index); 
      String lastPart   = theAddress.substring(index + 2);

      try {
        URL ur = new URL(firstPart + lastPart);

        url = ur;
        theAddress = ur.toString();
      } catch(Throwable t) {}
    }

    // The ".." pass works on the original argument u, not on the URL already rewritten for "/./".
    // The identity test finds an unchanged path because simplifyPath always builds a new string,
    // so any ".." leads to a rebuilt URL; when simplifyPath throws, the URL is left as it was.
    if (theAddress.indexOf("..") != -1) {
      try {
        String tmp = u.getFile();
        String thePath = simplifyPath(u.getFile());
        if (thePath != tmp) {
          URL ur = new URL(u.getProtocol(), u.getHost(), u.getPort(), thePath);
          url = ur;
          theAddress = ur.toString();
        }
      } catch (Throwable e) {}
    }

    // If address contains more than one "http://" and no '?' then use
    // the whole address first and keep the single urls as fallbacks.
    int pos = theAddress.lastIndexOf("http://");
    int cgipos = theAddress.indexOf("?");
    if (pos > 0 && cgipos == -1) {
      multipleURLS = true;
      if (fallbackURLs == null)
        fallbackURLs = new Vector();
      fallbackURLs.removeAllElements();
      int result = 0;
      int place = 0;
      while (result != -1) {
        result = theAddress.indexOf("http://", place + 1);
        if (result != -1) {
          // Create a temporary URL and add it to vector of attempts
          try {
            URL tmp = null;
            // The place != result test skips the empty slice that would come from the very first
            // match.
            if (place != result) {
              tmp = new URL(theAddress.substring(place, result));
              fallbackURLs.addElement(tmp);
            }
          } catch (Throwable t) {}
          place = result;
        }
      }

      try {
        URL tmp = null;
        tmp = new URL(theAddress.substring(place,
                                           theAddress.length()));
        fallbackURLs.addElement(tmp);

        fallbackURLs.addElement(new URL(theAddress));
      } catch (Throwable t) {}

      // set the last URL in the vector to this instances URL
      url = (URL)fallbackURLs.elementAt(fallbackURLs.size()-1);
            
      // remove the last url
      fallbackURLs.removeElementAt(fallbackURLs.size()-1);
    }
  }

  private
    static Object runAsTrustedForProxy(BoxedCode boxed)
    throws IOException
  {
    // Only IOExceptions are expected inside a ProxyException; the cast fails for any other target.
    try {
      return SecurityKit.doPrivileged(boxed);
    } catch (ProxyException ex) {
      throw (IOException)ex.getTarget();
    }
  }

  /**
   * Connect to the outside world, if there are more than one URL, try each in succession.
   *
   * @throws IOException if there is a connection problem with either the socket or network I/O
   */
  public void connect() throws IOException
  {
    // The flag is set right after the security check and before any lookup, so a failed lookup
    // leaves connected true; the callers in getInputStream reset it on failure.
    if (connected) return;

    SecurityManager sManager = System.getSecurityManager();
    if(sManager!= null){
      sManager.checkConnect(url.getHost(),url.getPort());
    }
    connected = true;
    InetAddress ip = null;

    // With fallback URLs, each host that cannot be resolved is replaced by the next fallback. The
    // port is kept from the first URL, and the route is not re-resolved here.
    if (multipleURLS) {
      boolean done = false;
      while (!done) {
        try {
          ip = getInstanceConnectionManager().getByName(host);
          done = true;
        } catch (UnknownHostException e) {
          if (Debug.ex) Debug.ex(e);
          if (fallbackURLs != null && fallbackURLs.size() > 0) {
            url = (URL)fallbackURLs.elementAt(0);
            host = url.getHost();
            fallbackURLs.removeElementAt(0);
          } else
            throw e;
        }
      }
            
      conn = getInstanceConnectionManager().getConnection(
                                                          this,
                                                          url,
                                                          ip,
                                                          port
                                                         );

      return;
    }
    final ConnectionManager cm =
      getInstanceConnectionManager();

    // Through a proxy, the name lookup runs in a privileged block; its IOException travels out
    // wrapped in a ProxyException and is unwrapped by runAsTrustedForProxy.
    if (!usingProxy()) 
      ip = cm.getByName(host);
    else
      ip = (InetAddress)runAsTrustedForProxy(new BoxedCode () {
        public Object run () {
          try {
            return cm.getByName(host);
          } catch (IOException ex) {
            throw new ProxyException(ex);
          }
        }
      });

    conn = cm.getConnection(
                            this,
                            url,
                            ip,
                            port
                           );
  }

  /**
   * Creates a socket to the given address and port.
   *
   * @return the created socket
   */
  protected Socket createSocket(final InetAddress ip, final int port)
    throws IOException
  {
      return internal_createSocket(ip, port);
  }
  protected
    Socket internal_createSocket(final InetAddress ip, final int port)
    throws IOException
  {
    if (!usingProxy()) {
      return getInstanceConnectionManager().createSocket(ip, port);
    }

    // The socket options below are applied only to sockets created through a proxy; direct sockets
    // come back from the connection manager as they are.
    Socket s = (Socket)runAsTrustedForProxy(new BoxedCode () {
      public Object run () {
        try {
          return getInstanceConnectionManager().createSocket(ip, port);
        } catch (IOException ex) {
          throw new ProxyException(ex);
        }
      }
    });

    s.setSoTimeout(connectionManager.getSoTimeout());
    s.setTcpNoDelay(!connectionManager.isNagleEnabled());

    return s;
  }

  /**
   * Gets the default protocol specific port: 443 for https, otherwise the standard HTTP port 80.
   *
   * @return the default port for this protocol
   */
  protected int getDefaultPort()
  {
    if (url.getProtocol().equals("https")) {
      return 443;
    } else {
      return 80;
    }
  }

  /**
   * Breaks the connection between this class and the physical connection.
   */
  public void disconnect()
  {
    try {
      if (conn != null)
        conn.disconnect();

      // Disposing the response does not clear httpResponse, so getInputStream still returns its
      // body afterwards.
      if (httpResponse != null)
        httpResponse.dispose();

      connected = false;
    } catch (IOException ex) {
      if (Debug.ex) Debug.ex(ex);
    }
  }

  /**
   * Gets the InputStream associated with this HTTP URL connection, if one exists, 
   * otherwise acceptable response headers are parsed and an InputStream is returned. 
   * Based on the return headers, an InputStream consisting of a cached object is 
   * returned, the connection is redirected, or a request is processed normally.
   *
   * @return return InputStream - the input stream for this http url connection.
   *
   * @throws IOException if an IO failure occurs
   *
   * @throws URLNotFoundException if the server is unable to locate the resource
   *
   * @throws ForbiddenException if the server refuses to serve the resource
   *
   * @throws ProtocolException if doInput is false
   */
  public InputStream getInputStream() throws IOException
  {
    // A failure saved by getContentType is rethrown here, so a second call reports the same error
    // instead of a new one from a half-used connection.
    if (pendingException != null)
      throw pendingException;

    Authentication auth = null;
    int numberOfRedirects = 0;
    int numberOfBadRequests = 0;
    boolean validConnection = false;

    // Once a response exists, every later call returns its body again without sending another
    // request.
    if (httpResponse != null) {
      return httpResponse.getEntityBody().getInputStream();
    }

    if (!doInput)
      throw new ProtocolException("Cannot read from URLConnection if doInput=false (call setDoInput(true))");
  
    // Each pass re-applies cookies, authentication and cache headers, then sends the request; the
    // loop repeats until a response is accepted as final (200, an unfollowed redirect, a given-up
    // or unchallenged authentication, or a non-redirect code that is not retried).
    do {
      CookieManager cManager = getInstanceCookieManager();

      if (cManager != null) {
        try {
          cManager.applyAllCookies(url, this);
        } catch (Throwable t) {}
      }

      AuthenticationManager aManager = getInstanceAuthenticationManager();

      if (aManager != null) {
        // Credentials given for one host are not sent on to another host after a redirect.
        if (auth != null && !url.getHost().equalsIgnoreCase(new URL(auth.getLocation()).getHost())) {
          auth = null;
          requestHeaderMap.removeHeaders("Authorization");
        }

        if (auth == null) {
          auth = aManager.applyAuthentication(url, this);
        }

        if (auth != null) {
          // An open connection is dropped before the Authorization header is set, because
          // setRequestProperty refuses changes while connected.
          if (connected) disconnect();

          setRequestProperty("Authorization", auth.getAuthString());
        }
      }

      Authentication pauth = null;

      if (usingProxy()) {
        pauth = ((Proxy) connectionRoute).getAuthentication();

        if (pauth != null) {
          if (connected) disconnect();

          setRequestProperty("Proxy-Authorization", pauth.getAuthString());

          pendingProxyAuth = true;
        }
      }

      // POST requests never use the cache
      if (!"POST".equalsIgnoreCase(method)) {
        cacheProcessing();

        if (httpResponse != null) {
          connected = true;

          return httpResponse.getEntityBody().getInputStream();
        }
      }

      boolean connectDone = false;
      IOException failure = null;

      // The route is resolved again on every attempt. An IOException marks the route with status 3
      // and loops to try again, and is rethrown when there is no route or none is left; other
      // throwables are logged and rethrown.
      while (!connectDone) {
        try {
          if (proxyResolver != null) {
            connectionRoute = proxyResolver.findProxyForUrl(url);

            if (connectionRoute instanceof Direct) {
              URL requestedUrl = connectionRoute.getRequestedUrl();

              host = requestedUrl.getHost();
              port = requestedUrl.getPort() < 0 ? getDefaultPort() : requestedUrl.getPort();
            } else if (connectionRoute instanceof Indirect) {
              host = ((Indirect)connectionRoute).getHost();
              port = ((Indirect)connectionRoute).getPort();
            }
          } else {
            host = url.getHost();
            port = (url.getPort() < 0) ? getDefaultPort() : url.getPort();
          }

          connect();
          connectDone = true;

          // Status 2 marks the route as working; 3 marks a failed attempt.
          if (connectionRoute != null) connectionRoute.setStatus(2);
        } catch (ConnectionRouteNotFoundException e) {
          // When no route is left after a failed one, that failure is reported; a route that
          // cannot be found at all is reported as an unknown host for the requested URL.
          if (failure != null)
            throw failure;
          throw new UnknownHostException(url.getHost());
        } catch (IOException e) {
          connected = false;
          failure = e;

          if (connectionRoute != null)
            connectionRoute.setStatus(3);
          else
            throw e;
        } catch (Throwable t) {
          Debug.ex(t);
          connected = false;
          throw t;
        }
      }

      if (conn != null) {
        InputStream inputStream = conn.getInputStream(this);

        if (inputStream == null)
          throw new IOException("unable to get a response from the server");

        // The response object is expected to have been filled in by the connection while it read
        // the headers; only the body stream is attached here.
        httpResponse.setEntityBody(new HttpMessage.EntityBody(inputStream));

        if (Defs.sysPropertyBoolean("ice.net.debug.responseHeaders", false) ||
            Defs.sysPropertyBoolean("ice.net.debug.all", false))
          Debug.trace("HTTP response:\r\n" + httpResponse.getMessage());

        connectionManager.fireHttpURLConnectionEvent(this, HttpURLConnectionEvent.RESPONSE_RECEIVED, httpRequest, httpResponse);

        // A listener can cancel during the response event (type 3); the response is then discarded
        // with an IOException.
        if (responseCancelled) throw new IOException("response cancelled");
      }

      // A 304 means the conditional request built by cacheProcessing matched; the cached copy
      // replaces the network response and is returned as if it were a 200.
      if (httpResponse.getStatusCode() == 304) { // cached object is not modified
        postCacheProcessing();

        if (httpResponse != null) {
          return httpResponse.getEntityBody().getInputStream();
        }
      }
        
      if (httpResponse.getStatusCode() == 403) {
        throw new ForbiddenException("Server refuses to serve document");
      }
        
      // A 404 is thrown only when the body is not HTML, so an HTML error page is still handed to
      // the caller as a normal stream.
      if (httpResponse.getStatusCode() == 404 && 
          (!httpResponse.containsHeader("Content-Type") ||
           !httpResponse.getFieldValues("Content-Type")[0].toLowerCase().startsWith("text/html")))
        throw new URLNotFoundException("Document not found on server");

      int category = httpResponse.getStatusCode() / 100;

      // With several URLs in one address, any status other than 200, 3xx or 400 moves on to the
      // next fallback URL and re-resolves the route before the loop runs again.
      if (multipleURLS &&
          httpResponse.getStatusCode() != 200 &&
          (category != 3) &&
          httpResponse.getStatusCode() != 400 &&
          fallbackURLs.size() > 0) {
        // take the first URL in the vector
        url = (URL)fallbackURLs.elementAt(0);

        // remove it
        fallbackURLs.removeElementAt(0);

        httpResponse.clearHeaders();

        if (proxyResolver != null) {
          try {
            connectionRoute = proxyResolver.findProxyForUrl(url);
          } catch (Exception e) {
            Debug.trace(e.toString());
          }
        }

        if (connectionRoute instanceof Direct) {
          host = connectionRoute.getRequestedUrl().getHost();
          port = connectionRoute.getRequestedUrl().getPort() < 0
            ? getDefaultPort()
            : connectionRoute.getRequestedUrl().getPort();
        } else if (connectionRoute instanceof Indirect) {
          host = ((Indirect)connectionRoute).getHost();
          port = ((Indirect)connectionRoute).getPort();
        } else {
          host = url.getHost();
          port = url.getPort() < 0 ? getDefaultPort() : url.getPort();
        }

        disconnect();
      }

      // A 200 received while a Proxy-Authorization header is pending confirms those proxy
      // credentials.
      if (httpResponse.getStatusCode() == 200 && pendingProxyAuth) {
        pendingProxyAuth = false;
        pauth.setConfirmed(true);
      }

      cManager = getInstanceCookieManager();

      if (cManager != null) {
        cManager.extractAllCookies(url, this);
      }
       
      int code = httpResponse.getStatusCode();

      // A 400 is retried at most five times, and only when getRetry() allows it; clearing the
      // headers and disconnecting forces a fresh request on the next pass.
      if (code == 400 && numberOfBadRequests < 5 && getRetry()) {
        numberOfBadRequests++;

        httpResponse.clearHeaders();
        disconnect();
      }

      // a Refresh header with an url is handled as a redirect
      String refresh = null;

      // Refresh is read only while still connected, so a response dropped above for a retry is not
      // treated as a redirect.
      if (connected) {
        String[] fieldValues = httpResponse.getFieldValues("Refresh");

        refresh = fieldValues.length > 0 ? fieldValues[0] : null;
      }

      // A Refresh value that contains "url" and parses as a plain positive number of seconds stays
      // a normal page; anything else (e.g. "0; url=/next") becomes a 301 to the text after the
      // first '='.
      if (refresh != null && (refresh.indexOf("url") != -1 || refresh.indexOf("URL") != -1)) {
        boolean imRedirect = true;

        try {
          int secounds = Integer.parseInt(refresh);

          if (secounds > 0) imRedirect = false; // not our case, lets start loading.
        } catch (NumberFormatException ex) {}

        if (imRedirect) {
          code = 301; // redirect code for http package.

          int startindex = refresh.indexOf('=') + 1;
          String locString = refresh.substring(startindex);

          httpResponse.putHeader("Location", locString);
        }
      }

      // for 300 redirects, except for the 304 "Not Modified" response
      if (code >= 300 && code <= 305 && code != 304 && (httpSession == null
        ? redirectsEnabled
        : httpSession.followRedirects))
      {
        String[] fieldValues = httpResponse.getFieldValues("Location");

        String loc = fieldValues.length > 0 ? fieldValues[0] : null;

        if (loc != null && numberOfRedirects < 10) {
          try {
            try {
              // Spaces in the Location value are turned into %20 before parsing, since the URL
              // constructor would otherwise keep the raw space.
              if (loc.indexOf(" ") != -1)
                loc = encode(loc);

              url = new URL(getURL(), loc);  // loc should be full, but if it is not, this will make it
            } catch (MalformedURLException e) {
              // When the Location cannot be resolved against the current URL, it is appended to
              // the directory of the current URL with the query cut off; if that also fails, the
              // first parse error is rethrown and the redirect is given up.
              try {
                String origin = url.toString();
                int index = origin.indexOf("?");

                origin = origin.substring(0, index);

                index = origin.lastIndexOf("/");
                origin = origin.substring(0, index + 1);

                String newURL = origin + loc;

                url = new URL(newURL);
              } catch(Exception ex) {
                throw e;
              }
            }

            if (proxyResolver != null) {
              try {
                connectionRoute = proxyResolver.findProxyForUrl(url);
              } catch (Exception e) {
                Debug.trace(e.toString());
              }
            }

            if (connectionRoute instanceof Direct) {
              host = connectionRoute.getRequestedUrl().getHost();
              port = connectionRoute.getRequestedUrl().getPort() < 0
                ? getDefaultPort()
                : connectionRoute.getRequestedUrl().getPort();
            } else if (connectionRoute instanceof Indirect) {
              host = ((Indirect)connectionRoute).getHost();
              port = ((Indirect)connectionRoute).getPort();
            } else {
              host = url.getHost();
              port = url.getPort() < 0 ? getDefaultPort() : url.getPort();
            }

            // The old connection and response are dropped so that the next pass connects afresh to
            // the new host and port.
            disconnect();

            httpResponse = null;
            responseCode = -1;
            responseMessage = null;

            // 301, 302 and 303 redirects are followed with a GET request
            // without the previous request body
            if (code == 302 || code == 301 || code == 303) {
              cachedOutput = null;

              wasPosted = false;

              method = "GET";

              requestHeaderMap.removeHeaders("Content-Length");
              requestHeaderMap.removeHeaders("Content-Type");
              requestHeaderMap.removeHeaders("Host");
              requestHeaderMap.removeHeaders("Connection");
            
              // cookies are applied again for the new location
              requestHeaderMap.removeHeaders("Cookie");
            }
            numberOfRedirects++;
          } catch (MalformedURLException e) {
            validConnection = true;
          }
        } else {
          validConnection = true;
        }
      } else if (connected) {
        validConnection = true;
      } else {
        // A response dropped above for the 400 retry or a fallback URL is requested again.
        httpResponse = null;
      }
        
      // On 401 or 407 the rejected credentials are discarded and new ones are extracted from the
      // challenge; for a 407 through a proxy they are stored on the proxy as unconfirmed. A
      // response dropped for a fallback URL is left alone.
      if (code == 401 || code == 407) { // bad authentication
        aManager = getInstanceAuthenticationManager();

        if (aManager != null && connected) {
          aManager.removeBadAuthentication(auth);

          auth = aManager.extractAuthentication(url, this);

          if (code == 407 && usingProxy() && auth != null) {
            ((Proxy)connectionRoute).setAuthentication(auth);
            auth.setConfirmed(false);
          }

          // Unless the response has no challenge or the authentication gives up, the response is
          // discarded and the loop sends the request again with the new credentials.
          if (auth != null && !auth.giveUp()) {
            httpResponse = null;
            disconnect();
            validConnection = false;
          } else {
            validConnection = true;

            aManager.removeAuthentication(auth); // it will be never used
          }
        }
      } else if (auth != null)
        aManager.acknowledgeAuthentication(auth);

      // A 200 always ends the loop, even when an earlier step cleared validConnection.
      if (code == 200) validConnection = true;
    } while (!validConnection);

    return httpResponse != null ? httpResponse.getEntityBody().getInputStream() : null;
  }
    
  /**
   * Provides caching support for this class. If a cache is set on, the connection uses caches
   * (a reload does not), and the cache can be read, the HTTP return status code is set to 200
   * and the HttpResponse object is constructed from the cache's return values.
   */
  private void cacheProcessing()
  { 
    // A fresh cache entry becomes a synthetic 200 response. A stale entry instead adds
    // If-None-Match, or If-Modified-Since when there is no ETag, so the server can answer 304.
    CacheManager caManager = getInstanceCacheManager();

    if (caManager != null && getUseCaches()) {
      theCachedObject = caManager.getCachedObject(url, this);

      if (theCachedObject != null) {
        if (theCachedObject.isFresh()) {
          responseCode = 200;
          responseMessage = "OK";
          httpResponse = new HttpResponse(httpVersion, 200, "OK");

          for (int i = 0; i < theCachedObject.headerKeys.length; i++) {
            try {
              HttpParser.parseHeader(
                new StringBuffer()
                  .append(theCachedObject.headerKeys[i])
                  .append(": ")
                  .append(theCachedObject.headers[i])
                  .toString(),
                httpResponse
              );
            } catch (ProtocolException exception) {
              Debug.ex(exception);
            }
          }

          httpResponse.setEntityBody(new HttpMessage.EntityBody(new ByteArrayInputStream(theCachedObject.data)));

          return;
        }

        /* Add headers to the current headers so we don't need to do a complete refresh */
        String eTag = theCachedObject.findHeader("ETag");

        if (eTag != null)
          requestHeaderMap.putHeader("If-None-Match", eTag);
        else {
          String lastModified = theCachedObject.findHeader("Last-Modified");

          // With neither an ETag nor a Last-Modified header, an empty If-Modified-Since value is
          // still sent.
          if (lastModified == null)
            lastModified = "";

          requestHeaderMap.putHeader("If-Modified-Since", lastModified);
        }
      }
    }
  }

  /**
   * Provides caching support for this class. If a cache is set on, and the cache is processing a
   * 304 HTTP status, the HTTP return status code is set 200 and the response object is constructed
   * from the cache's return values.
   */
  private void postCacheProcessing()
  {
    // The received time and Last-Modified of the entry are refreshed from the 304 before its
    // stored headers and data are turned into a 200 response.
    if (theCachedObject != null) {
      theCachedObject.setRecieved(System.currentTimeMillis());

      // getHeaderField is used only here; it reads the 304 response, which is still current at
      // this point.
      if (httpResponse.containsHeader("Last-Modified"))
        theCachedObject.setLastModified(ParseDate.parseDate(getHeaderField("Last-Modified")).getTime());

      responseCode = 200;
      responseMessage = "OK";
      httpResponse = new HttpResponse(httpVersion, 200, "OK");

      for (int i = 0; i < theCachedObject.headerKeys.length; i++) {
        try {
          HttpParser.parseHeader(
            new StringBuffer()
            .append(theCachedObject.headerKeys[i])
            .append(": ")
            .append(theCachedObject.headers[i])
            .toString(),
            httpResponse
          );
        } catch (ProtocolException exception) {
          Debug.ex(exception);
        }
      }

      httpResponse.setEntityBody(new HttpMessage.EntityBody(new ByteArrayInputStream(theCachedObject.data)));
    }
  }

  /**
   * Returns a ByteArrayOutputStream that buffers the data to be sent as the body
   * of a POST request.
   *
   * @return an OutputStream for writing the request body
   *
   * @throws IOException if an IO failure occurs
   */
  public OutputStream getOutputStream() throws IOException
  {
    if (!doOutput)
	  throw new ProtocolException("cannot write to a URLConnection if doOutput=false - call setDoOutput(true)");

    // Asking for the output stream turns the request into a POST, even when no bytes are written.
    method = "POST";

    // Output must come before the response has been read, because the body is sent from this
    // buffer when the request is prepared.
    if (httpResponse != null) {
      throw new ProtocolException("Cannot write output after reading input.");
    }

    connect();

    if (cachedOutput == null)
      cachedOutput = new ByteArrayOutputStream();

    wasPosted = true;

    return cachedOutput;
  }

  /**
   * Return an InputStream resulting from the connection if there is an error return a null InputStream.
   *
   * @return return InputStream to deal with.
   */
  public InputStream getErrorStream()
  {
    // The error body is only returned while connected and after a status of 400 or higher.
    if (connected && returnedError) {
      return httpResponse.getEntityBody().getInputStream();
    } else {
      return null;
    }

  }
  /**
   * Gets the HTTP Response Code, connecting and reading the response first if needed.
   *
   * @return the HTTP response code
   *
   * @throws IOException if an IO failure occurs
   */
  public int getResponseCode() throws IOException
  {
    if (!connected)
      connect();

    // A connection without a response reads it first; getInputStream may throw for 403 or 404
    // before a code is returned.
    if (httpResponse == null)
      getInputStream();

    return httpResponse.getStatusCode();
  }

  /**
   * Generates the underlying Request object.
   */
  void prepareRequest()
  {
    boolean tunneling = false;

    // HTTPS through a proxy always tunnels; plain HTTP tunnels only if the proxy is set up for it.
    if (usingProxy()) {
      if (url.getProtocol().equals("https")) {
        tunneling = true;
      } else {
        tunneling = ((Proxy)connectionRoute).isTunneling();
      }
    }

    String requestUri;

    if (usingProxy() && !tunneling) {
      requestUri = url.toExternalForm();

      int index1 = requestUri.indexOf("://");
      if (index1 != -1) {
        index1 += 3;
        index1 = requestUri.indexOf("/", index1);
        if (index1 == -1) {
          requestUri = requestUri + "/";
        }
      }

      if (requestUri.indexOf(" ") != -1)
        requestUri = encode(requestUri);
    } else {
      requestUri = url.getFile();

      // An empty path becomes "/", and this.url is rebuilt to match.
      if ("".equals(requestUri)) {
        requestUri = "/";

        try {
          url = new URL(url, requestUri);
        } catch (MalformedURLException e) {
        }
      } else
        if (requestUri.indexOf(" ") != -1)
          requestUri = encode(requestUri);

      // HTTPS requests are forced down to HTTP/1.0, which also changes the Connection handling
      // below.
      if (url.getProtocol().equals("https")) { // Currently use V1.0 only.
        httpVersion = "HTTP/1.0";
      }
    }

    if (requestHeaderMap.containsFieldName("Host"))
      requestHeaderMap.removeHeaders("Host");

    // only add the port to the Host header if it is set and not 80
    if (url.getPort() != 80 && url.getPort() >= 0)
      requestHeaderMap.putHeader(
        "Host",
        url.getHost() + ":" + url.getPort()
      );
    else
      requestHeaderMap.putHeader("Host", url.getHost());

    // Under HTTP/1.1 with persistence off, "Connection: Close" is sent explicitly. With
    // persistence on, a keep-alive header goes to the proxy or the origin instead.
    if (!httpVersion.equals("HTTP/1.0") &&
        !connectionManager.arePersistentConnectionsEnabled())
      {
      if (requestHeaderMap.containsFieldName("Connection"))
        requestHeaderMap.removeHeaders("Connection");

      requestHeaderMap.putHeader("Connection", "Close");
    }

    if (connectionManager.arePersistentConnectionsEnabled()) {
      if (usingProxy()) {
        if (requestHeaderMap.containsFieldName("Proxy-Connection"))
          requestHeaderMap.removeHeaders("Proxy-Connection");

        requestHeaderMap.putHeader("Proxy-Connection", "Keep-Alive");
      } else {
        if (requestHeaderMap.containsFieldName("Connection"))
          requestHeaderMap.removeHeaders("Connection");

        requestHeaderMap.putHeader("Connection", "Keep-Alive");
      }
    }

    // Assemble the Request
    httpRequest = new HttpRequest(method, requestUri, httpVersion);

    int size = requestHeaderMap.getSize();

    for (int i = 0; i < size; i++)
      httpRequest.putHeader(requestHeaderMap.getFieldName(i),
                            requestHeaderMap.getFieldValue(i));

    // The body is the whole buffered POST output, taken as one byte array at preparation time.
    if (cachedOutput != null)
      httpRequest.setEntityBody(new HttpMessage.EntityBody(cachedOutput.toByteArray()));

    if (Defs.sysPropertyBoolean("ice.net.debug.requestHeaders", false) ||
        Defs.sysPropertyBoolean("ice.net.debug.all", false))
      Debug.trace("HTTP request:\r\n" + httpRequest.getMessage());

    // Event type 1 is fired after preparation and type 2 after sending; a listener may set
    // requestCancelled between them to stop the write.
    connectionManager.fireHttpURLConnectionEvent(
      this,
      HttpURLConnectionEvent.REQUEST_PREPARED,
      httpRequest
    );
  }

  /**
   * Sends the prepared request unless it was cancelled.
   *
   * @throws IOException if an IO failure occurs
   */
  void sendRequest() throws IOException
  {
    // A cancelled request writes nothing and fires no sent event.
    if (!requestCancelled) {
      conn.getOutputStream().write(
        httpRequest.getBytes(),
        0,
        httpRequest.getLength()
      );

      connectionManager.fireHttpURLConnectionEvent(
        this,
        HttpURLConnectionEvent.REQUEST_SENT,
        httpRequest
      );
    }
  }
  /**
   * Determines whether this request was a POST request or otherwise 
   */
  public boolean wasPosted()
  {
    return wasPosted;
  }

  /**
   * Adds a cookie string from the HTTP response to the CookieManager.
   *
   * @param  documentUrl - String the domain URL (must not contain a path) from where this cookie will be set
   * @param  str String - the string representation of the cookie.
   */
  public void addCookie(String documentUrl, String str)
  {
    if (Debug.trace)
      Debug.trace("url=" + documentUrl);

    CookieManager cm = getInstanceCookieManager();

    if (cm != null) {
      URL urlObj = null;

      try {
        // A documentUrl that is not a valid URL is logged and the cookie is dropped.
        urlObj = new URL(documentUrl);
      } catch (MalformedURLException ex) {
        if (Debug.ex) Debug.ex(ex);
      }
      if (urlObj != null) {
        Cookie c = Cookie.parseFromString(urlObj, str);

        if (c != null) {
          cm.addCookie(c);
        } else {
          if (Debug.trace)
            Debug.trace("Error: bad cookie for url=" + documentUrl);
        }
      }
    }
  }

  /**
   * Creates a cookie string for the CookieManager provided by the HTTP response URL.
   *
   * @param  documentUrl - String the domain URL (must not contain a path) from where this cookie will be set
   * @return String string representation of the cookie for a given URL.
   */
  public String getCookieStr(String documentUrl)
  {
    CookieManager cm = getInstanceCookieManager();

    if (cm != null) {
      URL urlObj = null;

      try {
        urlObj = new URL(documentUrl);
      } catch (MalformedURLException ex) {
        if (Debug.ex) Debug.ex(ex);
      }

      if (urlObj != null) {
        return cm.getCookieStr(urlObj);
      }
    }

    return null;
  }

  /**
   * Encodes the String argument so it corresponds with 
   * common URLs. Simply replaces ' ' with %20 for the moment.
   *
   * @param in the String to be encoded
   * @return the encoded String.
   */
  private static String encode(String in)
  {
    int n = in.length();
    StringBuffer b = new StringBuffer();

    for (int i = 0; i < n; i++) {
      char c = in.charAt(i);

      if (c == ' ') {
        b.append("%20");
      } else {
        b.append(c);
      }
    }
    return b.toString();
  }
  /**
   * Removes all the doubledots ".." from a URL path.
   * For Example:- /doc1/../doc2 => /doc2
   * <p>
   * @param  theAddress is the URL path
   * @return A string representing the resolved address
   * @throws IOException if a ".." has no preceding segment to remove
   */
  private static String simplifyPath(String theAddress) throws java.io.IOException
  {
    // Delimiters are returned as tokens, so each ".." drops itself together with the preceding
    // "/", segment and "/": "/doc1/../doc2" keeps "/" then "doc2". Fewer than three tokens before
    // a ".." throws.
    StringTokenizer st = new StringTokenizer(theAddress, "/",true);
    Vector v = new Vector();
    while(st.hasMoreElements()){
      String s = st.nextToken();
      if("..".equals(s)){
        if(v.size() < 3){
          throw new IOException("Error simplifying /../ .");
        }
        v.removeElementAt(v.size()-1);
        v.removeElementAt(v.size()-1);
        v.removeElementAt(v.size()-1);
	continue;
      }
      v.addElement(s);
    }
    StringBuffer sb = new StringBuffer();
    for(int c = 0 ; c < v.size() ; c++){
      sb.append((String)v.elementAt(c));
    }
    return sb.toString();
  }
}
