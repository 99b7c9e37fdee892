/*
 * Thin logging layer over VLog that adds a "VivoSmartKey/" prefix to the tag and replaces a null
 * message with "---null---". Verbose output appears only on an "eng" build or when the
 * persist.sys.log.ctrl property is "yes". Debug output appears when VLog reports the tag loggable
 * at INFO, or when that property is set. Info, warn and error are always emitted. The gating flags
 * are computed once at class load.
 */
package com.vivo.SmartKey.Utils;

import android.os.Build;
import android.util.Log;

import vivo.util.VLog;

public class LogUtils {
    public static final Boolean isEngBuild = Build.TYPE.equals("eng");
    public static final Boolean isLoggable = VLog.isLoggable("VivoSmartKey",  Log.INFO);
    /**
     * Read through reflection from SystemProperties.get with default "no". If reflection fails and
     * returns null, String.valueOf yields "null", so the flag below stays false.
     */
    private static String logCtrlValue = String.valueOf(ReflectionUtils.invokeStaticMethodForResult(
            "android.os.SystemProperties", "get",
            new Class[]{String.class, String.class},
            new Object[]{"persist.sys.log.ctrl", "no"}));
    public static final boolean logCtrlEnabled = logCtrlValue.equals("yes");
    private static long lastTimestamp = 0;

    public static int logAppException(String tag, String msg, Throwable tr) {
        // Unlike the other methods, this does not prefix the tag; it puts the marker in the
        // message instead and returns VLog's result.
        return VLog.e(tag, "VivoSmartKeyAppException- " + msg, tr);
    }

    public static String getStackTraceString(Throwable tr) {
        return VLog.getStackTraceString(tr);
    }

    public static void logVerbose(String tag, String msg){
        // Both flags are fixed at class load, so changing the property has no effect until the
        // process restarts.
        if (isEngBuild || logCtrlEnabled) {
            if (msg == null) {
                msg = "---null---";
            }
            VLog.v("VivoSmartKey/" + tag, msg);
        }
    }

    public static void logDebug(String tag, String msg){
        if (isLoggable || logCtrlEnabled) {
            if (msg == null) {
                msg = "---null---";
            }
            VLog.d("VivoSmartKey/" + tag, msg);
        }
    }

    public static void logInfo(String tag, String msg){
            if (msg == null) {
                msg = "---null---";
            }
            VLog.i("VivoSmartKey/" + tag, msg);
    }

    public static void logWarn(String tag, String msg) {
        if (msg == null) {
            msg = "---null---";
        }
        VLog.w("VivoSmartKey/" + tag, msg);
    }

    public static void logError(String tag, String msg){
        if (msg == null) {
            msg = "---null---";
        }
        VLog.e("VivoSmartKey/" + tag, msg);
    }
}
