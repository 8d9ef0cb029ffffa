/*
 * Stands in for the React Native host: hands out the app's shared OkHttp client. The host (the
 * example or a test) may set a factory, e.g. one trusting a local test certificate; the client is
 * made once from the factory (or as a default OkHttpClient) and kept until the factory changes.
 */
package com.facebook.react.modules.network;

import okhttp3.OkHttpClient;

public final class OkHttpClientProvider {
  private static OkHttpClientFactory factory;
  private static OkHttpClient client;

  private OkHttpClientProvider() {}

  /** Sets the factory (null for the default) and drops the client made before. */
  public static synchronized void setOkHttpClientFactory(OkHttpClientFactory value) {
    factory = value;
    client = null;
  }

  public static synchronized OkHttpClient getOkHttpClient() {
    if (client == null) {
      client = factory != null ? factory.createNewNetworkModuleClient() : new OkHttpClient();
    }
    return client;
  }
}
