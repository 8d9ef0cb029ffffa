/*
 * Maps each incoming prop name for this view to the view manager's typed setter, unboxing the
 * value and substituting a fixed default when it is null. Strings stay null, and booleans default
 * to false except paused, which defaults to true. Unmatched names go to the base delegate, which
 * handles the common view props.
 */
package com.facebook.react.viewmanagers;

import com.facebook.react.uimanager.BaseViewManagerDelegate;
import com.facebook.react.uimanager.LayoutShadowNode;

public class FoximoonPlayerManagerDelegate<
        T extends android.view.View,
        U extends
            com.facebook.react.uimanager.BaseViewManager<T, ? extends LayoutShadowNode>
                & FoximoonPlayerManagerInterface<T>>
    extends BaseViewManagerDelegate<T, U> {
  public FoximoonPlayerManagerDelegate(U viewManager) {
    super(viewManager);
  }

  @Override
  public void setProperty(
      T view, @androidx.annotation.Nullable String propName, @androidx.annotation.Nullable Object value) {
    switch (propName) {
      case "expiresAt":
        mViewManager.setExpiresAt(view, value == null ? null : (String) value);
        break;
      case "fullscreen":
        mViewManager.setFullscreen(view, value == null ? false : (boolean) value);
        break;
      case "livePresenceId":
        mViewManager.setLivePresenceId(view, value == null ? null : (String) value);
        break;
      case "muted":
        mViewManager.setMuted(view, value == null ? false : (boolean) value);
        break;
      case "paused":
        mViewManager.setPaused(view, value == null ? true : (boolean) value);
        break;
      case "resumeMillis":
        // Null becomes 0.0. Numeric props must arrive as a boxed Double, because the cast unboxes
        // through Double and any other boxed type throws ClassCastException.
        mViewManager.setResumeMillis(view, value == null ? 0.0 : (double) value);
        break;
      case "seekMillis":
        mViewManager.setSeekMillis(view, value == null ? -1.0 : (double) value);
        break;
      case "speed":
        // Speed is read as a Double and narrowed to float, so 1.25 becomes 1.25f, and null gives
        // 1.0f.
        mViewManager.setSpeed(view, value == null ? 1.0f : ((Double) value).floatValue());
        break;
      case "stopAtMillis":
        mViewManager.setStopAtMillis(view, value == null ? -1.0 : (double) value);
        break;
      case "streamUrl":
        mViewManager.setStreamUrl(view, value == null ? null : (String) value);
        break;
      case "watermark":
        mViewManager.setWatermark(view, value == null ? null : (String) value);
        break;
      default:
        super.setProperty(view, propName, value);
    }
  }
}
