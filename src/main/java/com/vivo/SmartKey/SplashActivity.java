/*
 * A transient black activity that shows over the lock screen, launches the saved SmartKey
 * function, and finishes at once without an exit animation. onCreate reads the saved function
 * number and builds an intent through SmartKeyApp: the camera intent for function 4, a launcher
 * intent for any resolved component, and the home intent otherwise. Launch failures are only
 * logged. The remaining lifecycle overrides only log.
 */
package com.vivo.SmartKey;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import com.vivo.SmartKey.Utils.LogUtils;

public class SplashActivity extends Activity {
    
    private void launchFunction(int function) {
        Intent intent = null;
        // Function 4 skips getComponentForFunction. Every branch clears the lock-screen-shown
        // state before its intent is built.
        if (function == 4) {
            SmartKeyApp.setLockScreenShown(false);
            intent = SmartKeyApp.createCameraIntent(isKeyguardSecureLocked());
        } else {
            ComponentName cn = SmartKeyApp.getComponentForFunction(function);
            if (cn != null) {
                SmartKeyApp.setLockScreenShown(false);
                intent = SmartKeyApp.createLauncherIntent(cn);
            } else {
                SmartKeyApp.setLockScreenShown(false);
                intent = SmartKeyApp.createHomeIntent();
            }
        }
        startActivitySafely(intent);
    }
    
    private void startActivitySafely(Intent intent) {
        try {
            startActivity(intent);
        } catch (Exception e) {
            LogUtils.logError("Launcher", "startActivitySafely: " + e);
        }
    }
    
    private boolean isKeyguardSecureLocked() {
        KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        // A keyguard that is locked but has no secure credential returns false, which gives the
        // plain camera launch.
        return (km != null && km.isKeyguardLocked() && km.isKeyguardSecure());
    }
    
    @Override public void onAttachedToWindow() {
        super.onAttachedToWindow();
        LogUtils.logDebug("Launcher", "---onAttachedToWindow");
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtils.logDebug("Launcher", "---onCreate");
        View v = new View(getApplicationContext());
        v.setBackgroundColor(Color.BLACK);
        setContentView(v);
        // Lets this window show over the lock screen so the launch can start from there.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        launchFunction(SmartKeyApp.getLastSavedFunction());
        // Finishes right after the launch. overridePendingTransition(0, 0) is called after finish
        // to drop the exit animation, so only the launched screen is seen.
        finish();
        overridePendingTransition(0, 0);
    }

    @Override protected void onDestroy() {
        LogUtils.logDebug("Launcher", "---onDestroy");
        super.onDestroy();
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        LogUtils.logDebug("Launcher", "---onNewIntent");
    }

    @Override protected void onPause() {
        LogUtils.logDebug("Launcher", "---onPause");
        super.onPause();
    }

   @Override protected void onResume() {
       super.onResume();
       LogUtils.logDebug("Launcher", "---onResume");
   }
    
    @Override protected void onStart() {
        super.onStart();
        LogUtils.logDebug("Launcher", "---onStart");
    }
    
    @Override protected void onStop() {
        LogUtils.logDebug("Launcher", "---onStop");
        super.onStop();
    }
    
    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        LogUtils.logDebug("Launcher", "---onWindowFocusChanged " + hasFocus);
    }
}
