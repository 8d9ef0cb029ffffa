/*
 * Stands in for the React Native host: hands out the app's shared OkHttp client, a default
 * OkHttpClient made once.
 */
package com.facebook.react.modules.network;

import okhttp3.OkHttpClient;

public final class OkHttpClientProvider {
  private static OkHttpClient client;

  private OkHttpClientProvider() {}

  public static synchronized OkHttpClient getOkHttpClient() {
    if (client == null) {
      client = new OkHttpClient();
    }
    return client;
  }
}
