package ice.net;

import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The AuthenticationManager manages all authentications, which are
 * based on the WWW-Authentication HTTP header.
 **/

public class AuthenticationManager {

        /**
        * Maps a path to a realm
        * (Key=Path,Element=Realm)
        **/
        private Hashtable locToRealmMap = new Hashtable();

        /**
        * Maps a realm to the authentication
        * (Key=Realm,Element=Authentication)
        **/
        private Hashtable authByRealm = new Hashtable();

        /**
         * Vector for Listeners that can listen to authentication events
         * if a new authentication has been discovered
         **/
        private Vector authListeners = new Vector();

        /**
         * The state of digest support
         **/
        private static boolean digestEnabled=false;

        static {
                // Digest is on only if MyMessageDigest can be loaded, instantiated and yields an
                // MD5 instance. Any Throwable leaves it off for every manager.
                try {
                        Class testClass = Class.forName("ice.net.MyMessageDigest");
                        Object testInstance = testClass.newInstance();
                        MyDigest testDigest = (MyDigest) testInstance;
                        testDigest = testDigest.getInstance("MD5");
                        digestEnabled = true;
                }
                catch (Throwable e) {
                        digestEnabled = false;
                }
        }

        /**
         * Remove all authentications out of the manager
         **/
        public void removeAllAuthentications() {
          // Both maps are cleared together so no location points at a missing realm. Listeners are
          // kept.
          locToRealmMap.clear();
          authByRealm.clear();
        }


        /**
         * Find out what Authentications have been established;
         * the returned authentications can be modified by the caller.
         * @return Enumeration All Authentications found within the manager
         **/
        public Enumeration elements() {
                return authByRealm.elements();

        }

        /**
         * Dump out everything we've got as an array
         * @return Authentication[] The array of stored authentications
         **/
        public Authentication[] getAllAuthentications() {
                // Holds one element per realm, so several locations sharing a realm give a single
                // entry.
                int size = authByRealm.size();
                Authentication[] tmpArray = new Authentication[size];
                int i = 0;
                for (Enumeration e = authByRealm.elements() ;
                                e.hasMoreElements() ;) {
                        tmpArray[i]=(Authentication)e.nextElement();
                        i++;
                }
                return tmpArray;
        }


         /**
          * Add a new authentication explicitly
          * @param auth The new authentication to add
          **/
        public void setAuthentication(Authentication auth) {

                // Location and realm are both Hashtable keys, and Hashtable rejects null keys, so
                // such entries are skipped.
                if (auth == null) return;

                if ((auth.getLocation() == null)||(auth.getRealm()==null))
                        return;
                // Stored under getLocation(). applyAuthentication finds it only when that string
                // equals stripLoc of the requested URL.
                locToRealmMap.put(auth.getLocation(),
                                auth.getRealm());
                authByRealm.put(auth.getRealm(),
                                auth);
                return;
        }

        /**
         * Remove a given authentication
         * @param auth The bad authentication
         **/
        public synchronized void removeAuthentication(Authentication auth)
        {

                if (auth == null) return;


                // Removes both entries so the maps stay consistent.
                authByRealm.remove(auth.getRealm());
                locToRealmMap.remove(auth.getLocation());
        }

        public void removeAuthentication(String realm)
        {
                // Only the realm entry goes. Locations still mapped to this realm then resolve to
                // null.
                authByRealm.remove(realm);
        }

        public Authentication getAuthentication(String realm)
        {
                return (Authentication)authByRealm.get(realm);
        }

        /**
          * Finds an authentication given the url address
          * @param url The URL we want an authentication for
          * @return Authentication The authentication that works for the given url
          **/
         public synchronized Authentication applyAuthentication(URL url, URLConnection aConnection) {

                 Authentication a=null;

                 // Lookup runs root URL, then realm, then authentication. The result is re-checked
                 // to belong to the same protocol, host and port.
                 String realm = (String)locToRealmMap.get(stripLoc(url));
                 if (realm!=null) {
                         a=(Authentication)authByRealm.get(realm);
                 }
                 if ((a!=null) && (sameRoot(a, url))) {
                         return a;
                 }
                 return null;
        }

        /**
         * Collect an authentication from the url connection
         * Maintain list of possible authentications
         * @param url The URL we need authentication to
         * @param aConnection The HTTP stub that contains the authentication info
         * @return Authentication The newly created Authentication
         **/
        public synchronized Authentication extractAuthentication(URL url, URLConnection aConnection) {
                // Reads the challenge from the connection's headers.
                return extractAuthentication(url, aConnection, null);
        }

        /**
         * Extract authentication, directly based on the authentication response header string
         * @param url The URL for should be authenticated
         * @param aConnection The urlConnection
         * @param authHeader The response header string directly
         * @return The Authentication created
         **/
        public synchronized Authentication extractAuthentication(URL url, URLConnection aConnection, String authHeader) {

                // If the root URL has no entry yet, parses a challenge and stores and announces
                // the new authentication. Otherwise returns the stored one for that root.
                Authentication auth=null;
                boolean isProxyAuth = false;

                int authType = 0;

                if (!locToRealmMap.containsKey(stripLoc(url))) {

                      String authChallenge = null;

                      // Without a connection the authHeader string is the challenge and is never
                      // treated as a proxy challenge.
                      if (aConnection!=null) {
                        authChallenge = aConnection.getHeaderField("WWW-Authenticate");
                      }
                      else {
                        authChallenge = authHeader;
                      }


                      // If we find an "www-authenticate" header that doesn't have a realm, search headers for another one
                      if ((authChallenge!=null)&&(aConnection!=null)) {

                        String testChallenge = authChallenge.toLowerCase();

                        // If the challenge lacks a realm, the first header value mentioning
                        // "realm" is taken. It is lowercased, so realm and nonce come out in lower
                        // case.
                        if (testChallenge.indexOf("realm", 0) == -1) {
                          String aHeader = "";
                          int numIndex = 0;

                          // getHeaderField(n) returns null past the last header, so this counts
                          // the headers first.
                          while (aHeader!=null) {
                            aHeader = aConnection.getHeaderField(numIndex);

                            if (aHeader != null) {
                              numIndex++;
                            }

                          }
                          for (int i=0;i<numIndex;i++) {
                            aHeader = aConnection.getHeaderField(i);

                            aHeader = aHeader.toLowerCase();
                            if (aHeader.indexOf("realm", 0) != -1) {
                              authChallenge = aHeader;
                              i = numIndex;
                            }
                          }
                        }
                      }

                      // Try looking for Proxy-Authenticate
                      // if the previous fetch of WWW-Authenticate failed to produce something.
                      if ((authChallenge==null)&&(aConnection!=null)) {
                        authChallenge = aConnection.getHeaderField("Proxy-Authenticate");
                        // A bare "NTLM" challenge is replaced by the first other
                        // Proxy-Authenticate value, if any; otherwise "NTLM" itself remains.
                        if (authChallenge!=null && "NTLM".equalsIgnoreCase(authChallenge))
                        {
                          String aHeader = "";
                          int numIndex = 0;

                          while (aHeader!=null)
                          {
                            aHeader = aConnection.getHeaderField(numIndex);
                            if (aHeader != null)
                            {
                              numIndex++;
                            }
                          }

                          for (int i=0; i<numIndex; i++)
                          {
                            String s = aConnection.getHeaderFieldKey(i);
                            if ("Proxy-Authenticate".equalsIgnoreCase(s))
                            {
                              if("NTLM".equalsIgnoreCase(aConnection.getHeaderField(i)))
                              {
                                // skip NTLM challenges
                              }
                              else
                              {
                                authChallenge=aConnection.getHeaderField(i);
                                break;
                              }
                            }
                          }
                        }

                        if (authChallenge != null)
                          isProxyAuth = true;
                      }

                      // a response without any challenge gives no authentication
                      if (authChallenge == null)
                        return null;

                      String nonce=null;
                      String teststring = authChallenge.toLowerCase();
                      // Any challenge without "basic", in any case, is treated as Digest.
                      int tStart = teststring.indexOf("basic");

                      int nEnd=0;
                      if (tStart==-1) {
                        authType=1;
                        int nStart = authChallenge.indexOf("nonce");

                        // The nonce is the first quoted value after "nonce": realm="r",
                        // nonce="abc" gives abc. Without closing quotes, substring throws and
                        // nonce stays null.
                        if (nStart>0) {
                          nStart = authChallenge.indexOf("\"", nStart);
                          nEnd = authChallenge.indexOf("\"", nStart+1);
                          try {
                            nonce = new String(authChallenge.substring(nStart+1, nEnd));
                          }
                          catch (Throwable e) {
                          }
                        }
                      }
                      else {
                        authType=0;
                              }

                              // The realm is the first quoted value after "realm". If "realm" is
                              // absent, indexOf with -1 searches from the start, so the first
                              // quoted value in the challenge is used. Basic realm="Intranet"
                              // gives Intranet.
                              int rStart = teststring.indexOf("realm", 0);

                              if (rStart != -1) {
                                      rStart=rStart+"realm".length();
                              }

                              rStart = authChallenge.indexOf("\"", rStart);

                              int rStop = authChallenge.indexOf("\"", rStart+1);

                              // a realm that is not quoted is taken as empty
                              String realm = rStop == -1 ? "" : authChallenge.substring(rStart + 1, rStop);


                              // An existing authentication for the realm is reused only for the
                              // same root. Otherwise a new one replaces it under that realm.
                              auth = (Authentication)authByRealm.get(realm);

                              if ((auth!=null) && (sameRoot(auth, url)))
                              {
                                return auth;
                              }

                             auth = new Authentication(url);
                             auth.setIsProxyAuth(isProxyAuth);
                             auth.setDigestEnabled(digestEnabled);
                             auth.setRealm(realm);
                             auth.setType(authType);

                             // Listeners hear every new Basic challenge, but Digest challenges
                             // only when digest is available. They are called while the manager's
                             // lock is held.
                             if ((authType != 1) || (digestEnabled)) {
                                AuthenticationEvent e = new AuthenticationEvent(1,auth,this);
                                int count = authListeners.size();
                                for (int i=0;i<count;i++) {
                                  ((AuthenticationListener)authListeners.elementAt(i)).onAuthenticationEvent(e);
                                }
                             }

                             //if the authType is DIGEST and the authentication digest
                             // is disabled, give up immediately!
                             if ((authType == 1) && (!digestEnabled)) {
                                        auth.setGiveUp(true);
                             }

                             if (authType== 1) {
                               auth.setNonce(nonce);
                               if (aConnection!=null) {
                                 // Digest A2 needs the request method. The connection must be a
                                 // java.net.HttpURLConnection here or the cast throws.
                                 auth.setMethod(((java.net.HttpURLConnection)aConnection).getRequestMethod());
                               }
                             }

                             locToRealmMap.put(auth.getLocation(), auth.getRealm());
                             authByRealm.put(auth.getRealm(), auth);
                      } else {
                        // Root already known: the stored authentication is returned only if it was
                        // made for the same root. It is null when its realm was removed.
                        String realm = (String)locToRealmMap.get(stripLoc(url));
                              auth = (Authentication)authByRealm.get(realm);
                              if ((auth!=null) && (!sameRoot(auth, url))) {
                                      auth = null;
                              }
                      }

                      if (auth!=null) {
                              return auth;
                      }
                      return null;

        }

        /**
         * The caller must supply a non-null location and realm, since these are Hashtable keys.
         */
        public void acknowledgeAuthentication(Authentication auth) {
                if (auth==null)
                        return;
                locToRealmMap.put(auth.getLocation(),
                                  auth.getRealm());
                authByRealm.put(auth.getRealm(),
                                auth);
        }

        /**
         * Make the authentication space smaller if this a bad authentication
         * @param auth Authentication which is bad
         **/
        public void removeBadAuthentication(Authentication auth) {
                if (auth==null)
                        return;

                // A give-up authentication stays in both maps.
                if (auth.giveUp()) {
                        return;
                }

                if (authByRealm.containsKey(auth.getRealm()))
                        authByRealm.remove(auth.getRealm());

                if (locToRealmMap.containsKey(auth.getLocation()))
                        locToRealmMap.remove(auth.getLocation());
        }


        /**
         * Save this object's state out.
         * @param out the outputstream of choice
         **/
        public synchronized void writeAuthentications(ObjectOutput out) {
                try {
                        // Written in this order, and readAuthentications reads in the same order.
                        // Failures are ignored, so output may be partial.
                        out.writeObject(locToRealmMap);
                        out.writeObject(authByRealm);
                } catch (Exception e) {
                }
        }

        /**
         * Read this objects' state in.
         * @param in the inputstream of choice
         **/
        public synchronized void readAuthentications(ObjectInput in) {
                try {
                        // A failing read can replace the first map but leave the second unchanged.
                        locToRealmMap = (Hashtable) in.readObject();
                        authByRealm = (Hashtable) in.readObject();
                } catch (Exception e) {
                }
        }

        /**
         * Internal helper function that reduces a url to its root
         * @param url A URL from which we strip the path
         * @return String The external form of the given URL with the root path
         **/

        private static String stripLoc(URL url) {
                URL tmp=null;
                try {
                String thePath = url.getFile();
                if (thePath==null) {
                        thePath = "/";
                }

                if (("").equals(thePath)) {
                        thePath = "/";
                }

                if (thePath.length()>1) {
                        int index = thePath.lastIndexOf("/");
                        if (index != thePath.length() -1) {
                                thePath = thePath.substring(0, index + 1);
                        }
                }
                tmp = new URL(url.getProtocol(),
                        url.getHost(), url.getPort(), "/");
                }
                catch (Exception e) {
                }
                return tmp.toExternalForm();
        }

        /**
         * Checks whether an authentication was established for the same
         * protocol, host and port as the given url
         **/
        private static boolean sameRoot(Authentication auth, URL url) {
                try {
                        String loc = auth.getLocation();
                        if (loc == null) {
                                return false;
                        }
                        return stripLoc(new URL(loc)).equals(stripLoc(url));
                }
                catch (Exception e) {
                        return false;
                }
        }

        /**
         * Add a Listener to the authentication manager
         * @param listener A new listener who wants to get events whenever
         *                 an authentication (challenge) is found
         **/
        public void addAuthenticationListener(AuthenticationListener listener) {
                // Null is ignored. A listener added twice is notified twice per event.
                if (listener!=null) {
                        authListeners.addElement(listener);
                }
        }

        /**
         * Remove a Listener who wants to get events whenever there is an
         * authentication event.
         * @param listener The listener to remove
         **/
        public void removeAuthenticationListener(AuthenticationListener listener) {
                if (listener!=null) {
                        authListeners.removeElement(listener);
                }
        }

         public void removeAllAuthenticationListeners() {
                authListeners.removeAllElements();
        }


}
