/*
 * Sends a spring-class message to the platform log at debug level, under the caller's tag.
 */
package com.vivo.springkit.utils;

import android.util.Log;

/**
 * Debug log of the spring classes.
 */
public class SpringLog {
    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }
}
