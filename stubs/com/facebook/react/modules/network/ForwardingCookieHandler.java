/*
 * Stands in for the React Native host: the cookie handler that forwards to the app's one cookie
 * store, so native requests share cookies with JavaScript's network calls. Here that store is a
 * process-wide in-memory java.net.CookieManager.
 */
package com.facebook.react.modules.network;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.URI;
import java.util.List;
import java.util.Map;

public class ForwardingCookieHandler extends CookieHandler {
  private static final CookieManager STORE = new CookieManager();

  @Override
  public Map<String, List<String>> get(URI uri, Map<String, List<String>> requestHeaders)
      throws IOException {
    return STORE.get(uri, requestHeaders);
  }

  @Override
  public void put(URI uri, Map<String, List<String>> responseHeaders) throws IOException {
    STORE.put(uri, responseHeaders);
  }
}
