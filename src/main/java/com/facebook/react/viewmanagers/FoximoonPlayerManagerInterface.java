/*
 * The setters a view manager must implement so the player delegate can forward each prop to it.
 * String setters may receive null. Boolean, double and float setters always get a value, because
 * the delegate replaces null with a default before calling them.
 */
package com.facebook.react.viewmanagers;

import com.facebook.react.uimanager.ViewManagerWithGeneratedInterface;

public interface FoximoonPlayerManagerInterface<T extends android.view.View>
    extends ViewManagerWithGeneratedInterface {
  void setExpiresAt(T view, @androidx.annotation.Nullable String value);

  void setFullscreen(T view, boolean value);

  void setLivePresenceId(T view, @androidx.annotation.Nullable String value);

  void setMuted(T view, boolean value);

  void setPaused(T view, boolean value);

  void setResumeMillis(T view, double value);

  void setSeekMillis(T view, double value);

  void setSpeed(T view, float value);

  void setStopAtMillis(T view, double value);

  void setStreamUrl(T view, @androidx.annotation.Nullable String value);

  void setWatermark(T view, @androidx.annotation.Nullable String value);
}
