/*
 * Stands in for the React Native host: a map crossing to JavaScript as an object. Arguments
 * creates it; toHashMap shows what JavaScript would get (nested maps and arrays converted).
 */
package com.facebook.react.bridge;

import java.util.HashMap;

public interface WritableMap {
  void putNull(String key);

  void putBoolean(String key, boolean value);

  void putDouble(String key, double value);

  void putInt(String key, int value);

  void putString(String key, String value);

  void putArray(String key, WritableArray value);

  HashMap<String, Object> toHashMap();
}
