/*
 * Codegen-style spec of the FoximoonReadOutbox native module (the read-receipt queue: snapshot,
 * enqueue, flush). The JavaScript side calls the module under NAME; each abstract method is one
 * method of the module's JS spec, and a method returning a value (not void) is a synchronous call.
 */
package com.jaltenia.specs;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

public abstract class NativeFoximoonReadOutboxSpec extends ReactContextBaseJavaModule {
  public static final String NAME = "FoximoonReadOutbox";

  public NativeFoximoonReadOutboxSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return NAME;
  }

  public abstract void snapshot(String accountId, Promise promise);

  public abstract void enqueue(String accountId, String notificationId, Promise promise);

  public abstract void flush(String accountId, Promise promise);
}
