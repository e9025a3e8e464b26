// Stand-in for React Native's ReactNativeHost: what the app tells the bridge (its packages above all).
package com.facebook.react;

import android.app.Application;

import java.util.List;

public abstract class ReactNativeHost {

    /**
     * The stand-in needs nothing from the application.
     */
    protected ReactNativeHost(Application application) {
    }

    public abstract boolean getUseDeveloperSupport();

    protected abstract List<ReactPackage> getPackages();

    protected abstract String getJSMainModuleName();
}
