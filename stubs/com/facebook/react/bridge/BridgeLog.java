// Part of the React Native stand-in (no RN class of this name): what the JS side receives, that is
// every Callback/Promise result and every device event, one line each, for tests and the start command.
package com.facebook.react.bridge;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.LongConsumer;

public class BridgeLog {
    private static final Gson GSON = new GsonBuilder().serializeNulls().serializeSpecialFloatingPointValues()
            .disableHtmlEscaping().create();
    private static final List<String> lines = new ArrayList<>();
    private static PrintStream out;

    /**
     * Lines are also printed to the given stream from now on; null stops printing.
     */
    public static synchronized void setOut(PrintStream stream) {
        out = stream;
    }

    /**
     * Records one line, for example {@code LPAVSManagerRN.getVersion -> ["1.0"]} or
     * {@code event LPAVSRecordSpeechStateNotify 1}.
     */
    public static synchronized void add(String line) {
        lines.add(line);
        if (out != null) {
            out.println(line);
        }
    }

    public static synchronized List<String> lines() {
        return new ArrayList<>(lines);
    }

    public static synchronized void clear() {
        lines.clear();
    }

    /**
     * Returns the first recorded line that starts with prefix, calling idle (which lets the app run
     * for the given milliseconds) between looks; null when none came within timeoutMs.
     */
    public static String await(String prefix, long timeoutMs, LongConsumer idle) {
        for (long waited = 0; ; waited += 10) {
            for (String line : lines()) {
                if (line.startsWith(prefix)) {
                    return line;
                }
            }
            if (waited >= timeoutMs) {
                return null;
            }
            idle.accept(10);
        }
    }

    /**
     * A value as JS sees it, in JSON: native maps and arrays, Java arrays, strings, numbers,
     * booleans and null.
     */
    public static String json(Object value) {
        return GSON.toJson(plain(value));
    }

    private static Object plain(Object value) {
        if (value instanceof WritableNativeMap) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<String, Object> entry : ((WritableNativeMap) value).values.entrySet()) {
                map.put(entry.getKey(), plain(entry.getValue()));
            }
            return map;
        }
        List<Object> list = new ArrayList<>();
        if (value instanceof WritableNativeArray) {
            for (Object item : ((WritableNativeArray) value).values) {
                list.add(plain(item));
            }
            return list;
        }
        if (value instanceof Object[]) {
            for (Object item : (Object[]) value) {
                list.add(plain(item));
            }
            return list;
        }
        return value;
    }
}
