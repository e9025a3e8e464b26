// Stand-in for React Native's ReactContext: the context that native modules share, with the modules
// themselves, the current activity, its lifecycle and the JS modules (events go to BridgeLog).
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

public class ReactContext extends ContextWrapper {
    private final CopyOnWriteArraySet<LifecycleEventListener> mLifecycleEventListeners = new CopyOnWriteArraySet<>();
    private final Map<String, NativeModule> mNativeModules = new ConcurrentHashMap<>();
    private volatile boolean mActive;
    private volatile Activity mCurrentActivity;

    public ReactContext(Context base) {
        super(base);
    }

    /**
     * The bridge is up: each module answers to its getName(), a later module of the same name
     * replacing an earlier one.
     */
    public void initializeWithModules(List<NativeModule> modules) {
        for (NativeModule module : modules) {
            mNativeModules.put(module.getName(), module);
        }
        mActive = true;
    }

    public boolean hasActiveCatalystInstance() {
        return mActive;
    }

    public NativeModule getNativeModule(String moduleName) {
        return mNativeModules.get(moduleName);
    }

    /**
     * The only JS module called is RCTDeviceEventEmitter: each emit(name, data) is recorded as
     * {@code event NAME data-json}.
     */
    public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
        return jsInterface.cast(Proxy.newProxyInstance(jsInterface.getClassLoader(), new Class<?>[]{jsInterface},
                (proxy, method, args) -> {
                    BridgeLog.add("event " + args[0] + " " + BridgeLog.json(args[1]));
                    return null;
                }));
    }

    public Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    public void addLifecycleEventListener(LifecycleEventListener listener) {
        // A listener added while the host is resumed gets no onHostResume here, unlike React
        // Native, which calls it at once.
        mLifecycleEventListeners.add(listener);
    }

    public void onHostResume(Activity activity) {
        mCurrentActivity = activity;
        for (LifecycleEventListener listener : mLifecycleEventListeners) {
            listener.onHostResume();
        }
    }

    public void onHostPause() {
        for (LifecycleEventListener listener : mLifecycleEventListeners) {
            listener.onHostPause();
        }
    }

    public void onHostDestroy() {
        for (LifecycleEventListener listener : mLifecycleEventListeners) {
            listener.onHostDestroy();
        }
        mCurrentActivity = null;
    }
}
