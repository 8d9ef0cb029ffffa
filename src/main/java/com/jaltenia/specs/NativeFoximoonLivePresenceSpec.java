/*
 * Codegen-style spec of the FoximoonLivePresence native module (live presence: uuid and deviceKey
 * (synchronous), start, stop and event listeners). The JavaScript side calls the module under NAME;
 * each abstract method is one method of the module's JS spec, and a method returning a value (not
 * void) is a synchronous call.
 */
package com.jaltenia.specs;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

public abstract class NativeFoximoonLivePresenceSpec extends ReactContextBaseJavaModule {
  public static final String NAME = "FoximoonLivePresence";

  public NativeFoximoonLivePresenceSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return NAME;
  }

  public abstract String uuid();

  public abstract String deviceKey(String account);

  public abstract void start(String id, String origin, String room, String credential, String expiresAt, Promise promise);

  public abstract void stop(String id);

  public abstract void addListener(String name);

  public abstract void removeListeners(double count);
}
