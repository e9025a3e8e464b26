// Stand-in for React Native's Arguments: makes the maps and arrays passed between Java and JS.
package com.facebook.react.bridge;

import java.util.List;
import java.util.Map;

public class Arguments {

    public static WritableMap createMap() {
        return new WritableNativeMap();
    }

    public static WritableArray createArray() {
        return new WritableNativeArray();
    }

    /**
     * Nested maps and lists become native maps and arrays; other values are kept as they are.
     */
    public static WritableNativeMap makeNativeMap(Map<String, Object> objects) {
        WritableNativeMap map = new WritableNativeMap();
        for (Map.Entry<String, Object> entry : objects.entrySet()) {
            map.values.put(entry.getKey(), makeNative(entry.getValue()));
        }
        return map;
    }

    public static WritableNativeArray makeNativeArray(List<?> objects) {
        WritableNativeArray array = new WritableNativeArray();
        for (Object value : objects) {
            array.values.add(makeNative(value));
        }
        return array;
    }

    @SuppressWarnings("unchecked")
    private static Object makeNative(Object value) {
        if (value instanceof Map) {
            return makeNativeMap((Map<String, Object>) value);
        }
        if (value instanceof List) {
            return makeNativeArray((List<?>) value);
        }
        // Kept as is; React Native rejects types it cannot convert.
        return value;
    }
}
