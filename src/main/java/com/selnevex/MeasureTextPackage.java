/*
 * Exposes a single native module, RNMeasureTextModule, to React Native with no view managers;
 * MainApplication appends this package to the host's package list.
 */
package com.selnevex;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import io.github.airamrguez.RNMeasureTextModule;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class MeasureTextPackage implements ReactPackage {
  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    // A new module instance is created for each context passed in.
    return Arrays.<NativeModule>asList(new RNMeasureTextModule(reactContext));
  }

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    return Collections.emptyList();
  }
}
