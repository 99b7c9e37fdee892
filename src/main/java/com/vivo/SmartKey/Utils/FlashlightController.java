/*
 * Switches the device torch on and off through the camera service, running each switch on a
 * background handler thread. The constructor gets the camera manager, starts that thread and then
 * resolves which camera to use. The camera id is read from preferences first, and only when none
 * is stored are the cameras scanned for a back-facing one with a flash, which is then stored.
 * setFlashlight queues work that reads the shared cameraId field on the background thread, and
 * release stops the thread.
 */
package com.vivo.SmartKey.Utils;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.text.TextUtils;

import com.vivo.SmartKey.PreferenceHelper;

public class FlashlightController {
    private final Context context;
    /**
     * Handler bound to flashThread's looper; torch requests are posted here so camera calls stay
     * off the caller's thread.
     */
    private Handler flashHandler;
    private HandlerThread callbackThread;
    private Handler callbackHandler;
    private HandlerThread flashThread;
    private CameraManager cameraManager;
    /**
     * Written by refreshCameraId and read on flashThread by each posted torch request; null when
     * no back camera with a flash was found.
     */
    private String cameraId;

    public FlashlightController(Context context) {
        this.context = context;
        cameraManager = (CameraManager) this.context.getSystemService(Context.CAMERA_SERVICE);
        initFlashlight();
    }

    /**
     * A null or empty id makes the request a silent no-op. Any exception from setTorchMode is
     * logged and not rethrown.
     */
    private void setTorch(String cameraId, boolean enabled) {
        if (TextUtils.isEmpty(cameraId)) {
            return;
        }
        try {
            LogUtils.logInfo("SmartKeyFlashlightController", "setFlashlight, enabled = " + enabled + ",mCameraId =" + this.cameraId);
            cameraManager.setTorchMode(cameraId, enabled);
        } catch (Exception e) {
            LogUtils.logAppException("SmartKeyFlashlightController", "Couldn't set torch mode", e);
        }
    }

    private void initFlashlight() {
        // The thread is started before the id is resolved, and both happen inside the constructor.
        startThread();
        refreshCameraId();
    }

    /**
     * The null check plus the lock on this mean at most one thread is created per controller until
     * release clears flashHandler.
     */
    private synchronized void startThread() {
        if (flashHandler == null) {
            flashThread = new HandlerThread("SmartKeyFlashlightController", Process.THREAD_PRIORITY_BACKGROUND);
            flashThread.start();
            flashHandler = new Handler(flashThread.getLooper());
        }
    }

    // Returns the first back-facing camera that has a flash unit.
    private String findFlashCameraId() throws CameraAccessException {
        // Scans in list order and returns on the first match. For example, with ids "0" and "1"
        // where "0" faces back and has a flash, "0" is returned even if "1" also qualifies.
        String[] ids = cameraManager.getCameraIdList();
        for (String id : ids) {
            CameraCharacteristics c = cameraManager.getCameraCharacteristics(id);
            Boolean flashAvailable = c.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
            Integer lensFacing = c.get(CameraCharacteristics.LENS_FACING);
            // Both keys are null-checked before unboxing, because a characteristics lookup can
            // return null.
            if (flashAvailable != null && flashAvailable && lensFacing != null && lensFacing == CameraCharacteristics.LENS_FACING_BACK) {
                return id;
            }
        }
        return null;
    }

    public void refreshCameraId() {
        // "unknown" is the default for a missing preference, so a stored id skips the camera scan
        // entirely.
        cameraId = PreferenceHelper.getString(context, "CameraIdString", "unknown");
        if ("unknown".equals(cameraId)) {
            try {
                cameraId = findFlashCameraId();
                // A failed scan stores nothing, so the next refresh scans again. If the scan
                // throws, cameraId keeps the value "unknown".
                if (cameraId != null) {
                    PreferenceHelper.putString(context, "CameraIdString", cameraId);
                }
                LogUtils.logInfo("SmartKeyFlashlightController", "first get mCameraId = " + cameraId);
            } catch (Throwable e) {
                LogUtils.logAppException("SmartKeyFlashlightController", "Couldn't initialize.", e);
            }
        }
        LogUtils.logInfo("SmartKeyFlashlightController", "reInitFlashlight mCameraId = " + cameraId);
    }

    public void setFlashlight(final boolean enabled) {
        synchronized (this) {
            // The post returns at once, so the torch changes later on flashThread. Requests run in
            // the order they were posted because they share one looper.
            flashHandler.post(new Runnable() {

                @Override
                public void run() {
                    setTorch(cameraId, enabled);
                }
            });
        }
    }

    /**
     * quitSafely lets messages already due finish before the looper stops. The handler fields are
     * then nulled.
     */
    public void release() {
        if (callbackThread != null) {
            callbackThread.quitSafely();
            callbackThread = null;
            callbackHandler.removeCallbacksAndMessages(null);
            callbackHandler = null;
        }
        if (flashThread != null) {
            flashThread.quitSafely();
            flashThread = null;
            flashHandler = null;
        }
    }
}
