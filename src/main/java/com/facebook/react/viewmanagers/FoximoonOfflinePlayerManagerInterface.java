/*
 * The setters the offline delegate calls. Only the string value may be null, because paused always
 * arrives already resolved to a boolean.
 */
package com.facebook.react.viewmanagers;

import com.facebook.react.uimanager.ViewManagerWithGeneratedInterface;

public interface FoximoonOfflinePlayerManagerInterface<T extends android.view.View>
    extends ViewManagerWithGeneratedInterface {
  void setDownloadId(T view, @androidx.annotation.Nullable String value);

  void setPaused(T view, boolean value);
}
