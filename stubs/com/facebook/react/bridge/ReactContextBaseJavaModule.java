/*
 * Stands in for the React Native host: the base of native modules that hold the application's
 * React context.
 */
package com.facebook.react.bridge;

public abstract class ReactContextBaseJavaModule implements NativeModule {
  private final ReactApplicationContext reactApplicationContext;

  public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
    reactApplicationContext = reactContext;
  }

  public final ReactApplicationContext getReactApplicationContext() {
    return reactApplicationContext;
  }

  /** The host calls this when the module is torn down; the base has nothing to release. */
  @Override
  public void invalidate() {}
}
