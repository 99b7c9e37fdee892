/*
 * Exercises the key-press service end to end. press saves a function number, starts MyService once
 * and drains the main looper; the tests then read what the service started, broadcast or drew
 * through Robolectric's shadows, and use after to advance the looper clock to delayed steps. As
 * the tests show, 1 toggles the torch, 2 records audio, 3 speaks the time, 4 opens the camera, 5
 * to 8 open QQ, WeChat, the saved app and Facebook, and 9 scans. App and camera launches wait 1200
 * ms behind an overlay that is removed 1600 ms later, and a secure lock holds app launches until
 * an unlock broadcast.
 */
package com.vivo.SmartKey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.text.format.DateFormat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** Jobs 6-13: a key press starts MyService, which carries out the saved function. */
@RunWith(RobolectricTestRunner.class)
public class KeyPressTest {
    private Application app;
    private ShadowApplication shadowApp;

    @Before
    public void setUp() throws Exception {
        SmartKeyScreens.freshProcess();
        app = RuntimeEnvironment.getApplication();
        shadowApp = shadowOf(app);
    }

    /**
     * Saves the function, starts MyService once with start id 1 and runs every task already due on
     * the main looper; delayed steps wait for after.
     */
    private static MyService press(int function) {
        SmartKeyApp.setLastSavedFunction(function);
        ServiceController<MyService> service = Robolectric.buildService(MyService.class).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        return service.get();
    }

    /**
     * Moves the main looper's clock forward and runs each task that falls due within that span.
     */
    private static void after(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private List<Intent> startedActivities() {
        List<Intent> started = new ArrayList<>();
        for (Intent intent = shadowApp.getNextStartedActivity(); intent != null; intent = shadowApp.getNextStartedActivity()) {
            // The shadow hands back the latest start first, so adding each at index 0 restores
            // start order. The queue is drained, so each call sees only starts since the previous
            // call.
            started.add(0, intent);
        }
        return started;
    }

    private List<Boolean> overlayBroadcasts() {
        List<Boolean> visible = new ArrayList<>();
        // Broadcasts are not drained, so the list keeps every overlay broadcast of the test in
        // send order, and each must target the fingerprint UI package.
        for (Intent intent : shadowApp.getBroadcastIntents()) {
            if ("vivo.intent.action.SMARTKEY_WINDOW".equals(intent.getAction())) {
                assertEquals("com.vivo.fingerprintui", intent.getPackage());
                visible.add(intent.getBooleanExtra("visible", false));
            }
        }
        return visible;
    }

    private int overlays() {
        // Counts the views added through the window manager, which is how the overlay tests see
        // the overlay.
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        return windows.getViews().size();
    }

    /**
     * A secure, locked keyguard: app launches then wait for unlock, and the camera uses its secure
     * action.
     */
    private void secureLock() {
        KeyguardManager keyguard = app.getSystemService(KeyguardManager.class);
        shadowOf(keyguard).setIsKeyguardSecure(true);
        shadowOf(keyguard).setKeyguardLocked(true);
    }

    @Test
    public void switchOffLaunchesNothing() {
        SmartKeyApp.setPrimarySwitch(0);
        MyService service = press(5);
        // 5000 ms is past every delay the service uses, so a late launch would still be caught.
        after(5000);
        assertTrue(startedActivities().isEmpty());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void flashlightTogglesTheBackTorch() throws Exception {
        CameraManager cameras = app.getSystemService(CameraManager.class);
        CameraCharacteristics front = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(front).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadowOf(front).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(back).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        // The front camera is 0 and the back camera is 1, both with a flash, so a torch on 1 shows
        // the back camera was chosen.
        shadowOf(cameras).addCamera("0", front);
        shadowOf(cameras).addCamera("1", back);

        MyService service = press(1);
        // The service stops itself before the torch changes, so the test waits on the torch rather
        // than on the looper.
        assertTrue(shadowOf(service).isStoppedBySelf());
        waitForTorch(cameras, true);

        // With flashlight_enabled set to 1, the next press turns the torch off.
        Settings.Secure.putInt(app.getContentResolver(), "flashlight_enabled", 1);
        press(1);
        waitForTorch(cameras, false);
    }

    private static void waitForTorch(CameraManager cameras, boolean on) throws InterruptedException {
        // Polls every 10 ms for up to 5 s of real time, then asserts, so a timeout reports the
        // last value seen.
        long end = System.currentTimeMillis() + 5000;
        while (!Boolean.valueOf(on).equals(torch(cameras)) && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertEquals(on, torch(cameras));
    }

    /** The back camera's torch mode, null until it was first set. */
    private static Boolean torch(CameraManager cameras) {
        try {
            // The shadow throws NullPointerException for a camera whose torch mode was never set.
            // That becomes null, so the poll keeps waiting.
            return shadowOf(cameras).getTorchMode("1");
        } catch (NullPointerException notSetYet) {
            return null;
        }
    }

    @Test
    public void recorderStartsAfterHomeWhenItHasNoLauncherEntry() throws Exception {
        MyService service = press(2);
        // Without the recorder package, the service starts home first, then the recorder activity
        // by class with the extra set to start.
        List<Intent> started = startedActivities();
        assertEquals(2, started.size());
        assertTrue(started.get(0).hasCategory(Intent.CATEGORY_HOME));
        assertEquals("com.vivo.activity.SoundRecorder", started.get(1).getComponent().getClassName());
        assertEquals("start", started.get(1).getStringExtra("com.vivo.smartkey.SOUNDRECORDER_EXTRA"));
        assertTrue(shadowOf(service).isStoppedBySelf());

        // Once the recorder package is installed, the single launch goes to that package.
        SmartKeyScreens.installApp("com.vivo.soundrecorder", "com.vivo.activity.SoundRecorder", "Recorder", 1);
        press(2);
        started = startedActivities();
        assertEquals(1, started.size());
        assertEquals("com.vivo.soundrecorder", started.get(0).getComponent().getPackageName());
    }

    @Test
    public void timeIsSpokenThroughTheEngineWhileTheScreenIsOff() throws Exception {
        // The screen counts as off for the rest of this test.
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
        press(3);
        // Without the two packages installed below, no speech engine is created at all.
        assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance());

        SmartKeyScreens.installApp("com.vivo.aiservice", null, "AI service", 2009);
        SmartKeyScreens.installApp("com.vivo.agent", null, "Agent", 1);
        press(3);
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertNotNull(engine);
        // The shadow does not call onInit by itself, so the test reports a successful start and
        // then runs what that posted.
        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        shadowOf(Looper.getMainLooper()).idle();
        String time = DateFormat.getTimeFormat(app).format(new Date(System.currentTimeMillis()));
        // The spoken text is "It is now " followed by the current time in the device's time
        // format.
        assertEquals("It is now " + time, shadowOf(engine).getLastSpokenText());

        // Turning the screen on both stops the speech and releases the engine.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(engine).isStopped());
        assertTrue(shadowOf(engine).isShutdown());

        // With voice call answering on, speech waits 2 s; a service ended meanwhile speaks nothing.
        Settings.System.putInt(app.getContentResolver(), com.vivo.provider.VivoSettings.System.VCONTROL_INCOMING_CALL, 1);
        MyService service = press(3);
        engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        shadowOf(Looper.getMainLooper()).idle();
        // The service ends before the 2 s have passed, so nothing is spoken when the clock reaches
        // them.
        service.onDestroy();
        after(2000);
        assertNull(shadowOf(engine).getLastSpokenText());
    }

    @Test
    public void cameraShowsTheOverlayThenStartsTheCamera() throws Exception {
        SmartKeyScreens.installApp("com.android.camera", "com.android.camera.CameraActivity", "Camera", 1);
        MyService service = press(4);
        // The overlay is drawn and announced visible at once, before anything is launched.
        assertEquals(1, overlays());
        assertEquals(List.of(true), overlayBroadcasts());
        assertTrue(startedActivities().isEmpty());

        // The camera starts after 1200 ms. 1600 ms later the overlay is removed and announced
        // hidden, and the service stops itself.
        after(1200);
        Intent camera = startedActivities().get(0);
        assertEquals("com.android.camera.CameraActivity", camera.getComponent().getClassName());
        after(1600);
        assertEquals(0, overlays());
        assertEquals(List.of(true, false), overlayBroadcasts());
        assertTrue(shadowOf(service).isStoppedBySelf());

        secureLock();
        // Under a secure lock, the camera is started by the secure still-image action instead of
        // by class, and it does not wait for unlock.
        press(4);
        after(1200);
        assertEquals("android.media.action.VIVO_STILL_IMAGE_CAMERA_SECURE", startedActivities().get(0).getAction());
    }

    @Test
    public void appFunctionsStartTheirAppAfterTheDelay() throws Exception {
        SmartKeyScreens.installApp("com.tencent.mobileqq", "com.tencent.mobileqq.activity.SplashActivity", "QQ", 1);
        SmartKeyScreens.installApp("com.tencent.mm", "com.tencent.mm.ui.LauncherUI", "WeChat", 1);
        SmartKeyScreens.installApp("com.example.notes", "com.example.notes.Main", "Notes", 1);
        // The saved package and class are what function 7 opens.
        PreferenceHelper.putString(app, "smartkey_start_application_package", "com.example.notes");
        PreferenceHelper.putString(app, "smartkey_start_class_name", "com.example.notes.Main");
        String[] expected = {"com.tencent.mobileqq.activity.SplashActivity", "com.tencent.mm.ui.LauncherUI",
                "com.example.notes.Main"};
        // Functions 5 to 8 each get a new service and go through the same overlay, launch at 1200
        // ms and removal at 1600 ms.
        for (int function = 5; function <= 8; function++) {
            MyService service = press(function);
            assertEquals(1, overlays());
            assertTrue(startedActivities().isEmpty());
            after(1200);
            List<Intent> started = startedActivities();
            assertEquals(1, started.size());
            if (function < 8) {
                assertEquals(expected[function - 5], started.get(0).getComponent().getClassName());
            } else {
                // Function 8 opens Facebook, and since it is not installed the launch goes home.
                assertTrue("Facebook is not installed", started.get(0).hasCategory(Intent.CATEGORY_HOME));
            }
            after(1600);
            assertEquals(0, overlays());
            assertTrue(shadowOf(service).isStoppedBySelf());
        }
    }

    @Test
    public void secureLockWaitsForTheUnlockBroadcast() throws Exception {
        SmartKeyScreens.installApp("com.tencent.mm", "com.tencent.mm.ui.LauncherUI", "WeChat", 1);
        secureLock();
        MyService service = press(6);
        // Under a secure lock nothing starts, even after 5 s, and the service keeps running while
        // it waits.
        after(5000);
        assertTrue(startedActivities().isEmpty());
        assertFalse(shadowOf(service).isStoppedBySelf());
        // A second press reaches the service that is still waiting.
        service.onStartCommand(null, 0, 2);
        after(5000);
        assertTrue(startedActivities().isEmpty());

        // After two presses, these two unlock-related broadcasts still produce exactly one launch.
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        app.sendBroadcast(new Intent("com.vivo.action.KEYGUARD_STATE_CHANGED"));
        after(100);
        List<Intent> started = startedActivities();
        assertEquals(1, started.size());
        assertEquals("com.tencent.mm.ui.LauncherUI", started.get(0).getComponent().getClassName());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void appHiddenInVisitorModeGivesHome() throws Exception {
        SmartKeyScreens.installApp("com.tencent.mm", "com.tencent.mm.ui.LauncherUI", "WeChat", 1);
        ApplicationPickerTest.HideAppsProvider.HIDDEN.clear();
        ApplicationPickerTest.HideAppsProvider.HIDDEN.add("com.tencent.mm");
        Robolectric.setupContentProvider(ApplicationPickerTest.HideAppsProvider.class,
                "com.android.settings.applications.hideappprovider");
        Settings.System.putInt(app.getContentResolver(), com.vivo.provider.VivoSettings.System.VISIT_MODE, 1);
        // The lock makes the launch wait for USER_PRESENT, which is enough by itself here.
        secureLock();
        press(6);
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        after(100);
        List<Intent> started = startedActivities();
        assertEquals(1, started.size());
        // WeChat is hidden in visit mode, so home is started instead.
        assertTrue(started.get(0).hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void scannerAppElseGlobalSearchScan() throws Exception {
        press(9);
        // Without the scanner app, the scan goes to global search by action and package.
        after(1200);
        Intent scan = startedActivities().get(0);
        assertEquals("com.vivo.globalsearch.ACTION_SHOW_SCAN", scan.getAction());
        assertEquals("com.vivo.globalsearch", scan.getPackage());

        SmartKeyScreens.installApp("com.vivo.scanner", "com.vivo.scanner.view.CaptureActivity", "Scanner", 1);
        MyService service = press(9);
        after(1200);
        scan = startedActivities().get(0);
        assertEquals("com.vivo.scanner.view.CaptureActivity", scan.getComponent().getClassName());
        // With the scanner installed, it is started by class, with extras marking it as coming
        // from this app and as in search.
        assertEquals("com.vivo.SmartKey", scan.getStringExtra("come_from"));
        assertTrue(scan.getBooleanExtra("in_search", false));
        after(1600);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void splashLaunchesTheSavedFunctionAndFinishes() throws Exception {
        SmartKeyScreens.installApp("com.tencent.mobileqq", "com.tencent.mobileqq.activity.SplashActivity", "QQ", 1);
        // Camera, QQ and torch in turn; each splash starts its launch at once and finishes without
        // an overlay delay.
        int[] functions = {4, 5, 1};
        for (int function : functions) {
            SmartKeyApp.setLastSavedFunction(function);
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class,
                    new Intent(app, SplashActivity.class)).setup().get();
            assertTrue(splash.isFinishing());
            Intent started = shadowOf(splash).getNextStartedActivity();
            if (function == 4) {
                assertEquals("com.android.camera.CameraActivity", started.getComponent().getClassName());
            } else if (function == 5) {
                assertEquals("com.tencent.mobileqq.activity.SplashActivity", started.getComponent().getClassName());
            } else {
                // For function 1, the splash starts home.
                assertTrue(started.hasCategory(Intent.CATEGORY_HOME));
            }
        }
    }
}
