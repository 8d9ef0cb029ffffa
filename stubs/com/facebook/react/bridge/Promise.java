/*
 * Stands in for the React Native host: the promise a JavaScript call awaits. resolve hands
 * JavaScript a value (null, a String, a WritableMap...), reject an error with a code and a
 * message. RecordingPromise records what JavaScript would get.
 */
package com.facebook.react.bridge;

public interface Promise {
  void resolve(Object value);

  void reject(String code, String message);
}
