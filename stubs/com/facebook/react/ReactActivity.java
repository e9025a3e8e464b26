// Stand-in for React Native's ReactActivity: at start it does what the bridge does, making the
// ReactApplicationContext and the native modules of every package, and passes the lifecycle on.
package com.facebook.react;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;

import java.util.ArrayList;
import java.util.List;

public abstract class ReactActivity extends AppCompatActivity {
    private ReactApplicationContext mReactContext;

    /**
     * The JS component that the activity would show.
     */
    protected abstract String getMainComponentName();

    public ReactContext getReactContext() {
        return mReactContext;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Made at once without JS; React Native creates its context in the background.
        mReactContext = new ReactApplicationContext(this);
        List<NativeModule> modules = new ArrayList<>();
        for (ReactPackage reactPackage : ((ReactApplication) getApplication()).getReactNativeHost().getPackages()) {
            modules.addAll(reactPackage.createNativeModules(mReactContext));
        }
        mReactContext.initializeWithModules(modules);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mReactContext.onHostResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mReactContext.onHostPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mReactContext.onHostDestroy();
    }
}
