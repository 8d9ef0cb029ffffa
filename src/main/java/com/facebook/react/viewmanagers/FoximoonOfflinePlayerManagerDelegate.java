/*
 * Forwards each prop update for this view to the matching typed setter on the view manager. A null
 * value is replaced with a default first. Props not listed here go to the base delegate, which
 * handles the shared view props.
 */
package com.facebook.react.viewmanagers;

import com.facebook.react.uimanager.BaseViewManagerDelegate;
import com.facebook.react.uimanager.LayoutShadowNode;

public class FoximoonOfflinePlayerManagerDelegate<
        T extends android.view.View,
        U extends
            com.facebook.react.uimanager.BaseViewManager<T, ? extends LayoutShadowNode>
                & FoximoonOfflinePlayerManagerInterface<T>>
    extends BaseViewManagerDelegate<T, U> {
  public FoximoonOfflinePlayerManagerDelegate(U viewManager) {
    super(viewManager);
  }

  @Override
  public void setProperty(
      T view, @androidx.annotation.Nullable String propName, @androidx.annotation.Nullable Object value) {
    switch (propName) {
      case "downloadId":
        mViewManager.setDownloadId(view, value == null ? null : (String) value);
        break;
      case "paused":
        // A null paused value becomes true, so clearing the prop resolves to paused rather than
        // playing.
        mViewManager.setPaused(view, value == null ? true : (boolean) value);
        break;
      default:
        super.setProperty(view, propName, value);
    }
  }
}
