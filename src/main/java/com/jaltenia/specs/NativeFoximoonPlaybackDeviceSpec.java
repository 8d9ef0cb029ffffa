/*
 * Codegen-style spec of the FoximoonPlaybackDevice native module (the playback device id, stable
 * for the install). The JavaScript side calls the module under NAME; each abstract method is one
 * method of the module's JS spec, and a method returning a value (not void) is a synchronous call.
 */
package com.jaltenia.specs;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

public abstract class NativeFoximoonPlaybackDeviceSpec extends ReactContextBaseJavaModule {
  public static final String NAME = "FoximoonPlaybackDevice";

  public NativeFoximoonPlaybackDeviceSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return NAME;
  }

  public abstract void installDeviceId(Promise promise);
}
