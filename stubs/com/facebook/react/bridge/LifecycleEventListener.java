/*
 * Stands in for the React Native host: what a listener registered on a ReactContext hears when
 * the host activity resumes, pauses or is destroyed.
 */
package com.facebook.react.bridge;

public interface LifecycleEventListener {
  void onHostResume();

  void onHostPause();

  void onHostDestroy();
}
