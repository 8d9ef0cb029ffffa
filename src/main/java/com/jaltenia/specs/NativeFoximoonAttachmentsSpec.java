/*
 * Codegen-style spec of the FoximoonAttachments native module (the attachment viewer: open a lesson
 * attachment, cancel it, clear the cache). The JavaScript side calls the module under NAME; each
 * abstract method is one method of the module's JS spec, and a method returning a value (not void)
 * is a synchronous call.
 */
package com.jaltenia.specs;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

public abstract class NativeFoximoonAttachmentsSpec extends ReactContextBaseJavaModule {
  public static final String NAME = "FoximoonAttachments";

  public NativeFoximoonAttachmentsSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return NAME;
  }

  public abstract void open(String origin, String path, String filename, String contentType, double expectedBytes, Promise promise);

  public abstract void cancel();

  public abstract void clear();
}
