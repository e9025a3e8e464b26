/*
 * Registers this app's native modules with React Native. Each call to createNativeModules builds a
 * fresh list of eight modules bound to the given context, and createViewManagers contributes no
 * views. MainApplication appends this package to the host's package list, which makes these
 * modules reachable from JavaScript.
 */
package com.selnevex;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.selnevex.feedback.FeedBackRNManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AlexaNativePackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Every module gets the same reactContext, and the modules are registered in the order
        // they are added here.
        List<NativeModule> modules = new ArrayList<>();
        modules.add(new LPAVSBTManagerRN(reactContext));
        modules.add(new LPAVSManagerRN(reactContext));
        modules.add(new LPAlexaAccountRN(reactContext));
        modules.add(new LPAVSPlayerRN(reactContext));
        modules.add(new FeedBackRNManager(reactContext));
        modules.add(new LPAVSOTAManagerRN(reactContext));
        modules.add(new LPIoTActionsManagerRN(reactContext));
        modules.add(new LPAutoTestManagerRN(reactContext));

        return modules;
    }

    @SuppressWarnings("rawtypes")
    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
