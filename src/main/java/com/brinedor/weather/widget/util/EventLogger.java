/*
 * Writes widget events to logcat at info level under one fixed tag.
 */
package com.brinedor.weather.widget.util;

import android.util.Log;

public class EventLogger {
    private static final String TAG = "WeatherWidget";

    public static void logEvent(String event) {
        Log.i(TAG, event);
    }
}
