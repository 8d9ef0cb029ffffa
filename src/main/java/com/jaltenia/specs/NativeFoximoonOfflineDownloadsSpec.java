/*
 * Codegen-style spec of the FoximoonOfflineDownloads native module (offline downloads: session,
 * package choices, generation, download, removal and resume). The JavaScript side calls the module
 * under NAME; each abstract method is one method of the module's JS spec, and a method returning a
 * value (not void) is a synchronous call.
 */
package com.jaltenia.specs;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

public abstract class NativeFoximoonOfflineDownloadsSpec extends ReactContextBaseJavaModule {
  public static final String NAME = "FoximoonOfflineDownloads";

  public NativeFoximoonOfflineDownloadsSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return NAME;
  }

  public abstract void snapshot(Promise promise);

  public abstract void refresh(Promise promise);

  public abstract void choices(String tenantId, String courseId, String lessonId, Promise promise);

  public abstract void download(String tenantId, String courseId, String lessonId, String packageId, String courseTitle, String lessonTitle, Promise promise);

  public abstract void generationOptions(String tenantId, String courseId, String lessonId, Promise promise);

  public abstract void generationStatus(String tenantId, String courseId, String lessonId, String qualityId, Promise promise);

  public abstract void requestGeneration(String tenantId, String courseId, String lessonId, String qualityId, Promise promise);

  public abstract void cancel(Promise promise);

  public abstract void cancelDownload(String accountId, String tenantId, String courseId, String lessonId, String packageId, Promise promise);

  public abstract void suspend(String expectedAccountId, Promise promise);

  public abstract void clear(String expectedAccountId, Promise promise);

  public abstract void remove(String id, Promise promise);

  public abstract void resumeFromServer(String id, Promise promise);

  public abstract void renew(String id, Promise promise);

  public abstract void addListener(String name);

  public abstract void removeListeners(double count);
}
