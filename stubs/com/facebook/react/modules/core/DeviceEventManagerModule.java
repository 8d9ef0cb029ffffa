/*
 * Stands in for the React Native host: holds the JavaScript module native code emits device
 * events through (ReactContext.getJSModule records every emit).
 */
package com.facebook.react.modules.core;

public final class DeviceEventManagerModule {
  private DeviceEventManagerModule() {}

  /** JavaScript's DeviceEventEmitter: emit(name, payload) reaches listeners of that name. */
  public interface RCTDeviceEventEmitter {
    void emit(String eventName, Object data);
  }
}
