/*
 * Reads a string system property through the platform's SystemProperties, returning the caller's
 * default when the key is not set.
 */
package com.vivo.springkit.utils;

import android.os.SystemProperties;

/**
 * Reads tuning values from system properties.
 */
public class SpringProperties {
    /** The system property, or def where it is not set. */
    public static String get(String key, String def) {
        return SystemProperties.get(key, def);
    }
}
