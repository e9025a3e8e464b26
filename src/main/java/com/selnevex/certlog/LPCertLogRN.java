/*
 * Registers a React Native module under the JavaScript name LPCertLogRN that exposes no methods
 * and keeps no state of its own.
 */
package com.selnevex.certlog;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

public class LPCertLogRN extends ReactContextBaseJavaModule {

    public LPCertLogRN(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "LPCertLogRN";
    }
}
