// Stand-in for React Native's WritableNativeArray: the array lives in Java here, not in the C++ bridge.
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;

public class WritableNativeArray implements WritableArray {
    final List<Object> values = new ArrayList<>();

    @Override
    public int size() {
        return values.size();
    }

    @Override
    public String getString(int index) {
        return (String) values.get(index);
    }

    @Override
    public void pushDouble(double value) {
        values.add(value);
    }

    @Override
    public void pushMap(ReadableMap map) {
        values.add(map);
    }

    /**
     * The array as JSON, as the bridge's native array prints itself.
     */
    @Override
    public String toString() {
        return BridgeLog.json(this);
    }
}
