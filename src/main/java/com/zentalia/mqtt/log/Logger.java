/*
 * Sends each log message to the registered LogListener when one is set, and otherwise writes it to
 * Android's info log under the given tag.
 */
package com.zentalia.mqtt.log;

import android.util.Log;

public class Logger {

    private static LogListener listener;

    public static void print(String tag, String message) {
        if (listener != null) {
            listener.log(tag, message);
        }else {
            Log.i(tag ,message);
        }

    }

    public interface LogListener {
        void log(final String Tag, final String text);
    }


}
