// Stand-in for React Native's ReadableMap: a JS object passed to Java.
package com.facebook.react.bridge;

public interface ReadableMap {
    String getString(String name);

    double getDouble(String name);

    ReadableArray getArray(String name);
}
