/*
 * Stands in for the React Native host: builds the app's shared OkHttp client (see
 * OkHttpClientProvider.setOkHttpClientFactory).
 */
package com.facebook.react.modules.network;

import okhttp3.OkHttpClient;

public interface OkHttpClientFactory {
  OkHttpClient createNewNetworkModuleClient();
}
