// Stand-in for React Native's ReadableArray: a JS array passed to Java.
package com.facebook.react.bridge;

public interface ReadableArray {
    int size();

    String getString(int index);
}
