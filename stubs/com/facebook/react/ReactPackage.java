/*
 * Stands in for the React Native host: the package interface the host loads. It creates the native
 * modules and view managers of a package, and getModule looks one module up by its name.
 */
package com.facebook.react;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import java.util.List;

public interface ReactPackage {
  List<NativeModule> createNativeModules(ReactApplicationContext reactContext);

  List<ViewManager<?, ?>> createViewManagers(ReactApplicationContext reactContext);

  /**
   * The default lookup: builds the package's modules and returns the one named {@code name}, or
   * null. The modules built but not returned are invalidated, so none of them stays registered.
   */
  default NativeModule getModule(String name, ReactApplicationContext reactContext) {
    NativeModule found = null;
    for (NativeModule module : createNativeModules(reactContext)) {
      if (found == null && module.getName().equals(name)) {
        found = module;
      } else {
        module.invalidate();
      }
    }
    return found;
  }
}
