/*
 * Stands in for the React Native host: an event a native view sends to its JavaScript component,
 * addressed by surface and view tag.
 */
package com.facebook.react.uimanager.events;

import com.facebook.react.bridge.WritableMap;

public abstract class Event<T extends Event<T>> {
  private final int viewTag;

  protected Event(int surfaceId, int viewTag) {
    this.viewTag = viewTag;
  }

  /** The native event name, e.g. "topProgress". */
  public abstract String getEventName();

  /** The payload JavaScript receives as nativeEvent, or null. */
  public WritableMap getEventData() {
    return null;
  }

  /** Whether a newer event of the same kind may replace this one before delivery. */
  public boolean canCoalesce() {
    return true;
  }

  @Override
  public String toString() {
    return getEventName() + "@" + viewTag + " " + getEventData();
  }
}
