/*
 * Stands in for the React Native host: the delegate generated delegates fall back to for props
 * every view shares. Of those only opacity is applied here; the others are ignored.
 */
package com.facebook.react.uimanager;

import android.view.View;

public class BaseViewManagerDelegate<
        T extends View, U extends BaseViewManager<T, ? extends LayoutShadowNode>>
    implements ViewManagerDelegate<T> {
  protected final U mViewManager;

  public BaseViewManagerDelegate(U viewManager) {
    mViewManager = viewManager;
  }

  @Override
  public void setProperty(T view, String propName, Object value) {
    if ("opacity".equals(propName)) {
      view.setAlpha(value == null ? 1f : ((Number) value).floatValue());
    }
  }
}
