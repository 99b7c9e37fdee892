/*
 * Reflection helpers for platform and vendor APIs called by name: they load classes and look up
 * methods, fields and constructors, then invoke them. Most helpers catch failures, log them and
 * return null, 0 or false instead of throwing. invokeStaticMethodByArgs is the exception and
 * passes its checked exceptions to the caller. On top of these sit lookups for the current user
 * id, clone-app icons and labels, and the double-app user's existence and id. Those lookups find
 * vendor methods by name alone.
 */
package com.vivo.SmartKey.Utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.FtBuild;
import android.os.UserHandle;
import android.os.UserManager;

import com.vivo.content.ImageUtil;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ReflectionUtils {
    /**
     * Calls ActivityManager.getCurrentUser with no arguments. Any failure, including a null result
     * failing to unbox, leaves the result at 0.
     */
    public static int getCurrentUserId() {
        int userId = 0;
        try {
            userId = (Integer) ReflectionUtils.invokeStaticMethodByArgs(
                    "android.app.ActivityManager", "getCurrentUser");
        } catch (Exception e) {
            LogUtils.logError("SmartKeyUtils", "getCurrentUser: "+e);
        }
        return userId;
    }
    /**
     * Returns null when context or resolveInfo is null. It tries the clone bitmap first and falls
     * back to a redrawn main icon. On ROM version 9.0 or later, the two-argument overload is used
     * with true.
     */
    public static Bitmap getCloneAppIcon(ResolveInfo resolveInfo, Context context) {
        if (context == null) {
            LogUtils.logError("SmartKeyUtils", "SmartKeyExceptionmContext is null.");
            return null;
        }
        PackageManager pm = context.getPackageManager();
        if (resolveInfo != null) {
            Drawable icon = resolveInfo.loadIcon(pm);
            Bitmap bmp = null;
            bmp = getCloneBitmap(ImageUtil.getInstance(context), icon, context);
            if (bmp == null) {
                LogUtils.logError("SmartKeyUtils", "getCloneAppIcon-mIcon is NULL , return the icon of main instance.");
                if (FtBuild.getRomVersion() >= 9.0f) {
                    bmp = ImageUtil.getInstance(context).createRedrawIconBitmap(resolveInfo.loadIcon(pm), true);
                } else {
                    bmp = ImageUtil.getInstance(context).createRedrawIconBitmap(resolveInfo.loadIcon(pm));
                }
            }
            return bmp;
        } else {
            LogUtils.logError("SmartKeyUtils", "SmartKeyExceptionresolveInfo is null , return.");
            return null;
        }
    }

    public static Bitmap getCloneBitmap(ImageUtil imageUtil, Drawable icon, Context context) {
        Bitmap bmp = null;
        try {
            Class<?> clazz = null;
            String className = "com.vivo.content.ImageUtil";
            clazz = Class.forName(className);

            Method task = null;
            String taskName = "getCloneBitmap";
            if (clazz != null) {
                // The first declared method with this name is taken, whatever its parameter list.
                // The invoke below passes (icon, context) with imageUtil as the receiver.
                for (Method method : clazz.getDeclaredMethods()) {
                    if (taskName.equals(method.getName())) {
                        task = method;
                        break;
                    }
                }
            }

            if (task != null) {
                bmp = (Bitmap) task.invoke(imageUtil, icon, context);
            }
        } catch (Exception e) {
            LogUtils.logError("SmartKeyUtils", "getCloneBitmapRef-e = " + e);
        }
        return bmp;
    }

    public static Class<?> loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            LogUtils.logError("SmartKeyUtils", "getClass() error" + e);
            return null;
        }
    }

    /**
     * ref must be non-null, since getClass runs outside the try blocks. getMethod finds public
     * methods only, inherited ones included. A lookup or invoke failure returns null, which looks
     * the same as a method that returned null.
     */
    public static Object invokeMethodForResult(Object ref, String methodName, Class<?>[] types,
                                                       Object[] args) {
        Class<?> clazz = ref.getClass();
        Method m = null;
        try {
            m = clazz.getMethod(methodName, types);
        } catch (NoSuchMethodException e) {
            LogUtils.logError("SmartKeyUtils", "invokeMethodForResult() error");
            return null;
        }
        Object ret = null;
        try {
            ret = m.invoke(ref, args);
        } catch (Exception e) {
            LogUtils.logError("SmartKeyUtils", "invokeMethodForResult() error" + e);
            return null;
        }
        LogUtils.logDebug("SmartKeyUtils", "result=" + ret);
        return ret;
    }

    public static Object getStaticFieldValue(String className, String fieldName) {
        Object value = null;
        try {
            Class<?> clazz = Class.forName(className);
            Field f = clazz.getField(fieldName);
            // The argument to get is ignored for a static field. getField only sees public fields.
            value = f.get(clazz);
        } catch (Exception e) {
            LogUtils.logError("SmartKeyUtils", "getStaticFieldValue() error" + e);
            value = null;
        }
        return value;
    }

    /**
     * Same pattern as invokeMethodForResult, but for static methods; the receiver passed to invoke
     * is ignored. LogUtils uses this to read a system property at class load.
     */
    public static Object invokeStaticMethodForResult(String className, String methodName,
                                                             Class<?>[] types, Object[] args) {
        Class<?> clazz = loadClass(className);
        if (clazz == null) {
            return null;
        }
        Method m = null;
        try {
            m = clazz.getMethod(methodName, types);
        } catch (NoSuchMethodException e) {
            LogUtils.logError("SmartKeyUtils", "invokeStaticMethodForResult() error");
            return null;
        }
        Object result = null;
        try {
            result = m.invoke(clazz, args);
        } catch (Exception e) {
            LogUtils.logError("SmartKeyUtils", "invokeStaticMethodForResult() error" + e);
            return null;
        }
        return result;
    }

    /**
     * Parameter types come from each argument's runtime class. A method taking a primitive, such
     * as int, is therefore not matched by an Integer argument, and getMethod throws. Every
     * argument must be non-null.
     */
    public static Object invokeStaticMethodByArgs(String className,
                                                 String methodName, Object... args)
            throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException,
            InvocationTargetException {
        Class<?> clazz = Class.forName(className);
        Class<?>[] types = new Class<?>[args.length];
        int i = 0;
        for (Object arg : args) {
            types[i++] = arg.getClass();
        }
        Method m = clazz.getMethod(methodName, types);
        m.setAccessible(true);

        return m.invoke(null, args);
    }

    public static Object createObject(String className, Class<?>[] types,
                                              Object[] args) {
        // Returns null if the class is missing, no public constructor matches types, or
        // construction throws. For UserHandle(int), an Integer argument is unboxed by newInstance.
        Class<?> clazz = loadClass(className);
        if (clazz == null) {
            return null;
        }
        Object result = null;
        try {
            Constructor<?> c = clazz.getConstructor(types);
            result = c.newInstance(args);
        } catch (Exception e) {
            LogUtils.logError("SmartKeyUtils", "createObject() error" + e);
        }
        return result;
    }

    /**
     * Returns null when the package is not installed. Otherwise it builds a UserHandle for the
     * double-app user id and asks the package manager for the label badged for that user.
     */
    public static String getCloneAppTitle(Context context, String packageName) {
        ApplicationInfo applicationInfo = null;
        try {
            applicationInfo = context.getPackageManager().getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.logError("SmartKeyUtils", "pkg: " + packageName + " not found");
        }
        if (applicationInfo == null) {
            return null;
        }
        String originalAppTitle = context.getPackageManager().
                getApplicationLabel(applicationInfo).toString();
        UserHandle userHandle = (UserHandle) ReflectionUtils.createObject(
                "android.os.UserHandle", new Class[]{int.class},
                new Object[]{ReflectionUtils.getDoubleAppUserId(context)});
        LogUtils.logDebug("SmartKeyUtils", "getDoubleAppUserIdRef(context)="
                + ReflectionUtils.getDoubleAppUserId(context) + "  userHandle=" + userHandle);
        String cloneAppTitle = context.getPackageManager().
                getUserBadgedLabel(originalAppTitle,userHandle).toString();
        LogUtils.logDebug("SmartKeyUtils", "cloneTitle=" + cloneAppTitle);
        return cloneAppTitle;
    }

        public static boolean isDoubleAppUserExist(Context context) {
        boolean isDoubleAppUserExist = false;
        try {
            Class<?> clazz = null;
            String className = "android.os.UserManager";
            clazz = Class.forName(className);

            Method task = null;
            String taskName = "isDoubleAppUserExist";
            if (clazz != null) {
                for (Method method : clazz.getDeclaredMethods()) {
                    if (taskName.equals(method.getName())) {
                        task = method;
                        break;
                    }
                }
            }

            if (task != null) {
                UserManager um = (UserManager) (context.getSystemService(Context.USER_SERVICE));
                if (um == null) {
                    LogUtils.logDebug("SmartKeyUtils", "SmartKeyExceptioncan't get UserManager instance , return FALSE.");
                }
                // The result goes through String.valueOf and then Boolean.valueOf, so only a value
                // printing as "true" in any case gives true; a null result becomes "null" and
                // gives false. Any thrown exception also leaves false.
                isDoubleAppUserExist =
                        Boolean.valueOf(String.valueOf(task.invoke(um)));
            }
        } catch (Exception e) {
            LogUtils.logDebug("SmartKeyUtils", "SmartKeyException-isDoubleAppUserExistRef-e = " + e);
        }
        LogUtils.logDebug("SmartKeyUtils", "isDoubleAppUserExistRef-isDoubleAppUserExist = " + isDoubleAppUserExist);
        return isDoubleAppUserExist;
    }

    public static int getSdkVersion(){
        int sdk;
        try {
            // Reads the platform SDK level directly from Build.VERSION.
            sdk = Build.VERSION.SDK_INT;
        } catch (NumberFormatException e) {
            LogUtils.logError("SmartKeyUtils", "getAndroidSDKVersion() error" + e);
            sdk = 0;
        }
        return sdk;
    }

    public static int getDoubleAppUserId(Context context) {
        // UserHandle.USER_NULL is the value returned when the vendor method is absent or fails.
        int doubleAppUserId = (Integer) ReflectionUtils.getStaticFieldValue(
                "android.os.UserHandle", "USER_NULL");
        try {
            Class<?> clazz = null;
            String className = "android.os.UserManager";
            clazz = Class.forName(className);
            Method task = null;
            String taskName = "getDoubleAppUserId";
            // The last matching declared method wins.
            if (clazz != null) {
                for (Method method : clazz.getDeclaredMethods()) {
                    if (taskName.equals(method.getName())) {
                        task = method;
                    }
                }
            }
            if (task != null) {
                UserManager um = (UserManager) (context.getSystemService(Context.USER_SERVICE));
                if (um == null) {
                    LogUtils.logDebug("SmartKeyUtils", "SmartKeyExceptioncan't get UserManager instance , return FALSE.");
                }
                // The result is converted through its string form, so a non-numeric value throws
                // NumberFormatException. That exception is caught below and the USER_NULL default
                // is kept.
                doubleAppUserId = Integer.valueOf(String.valueOf(task.invoke(um)));
            }
        } catch (Exception e) {
            LogUtils.logDebug("SmartKeyUtils", "SmartKeyException-getDoubleAppUserIdRef-e = " + e);
        }
        LogUtils.logDebug("SmartKeyUtils", "getDoubleAppUserIdRef-doubleAppUserId = " + doubleAppUserId);
        return doubleAppUserId;
    }

    /**
     * Creates an instance through the public no-arg constructor before reading the public int
     * field from it. Any failure, including a missing constructor, returns 0.
     */
    public static int getStaticIntField(String className, String fieldName) {
        int flags = 0;
        try {
            Class<?> clientClass = Class.forName(className);
            Object clientInst = clientClass.newInstance();
            Field fs = clientClass.getField(fieldName);
            flags = fs.getInt(clientInst);
        } catch (Exception e) {
            LogUtils.logError("SmartKeyUtils", "getField Error : className = " + className + "; resName = " + fieldName);
        }
        return flags;
    }

    /**
     * Same lookup as invokeMethodForResult, but the result is discarded and failures are only
     * logged.
     */
    public static void invokeMethod(Object ref, String methodName, Class<?>[] types, Object[] args) {
        Class<?> clazz = ref.getClass();
        Method m = null;
        try {
            m = clazz.getMethod(methodName, types);
        } catch (NoSuchMethodException e) {
            LogUtils.logError("SmartKeyUtils", "invokeMethod() error");
            return;
        }
        try {
            m.invoke(ref, args);
        } catch (Exception e) {
            LogUtils.logError("SmartKeyUtils", "invokeMethod() error" + e);
        }
    }

    /**
     * Static counterpart of invokeMethod. It does nothing when the class cannot be loaded, and it
     * logs a lookup or invocation failure instead of throwing.
     */
    public static void invokeStaticMethod(String className, String methodName, Class<?>[] types, Object[] args) {
        Class<?> clazz = loadClass(className);
        if (clazz == null) {
            return;
        }
        Method m = null;
        try {
            m = clazz.getMethod(methodName, types);
        } catch (NoSuchMethodException e) {
            LogUtils.logError("SmartKeyUtils", "invokeStaticMethod() error");
            return;
        }
        try {
            m.invoke(clazz, args);
        } catch (Exception e) {
            LogUtils.logError("SmartKeyUtils", "invokeStaticMethod() error" + e);
        }
    }

}
