/*
 * Drives the application picker as a user would. Setup installs eight apps in a fresh process;
 * openPicker taps the settings row, starts the picker from the intent that row sent and waits for
 * its list; labels reads every row text from the adapter. The tests check which apps are listed
 * and in what order, and what choosing one saves and returns to the settings screen. They also
 * check that visit mode drops the packages the provider below reports as hidden, and that both
 * ways of closing save nothing.
 */
package com.vivo.SmartKey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.ActionMenuView;

import com.vivo.provider.VivoSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Job 5: the app picker opened from the settings screen's "start an application" row. */
@RunWith(RobolectricTestRunner.class)
public class ApplicationPickerTest {
    /** Stands for the phone settings app's provider of packages hidden in visitor mode. */
    public static class HideAppsProvider extends ContentProvider {
        /**
         * Static, so a test can fill it before the provider is created. Setup clears it so that
         * names from one test do not leak into the next.
         */
        static final List<String> HIDDEN = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Each row gives one value, so the caller's projection is expected to name a single
            // column.
            MatrixCursor cursor = new MatrixCursor(projection);
            // Only the selection hided=1, ignoring surrounding spaces, yields rows; any other
            // selection gets an empty cursor.
            if ("hided=1".equals(selection.trim())) {
                for (String name : HIDDEN) {
                    cursor.addRow(new Object[] {name});
                }
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * Writes change nothing: insert returns null, and delete and update report no rows
         * changed.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void phoneApps() throws Exception {
        SmartKeyScreens.freshProcess();
        HideAppsProvider.HIDDEN.clear();
        // Of these eight, the picker later lists only apple, Mango and Zebra, plus Smart key,
        // which is not among these installs. Camera, lock screen, QQ, WeChat and app store are
        // left out.
        SmartKeyScreens.installApp("com.example.zebra", "com.example.zebra.Main", "Zebra", 1);
        SmartKeyScreens.installApp("com.example.apple", "com.example.apple.Main", "apple", 1);
        SmartKeyScreens.installApp("com.example.mango", "com.example.mango.Main", "Mango", 1);
        SmartKeyScreens.installApp("com.android.camera", "com.android.camera.CameraActivity", "Camera", 1);
        SmartKeyScreens.installApp("com.android.bbk.lockscreen3", "com.android.bbk.lockscreen3.Main", "Lock", 1);
        SmartKeyScreens.installApp("com.tencent.mobileqq", "com.tencent.mobileqq.activity.SplashActivity", "QQ", 1);
        SmartKeyScreens.installApp("com.tencent.mm", "com.tencent.mm.ui.LauncherUI", "WeChat", 1);
        SmartKeyScreens.installApp("com.vivo.appstore", "com.vivo.appstore.desktopfolder.Folder", "Hot apps", 1);
    }

    /** Taps the settings screen's application row and opens the picker it asks for. */
    private static Activity openPicker() throws Exception {
        Activity settings = SmartKeyScreens.launch();
        for (TextView title : SmartKeyScreens.rowTitles(settings)) {
            // Uses startsWith because the title gains the chosen app in parentheses, as in "Start
            // an application (Mango)".
            if (title.getText().toString().startsWith("Start an application")) {
                ((View) title.getParent()).performClick();
            }
        }
        // The row starts the picker for a result, and replaying that same intent passes on
        // whatever extras it carries.
        Intent intent = shadowOf(settings).getNextStartedActivityForResult().intent;
        Activity picker = Robolectric.buildActivity(ApplicationListActivity.class, intent).setup().get();
        ListView list = picker.findViewById(R.id.application_lv);
        // The adapter is set only when loading ends, which takes real time. The loop sleeps 10 ms
        // and drains the main looper until the adapter appears, giving up after ten seconds and
        // leaving the asserts to fail.
        long end = System.currentTimeMillis() + 10000;
        while (list.getAdapter() == null && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        SmartKeyScreens.settle(picker);
        return picker;
    }

    private static List<String> labels(Activity picker) {
        ListView list = picker.findViewById(R.id.application_lv);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Calling getView with no recycled view builds every row, including rows off screen,
            // so all labels are read.
            View row = list.getAdapter().getView(i, null, list);
            labels.add(((TextView) row.findViewById(R.id.package_tv)).getText().toString());
        }
        return labels;
    }

    @Test
    public void pickingAnAppSavesItAndTheSettingsRowShowsIt() throws Exception {
        Activity picker = openPicker();
        assertEquals("Choose an application", ((ApplicationListActivity) picker).getSupportActionBar().getTitle());
        // A hidden progress bar shows that loading has ended.
        assertEquals(View.GONE, picker.findViewById(R.id.progress_bar).getVisibility());
        // Sorted without regard to case, so lowercase apple comes before Mango.
        assertEquals(List.of("apple", "Mango", "Smart key", "Zebra"), labels(picker));

        ListView list = picker.findViewById(R.id.application_lv);
        // Position 1 is Mango in the order above.
        shadowOf(list).performItemClick(1);
        assertTrue(picker.isFinishing());
        // 7 is the function that starts the saved application, the same one KeyPressTest runs for
        // its saved notes app.
        assertEquals(7, SmartKeyApp.getLastSavedFunction());
        assertEquals("com.example.mango", PreferenceHelper.getString(picker, "smartkey_start_application_package", null));
        assertEquals("Mango", PreferenceHelper.getString(picker, "smartkey_start_application_name", null));
        assertEquals("com.example.mango.Main", PreferenceHelper.getString(picker, "smartkey_start_class_name", null));
        assertEquals(0, PreferenceHelper.getInt(picker, "smartkey_start_application_id", -1));
        Intent result = shadowOf(picker).getResultIntent();
        assertTrue(result.getBooleanExtra("select_item", false));
        assertEquals("Mango", result.getStringExtra("appName"));
        // which equals the clicked position, 1.
        assertEquals(1, result.getIntExtra("which", 0));

        SmartKeyScreens.returnToLaunched();
        boolean shown = false;
        // Every row except the one now titled with Mango must have its radio button clear, and
        // that one row must be checked.
        for (TextView title : SmartKeyScreens.rowTitles(SmartKeyScreens.launched())) {
            View row = (View) title.getParent();
            boolean checked = ((android.widget.RadioButton) row.findViewById(R.id.icon_preference)).isChecked();
            if (title.getText().toString().equals("Start an application (Mango)")) {
                shown = checked;
            } else {
                assertFalse(title.getText().toString(), checked);
            }
        }
        assertTrue(shown);
    }

    @Test
    public void visitModeLeavesOutHiddenApps() throws Exception {
        // Mango is hidden only when both conditions hold: the provider is registered under the
        // authority the picker queries, and visit mode is on.
        HideAppsProvider.HIDDEN.add("com.example.mango");
        Robolectric.setupContentProvider(HideAppsProvider.class, "com.android.settings.applications.hideappprovider");
        Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(), VivoSettings.System.VISIT_MODE, 1);
        // Smart key stays in the list even in visit mode.
        assertEquals(List.of("apple", "Smart key", "Zebra"), labels(openPicker()));
    }

    @Test
    public void cancelAndNavigationCloseWithoutSaving() throws Exception {
        Activity picker = openPicker();
        ViewGroup toolbar = picker.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            // The first child of the action menu is the toolbar action that closes the picker.
            if (toolbar.getChildAt(i) instanceof ActionMenuView) {
                ((ActionMenuView) toolbar.getChildAt(i)).getChildAt(0).performClick();
            }
        }
        assertTrue(picker.isFinishing());

        picker = openPicker();
        toolbar = picker.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            // The navigation button is the toolbar's ImageButton child.
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertTrue(picker.isFinishing());
        // The function is still 1 and no package is saved, so neither way of closing stored a
        // choice.
        assertEquals(1, SmartKeyApp.getLastSavedFunction());
        assertEquals("unknown", PreferenceHelper.getString(picker, "smartkey_start_application_package", "unknown"));
    }
}
