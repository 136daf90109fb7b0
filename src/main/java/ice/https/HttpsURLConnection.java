/*
 * Opens HTTPS connections for the HTTP connection class by making SSL sockets through reflection,
 * either straight to the server or through a proxy tunnel. createSocket chooses the path. With a
 * proxy, it opens a plain socket, sends an HTTP/1.0 CONNECT request and scans the proxy's reply,
 * making at most two attempts after a 403 or a 407 challenge, then wraps that socket with
 * getSocketTunnel. Without a proxy, it calls getSocket, which uses the constructor cached by
 * getSSLSocketConstructor. A null socket from either path raises the SSL-unavailable error; any
 * other socket gets the connection manager's timeout and Nagle settings.
 */
package ice.https;

import ice.debug.Debug;
import ice.net.Authentication;
import ice.net.AuthenticationManager;
import ice.net.HttpURLConnection;
import ice.net.proxy.Proxy;
import ice.util.Defs;
import ice.util.ICEException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;

public class HttpsURLConnection extends HttpURLConnection
{

  public HttpsURLConnection(URL u)
    {
      super(u);
    }


  protected int getDefaultPort()
    {
      // Used in createSocket whenever url.getPort() returns -1, that is, when the URL names no
      // explicit port.
      return 443;
    }

  protected Socket getSocketTunnel(Socket sock, String host)
       throws IOException
    {
      // get the ssl socket (can't import it so we use reflection)
      Class c = Defs.getClass("ice.ssl.SSLSocket");
      // A null class makes this method return null, which createSocket turns into the
      // SSL-unavailable error.
      if (c != null)
      {
        Class[] signature = new Class[2];
        Object[] object = new Object[2];

        // getConstructor matches parameter types exactly, so ice.ssl.SSLSocket needs a constructor
        // whose parameters are the runtime class of sock and String.
        signature[0] = sock.getClass();
        signature[1] = host.getClass();

        object[0] = sock;
        object[1] = host;

        try
        {
          java.lang.reflect.Constructor cons = c.getConstructor(signature);
          // The SSL socket is layered over the already connected proxy socket, so the TLS session
          // runs inside the CONNECT tunnel.
          return (Socket)cons.newInstance(object);
        }
        catch (Exception ex)
        {
          // can't happen
          throw new ICEException(1, 3, 8);
        }
      }

      return null;
    }


  protected Socket getSocket(InetAddress ip, int port)
       throws IOException
    {
      // Null when the SSL class or its (InetAddress, int) constructor could not be found; that
      // null is passed back to createSocket.
      Constructor c = getSSLSocketConstructor();
      if (c == null) return null;
      Object[] values = new Object[2];
      values[0] = ip;
      // Reflection needs the port boxed; newInstance unboxes it for the Integer.TYPE parameter.
      values[1] = new Integer(port);
      try
      {
        return (Socket)c.newInstance(values);
      }
      catch (InvocationTargetException ex)
      {
        // Unwraps the error the constructor itself raised, such as a failed connect, so the caller
        // sees it instead of the reflection wrapper.
        throw (IOException)ex.getTargetException();
      }
      catch (Exception ex)
      { 
        // should not happen!
        if (Debug.ex) Debug.ex(ex);
        throw new ICEException(1, 3, 8);
      }
    }

  /**
   * Shared by all instances and filled lazily; while the class or constructor is missing it stays
   * null, so each call repeats the lookup.
   */
  private static Constructor sslSocketConstructor;
  private static Constructor getSSLSocketConstructor()
    {
      if (sslSocketConstructor == null)
      {
        // check if ice.ssl.SSLSocket is available
        Class c = Defs.getClass("ice.ssl.SSLSocket");
        if (c != null)
        {
          // get InetAddress constructor
          Class[] signature = { inetAddressClass == null ? 
            (inetAddressClass = classForName("java.net.InetAddress")) : 
            inetAddressClass,
            Integer.TYPE
          };
          // get constructor
          try
          {
            // Looks up SSLSocket(InetAddress, int); if that constructor is missing, the cached
            // field stays null.
            sslSocketConstructor = c.getConstructor(signature);
          }
          catch (NoSuchMethodException ex)
          {
            // should not happen!!
            if (Debug.ex) Debug.ex(ex);
          }
        }
      }

      return sslSocketConstructor;
    }

  /**
   * Cache for the InetAddress class, filled on first use inside getSSLSocketConstructor through
   * classForName.
   */
  static Class inetAddressClass;
  protected Socket createSocket(InetAddress ip, int port)
       throws IOException
    {
      Socket s = null;

      if (getProxy() != null)
      {

        Socket so = null;
        // goto proxy over http and send CONNECT host:port HTTP/1.0

        boolean bad = false;
        int n = 0;
        String errorString;
        int thePort;

        do
        {
          bad = false;
          // Each attempt opens a fresh plain socket, because a rejected attempt closes the one
          // before it.
          so = new Socket(ip, port);
          OutputStream out = so.getOutputStream();
          InputStream in = so.getInputStream();
          thePort = url.getPort();
          if (bad || thePort == -1)
          {
            thePort = HttpsURLConnection.this.getDefaultPort();
          }

          String proxyAuthString = null;
          Authentication pauth = null;
          Proxy currentProxy = getProxy();

          // Credentials stored on the proxy by the 407 handling of an earlier attempt are sent
          // here as a Proxy-Authorization header.
          if (currentProxy != null) {
            pauth = currentProxy.getProxyAuthentication();
            if (pauth != null)
            {
              proxyAuthString = "Proxy-Authorization: " + pauth.getAuthString();
            }
          }
          String req = null;
          if (proxyAuthString == null) {
            req = new String("CONNECT "+url.getHost()+":"+ thePort + " HTTP/1.0\r\n\r\n");
          } else {
            req = new String("CONNECT "+ url.getHost()+":"+thePort + " HTTP/1.0\r\n" + proxyAuthString + "\r\n\r\n");
          }
          out.write(req.getBytes());
          // check result...
          bad = false;
          // The last four characters read form a sliding window, used to find the CRLF CRLF that
          // ends the proxy's response headers.
          char current = ' ';
          char prev = ' ';
          char prevprev = ' ';
          char prevprevprev = ' ';
          boolean finished = false;

          while(!finished)
          {
            prevprevprev = prevprev;
            prevprev = prev;
            prev = current;
            int c = in.read();
            if (c < 0)
            {
              // the proxy closed the connection within its answer
              so.close();
              throw new IOException("Proxy closed the connection");
            }
            current = (char)c;
            if ((prev == '\r') && (current == '\n') &&
                (prevprevprev == '\r') &&
                (prevprev == '\n')) {
                finished = true;
            }
            // Any occurrence of the characters 403 in the reply marks this attempt as rejected.
            if ((prevprev == '4') && (prev == '0') && (current == '3'))
            {
              bad = true;
            }

            if ((prevprev == '4') &&
                (prev == '0') &
                (current == '7'))
            {
              // On 407, up to 8000 more bytes are read in one call, and the Proxy-Authenticate
              // value is cut out between its colon and the next CRLF; for example,
              // Proxy-Authenticate: Basic realm="x" gives Basic realm="x".
              byte[] errorMessage = new byte[8000];
              in.read(errorMessage);
              errorString = new String(errorMessage);
              int startIndex = errorString.indexOf("Proxy-Authenticate");
              int cIndex = errorString.indexOf(":",startIndex);
              int endIndex = errorString.indexOf("\r\n", cIndex);
              String authString = errorString.substring(cIndex + 1, endIndex);
              authString = authString.trim();

              // The challenge becomes an Authentication stored on the proxy, so the next pass
              // sends it; reading stops here without waiting for the end of the headers.
              AuthenticationManager m = HttpURLConnection.getAuthenticationManager();
              Authentication auth = m.extractAuthentication(new URL("https", host, thePort, "/"), null, authString);
              currentProxy.setProxyAuthentication(auth);
              bad = true;
              finished = true;
            }
          }

          // A rejected socket is closed before the loop decides whether to try again.
          if (bad)
          {
            so.close();
          }

          n++;
        } while ((n < 2) && (bad == true));

        // The tunnel is opened with the host name taken from the URL.
        s = getSocketTunnel(so, getURL().getHost());

      }
      else // create ssl socket
      {
        s = getSocket(ip, port);

      }
      if (s == null) // no SSL socket class or constructor
        throw new ICEException(1, 3, 8, "SSL is not available");
      // Both settings come from the shared connection manager; when Nagle is enabled, TCP_NODELAY
      // is switched off.
      s.setSoTimeout(connectionManager.getSoTimeout());
      s.setTcpNoDelay(!connectionManager.isNagleEnabled());
      return s;
    }



  /**
   * Turns ClassNotFoundException into the unchecked NoClassDefFoundError, so it can be called
   * inside an expression in getSSLSocketConstructor without a try block.
   */
  static Class classForName(String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch (ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
