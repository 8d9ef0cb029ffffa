/*
 * Stands in for the React Native host: a view manager, named for JavaScript, that creates native
 * views and receives their props. createView, updateProperties and dropView are the host's part:
 * they do what the host does when JavaScript mounts a view, sets its props and unmounts it.
 */
package com.facebook.react.uimanager;

import android.view.View;
import java.util.Map;

public abstract class ViewManager<T extends View, C> {
  public abstract String getName();

  protected abstract T createViewInstance(ThemedReactContext reactContext);

  /** The delegate props go through, or null. */
  public ViewManagerDelegate<T> getDelegate() {
    return null;
  }

  /** Called once after all props of one update were set. */
  public void onAfterUpdateTransaction(T view) {}

  /** Called before the host drops the view. */
  protected void onDropViewInstance(T view) {}

  /** Maps native event names to the JavaScript prop names of their handlers, or null. */
  public Map<String, Object> getExportedCustomDirectEventTypeConstants() {
    return null;
  }

  /** Mounts a view: creates it and gives it its React tag as the view id. */
  public T createView(int reactTag, ThemedReactContext reactContext) {
    T view = createViewInstance(reactContext);
    view.setId(reactTag);
    return view;
  }

  /**
   * Sets the props of one update through the delegate, in the map's order, then ends the update.
   * Numbers arrive as doubles, as JavaScript numbers do.
   */
  public void updateProperties(T view, Map<String, ?> props) {
    ViewManagerDelegate<T> delegate = getDelegate();
    if (delegate == null) throw new IllegalStateException(getName() + " has no delegate");
    for (Map.Entry<String, ?> prop : props.entrySet()) {
      Object value = prop.getValue();
      delegate.setProperty(view, prop.getKey(), value instanceof Number ? ((Number) value).doubleValue() : value);
    }
    onAfterUpdateTransaction(view);
  }

  /** Unmounts a view. */
  public void dropView(T view) {
    onDropViewInstance(view);
  }
}
