/*
 * Stands in for the React Native host: a native module the host registers under its name and
 * tears down with invalidate.
 */
package com.facebook.react.bridge;

public interface NativeModule {
  String getName();

  void invalidate();
}
