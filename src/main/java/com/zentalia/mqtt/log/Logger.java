package com.zentalia.mqtt.log;

import android.util.Log;

public class Logger {

    private static LogListener listener;

    public static void print(String TAG, String tag) {
        if (listener != null) {
            listener.log(TAG, tag);
        }else {
            Log.i(TAG ,tag);
        }

    }

    public interface LogListener {
        void log(final String Tag, final String text);
    }


}
