// Part of the React Native stand-in (no RN class of this name): plays the JS bundle's part from a
// script, one call a line.
package com.facebook.react;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.BridgeLog;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactMethod;
import com.google.gson.Gson;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.LongConsumer;

/**
 * A line is {@code Module.method(arg, ...)} with JSON arguments, or {@code wait MS}; blank lines and
 * lines starting with # are skipped. The method is the module's @ReactMethod of that name whose
 * parameters, Callback and Promise left out, match the arguments in number; the player supplies each
 * Callback and Promise, and records (BridgeLog) what they get as {@code Module.method -> [args-json]}.
 * As React Native's bridge does, a module with two @ReactMethods of one name is refused.
 * After each call the app runs for IDLE_MS through the caller's idle hook; {@code wait MS} runs it
 * for MS.
 */
public class ScriptPlayer {
    private static final long IDLE_MS = 100;
    private final ReactContext mReactContext;
    private final LongConsumer mIdle;

    /**
     * @param idle lets the app run for the given milliseconds (its main looper and other threads)
     */
    public ScriptPlayer(ReactContext reactContext, LongConsumer idle) {
        mReactContext = reactContext;
        mIdle = idle;
    }

    public void playFile(String path) throws IOException, ReflectiveOperationException {
        for (String line : Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8)) {
            play(line);
        }
    }

    public void play(String line) throws ReflectiveOperationException {
        line = line.trim();
        if (line.isEmpty() || line.startsWith("#")) {
            return;
        }
        if (line.startsWith("wait ")) {
            mIdle.accept(Long.parseLong(line.substring(5).trim()));
            return;
        }
        int dot = line.indexOf('.');
        int open = line.indexOf('(');
        String moduleName = line.substring(0, dot).trim();
        String methodName = line.substring(dot + 1, open).trim();
        List<?> args = new Gson().fromJson("[" + line.substring(open + 1, line.lastIndexOf(')')) + "]", List.class);
        NativeModule module = mReactContext.getNativeModule(moduleName);
        if (module == null) {
            throw new IllegalArgumentException("no module " + moduleName);
        }
        String tag = moduleName + "." + methodName;
        Set<String> names = new HashSet<>();
        for (Method method : module.getClass().getMethods()) {
            if (method.isAnnotationPresent(ReactMethod.class) && !names.add(method.getName())) {
                throw new IllegalArgumentException("Java Module " + moduleName + " method name already registered: " + method.getName());
            }
        }
        for (Method method : module.getClass().getMethods()) {
            Class<?>[] types = method.getParameterTypes();
            int supplied = 0;
            for (Class<?> type : types) {
                // A Promise may sit anywhere here; React Native requires it last.
                if (type == Callback.class || type == Promise.class) {
                    supplied++;
                }
            }
            if (!method.getName().equals(methodName) || !method.isAnnotationPresent(ReactMethod.class)
                    || types.length - supplied != args.size()) {
                continue;
            }
            Object[] values = new Object[types.length];
            Iterator<?> it = args.iterator();
            for (int i = 0; i < types.length; i++) {
                values[i] = convert(types[i], tag, it);
            }
            method.setAccessible(true);
            // On the caller's thread; React Native runs @ReactMethods on its native modules
            // thread.
            method.invoke(module, values);
            mIdle.accept(IDLE_MS);
            return;
        }
        throw new IllegalArgumentException("no @ReactMethod " + tag + " taking " + args.size() + " arguments");
    }

    @SuppressWarnings("unchecked")
    private static Object convert(Class<?> type, String tag, Iterator<?> args) {
        if (type == Callback.class) {
            // Logs every call; React Native's callback throws when invoked twice.
            return (Callback) values -> BridgeLog.add(tag + " -> " + BridgeLog.json(values));
        }
        if (type == Promise.class) {
            return (Promise) value -> BridgeLog.add(tag + " -> " + BridgeLog.json(new Object[]{value}));
        }
        Object value = args.next();
        if (value instanceof Number) {
            Number number = (Number) value;
            if (type == int.class || type == Integer.class) {
                return number.intValue();
            }
            if (type == float.class || type == Float.class) {
                return number.floatValue();
            }
            return number.doubleValue();
        }
        if (value instanceof Map) {
            return Arguments.makeNativeMap((Map<String, Object>) value);
        }
        if (value instanceof List) {
            return Arguments.makeNativeArray((List<?>) value);
        }
        return value;
    }
}
