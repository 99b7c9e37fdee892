/*
 * Static helpers over one private preferences file named "smartkey", opened on first use and
 * cached for the process, plus an enabled flag that lives only in memory.
 */
package com.vivo.SmartKey;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceHelper {
    private static SharedPreferences mPreferences;
    /**
     * Held only in this static field and never written to the file, so it starts as true in each
     * new process.
     */
    private static boolean mEnabled = true;
    
    /**
     * Synchronized so that concurrent first calls open the file only once. Later calls ignore
     * their context and return the cached instance.
     */
    public static synchronized SharedPreferences getPreferences(Context context) {
        if (mPreferences == null) {
            mPreferences = context.getSharedPreferences("smartkey", Context.MODE_PRIVATE);
        }
        return mPreferences;
    }
    
    public static void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }
    
    public static boolean isEnabled() {
        return mEnabled;
    }
    
    /**
     * commit writes synchronously and returns whether the write succeeded.
     */
    public static boolean putInt(Context context, String key, int value) {
        return getPreferences(context).edit().putInt(key, value).commit();
    }
    
    public static boolean putString(Context context, String key, String value) {
        return getPreferences(context).edit().putString(key, value).commit();
    }
    
    public static int getInt(Context context, String key, int def) {
        return getPreferences(context).getInt(key, def);
    }
    
    public static String getString(Context context, String key, String def) {
        return getPreferences(context).getString(key, def);
    }
}
