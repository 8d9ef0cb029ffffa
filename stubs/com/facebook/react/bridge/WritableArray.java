/*
 * Stands in for the React Native host: an array crossing to JavaScript. Arguments creates it;
 * toArrayList shows what JavaScript would get (nested maps converted).
 */
package com.facebook.react.bridge;

import java.util.ArrayList;

public interface WritableArray {
  void pushString(String value);

  void pushMap(WritableMap value);

  ArrayList<Object> toArrayList();
}
