/*
 * Stands in for the React Native host: the application-wide React context handed to packages and
 * native modules. It wraps the application context and owns the host state (see ReactContext).
 */
package com.facebook.react.bridge;

import android.content.Context;

public class ReactApplicationContext extends ReactContext {
  public ReactApplicationContext(Context context) {
    super(context.getApplicationContext() != null ? context.getApplicationContext() : context, null);
  }
}
