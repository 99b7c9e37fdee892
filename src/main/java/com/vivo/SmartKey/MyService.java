/*
 * Handles one smart-key press per start command: a partial wake lock is held while message 0 reads
 * the saved function and toggles the flashlight, opens the recorder, speaks the time, or launches
 * the camera, scanner or an app. Launches lay a black full-screen overlay with the target's icon
 * over the lock screen and dismiss a non-secure keyguard through the window manager by reflection.
 * Message 3 then launches and schedules message 2, which fades the overlay. With a secure keyguard
 * the service waits as FROM_UNLOCK until an unlock broadcast posts message 4. A screen receiver
 * and the main-thread handler share launchState and the flags.
 */
package com.vivo.SmartKey;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.UserHandle;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.vivo.SmartKey.Utils.FlashlightController;
import com.vivo.SmartKey.Utils.LogUtils;
import com.vivo.SmartKey.Utils.ReflectionUtils;
import com.vivo.SmartKey.speech.Speaker;
import com.vivo.SmartKey.speech.SpeakerCallback;
import com.vivo.SmartKey.speech.TTSController;
import com.vivo.provider.VivoSettings;

import java.io.File;
import java.util.Date;

/**
 * Started service with no binding; stopSelf is reached from the command path, the end of the
 * overlay fade, the post-unlock launch in message 4 and a screen-off that finds no pending press.
 */
public class MyService extends Service {
    /**
     * Fallback used by getAppStatusMessage when no package or app name was saved for the
     * custom-app function, id 7.
     */
    private static final String APP_NAME = "unknown";
    /**
     * Used only as the overlay's x and y offsets, which together with TOP|LEFT gravity pin the
     * window to the top-left corner.
     */
    private static final int DEFAULT_DISPLAY = 0;
    /**
     * Milliseconds before the fade, message 2, when message 5 shows the splash from the
     * launch-guide state.
     */
    private static final int DELAY_LAUNCH_CAMERA_BY_GUIDE = 400;
    /**
     * Milliseconds before the fade after message 3 launches the camera while a secure keyguard is
     * locked, before the running-app adjustment.
     */
    private static final int DELAY_LAUNCH_CAMERA_WITH_LOCK = 900;
    /**
     * Used both as the wait before message 3 after every command and as the fade delay when the
     * app is not reported running.
     */
    private static final int DELAY_LAUNCH_GUIDE = 1200;
    // launch states kept in launchState; -1 means nothing pending
    private static final int FROM_LAUNCH_GUIDE = 0;
    /**
     * Set while waiting for the user to unlock a secure keyguard; the keyguard-change or
     * user-present broadcast consumes it and posts message 4.
     */
    private static final int FROM_UNLOCK = 1;
    /**
     * Set by the camera function; message 3 launches the camera and clears it only after it has
     * chosen the fade delay.
     */
    private static final int FROM_CAMERA = 2;
    /**
     * Target of the fallback in launchScanner when neither the scanner package nor either scanner
     * APK file is present.
     */
    private static final String GLOBALSEARCH_PACKAGE = "com.vivo.globalsearch";
    private static final String GLOBAL_SEARCH_SCAN_INTENT = "com.vivo.globalsearch.ACTION_SHOW_SCAN";
    /**
     * Written to the lock-screen sounds setting before each keyguard dismiss; the receiver writes
     * 1 back later only if 1 was saved.
     */
    private static final int LOCKSCREEN_SOUNDS_DISABLED = 0;
    /**
     * Handler ids for the spoken-time flow: MSG_SPEECH_READY comes from the speech callback and
     * requests focus, MSG_SPEAK_TIME does the speaking.
     */
    private static final int MSG_SPEAK_TIME = 21;
    private static final int MSG_SPEECH_READY = 20;
    private static final String PREFIX = "";
    /**
     * Lowest version code of the preferred speech package that initTTSController accepts; an older
     * or missing one falls back to the second package.
     */
    private static final int MIN_AISERVICE_VERSION = 2010;
    /**
     * APK files offered for installation when the scanner package is not installed; the custom
     * path is tried before the system path.
     */
    private static final String SCANNER_APK_PATH = "/system/custom/app/vivoScan/vivoScan.apk";
    private static final String SCANNER_SYSTEM_APK_PATH = "/system/app/vivoScan/vivoScan.apk";
    /**
     * Zero delay: the message runs on the next handler turn rather than inside the current one.
     */
    private static final int SHOW_ANIMATION_DELAY = 0;
    /**
     * Starting fade delay in messages 3 and 5, replaced by most branches that follow.
     */
    private static final int SHOW_ANIMATION_DELAY_FOR_MUSIC = 600;
    /**
     * Fade delay after a launch from the guide state, before the running-app adjustment in message
     * 3.
     */
    private static final int SHOW_ANIMATION_DELAY_WITH_ACTIVITY = 300;
    /**
     * Broadcast sent to SMART_KEY_WINDOW_TARGET_APP when the overlay appears or goes, carrying the
     * token binder and a visible flag under these keys.
     */
    private static final String SMART_KEY_WINDOW_ACTION = "vivo.intent.action.SMARTKEY_WINDOW";
    private static final String SMART_KEY_WINDOW_BUNDLE_BINDER = "token";
    private static final String SMART_KEY_WINDOW_BUNDLE_VISIBLE = "visible";
    private static final String SMART_KEY_WINDOW_TARGET_APP = "com.vivo.fingerprintui";
    private static final String SYSTEM_SCANNER_PACKAGE = "com.vivo.scanner";
    private static final String TAG = "MyService";
    /**
     * Value of the incoming-call voice-control setting that makes startSpeak wait 2000 ms before
     * speaking.
     */
    private static final int VCALL_ANSWER = 1;
    ActivityManager activityManager;
    private Context context;
    /**
     * Built while the service is created on the main thread, so every message, and with it all
     * launch logic, runs serially on that thread.
     */
    private MessageHandler handler = new MessageHandler();
    /**
     * True when the keyguard was not secure and this service dismissed it; screen-on repeats the
     * dismiss once if the keyguard is still locked, then clears it.
     */
    private boolean needsKeyguardDismiss = false;
    private Notification notification;
    private KeyguardManager keyguardManager;
    private Object lockObject = null;
    /**
     * Lock-screen sounds value saved just before a dismiss; only a saved 1 is written back, after
     * which this is reset to 0.
     */
    private int savedLockscreenSounds = 0;
    private int launchState = -1;
    private boolean pendingFlag = false;
    /**
     * True from onStartCommand until the next screen on or off, so the first screen-off after a
     * press does not stop the service.
     */
    private boolean started = false;
    /**
     * On permanent focus loss the focus is handed back at once; transient losses are left alone.
     */
    private AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                LogUtils.logDebug(TAG, "AUDIOFOCUS_LOSS");
                if (audioManager != null) {
                    audioManager.abandonAudioFocus(audioFocusListener);
                }
            }
        }
    };

    /**
     * Static, so the scanner install prompt is shared across service instances and checked before
     * a new one is shown.
     */
    private static Dialog dialog;

    /**
     * Message ids: 0 runs the command, 1 drops pending 1s, 2 fades the overlay, 3 launches after
     * the guide delay, 4 launches after unlock, 5 shows the splash, 6 and 7 wake the screen, 20
     * and 21 drive speech.
     */
    class MessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SPEECH_READY:
                    // Requests transient alarm-stream focus first; startSpeak then reads the
                    // resulting status to decide whether to speak.
                    requestAudioFocus();
                    startSpeak();
                    break;
                case MSG_SPEAK_TIME:
                    // Skips speaking during a ringing or active call; the service keeps running.
                    if (telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE){
                        LogUtils.logVerbose(TAG,"now is calling....");
                        break;
                    }
                    try {
                        String currentTimeString = getTimeString();
                        LogUtils.logInfo(TAG,"currentTimeString: "+currentTimeString);
                        if (speechController != null) {
                            speechController.speak(currentTimeString);
                        }
                    } catch (Exception e) {
                        LogUtils.logError(TAG, "speak error.");
                        // Any failure while formatting or speaking the time ends the service.
                        stopSelf();
                    }
                    break;
                case 0:
                    LogUtils.logDebug(TAG, "handle function cmd.");
                    handleFunctionCommand();
                    // Releases the lock taken in onStartCommand once the command is handled.
                    partialWakeLock.release();
                    break;
                case 1:
                    LogUtils.logDebug(TAG, "handle speech uninit.");
                    handler.removeMessages(1);
                    break;
                case 3: {
                    // Launches the saved function for the guide or camera state, then schedules
                    // the fade. Delays: guide 300+100=400 ms if running, else 1200; camera 600, or
                    // 900 when secure-locked, plus 100 if running, else 1200, or 1600 when also
                    // secure-locked; other states 0+100=100 or 1200.
                    int lastSavedFunction = SmartKeyApp.getLastSavedFunction();
                    boolean isAppRunning = isAppRunning(lastSavedFunction);
                    LogUtils.logDebug(TAG, "handle launch app " + launchState+"  isRunning = "+isAppRunning);
                    int delayed = SHOW_ANIMATION_DELAY_FOR_MUSIC;
                    // launchState is cleared before launching, so a second message 3, such as the
                    // one screen-on posts, only schedules another fade.
                    if (launchState == FROM_LAUNCH_GUIDE) {
                        launchState = -1;
                        launchFunction(lastSavedFunction);
                        delayed = SHOW_ANIMATION_DELAY_WITH_ACTIVITY;
                    } else if (launchState == FROM_CAMERA) {
                        launchFunction(lastSavedFunction);
                        if (isKeyguardSecureAndLocked()) {
                            delayed = DELAY_LAUNCH_CAMERA_WITH_LOCK;
                        }
                    } else {
                        delayed = SHOW_ANIMATION_DELAY;
                    }
                    if (isAppRunning) {
                        delayed += 100;
                    } else {
                        delayed = DELAY_LAUNCH_GUIDE;
                    }
                    if (launchState == FROM_CAMERA) {
                        launchState = -1;
                        if (!isAppRunning && isKeyguardSecureAndLocked()) {
                            delayed = 1600;
                        }
                    }
                    handler.sendEmptyMessageDelayed(2, delayed);
                    break;
                }
                case 2:
                    LogUtils.logDebug(TAG, "handle view animation.");
                    endTrackAnimation();
                    break;
                case 4: {
                    LogUtils.logDebug(TAG, "handle launch app after unlock " + launchState);
                    int lastSavedFunction = SmartKeyApp.getLastSavedFunction();
                    // Maps saved ids to fixed package names that launchApp uses only for its
                    // visitor-mode check; id 7 reads the saved package, and id 4 or any other id
                    // launches nothing here.
                    if (lastSavedFunction == 9) {
                        launchApp(MyService.SYSTEM_SCANNER_PACKAGE, lastSavedFunction);
                    } else if (lastSavedFunction == 5) {
                        launchApp("com.tencent.mobileqq", lastSavedFunction);
                    } else if (lastSavedFunction == 6) {
                        launchApp("com.tencent.mm", lastSavedFunction);
                    } else if (lastSavedFunction == 8) {
                        launchApp("com.facebook.katana", lastSavedFunction);
                    } else if (lastSavedFunction == 7) {
                        final String appPackageName = PreferenceHelper.getString(MyService.this.context, "smartkey_start_application_package", "unknown");
                        launchApp(appPackageName, lastSavedFunction);
                    }
                    // Runs right after the activity start is issued, so the service ends once the
                    // post-unlock launch is done.
                    stopSelf();
                    break;
                }
                case 5: {
                    LogUtils.logDebug(TAG, "handle launch splash " + launchState);
                    int delayed = SHOW_ANIMATION_DELAY_FOR_MUSIC;
                    // Shows the splash and schedules the fade after 400 ms from the guide or 600
                    // ms from the camera, clearing launchState; in any other state only the fade
                    // is scheduled, at once.
                    if (launchState == FROM_LAUNCH_GUIDE) {
                        launchState = -1;
                        launchSplash();
                        delayed = DELAY_LAUNCH_CAMERA_BY_GUIDE;
                        handler.sendEmptyMessageDelayed(2, delayed);
                    } else if (launchState == FROM_CAMERA) {
                        launchState = -1;
                        launchSplash();
                        handler.sendEmptyMessageDelayed(2, delayed);
                    } else {
                        delayed = SHOW_ANIMATION_DELAY;
                        handler.sendEmptyMessageDelayed(2, delayed);
                    }
                    break;
                }
                case 6:
                    wakeupByPowerManager();
                    // Drops one hold on the partial wake lock once the screen has been woken.
                    partialWakeLock.release();
                    break;
                case 7:
                    wakeupByPowerManager();
                    break;
                default:
                    break;
            }
        }
    }

    private PowerManager.WakeLock partialWakeLock;
    /**
     * Turns the screen on through the bright, wake-causing lock, held for one second only.
     */
    private void wakeupByPowerManager() {
        LogUtils.logDebug(TAG, "wakeupByPM...");
        screenWakeLock.acquire(1000L);
    }

    private WindowManager windowManager;
    /**
     * Replaced with a full-screen instance each time showTrackOverlay runs.
     */
    private WindowManager.LayoutParams overlayParams = new WindowManager.LayoutParams();
    /**
     * overlayLayout is the attached window root; overlayBackground is its black child that holds
     * the icon and is the view faded by endTrackAnimation.
     */
    private FrameLayout overlayLayout;
    private FrameLayout overlayBackground;
    /**
     * Cached window manager binder proxy filled lazily by getWindowManagerService.
     */
    private Object windowService;
    private PowerManager.WakeLock screenWakeLock;
    /**
     * Adds a full-screen black window with the function's icon centred, shown over the lock
     * screen, then tells SMART_KEY_WINDOW_TARGET_APP it is visible. An overlay still attached from
     * an earlier press is removed first, so at most one stays on screen.
     */
    private void showTrackOverlay(final int functionId) {
        if (windowManager == null) {
            windowManager = (WindowManager) context.getSystemService(WINDOW_SERVICE);
        }
        if (overlayLayout != null) {
            windowManager.removeView(overlayLayout);
            overlayLayout = null;
        }
        overlayLayout = new FrameLayout(context);
        overlayBackground = new FrameLayout(context);
        overlayBackground.setBackgroundColor(Color.BLACK);
        ImageView imageView = new ImageView(context);
        // When no icon resolves, only the scanner id 9 gets a bundled image; other ids leave a
        // plain black screen.
        Drawable appIconDrawable = getAppIconDrawable(functionId);
        if (appIconDrawable != null) {
            imageView.setImageDrawable(appIconDrawable);
        } else if (functionId == 9) {
            imageView.setImageResource(R.drawable.scanner);
        }
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        overlayBackground.addView(imageView, layoutParams);

        overlayParams = new WindowManager.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // The secure system overlay type is a hidden constant, so it is read by reflection.
        overlayParams.type = (int) ReflectionUtils.getStaticFieldValue("android.view.WindowManager$LayoutParams", "TYPE_SECURE_SYSTEM_OVERLAY");
        overlayParams.format = PixelFormat.RGBA_8888;
        // Turns the screen on and shows over the keyguard while staying not touchable and not
        // focusable, so input goes to the windows beneath.
        overlayParams.flags =
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_FULLSCREEN
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        // Above API 29 the params are given no inset sides, so the window is not fitted inside the
        // system bars.
        if (ReflectionUtils.getSdkVersion() > 29) {
            ReflectionUtils.invokeMethod(overlayParams, "setFitInsetsSides", new Class[]{int.class}, new Object[]{0});
        }
        LogUtils.logInfo("SmartKeyOverlay", "layoutInDisplayCutoutMode");
        // Lets the overlay reach into a display cutout on the short edges so no strip stays
        // uncovered.
        overlayParams.layoutInDisplayCutoutMode = WindowManager
                .LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        overlayParams.gravity =
                Gravity.TOP | Gravity.LEFT;
        overlayParams.x = DEFAULT_DISPLAY;
        overlayParams.y = DEFAULT_DISPLAY;

        overlayLayout.addView(overlayBackground, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        overlayParams.setTitle("SmartKey");
        windowManager.addView(overlayLayout, overlayParams);
        // The visible broadcast follows addView, so it is sent only once the window exists;
        // removeOverlay and onDestroy send false with the same token.
        sendFingerprintBroadcast(true);
        windowManager.updateViewLayout(overlayLayout, overlayParams);
        overlayLayout.invalidate();
    }

    /**
     * Returns the package's version code, or -1 for a null context, a null or empty name, or a
     * package that is not installed.
     */
    public int getAppVersion(Context context, String packageName) {
        int versionCode = -1;
        if (context == null) {
            return versionCode;
        }
        if (packageName == null || "".equals(packageName)) {
            return versionCode;
        }
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            if (packageInfo != null) {
                versionCode = packageInfo.versionCode;
                LogUtils.logInfo(
                        TAG, "getAppVersion : versionName:" + packageInfo.versionName + ";versionCode:"
                                + packageInfo.versionCode);
            }
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.logError(TAG, "getAppVersion: " + e);
        }
        return versionCode;
    }

    /**
     * Builds the window manager service proxy once, from the service registry through the hidden
     * Stub.asInterface, and caches it.
     */
    private Object getWindowManagerService() {
        if (windowService == null) {
            IBinder windowBinder = (IBinder) ReflectionUtils.invokeStaticMethodForResult(
                    "android.os.ServiceManager", "getService",
                    new Class[]{String.class}, new Object[]{"window"});
            windowService =
                    ReflectionUtils.invokeStaticMethodForResult("android.view.IWindowManager$Stub", "asInterface",
                            new Class[]{IBinder.class}, new Object[]{windowBinder});
        }
        return windowService;
    }

    /**
     * Asks the window manager to dismiss the keyguard, passing no callback and no message. Sounds
     * are set to 0 first, so a reflection failure, which is only logged, still leaves them off
     * until an unlock broadcast restores a saved 1.
     */
    private void dismissKeyguard() {
        try {
            LogUtils.logDebug(TAG, "dismissKeyguard...");
            setLockscreenSounds(LOCKSCREEN_SOUNDS_DISABLED);
            Class keyguardDismissCallbackClazz = Class.forName("com.android.internal.policy.IKeyguardDismissCallback");
            ReflectionUtils.invokeMethod(getWindowManagerService(), "dismissKeyguard", new Class[]{keyguardDismissCallbackClazz, CharSequence.class},
                    new Object[]{null,  null});
        } catch (Exception e) {
            LogUtils.logInfo(TAG, "-dismissKeyguard-e = " + e.toString() );
        }
    }

    /**
     * True when the package manager knows the package, including packages flagged uninstalled that
     * keep their data; false for a null or empty name or an unknown package.
     */
    public boolean checkApkExist(Context context, String packageName) {
        boolean result = false;
        if (packageName == null || "".equals(packageName)) {
            return result;
        }
        try {
            context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
            result = true;
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.logError(TAG, "checkApkExist,name not found return false");
        }
        return result;
    }

    /**
     * Tells SMART_KEY_WINDOW_TARGET_APP whether the overlay is shown, sending the service-wide
     * token binder so shown and hidden messages carry the same identity.
     */
    private void sendFingerprintBroadcast(boolean visible) {
        Intent intent = new Intent(SMART_KEY_WINDOW_ACTION);
        intent.setPackage(SMART_KEY_WINDOW_TARGET_APP);
        Bundle bundle = new Bundle();
        bundle.putBinder(SMART_KEY_WINDOW_BUNDLE_BINDER, token);
        LogUtils.logDebug(TAG,"sendBroadcastToFingerprint：mBinder："+token);
        bundle.putBoolean(SMART_KEY_WINDOW_BUNDLE_VISIBLE, visible);
        intent.putExtras(bundle);
        sendBroadcast(intent);
    }

    /**
     * Fades the black layer from opaque to clear over 300 ms and removes the window when the fade
     * ends. overlayBackground is cleared at once, so a second call before the fade ends starts no
     * animation and the window stays until the first fade finishes.
     */
    private void endTrackAnimation() {
        LogUtils.logDebug(TAG, "endTrackAnimation...");
        final int lastSavedFunction = SmartKeyApp.getLastSavedFunction();
        if (overlayBackground != null && overlayLayout != null) {
            ObjectAnimator animator = ObjectAnimator.ofFloat(overlayBackground, "alpha", 1.0f, 0.0f);
            animator.setDuration(300L);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                }
            });
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    LogUtils.logDebug(TAG, "endTrackAnimation... anim end...");
                    removeOverlay();
                    // && binds tighter than ||: ids 4 and 9 stop the service whenever the fade
                    // ends, while 5, 6, 7 and 8 stop it only when launchState is not FROM_UNLOCK.
                    if (lastSavedFunction == 4 || lastSavedFunction == 9
                            || launchState != FROM_UNLOCK && ( lastSavedFunction == 5
                            || lastSavedFunction == 6 || lastSavedFunction == 8 || lastSavedFunction == 7)) {
                        LogUtils.logInfo(TAG,"endTrackAnimation stopSelf()");
                        stopSelf();
                    }
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
            animator.start();
        }
        overlayBackground = null;
    }

    /**
     * Detaches the overlay window, if any, and reports it hidden; a second call finds the field
     * null and does nothing.
     */
    private void removeOverlay() {
        if (overlayLayout != null) {
            LogUtils.logDebug(TAG, "update nav and then remove view...");
            windowManager.removeView(overlayLayout);
            sendFingerprintBroadcast(false);
            overlayLayout = null;
        }
    }


    /**
     * Resolves the launcher activity of the function's component and draws its icon, through the
     * newer redraw helper above API 28. For id 7 saved under the clone-app user id, the clone-app
     * icon replaces it. Returns null when there is no component, no resolved activity or no
     * bitmap.
     */
    private Drawable getAppIconDrawable(int function_id) {
        LogUtils.logDebug(TAG, "getAppIconDrawable " + function_id);

        Boolean redraw = false;

        int lastStartApplicationID = PreferenceHelper.getInt(context, "smartkey_start_application_id", 0);
        int doubleAppID = ReflectionUtils.getDoubleAppUserId(context);

        ComponentName component = SmartKeyApp.getComponentForFunction(function_id);
        Drawable appIconDrawable = null;
        if (component != null) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setComponent(component);
            PackageManager packageManager = MyService.this.context.getPackageManager();
            if (packageManager != null) {
                ResolveInfo res = packageManager.resolveActivity(intent, 0);
                if (res != null) {
                    Bitmap appIconBitmap = null;
                    if (ReflectionUtils.getSdkVersion() > 28) {
                        appIconBitmap = SmartKeyApp.getIconRedrawBitmap(this, res, packageManager, redraw);
                    } else {
                        appIconBitmap = SmartKeyApp.getRedrawIconBitmap(res, packageManager, redraw);
                    }

                    // The saved application id matching the clone-app user id marks the custom app
                    // as the cloned copy.
                    if (function_id == 7 && lastStartApplicationID == doubleAppID) {
                        if (ReflectionUtils.getSdkVersion() > 28) {
                            appIconBitmap = SmartKeyApp.getDoubleAppBitmap(this, res, packageManager, redraw);
                        } else {
                            appIconBitmap = ReflectionUtils.getCloneAppIcon(res, context);
                        }
                    }
                    if (appIconBitmap != null) {
                        appIconDrawable = new BitmapDrawable(MyService.this.context.getResources(), appIconBitmap);
                    } else {
                        LogUtils.logWarn(TAG, "app bitmap is null");
                    }
                }
            }
        }
        LogUtils.logDebug(TAG, "getAppIconDrawable...");
        return appIconDrawable;
    }

    private boolean isKeyguardLocked() {
        return keyguardManager.isKeyguardLocked();
    }

    private boolean isAppRunning(int function_id) {
        return false;
    }

    /**
     * Starts the recorder's activity with an extra asking it to start, clearing any activities
     * above it in its task; a failed start is only logged.
     */
    private void launchSoundRecorder() {
        Intent launchIntent = new Intent();
        launchIntent.setComponent(new ComponentName("com.vivo.soundrecorder", "com.vivo.activity.SoundRecorder"));
        launchIntent.putExtra("com.vivo.smartkey.SOUNDRECORDER_EXTRA", "start");
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivitySafely(launchIntent);
    }

    private AudioManager audioManager;
    private FlashlightController flashlightController = null;
    private static final String SMART_KEY_APPID = "com.vivo.SmartKey";
    /**
     * Opens the scanner one of three ways: the installed scanner package's capture activity, the
     * global-search scan action when neither scanner APK file exists, or a prompt to install
     * whichever APK file exists.
     */
    private void launchScanner() {
        if (checkApkExist(this.context, SYSTEM_SCANNER_PACKAGE)) {
            LogUtils.logDebug(TAG, "launch scanner from apk");
            final ComponentName resultComponentName = new ComponentName(SYSTEM_SCANNER_PACKAGE, "com.vivo.scanner.view.CaptureActivity");
            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setComponent(resultComponentName);
            Bundle bundle = new Bundle();
            bundle.putString("come_from", SMART_KEY_APPID);
            bundle.putBoolean("in_search", true);
            intent.putExtras(bundle);
            context.startActivity(intent);
        } else {
            final File customApk = new File(SCANNER_APK_PATH);
            final File systemApk = new File(SCANNER_SYSTEM_APK_PATH);
            if (!customApk.exists() && !systemApk.exists()) {
                LogUtils.logDebug(TAG, "launch scanner from globalsearch");
                Intent intent = new Intent();
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setPackage(GLOBALSEARCH_PACKAGE);
                intent.setAction(GLOBAL_SEARCH_SCAN_INTENT);
                intent.putExtra("come_from", SMART_KEY_APPID);
                try {
                    context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    LogUtils.logError(TAG, "can not find global search activity, e = " + e);
                }
            } else {
                LogUtils.logDebug(TAG, "launch prompt to install scanner");
                String app_name = context.getResources().getString(R.string.install_scanner_confirm_combine_appname);
                String tip = context.getResources().getString(R.string.install_scanner_confirm_combine, app_name);

                AlertDialog.Builder builder = new AlertDialog.Builder(context, SmartKeyApp.getDialogTheme());
                builder.setTitle(context.getResources().getString(R.string.tips))
                        .setMessage(tip)
                        .setPositiveButton(context.getResources().getString(R.string.install), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                LogUtils.logDebug(TAG, "install scanner");
                                File apk = null;
                                // The files are checked again at click time, and the custom path
                                // wins when both exist.
                                if (customApk.exists()) {
                                    apk = customApk;
                                } else if (systemApk.exists()) {
                                    apk = systemApk;
                                }
                                if (apk != null) {
                                    Intent installIntent = new Intent(Intent.ACTION_VIEW);
                                    installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    installIntent.setDataAndType(Uri.fromFile(apk),
                                            "application/vnd.android.package-archive");
                                    context.startActivity(installIntent);
                                }
                            }
                        })
                        .setNegativeButton(context.getResources().getString(R.string.not_install), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                LogUtils.logDebug(TAG, "not install scanner");
                            }
                        });
                // A new prompt is built only when none exists or the last one has closed, so
                // repeated presses do not stack dialogs.
                if (dialog == null || dialog != null && !dialog.isShowing()) {
                    dialog = builder.create();
                    // The system-alert window type lets a dialog built on the application context
                    // appear from this service.
                    dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                    dialog.show();
                }
            }
        }
    }

    /**
     * True only for a keyguard that has a secure lock and is showing; a swipe-only keyguard gives
     * false and is dismissed instead.
     */
    private boolean isKeyguardSecureAndLocked() {
        return keyguardManager.isKeyguardSecure() && keyguardManager.isKeyguardLocked();
    }

    /**
     * Broadcast sent just before the service starts waiting for the user to unlock a secure
     * keyguard.
     */
    private void sendSmartWakeDismiss() {
        Intent intent = new Intent("com.vivo.smartwake.dismiss");
        sendBroadcast(intent);
    }

    private void checkKeyguardLocked() {
        isKeyguardLocked();
    }

    /**
     * Reads the lock-screen sounds setting for the current user through hidden Settings methods,
     * defaulting to 1 when unset, so an unset value is later restored as 1.
     */
    private int getLockscreenSounds() {
        int sounds = (Integer) ReflectionUtils.invokeStaticMethodForResult("android.provider.Settings$System", "getIntForUser",
                new Class[]{ContentResolver.class, String.class, int.class, int.class},
                new Object[]{getContentResolver(), ReflectionUtils.getStaticFieldValue("android.provider.Settings$System", "LOCKSCREEN_SOUNDS_ENABLED"),
                        1, ReflectionUtils.getCurrentUserId()});
        return sounds;
    }

    /**
     * Writes the lock-screen sounds setting for the current user through the hidden per-user
     * Settings call, with the key name read by reflection.
     */
    private void setLockscreenSounds(int enabled) {
        ReflectionUtils.invokeStaticMethod("android.provider.Settings$System", "putIntForUser",
                new Class[]{ContentResolver.class, String.class, int.class, int.class},
                new Object[]{getContentResolver(), ReflectionUtils.getStaticFieldValue("android.provider.Settings$System", "LOCKSCREEN_SOUNDS_ENABLED"),
                        enabled, ReflectionUtils.getCurrentUserId()});
    }

    /**
     * Any failure to start, not only a missing activity, is logged and swallowed.
     */
    private void startActivitySafely(Intent intent) {
        try {
            startActivity(intent);
        } catch (Exception e) {
            LogUtils.logError(TAG, "startActivitySafely: " + e);
        }
    }

    private void launchSplash() {
        Intent intent = new Intent(context, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivitySafely(intent);
    }

    /**
     * In visitor mode a hidden package sends the user home instead; otherwise the function is
     * launched by id, so packageName serves only this check.
     */
    private void launchApp(String packageName, int function_id) {
        if (SmartKeyApp.isVisitMode() && SmartKeyApp.hasHideApp(packageName)) {
            LogUtils.logDebug(TAG, "The app is not available under visitor mode.");
            checkKeyguardLocked();
            startActivitySafely(SmartKeyApp.createHomeIntent());
        } else {
            launchFunction(function_id);
        }
    }

    /**
     * Launches by id: 4 starts the camera intent, told whether a secure keyguard is locked; 9 runs
     * the scanner flow; other ids start the component saved for the function, or go home when
     * there is none.
     */
    private void launchFunction(int function_id) {
        if (function_id == 4) {
            checkKeyguardLocked();
            startActivitySafely(SmartKeyApp.createCameraIntent(isKeyguardSecureAndLocked()));
            LogUtils.logDebug(TAG, "launch camera...");

        } else if (function_id == 9) {
            LogUtils.logDebug(TAG, "launch Scan QR Code...");
            checkKeyguardLocked();
            launchScanner();
        } else {
            ComponentName component = SmartKeyApp.getComponentForFunction(function_id);
            if (component != null) {
                int lastStartApplicationID = PreferenceHelper.getInt(context, "smartkey_start_application_id", 0);
                int doubleAppID = ReflectionUtils.getDoubleAppUserId(context);
                if (function_id == 7 && lastStartApplicationID == doubleAppID) {
                    LogUtils.logDebug(TAG, "launch double app");
                    // Starts the launcher intent as the clone-app user through the hidden
                    // startActivityAsUser, with the user handle built by reflection.
                    Object userHandle = ReflectionUtils.createObject("android.os.UserHandle",new Class[]{int.class},new Object[]{doubleAppID});
                    ReflectionUtils.invokeMethod(this, "startActivityAsUser",new Class[]{Intent.class, UserHandle.class}, new Object[]{SmartKeyApp.createLauncherIntent(component), userHandle});
                } else {
                    LogUtils.logDebug(TAG, "launch app");
                    checkKeyguardLocked();
                    startActivitySafely(SmartKeyApp.createLauncherIntent(component));
                }
            } else {
                checkKeyguardLocked();
                startActivitySafely(SmartKeyApp.createHomeIntent());
            }
        }
    }

    /**
     * Runs once per press from message 0. With the primary switch off the service just stops;
     * otherwise it acts on the saved function and then posts message 3 after DELAY_LAUNCH_GUIDE
     * for every id.
     */
    private void handleFunctionCommand() {
        int functionSwitch = SmartKeyApp.getPrimarySwitch();
        LogUtils.logDebug(TAG, "handleFuntionCmd " + functionSwitch);
        boolean enableFlashlight = true;
        if (functionSwitch == 1) {
            int function_id = SmartKeyApp.getLastSavedFunction();
            LogUtils.logDebug(TAG, "the function choosed is " + function_id);
            switch (function_id) {
                case 1: {
                    // Keeps the CPU awake one more second past the release that follows in message
                    // 0 while the torch is switched.
                    partialWakeLock.acquire(1000L);
                    if (flashlightController == null) {
                        flashlightController = new FlashlightController(context);
                    }
                    int flashlightState;
                    try {
                        // Toggle: the light is turned off only when the per-user secure setting
                        // reads 1; an unset value or a failed read counts as off, so the light is
                        // turned on.
                        flashlightState = (Integer) ReflectionUtils.invokeStaticMethodForResult("android.provider.Settings$Secure", "getIntForUser",
                                new Class[]{ContentResolver.class, String.class, int.class, int.class},
                                new Object[]{getContentResolver(), "flashlight_enabled", 0,
                                        ReflectionUtils.getCurrentUserId()});
                    } catch (Exception e) {
                        LogUtils.logError(TAG, "get flashlight state error" + e);
                        flashlightState = 0;
                    }
                    if (flashlightState == 1) {
                        enableFlashlight = false;
                    }
                    LogUtils.logDebug(TAG, "isFlashlightOn = " + enableFlashlight);
                    flashlightController.setFlashlight(enableFlashlight);
                    stopSelf();
                    break;
                }
                case 2:
                    // Without a recorder activity the keyguard is dismissed and home shown, and
                    // message 7 wakes the screen 100 ms later; otherwise the screen is woken now
                    // through the hidden wakeUp call. The recorder launch below runs in both
                    // cases.
                    if (SmartKeyApp.findMainActivityName("com.vivo.soundrecorder") == null) {
                        dismissKeyguard();
                        checkKeyguardLocked();
                        startActivitySafely(SmartKeyApp.createHomeIntent());
                        handler.sendEmptyMessageDelayed(7, 100L);
                    } else {
                        ReflectionUtils.invokeMethod(powerManager, "wakeUp", new Class[]{long.class},
                                new Object[]{SystemClock.uptimeMillis()});
                    }
                    launchSoundRecorder();
                    stopSelf();
                    break;
                case 3:
                    // A two-second hold covers engine setup; speaking continues through the speech
                    // callback and messages 20 and 21.
                    partialWakeLock.acquire(2000L);
                    initTTSController();
                    break;
                case 4:
                    // The overlay goes up before the keyguard check; a non-secure keyguard is
                    // dismissed after saving the sounds setting, while with a secure one message 3
                    // starts the camera with the locked flag set.
                    launchState = FROM_CAMERA;
                    showTrackOverlay(function_id);
                    if (isKeyguardSecureAndLocked()) {
                        needsKeyguardDismiss = false;
                    } else {
                        needsKeyguardDismiss = true;
                        savedLockscreenSounds = getLockscreenSounds();
                        dismissKeyguard();
                    }
                    break;
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                    // Secure keyguard: no overlay is shown; the dismiss broadcast is sent and the
                    // screen woken, and the app starts from message 4 once an unlock broadcast
                    // arrives.
                    if (isKeyguardSecureAndLocked()) {
                        // secure lock: wait for the user to unlock before launching
                        launchState = FROM_UNLOCK;
                        needsKeyguardDismiss = false;
                        sendSmartWakeDismiss();
                        handler.sendEmptyMessageDelayed(7, 0L);
                    } else {
                        // Non-secure keyguard: the sounds value is saved, the overlay shown and
                        // the keyguard dismissed, and message 3 launches the app after the guide
                        // delay.
                        launchState = FROM_LAUNCH_GUIDE;
                        needsKeyguardDismiss = true;
                        savedLockscreenSounds = getLockscreenSounds();
                        showTrackOverlay(function_id);
                        dismissKeyguard();
                    }
                    break;
                default:
                    break;
            }
            handler.sendEmptyMessageDelayed(3, DELAY_LAUNCH_GUIDE);
        } else {
            stopSelf();
        }
    }

    private Vibrator vibrator;
    private long[] vibratePattern;
    private TelephonyManager telephonyManager;
    private PowerManager powerManager;
    /**
     * Builds the notification used for the brief foreground start below API 30, on a channel with
     * no importance. Its text names the started app, except for the flashlight id 1, which gets no
     * text.
     */
    private void createNotification() {
        LogUtils.logInfo(TAG, "Notification!!!");
        String CHANNEL_ID = "channel_smartkey";
        CharSequence name = getString(R.string.app_name);
        int importance = NotificationManager.IMPORTANCE_NONE;
        final NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, name, importance);
        final NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(notificationChannel);

        int function_id = SmartKeyApp.getLastSavedFunction();
        Notification.Builder notificationBuilder;
        if (function_id == 1) {
            notificationBuilder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            notificationBuilder = new Notification.Builder(this, CHANNEL_ID)
                    .setContentText(getAppStatusMessage(function_id));
        }
        notification = notificationBuilder
                .setSmallIcon(R.drawable.ic_app_icon)
                .build();
    }

    /**
     * Speaks only when the focus request did not fail; with the incoming-call voice setting on,
     * the time is spoken after 2 s instead of at once.
     */
    public void startSpeak() {
        int vcallState = (Integer) ReflectionUtils.invokeStaticMethodForResult("android.provider.Settings$System", "getIntForUser",
                new Class[]{ContentResolver.class, String.class, int.class, int.class},
                new Object[]{getContentResolver(), VivoSettings.System.VCONTROL_INCOMING_CALL, 0,
                        ReflectionUtils.getCurrentUserId()});
        LogUtils.logVerbose(TAG, "========startSpeak======mStatus:"+audioFocusStatus+"===volumeCall:"+vcallState);
        if (audioFocusStatus != AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
            if (vcallState == VCALL_ANSWER) {
                handler.sendEmptyMessageDelayed(MSG_SPEAK_TIME, 2000);
            } else {
                handler.sendEmptyMessage(MSG_SPEAK_TIME);
            }
        }
    }

    /**
     * The speech engine is set up only while the screen is off. Speech through aiservice needs at
     * least version MIN_AISERVICE_VERSION, and agent is the fallback. With neither,
     * speechController stays null and nothing is spoken.
     */
    private void initTTSController() {
        if(!powerManager.isScreenOn()) {
            boolean aiserviceExistFlag = checkApkExist(getApplicationContext(), "com.vivo.aiservice");
            int aiserviceVersion = getAppVersion(getApplicationContext(), "com.vivo.aiservice");
            LogUtils.logInfo(TAG, "aiserviceExistFlag = " + aiserviceExistFlag + ", aiserviceVersion: " + aiserviceVersion);
            boolean vivoAgentExistFlag = checkApkExist(getApplicationContext(), "com.vivo.agent");
            LogUtils.logInfo(TAG, "vivoAgentExistFlag = " + vivoAgentExistFlag);
            if(aiserviceExistFlag && aiserviceVersion >= MIN_AISERVICE_VERSION) {
                speechController = new TTSController(getApplicationContext(), speechCallback, "com.vivo.aiservice");
            } else if(vivoAgentExistFlag){
                speechController = new TTSController(getApplicationContext(), speechCallback, "com.vivo.agent");
            } else {
                LogUtils.logInfo(TAG, "mTalker is not init");
            }
        } else {
            LogUtils.logInfo(TAG, "cancel initSpeech, the screen is on!");
        }
    }

    /**
     * The ready signal is ignored while speechController is null; otherwise it is handed to the
     * handler, which requests focus and speaks.
     */
    private SpeakerCallback speechCallback = new SpeakerCallback() {

        @Override
        public void onReady() {
            LogUtils.logInfo(TAG, "onRecInitDone");
            if (speechController == null) {
                return;
            }
            handler.sendEmptyMessage(MSG_SPEECH_READY);
        }
    };

    /**
     * Starts at 0, the value of AUDIOFOCUS_REQUEST_FAILED, so the first requestAudioFocus does
     * request focus; once granted, later calls keep that status and skip the request.
     */
    private int audioFocusStatus = 0;
    private void requestAudioFocus() {
        LogUtils.logVerbose(TAG, "requestAudioFocus mStatus=" + audioFocusStatus);
        if (audioFocusStatus == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
            audioFocusStatus = audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_ALARM, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            if (audioFocusStatus == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
                LogUtils.logVerbose(TAG, "request Audio Focus failed , status = " + audioFocusStatus);
            }
        }
    }


    /**
     * Listens for screen on and off, keyguard state changes and user present; registered in
     * onCreate and removed in onDestroy.
     */
    private void registerScreenReceiver() {
        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction("com.vivo.action.KEYGUARD_STATE_CHANGED");
        intentFilter.addAction(Intent.ACTION_USER_PRESENT);
        intentFilter.setPriority(999);

        registerReceiver(screenReceiver, intentFilter);
    }

    private void unregisterScreenReceiver() {
        unregisterReceiver(screenReceiver);
    }

    /**
     * Joins the time_pre resource, PREFIX and the current time in the device's 12- or 24-hour
     * format.
     */
    private String getTimeString() {
        final long currentTimeMillis = System.currentTimeMillis();
        final Date date = new Date(currentTimeMillis);
        String time = DateFormat.getTimeFormat(context).format(date);
        return new StringBuffer("").append(getResources().getString(R.string.time_pre)).append(PREFIX).append(time).toString();
    }

    /**
     * get app function status message
     *
     * @param function_id
     * @return
     */
    private String getAppStatusMessage(int function_id) {
        // Builds a quoted app name followed by the started text, or by the uninstalled text when
        // the package is missing; ids without a case give an empty message. Example: id 2 with the
        // recorder gone yields the quoted recorder label plus the uninstalled text.
        String appName = PREFIX;
        final StringBuilder messagePreStatus = new StringBuilder();
        switch (function_id) {
            case 4:
                appName = context.getResources().getString(R.string.camera);
                break;
            case 2:
                appName = getAppName(context, "com.vivo.soundrecorder");
                if (appName == null) {
                    messagePreStatus.append("\"");
                    appName = context.getResources().getString(R.string.recorder);
                    messagePreStatus.append(appName);
                    messagePreStatus.append("\"");
                    messagePreStatus.append(context.getResources().getString(R.string.application_has_uninstalled));
                    return messagePreStatus.toString();
                }
                break;
            case 7:
                String packageName = PreferenceHelper.getString(context, "smartkey_start_application_package", APP_NAME);
                appName = getAppName(context, packageName);
                if (appName == null) {
                    appName = PreferenceHelper.getString(context, "smartkey_start_application_name", APP_NAME);
                    messagePreStatus.append("\"");
                    messagePreStatus.append(appName);
                    messagePreStatus.append("\"");
                    messagePreStatus.append(context.getResources().getString(R.string.application_has_uninstalled));
                    return messagePreStatus.toString();
                }
                break;
            case 8:
                String FACEBOOK_PACKAGE = "com.facebook.katana";
                appName = getAppName(context, FACEBOOK_PACKAGE);
                if (appName == null) {
                    messagePreStatus.append("\"");
                    appName = "Facebook";
                    messagePreStatus.append(appName);
                    messagePreStatus.append("\"");
                    messagePreStatus.append(context.getResources().getString(R.string.application_has_uninstalled));
                    return messagePreStatus.toString();
                }
                break;
            default:
                LogUtils.logDebug(TAG, " appName: " + appName);
                return messagePreStatus.toString();
        }

        messagePreStatus.append("\"");
        messagePreStatus.append(appName);
        messagePreStatus.append("\"");
        messagePreStatus.append(context.getResources().getString(R.string.application_has_started));
        return messagePreStatus.toString();
    }

    /**
     * Returns the application's label, or null when the package is not installed.
     */
    private String getAppName(Context context, String packageName) {
        String appName = null;
        PackageManager packageManager = context.getPackageManager();
        try {
            ApplicationInfo appInfo = packageManager.getApplicationInfo(packageName, 0);
            appName = appInfo.loadLabel(packageManager).toString();
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.logError(TAG, "getAppName: " + e);
            return appName;
        }

        return appName;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Identity sent with each overlay visibility broadcast; one per service instance.
     */
    private Binder token = new Binder();
    /**
     * Gets system services, creates both wake locks and registers the screen receiver before any
     * command arrives; the notification is built only below API 30, the same check onStartCommand
     * uses before it.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        partialWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SmartKeyPt");
        LogUtils.logDebug(TAG, "onCreate");
        context = getApplicationContext();
        screenReceiver = new ScreenReceiver();
        activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        screenWakeLock = powerManager
                .newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                        "SmartKey");
        keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        vibratePattern = SmartKeyApp.getLongArrayResource(getResources(),
                (int) ReflectionUtils.getStaticFieldValue("com.android.internal.R$array", "config_longPressVibePattern"));
        registerScreenReceiver();
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (ReflectionUtils.getSdkVersion() < 30) {
            createNotification();
        }
    }

    private Speaker speechController;
    /**
     * Each call posts message 0 with no delay and returns START_NOT_STICKY, so a killed service is
     * not restarted with an old press.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (ReflectionUtils.getSdkVersion() < 30) {
            // Briefly enters foreground state and at once leaves it, removing the
            // notification.
            startForeground(1, notification);
            stopForeground(STOP_FOREGROUND_REMOVE);
        }
        LogUtils.logDebug(TAG, "command " + flags + "," + startId + "," + started);
        // Marks a press as pending so the screen-off that may follow it does not stop the service.
        started = true;
        // Held without a timeout for each command until message 0 has handled it, so the CPU stays
        // awake in between; a later press to the running service takes it again.
        partialWakeLock.acquire();
        handler.sendEmptyMessageDelayed(0, SHOW_ANIMATION_DELAY);
        return Service.START_NOT_STICKY;
    }

    /**
     * Releases the torch controller, removes and reports a still-attached overlay, gives up audio
     * focus and shuts down speech.
     */
    @Override
    public void onDestroy() {
        LogUtils.logDebug(TAG, "onDestroy ");
        unregisterScreenReceiver();
        if (flashlightController != null) {
            flashlightController.release();
            flashlightController = null;
        }

        if (overlayLayout != null) {
            LogUtils.logDebug(TAG, "remove views...");
            windowManager.removeView(overlayLayout);
            sendFingerprintBroadcast(false);
            overlayLayout = null;
        }

        if (audioFocusListener != null) {
            LogUtils.logVerbose(TAG, "====abandonAudioFocus===");
            audioManager.abandonAudioFocus(audioFocusListener);
        }

        // A delayed speech message would otherwise run after the telephony manager is cleared.
        handler.removeMessages(MSG_SPEECH_READY);
        handler.removeMessages(MSG_SPEAK_TIME);
        telephonyManager = null;

        if (speechController != null) {
            speechController.shutdown();
            speechController = null;
        }
        super.onDestroy();
    }

    private ScreenReceiver screenReceiver;

    /**
     * Registered without a handler, so it runs on the main thread like MessageHandler and shares
     * launchState and the flags with it.
     */
    private class ScreenReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LogUtils.logDebug(TAG, "action=" + action);
            // Screen on clears the pending-press mark. For speech it stops the engine; for launch
            // ids any pending message 3 is replaced by one at zero delay, and a flagged keyguard
            // is dismissed once more if still locked.
            if (Intent.ACTION_SCREEN_ON.equals(action)) {
                started = false;
                int function_id = SmartKeyApp.getLastSavedFunction();
                LogUtils.logDebug(TAG, "screen on "+ function_id + "," + launchState + "," + needsKeyguardDismiss);
                if (function_id == 3) {
                    if (speechController != null) {
                        speechController.stop();
                        speechController.shutdown();
                    }
                } else if (function_id == 4
                        || function_id == 9
                        || function_id == 5
                        || function_id == 6
                        || function_id == 8
                        || function_id == 7) {
                    if (handler.hasMessages(3))
                        handler.removeMessages(3);
                    handler.sendEmptyMessageDelayed(3, SHOW_ANIMATION_DELAY);
                    if (needsKeyguardDismiss) {
                        needsKeyguardDismiss = false;
                        if (isKeyguardLocked()) {
                            dismissKeyguard();
                        }
                    }
                }
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                LogUtils.logDebug(TAG, "screen off " + launchState + "," + needsKeyguardDismiss + "," + started);
                LogUtils.logDebug(TAG, partialWakeLock.toString());
                // The first screen-off after a press only clears the mark; a later one ends the
                // service and drops any wait for unlock.
                if (started) {
                    started = false;
                } else {
                    if (launchState == FROM_UNLOCK) {
                        launchState = -1;
                    }
                    stopSelf();
                }
            } else if ("com.vivo.action.KEYGUARD_STATE_CHANGED".equals(action)) {
                LogUtils.logDebug(TAG, "keyguard state changed " + launchState + "," + needsKeyguardDismiss);
                // Restores sounds only if they were on before the dismiss; the saved value is
                // reset so the other unlock broadcast writes nothing.
                if (savedLockscreenSounds == 1) {
                    setLockscreenSounds(1);
                    savedLockscreenSounds = 0;
                }
                // Clearing FROM_UNLOCK first means only the first of the keyguard-change and
                // user-present broadcasts posts message 4.
                if (launchState == FROM_UNLOCK) {
                    launchState = -1;
                    handler.sendEmptyMessageDelayed(4, SHOW_ANIMATION_DELAY);
                }
            } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                // Same handling as the keyguard change, so whichever of the two arrives first
                // restores sounds and launches the app.
                LogUtils.logDebug(TAG, "user present " + launchState + "," + needsKeyguardDismiss);
                if (savedLockscreenSounds == 1) {
                    setLockscreenSounds(1);
                    savedLockscreenSounds = 0;
                }
                if (launchState == FROM_UNLOCK) {
                    launchState = -1;
                    handler.sendEmptyMessageDelayed(4, SHOW_ANIMATION_DELAY);
                }
            }
        }
    }
}
