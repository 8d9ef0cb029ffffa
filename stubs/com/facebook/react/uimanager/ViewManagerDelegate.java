/*
 * Stands in for the React Native host: hands each prop JavaScript sets on a view to its view
 * manager.
 */
package com.facebook.react.uimanager;

import android.view.View;

public interface ViewManagerDelegate<T extends View> {
  void setProperty(T view, String propName, Object value);
}
