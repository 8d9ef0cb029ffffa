/*
 * Stands in for the React Native host: the context views are created with. It wraps a themed base
 * (normally the activity) and shares the host state of its ReactApplicationContext, so lifecycle
 * listeners, the current activity and view events are the application context's.
 */
package com.facebook.react.uimanager;

import android.content.Context;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;

public class ThemedReactContext extends ReactContext {
  private final int surfaceId;

  /** A context for views of surface surfaceId; -1 means no (Fabric) surface. */
  public ThemedReactContext(ReactApplicationContext reactApplicationContext, Context base, int surfaceId) {
    super(base, reactApplicationContext);
    this.surfaceId = surfaceId;
  }

  public ThemedReactContext(ReactApplicationContext reactApplicationContext, Context base) {
    this(reactApplicationContext, base, -1);
  }

  public int getSurfaceId() {
    return surfaceId;
  }
}
