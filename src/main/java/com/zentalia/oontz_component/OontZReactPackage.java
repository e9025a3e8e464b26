package com.zentalia.oontz_component;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The OontZ React package. MainApplication loads it by this name through reflection, so it keeps
 * its public no-argument constructor. BleFactory.create must have run before its modules are made.
 */
public class OontZReactPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Both modules are built anew on each call, so each React context gets its own pair, in
        // this order.
        List<NativeModule> modules = new ArrayList<>();
        modules.add(new MasterBLEManagerRN(reactContext));
        modules.add(new SlaveBleManagerRN(reactContext));
        return modules;
    }

    @SuppressWarnings("rawtypes")
    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // The package adds native modules only, so it returns no view managers.
        return Collections.emptyList();
    }
}
