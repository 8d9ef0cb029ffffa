/*
 * Stands in for the React Native host: delivers view events to JavaScript. Here it records them
 * in order (getEvents(name)), which is what JavaScript would receive, since nothing coalesces before a
 * test reads them.
 */
package com.facebook.react.uimanager.events;

import java.util.ArrayList;
import java.util.List;

public class EventDispatcher {
  private final List<Event<?>> events = new ArrayList<>();

  public synchronized void dispatchEvent(Event<?> event) {
    events.add(event);
  }

  /** The events named name, in order. */
  public synchronized List<Event<?>> getEvents(String name) {
    List<Event<?>> found = new ArrayList<>();
    for (Event<?> event : events) {
      if (event.getEventName().equals(name)) found.add(event);
    }
    return found;
  }
}
