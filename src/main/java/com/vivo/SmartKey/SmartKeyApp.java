/*
 * Static helpers that turn a saved SmartKey function number into something to launch, read and
 * write the primary switch and other per-user system settings, and decide how app icons and labels
 * appear. onCreate stores the application in a static context that many helpers read, so those
 * helpers must not run before the Application is created. The saved function number lives in the
 * preferences file through PreferenceHelper, while the primary switch and visit mode are per-user
 * system settings reached by reflection. getComponentForFunction maps a function to a
 * ComponentName by searching launcher activities, with a separate lookup for the double-app user.
 * Callers wrap the result with the intent builders here.
 */
package com.vivo.SmartKey;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.FtBuild;
import android.os.IBinder;
import android.os.IInterface;
import android.text.TextUtils;

import com.vivo.SmartKey.Utils.LogUtils;
import com.vivo.SmartKey.Utils.ReflectionUtils;
import com.vivo.content.IconRedrawManger;
import com.vivo.content.ImageUtil;
import com.vivo.content.VivoTheme;
import com.vivo.provider.VivoSettings;

import java.lang.reflect.Method;
import java.util.List;

public class SmartKeyApp extends Application {
    /**
     * Set only in onCreate. Helpers that call methods on it throw NullPointerException if they run
     * before then.
     */
    private static Context appContext = null;
    
    /**
     * Invokes the hidden Settings.System.getIntForUser by reflection, passing the current user id
     * from ReflectionUtils. When the setting is absent the result is the default 1, and
     * SmartKeyPreference treats 0 as switched off.
     */
    public static int getPrimarySwitch() {
        int result = ((Integer) ReflectionUtils.invokeStaticMethodForResult("android.provider.Settings$System",
                "getIntForUser", new Class<?>[] { ContentResolver.class, String.class,
                        int.class, int.class }, new Object[] {
                        appContext.getContentResolver(),
                        "smartkey_primary_switch", Integer.valueOf(1),
                        Integer.valueOf(ReflectionUtils.getCurrentUserId()) })).intValue();
        return result;
    }
    
    /**
     * Builds a launcher-style MAIN intent for an exact component. SINGLE_TOP and
     * RESET_TASK_IF_NEEDED bring the target's existing task forward rather than stacking a new
     * copy, and TASK_ON_HOME puts home behind it.
     */
    public static Intent createLauncherIntent(ComponentName cn) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
        intent.setComponent(cn);
        return intent;
    }
    
    /**
     * When isLocked is true, the intent uses the secure still-image camera action with
     * "wave_open_application" set to "0", and CLEAR_TASK empties any existing camera task.
     * Otherwise it names CameraActivity of com.android.camera directly, like a launcher tap. Both
     * forms carry "SlideToCamera" set to "wakeup".
     */
    public static Intent createCameraIntent(boolean isLocked) {
        Intent cameraIntent = new Intent();
        if (isLocked) {
            cameraIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                    | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK
                    | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
            String wakeupVal = "0";
            if (isLocked) {
                cameraIntent.setAction("android.media.action.VIVO_STILL_IMAGE_CAMERA_SECURE");
                wakeupVal = "0";
            } else {
                cameraIntent.setAction("android.media.action.VIVO_STILL_IMAGE_CAMERA");
                wakeupVal = "1";
            }
            cameraIntent.putExtra("wave_open_application", wakeupVal);
        } else {
            cameraIntent.setAction(Intent.ACTION_MAIN);
            cameraIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
            cameraIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            cameraIntent.setComponent(new ComponentName("com.android.camera", "com.android.camera.CameraActivity"));
        }
        cameraIntent.putExtra("SlideToCamera", "wakeup");
        return cameraIntent;
    }
    
    /**
     * Returns the icon that IconRedrawManger draws from the activity's loaded icon and package
     * name. A NameNotFoundException during the resource lookup is only logged and does not stop
     * the bitmap from being built.
     */
    public static Bitmap getIconRedrawBitmap(Context context, ResolveInfo info, PackageManager pm,
            Boolean isDoubleApp) {
        try {
            Resources res = pm.getResourcesForApplication(info.activityInfo.applicationInfo);
            int iconId = info.activityInfo.getIconResource();
            if (res != null) {
                VivoTheme.isSystemIcon(res, iconId);
            }
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.logError("SmartKey", "getRedrawIconBitmap: " + e);
        }
        return IconRedrawManger.getInstance(context).createIconBitmap(
                context, info.activityInfo.loadIcon(pm),
                info.activityInfo.packageName, null,
                isDoubleApp);
    }
    
    /**
     * Picks how to produce the bitmap. An icon the theme reports as a system icon is used as
     * loaded. Other icons go through ImageUtil's redraw, and double-app icons use the two-argument
     * redraw with true on ROM version 9.0 or later. If the resource lookup fails, isSystemIcon
     * stays false and the icon is redrawn.
     */
    public static Bitmap getRedrawIconBitmap(ResolveInfo info, PackageManager pm,
            Boolean isDoubleApp) {
        ImageUtil instance = ImageUtil.getInstance(appContext);
        boolean isSystemIcon = false;
        try {
            Resources res = pm.getResourcesForApplication(info.activityInfo.applicationInfo);
            int iconId = info.activityInfo.getIconResource();
            if (res != null) {
                isSystemIcon = VivoTheme.isSystemIcon(res, iconId);
            }
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.logError("SmartKey", "getRedrawIconBitmap: " + e);
        }
        Bitmap bitmap = null;
        if (isSystemIcon) {
            // Expects a system icon to load as a BitmapDrawable. Any other drawable type makes
            // this cast throw ClassCastException.
            BitmapDrawable drawable = (BitmapDrawable) info.loadIcon(pm);
            bitmap = drawable.getBitmap();
        } else if (isDoubleApp) {
            if (FtBuild.getRomVersion() >= 9.0f) {
                bitmap = instance.createRedrawIconBitmap(info.loadIcon(pm), true);
            } else {
                bitmap = instance.createRedrawIconBitmap(info.loadIcon(pm));
            }
        } else {
            bitmap = instance.createRedrawIconBitmap(info.loadIcon(pm));
        }
        return bitmap;
    }
    
    /**
     * Scans every launcher activity visible to this app and returns the class of the first one
     * whose package matches. If a package lists two launcher activities, only the first in query
     * order is returned. Null means the package has no launcher entry, and callers read that as
     * not installed.
     */
    public static String findMainActivityName(String packageName) {
        PackageManager packageManager = appContext.getPackageManager();
        if (packageManager == null) {
            return null;
        }
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> apps = packageManager.queryIntentActivities(intent, 0);
        String className = null;
        // Read once before the loop but used only for the special-cased package. The default
        // "unknown" matches neither name below, so it selects the voice-search class.
        String appName = PreferenceHelper.getString(appContext,
                "smartkey_start_application_name", "unknown");
        for (int i = 0; i < apps.size(); i++) {
            ResolveInfo app = apps.get(i);
            if (app.activityInfo == null) {
                continue;
            }
            String pkgName = app.activityInfo.packageName;
            if (pkgName != null && pkgName.equals(packageName)) {
                // The Google app opens plain search when that entry was chosen, voice search otherwise
                if ("com.google.android.googlequicksearchbox".equals(pkgName)) {
                    if ("Google".equals(appName) || "\u06af\u0648\u06af\u0644".equals(appName)) {
                        className = "com.google.android.googlequicksearchbox.SearchActivity";
                    } else {
                        className = "com.google.android.googlequicksearchbox.VoiceSearchActivity";
                    }
                } else {
                    className = app.activityInfo.name;
                }
                break;
            }
        }
        return className;
    }
    
    /**
     * Writes the setting read by getPrimarySwitch through the hidden putIntForUser for the current
     * user. Nothing is returned, so callers cannot tell whether the write took effect.
     */
    public static void setPrimarySwitch(int value) {
        ReflectionUtils.invokeStaticMethod("android.provider.Settings$System",
                "putIntForUser",
                new Class<?>[] { ContentResolver.class, String.class,
                        int.class, int.class },
                new Object[] {
                        appContext.getContentResolver(),
                        "smartkey_primary_switch", Integer.valueOf(value),
                        Integer.valueOf(ReflectionUtils.getCurrentUserId()) });
    }
    
    /**
     * Widens each int of an integer-array resource to long, keeping order. For example, {100, 200}
     * becomes {100L, 200L}.
     */
    public static long[] getLongArrayResource(Resources resources, int resId) {
        int[] ar = resources.getIntArray(resId);
        if (ar == null) {
            return null;
        }
        long[] out = new long[ar.length];
        for (int i = 0; i < ar.length; ++i) {
            out[i] = ar[i];
        }
        return out;
    }
    
    /**
     * Unlike getIconRedrawBitmap, this loads the application's icon rather than the activity's
     * before handing it to IconRedrawManger's double-app drawing.
     */
    public static Bitmap getDoubleAppBitmap(Context context, ResolveInfo info, PackageManager pm,
            Boolean isDoubleApp) {
        return IconRedrawManger.getInstance(context).createDoubleAppBitmap(context,
                info.activityInfo.applicationInfo.loadIcon(pm),
                info.activityInfo.packageName, null, isDoubleApp);
    }
    
    /**
     * Saves the chosen function number synchronously. SplashActivity and each preference row read
     * it back through getLastSavedFunction.
     */
    public static void setLastSavedFunction(int value) {
        PreferenceHelper.putInt(appContext, "smartkey_last_saved_function", value);
    }
    
    // Calls the hidden setLockScreenShown through reflection; its signature depends on the API level
    public static void setLockScreenShown(boolean shown) {
        try {
            LogUtils.logInfo("SmartKey", "set lss val " + shown);
            Class<?> cls = Class.forName("android.app.ActivityManagerNative");
            LogUtils.logVerbose("SmartKey", cls.toString());
            Method getDefault = cls.getMethod("getDefault");
            // getDefault is static, so the receiver passed to invoke is ignored.
            Object obj = getDefault.invoke(cls);
            LogUtils.logError("SmartKey", obj.getClass().toString());
            Method method = null;
            int currentapiVersion = Build.VERSION.SDK_INT;
            LogUtils.logInfo("SmartKey", "currentapiVersion is " + currentapiVersion);
            // O_MR1 and later take two extra arguments, passed as true and 1. N up to O takes one
            // extra boolean. Older releases take only the flag.
            if (currentapiVersion >= Build.VERSION_CODES.O_MR1) {
                method = obj.getClass().getMethod("setLockScreenShown", boolean.class, boolean.class, int.class);
                method.invoke(obj, shown, true, 1);
            } else if (currentapiVersion >= Build.VERSION_CODES.N) {
                method = obj.getClass().getMethod("setLockScreenShown", boolean.class, boolean.class);
                method.invoke(obj, shown, true);
            } else {
                method = obj.getClass().getMethod("setLockScreenShown", boolean.class);
                method.invoke(obj, shown);
            }
        } catch (Exception e) {
            LogUtils.logError("SmartKey", LogUtils.getStackTraceString(e));
        }
    }
    
    /**
     * Reads the system property "ro.vivo.product.overseas" with default "no". Any value other than
     * exactly "no" counts as overseas.
     */
    public static boolean isOverseas() {
        String value = String.valueOf(ReflectionUtils.invokeStaticMethodForResult("android.os.SystemProperties",
                "get", new Class[] { String.class, String.class }, new Object[] {
                        "ro.vivo.product.overseas", "no" }));
        return !value.equals("no");
    }
    
    /**
     * Queries the settings hide-app provider for rows with hided=1 and returns true as soon as one
     * row's pkgname equals pkgName. A null cursor or any exception during the query leaves the
     * result false, and finally closes the cursor on every path.
     */
    public static boolean hasHideApp(String pkgName) {
        boolean result = false;
        Uri uri = Uri.parse("content://" + "com.android.settings.applications.hideappprovider" + "/hideapps_list");
        String selection = "hided=1 ";

        String[] projection = new String[] { "pkgname" };
        Cursor cursor = null;
        try {
            cursor = appContext.getContentResolver().query(uri, projection, selection, null, null);
            if (null != cursor) {
                while (cursor.moveToNext()) {
                    String name = cursor.getString(0);
                    if (pkgName.equals(name)) {
                        result = true;
                        break;
                    } else {
                        LogUtils.logDebug("SmartKeySettingPreference", "++++++++ pkgName is : " + name);
                    }
                }
            } else {
                LogUtils.logDebug("SmartKeySettingPreference",
                        "++++++++ data item is not exist !!!! ");
            }
        } catch (Exception e) {
            LogUtils.logError("SmartKey", "hasHideApp: " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }
    
    /**
     * Returns 1 when nothing has been saved. SmartKeyPreference subtracts 1 from this to get its
     * row index.
     */
    public static int getLastSavedFunction() {
        return PreferenceHelper.getInt(appContext, "smartkey_last_saved_function", 1);
    }
    
    /**
     * Maps a function number to a launchable component. 4 is the fixed camera activity, and 5, 6
     * and 8 resolve the main activity of a fixed package. 7 uses the saved start-application
     * package, looked up under the double-app user when its saved user id matches. Any other
     * number gives null, and SplashActivity then goes home.
     */
    public static ComponentName getComponentForFunction(int function) {
        int doubleAppUserId = ReflectionUtils.getDoubleAppUserId(appContext);
        String pkgName = null;
        String clsName = null;
        switch (function) {
        case 4:
            pkgName = "com.android.camera";
            clsName = "com.android.camera.CameraActivity";
            break;
        case 5:
            pkgName = "com.tencent.mobileqq";
            clsName = findMainActivityName("com.tencent.mobileqq");
            break;
        case 6:
            pkgName = "com.tencent.mm";
            clsName = findMainActivityName("com.tencent.mm");
            break;
        case 7:
            pkgName = PreferenceHelper.getString(appContext,
                    "smartkey_start_application_package", "unknown");
            int appUserId = PreferenceHelper.getInt(appContext, "smartkey_start_application_id", 0);
            // A missing saved id reads 0, so without a saved id the double-app lookup is taken
            // only if ReflectionUtils reports 0 as the double-app user id.
            if (appUserId == doubleAppUserId) {
                clsName = getDoubleMainActivityClass(pkgName);
            } else {
                clsName = findMainActivityName(pkgName);
            }
            break;
        case 8:
            pkgName = "com.facebook.katana";
            clsName = findMainActivityName("com.facebook.katana");
            break;
        default:
            break;
        }
        LogUtils.logVerbose("SmartKey", "pc:" + pkgName + "," + clsName);
        ComponentName cn = null;
        // Both parts must be non-empty. With function 7 and nothing saved, the package reads
        // "unknown", findMainActivityName normally finds no match and returns null, so no
        // component is built.
        if (!TextUtils.isEmpty(pkgName) && !TextUtils.isEmpty(clsName)) {
            cn = new ComponentName(pkgName, clsName);
        }
        return cn;
    }
    
    /**
     * Returns the label of the launcher activity whose package equals packageName and whose class
     * equals the saved "smartkey_start_class_name". If no activity matches both, or its label is
     * null, the result is null. packageName must be non-null because equals is called on it.
     */
    public static String getAppLabel(String packageName) {
        String label = null;
        PackageManager pm = appContext.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> apps = pm.queryIntentActivities(intent, 0);
        String className = PreferenceHelper.getString(appContext,
                "smartkey_start_class_name", "unknown");
        for (ResolveInfo resolveInfo : apps) {
            String pn = resolveInfo.activityInfo.packageName;
            if (packageName.equals(pn)
                    && className.equals(resolveInfo.activityInfo.name)) {
                CharSequence charSequence = resolveInfo.loadLabel(pm);
                if (null != charSequence) {
                    label = charSequence.toString();
                }
                break;
            }
        }
        return label;
    }
    
    /**
     * Plain home-screen intent. SplashActivity falls back to it when no component resolves.
     */
    public static Intent createHomeIntent() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        return intent;
    }
    
    /**
     * Fetches the package manager binder through hidden ServiceManager and IPackageManager calls,
     * then asks whether pkgName is available for the double-app user. Any exception, including
     * unboxing a null result, is caught and gives false.
     */
    public static boolean hasDoubleApp(String pkgName) {
        boolean result = false;
        try {
            IBinder pmService = (IBinder) ReflectionUtils.invokeStaticMethodForResult(
                    "android.os.ServiceManager", "getService", new Class<?>[] { String.class }, new Object[] { "package" });
            IInterface pm = (IInterface) ReflectionUtils.invokeStaticMethodForResult(
                    "android.content.pm.IPackageManager$Stub", "asInterface", new Class<?>[] { IBinder.class }, new Object[] { pmService });
            if (pm != null) {
                int userId = ReflectionUtils.getDoubleAppUserId(appContext);
                result = ((Boolean) ReflectionUtils.invokeMethodForResult(pm, "isPackageAvailable", new Class<?>[] { String.class, int.class }, new Object[] {
                        pkgName, Integer.valueOf(userId) }));
            }
        } catch (Exception e) {
            LogUtils.logError("SmartKey", "hasDoubleApp: " + e);
        }
        return result;
    }
    
    /**
     * Queries launcher activities for the double-app user through the hidden
     * queryIntentActivitiesAsUser. The loop never breaks, so when a package has several launcher
     * activities the last match wins, unlike findMainActivityName. Returns null for a null or
     * empty list or no match.
     */
    private static String getDoubleMainActivityClass(String pkgName) {
        int doubleAppUserId = ReflectionUtils.getDoubleAppUserId(appContext);
        PackageManager pm = appContext.getPackageManager();
        Intent mainIntent = new Intent(Intent.ACTION_MAIN);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> list = (List<ResolveInfo>) ReflectionUtils.invokeMethodForResult(pm,
                "queryIntentActivitiesAsUser", new Class<?>[] { Intent.class, int.class, int.class }, new Object[] { mainIntent, 0,
                        Integer.valueOf(doubleAppUserId) });
        String clsName = null;
        if (list != null && list.size() > 0) {
            for (ResolveInfo dinfo : list) {
                if (dinfo.activityInfo != null) {
                    if ((dinfo.activityInfo.packageName != null)
                            && (dinfo.activityInfo.packageName.equals(pkgName))) {
                        clsName = dinfo.activityInfo.name;
                    }
                }
            }
        }
        LogUtils.logVerbose("SmartKey", "getDoubleMainActivityClass : pkgName=" + pkgName
                + ";clsName=" + clsName);
        return clsName;
    }
    
    /**
     * True only when the per-user visit-mode setting equals 1. An absent setting reads the default
     * 0.
     */
    public static boolean isVisitMode() {
        int currentUserId = ReflectionUtils.getCurrentUserId();
        int visitValue = 0;
        visitValue = (Integer) ReflectionUtils.invokeStaticMethodForResult(
                "android.provider.Settings$System", "getIntForUser",
                new Class<?>[] { ContentResolver.class, String.class, int.class, int.class }, new Object[] { appContext.getContentResolver(),
                        VivoSettings.System.VISIT_MODE, Integer.valueOf(0), Integer.valueOf(currentUserId) });
        return (visitValue == 1);
    }
    
    /**
     * Looks up the first style id by reflection and falls back to the second. A result of 0 or
     * less counts as missing, and if both are missing the value 1 is returned.
     */
    public static int getDialogTheme() {
        int theme = ReflectionUtils.getStaticIntField("com.vivo.internal.R$style", "Theme_Minelin_Light_Dialog_Alert");
        if (theme <= 0) {
            theme = ReflectionUtils.getStaticIntField("com.vivo.internal.R$style", "Theme_bbk_AlertDialog");
            if (theme <= 0) {
                theme = 1;
            }
        }
        LogUtils.logDebug("SmartKey", "dialog theme: " + theme);
        return theme;
    }
    
    @Override public void onCreate() {
        super.onCreate();
        LogUtils.logDebug("SmartKey", "---onCreate");
        // The application context lives for the whole process, so static helpers can keep it
        // without holding on to an activity.
        appContext = this;
    }
}
