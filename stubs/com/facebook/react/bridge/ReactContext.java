/*
 * Stands in for the React Native host: the React context native code talks to. The host state
 * (lifecycle, current activity, device events, view event dispatcher) lives in the
 * ReactApplicationContext and is shared by every ThemedReactContext made over it.
 *
 * Host side (what the example and tests drive): setCurrentActivity, onHostResume(activity). What
 * JavaScript would get: awaitDeviceEvents for RCTDeviceEventEmitter events,
 * getEventDispatcher().getEvents(name) for view events.
 */
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.uimanager.events.EventDispatcher;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.TimeUnit;

public class ReactContext extends ContextWrapper {
  /** One device event as JavaScript's DeviceEventEmitter would receive it. */
  public static final class DeviceEvent {
    private final String name;
    private final Object data;

    DeviceEvent(String name, Object data) {
      this.name = name;
      this.data = data;
    }

    /** The payload as emitted (a WritableMap for the callers here). */
    public Object getData() {
      return data;
    }

    @Override
    public String toString() {
      return name + " " + data;
    }
  }

  private static final class Host {
    final CopyOnWriteArraySet<LifecycleEventListener> listeners = new CopyOnWriteArraySet<>();
    final Handler main = new Handler(Looper.getMainLooper());
    final List<DeviceEvent> deviceEvents = new ArrayList<>();
    final EventDispatcher eventDispatcher = new EventDispatcher();
    volatile Activity currentActivity;
    volatile boolean resumed;
  }

  private final Host host;

  /** A context over base with new host state, or sharing the host state of sharedWith. */
  protected ReactContext(Context base, ReactContext sharedWith) {
    super(base);
    host = sharedWith != null ? sharedWith.host : new Host();
  }

  /**
   * Registers for host resume, pause and destroy. A listener added while the host is resumed is
   * told onHostResume at once, as the host state it joins.
   */
  public void addLifecycleEventListener(LifecycleEventListener listener) {
    host.listeners.add(listener);
    if (host.resumed) listener.onHostResume();
  }

  public void removeLifecycleEventListener(LifecycleEventListener listener) {
    host.listeners.remove(listener);
  }

  public Activity getCurrentActivity() {
    return host.currentActivity;
  }

  public void setCurrentActivity(Activity activity) {
    host.currentActivity = activity;
  }

  /** The host activity resumed: it becomes the current activity and every listener is told. */
  public void onHostResume(Activity activity) {
    host.currentActivity = activity;
    host.resumed = true;
    for (LifecycleEventListener listener : host.listeners) listener.onHostResume();
  }

  /** A JavaScript instance is there to receive events: nothing here tears it down. */
  public boolean hasActiveReactInstance() {
    return true;
  }

  /** Posts the runnable to the main looper (the UI queue thread). */
  public void runOnUiQueueThread(Runnable runnable) {
    host.main.post(runnable);
  }

  /** Only RCTDeviceEventEmitter is a JavaScript module here; its emit calls are recorded. */
  public <T> T getJSModule(Class<T> jsInterface) {
    if (jsInterface != DeviceEventManagerModule.RCTDeviceEventEmitter.class) {
      throw new IllegalArgumentException("No JavaScript module " + jsInterface.getName());
    }
    DeviceEventManagerModule.RCTDeviceEventEmitter emitter = (name, data) -> {
      synchronized (host.deviceEvents) {
        host.deviceEvents.add(new DeviceEvent(name, data));
        host.deviceEvents.notifyAll();
      }
    };
    return jsInterface.cast(emitter);
  }

  /** Where view events go (see UIManagerHelper.getEventDispatcher). */
  public EventDispatcher getEventDispatcher() {
    return host.eventDispatcher;
  }

  /**
   * Waits until at least count events named name were emitted and returns all of them so far;
   * runs whileWaiting (if not null, e.g. idling the main looper) about every 10 ms. Fails on
   * timeout.
   */
  public List<DeviceEvent> awaitDeviceEvents(
      String name, int count, long timeoutMillis, Runnable whileWaiting) {
    long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMillis);
    while (true) {
      if (whileWaiting != null) whileWaiting.run();
      synchronized (host.deviceEvents) {
        List<DeviceEvent> found = new ArrayList<>();
        for (DeviceEvent event : host.deviceEvents) {
          if (event.name.equals(name)) found.add(event);
        }
        if (found.size() >= count) return found;
        long left = TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime());
        if (left <= 0) {
          throw new AssertionError("Expected " + count + " '" + name + "' events, got " + found);
        }
        try {
          host.deviceEvents.wait(Math.min(left, 10));
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
          throw new AssertionError("Interrupted waiting for '" + name + "' events");
        }
      }
    }
  }
}
