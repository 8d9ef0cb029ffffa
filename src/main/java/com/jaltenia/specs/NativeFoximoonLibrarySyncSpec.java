/*
 * Codegen-style spec of the FoximoonLibrarySync native module (the library shelf: snapshot, sync).
 * The JavaScript side calls the module under NAME; each abstract method is one method of the
 * module's JS spec, and a method returning a value (not void) is a synchronous call.
 */
package com.jaltenia.specs;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

public abstract class NativeFoximoonLibrarySyncSpec extends ReactContextBaseJavaModule {
  public static final String NAME = "FoximoonLibrarySync";

  public NativeFoximoonLibrarySyncSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return NAME;
  }

  public abstract void snapshot(String accountId, Promise promise);

  public abstract void sync(String accountId, Promise promise);
}
