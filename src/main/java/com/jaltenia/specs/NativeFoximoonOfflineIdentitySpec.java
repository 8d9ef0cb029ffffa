/*
 * Codegen-style spec of the FoximoonOfflineIdentity native module (the offline device identity:
 * inspect, prepareAttestation, attest, retire). The JavaScript side calls the module under NAME;
 * each abstract method is one method of the module's JS spec, and a method returning a value (not
 * void) is a synchronous call.
 */
package com.jaltenia.specs;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

public abstract class NativeFoximoonOfflineIdentitySpec extends ReactContextBaseJavaModule {
  public static final String NAME = "FoximoonOfflineIdentity";

  public NativeFoximoonOfflineIdentitySpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return NAME;
  }

  public abstract void inspect(String tenantId, String learnerId, Promise promise);

  public abstract void prepareAttestation(String tenantId, String learnerId, Promise promise);

  public abstract void attest(String tenantId, String learnerId, String courseId, String payload, Promise promise);

  public abstract void retire(String tenantId, String learnerId, String expectedDeviceKeyId, Promise promise);
}
