/*
 * Holds one set of HTTP credentials tied to a realm and a location, and builds the Authorization
 * or Proxy-Authorization header value from them. Type 0 gives Basic credentials. Any other type
 * gives a Digest response hashed with MD5 from the user name, realm, password, request method,
 * location path and nonce, using a digest class loaded by reflection. The other members are plain
 * state read and set by the authentication manager and callers, such as the confirmed, give-up and
 * proxy flags.
 */
package ice.net;

import java.io.Serializable;
import java.net.URL;

public class Authentication implements Serializable
{

  
        /**
         * 0 means Basic and 1 means Digest; setType turns any other value into 0.
         */
        private int type;
        /**
         * The manager turns this off when MD5 support could not be loaded; Digest types then
         * return the text "Digest disabled" instead of a response.
         */
        private boolean digestEnabled= true;

        private String realm;
        /**
         * The URL the challenge came from; its path is used as the digest uri.
         */
        private URL location;
        /**
         * Server nonce taken from a Digest challenge and mixed into the response hash.
         */
        private String nonce;
        private boolean isConfirmed;
        private String userName=null;
        private String password=null;
        private boolean giveUpNow = false;
        private String method=null;
        private boolean isProxyAuth = false;


  public Authentication(URL aLocation) {
        location = aLocation;
  }

  protected void setDigestEnabled(boolean isEnabled) {
        digestEnabled = isEnabled;
  }

  public boolean isConfirmed() {
          return isConfirmed;
  }

  public void setConfirmed(boolean conf) {
          isConfirmed=conf;
  }

  public void setIsProxyAuth(boolean is)
  {
    isProxyAuth = is;
  }

  public boolean isProxyAuth()
  {
    return isProxyAuth;
  }

  public String getAuthString()
  {
          if (type == 0) {
                 // Basic credentials are user:password passed through Htuu.encode; user a with
                 // password b encodes the text a:b.
                 return "Basic "+Htuu.encode(userName+":"+password);
          }

          if (digestEnabled == false) {
                  return "Digest disabled";
          }

          String result = "";
          // Digest response = MD5(MD5(user:realm:password) : nonce : MD5(method:uri)), each inner
          // hash taken as its text form.
          String A1 = new String(userName+":"+realm+":"+password);
          String A2 = new String(method + ":" +location.getFile());
          MyDigest d1 = null;
          MyDigest d2 = null;
          MyDigest d3 = null;
          try {
                  // The MD5 class is loaded by name, and each instance's getInstance call returns
                  // the object that is actually used.
                  Class digestClass = Class.forName("ice.net.MyMessageDigest");
                  Object d1Object = digestClass.newInstance();
                  Object d2Object = digestClass.newInstance();
                  Object d3Object = digestClass.newInstance();

                  d1 = (MyDigest) d1Object;
                  d2 = (MyDigest) d2Object;
                  d3 = (MyDigest) d3Object;

                  d1 = d1.getInstance("MD5");
                  d2 = d2.getInstance("MD5");
                  d3 = d3.getInstance("MD5");
          }
          catch (Throwable e)
          {
          }
          d1.update(A1.getBytes());
          d2.update(A2.getBytes());
          d1.digest();
          d2.digest();
          // Each finished digest's toString is read through getDigestAsHex, which keeps only the
          // part between angle brackets.
          A1 = getDigestAsHex(d1.toString());
          A2 = getDigestAsHex(d2.toString());

          d3.update(new String(A1+":"+nonce+":"+A2).getBytes());
          d3.digest();
          // We want to lose the <>
          result = getDigestAsHex(d3.toString());
          // The header value carries realm, username, uri, nonce and response as quoted
          // parameters.
          return new String("Digest realm=\""+realm+"\",username=\""+userName+"\",uri=\""+location.getFile()+"\",nonce=\""+nonce+"\",response=\""+result+"\"");
  }


  private String getDigestAsHex(String theString)
  {
     // Returns the text between the first < and the first >; for example, x<ab> gives ab.
     int indexA = theString.indexOf("<");
     int indexB = theString.indexOf(">");
     return theString.substring(indexA+1, indexB);
  }

  public String getType() {
          if (type == 0) {
                  return "Basic";
          }
          return "Digest";
  }

  public String getLocation() {
          if (location == null)
                  return null;
          return location.toString();
  }

  public String getRealm() {
          return realm;

  }

  public String getUserName() {
          return userName;
  }

  public String getPassword() {
          return password;
  }

  protected String getNonce() {
          // An unset nonce is reported as an empty string instead of null.
          if (nonce == null) {
                  return "";
          }
          return nonce;
  }

  protected String getMethod() {
          return method;
  }

  /**
   * The manager sets this for Digest challenges when MD5 is unavailable, and
   * removeBadAuthentication leaves such entries in place.
   */
  public boolean giveUp() {
          return giveUpNow;
  }

  public void setGiveUp(boolean giveIn) {
          giveUpNow = giveIn;
  }

  public void setRealm(String aRealm) {
          realm = aRealm;
  }

  public void setMethod(String m) {
          method = m;
    }

    protected void setType(int i) {
          // Out-of-range values become 0, so setType(5) and setType(-1) both select Basic.
          if (i > 1) i = 0;
          if (i < 0) i = 0;
          type = i;
  }

  protected void setNonce(String n) {
          nonce = n;
  }


  public void setUserName(String theName) {
          userName = theName;
  }

  public void setPassword(String thePassword) {
          password = thePassword;
  }

  public String toString() {
        return new String("Authentication "+realm + " "+location+" "+userName);
  }


}
