/*
 * Installs process-wide HTTP support: URL handlers for http and https, plus a cache, cookie,
 * authentication and proxy manager on HttpURLConnection. Each manager is created only when none is
 * set yet, so a second init call keeps whatever is already installed. Authentication events open a
 * blocking AuthDialog, so the listener returns only after the user has answered.
 */
package ice.setup.net;

import ice.net.Authentication;
import ice.net.AuthenticationEvent;
import ice.net.AuthenticationListener;
import ice.net.AuthenticationManager;
import ice.net.Cache;
import ice.net.CacheManager;
import ice.net.CookieManager;
import ice.net.HttpURLConnection;
import ice.net.MemoryCache;
import ice.net.proxy.ProxyManager;
import ice.util.io.DataStorage;
import ice.util.net.URLStreamHandlerFactory;

public class SetupHTTP {

  public static void init(DataStorage storage) {
    // The handler classes are named by string and registered under their protocol name.
    URLStreamHandlerFactory
      .addStreamHandler("http", "ice.net.HttpURLStreamHandler");
    URLStreamHandlerFactory
      .addStreamHandler("https", "ice.https.HttpsURLStreamHandler");

    if (null == HttpURLConnection.getCacheManager()) {
      CacheManager cm = new CacheManager();
      HttpURLConnection.setCacheManager(cm);
      Cache cache = new MemoryCache();
      // 500 * 1000L sets a limit of 500000, computed as a long.
      cache.setMaxSize(500 * 1000L);
      cm.addCache(cache);
      cm.useCache(true);
    }

    if (null == HttpURLConnection.getGlobalCookieManager()) {
      CookieManager cookies = new CookieManager();
      HttpURLConnection.setGlobalCookieManager(cookies);
    }

    if (null == HttpURLConnection.getAuthenticationManager()) {
      AuthenticationManager authManager = new AuthenticationManager();
      authManager.addAuthenticationListener(new AuthenticationListener() {
        public void onAuthenticationEvent(AuthenticationEvent e) {
          onAuthenticationEventImpl(e);
        }
      });
      HttpURLConnection.setAuthenticationManager(authManager);
    }

    if (null == HttpURLConnection.getProxyManager()) {
      ProxyManager pManager = new ProxyManager();
      pManager.setProxyUse(true);
      HttpURLConnection.setProxyManager(pManager);
    }
  }

  static void onAuthenticationEventImpl(AuthenticationEvent e) {
    Authentication auth = e.getAuthentication();
    AuthDialog dialog = new AuthDialog(auth);
    // run blocks until OK or Cancel is pressed. When it returns, the Authentication holds either
    // the user name and password or the give-up flag.
    dialog.run();
  }

}
