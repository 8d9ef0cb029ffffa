/*
 * Stands in for the React Native host: finds the event dispatcher of a React context and the
 * surface a view belongs to.
 */
package com.facebook.react.uimanager;

import android.content.Context;
import android.view.View;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.uimanager.events.EventDispatcher;

public final class UIManagerHelper {
  private UIManagerHelper() {}

  /** The context's dispatcher: its JavaScript instance is never torn down here. */
  public static EventDispatcher getEventDispatcher(ReactContext context) {
    return context.getEventDispatcher();
  }

  /** The surface of the view's ThemedReactContext, or -1. */
  public static int getSurfaceId(View view) {
    Context context = view.getContext();
    return context instanceof ThemedReactContext ? ((ThemedReactContext) context).getSurfaceId() : -1;
  }
}
