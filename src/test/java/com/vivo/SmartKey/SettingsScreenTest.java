/*
 * Drives the settings screen through its real views under Robolectric. Each test starts from reset
 * static state and launches whatever the launcher intent resolves to. It taps rows with
 * performClick and settles the looper and layout before it reads titles, radio checks and stored
 * values back. Rows are found by the start of their title, because a row whose target app is
 * absent carries a suffix. The first RecyclerView child is taken as the switch row. Stored values
 * are read through the SmartKeyApp getters, so each tap is checked in storage as well as on
 * screen.
 */
package com.vivo.SmartKey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

import java.util.ArrayList;
import java.util.List;

/** Jobs 1-4: the settings screen as the launcher opens it, tapped through its views. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
    /**
     * Runs before every test so that cached preferences and the pending-refresh flag from an
     * earlier test cannot leak into the next launch.
     */
    @Before
    public void freshProcess() throws Exception {
        SmartKeyScreens.freshProcess();
    }

    /**
     * Suffix that the expected titles carry for a row whose app is not in the package manager;
     * installApp in titlesFollowInstalledAppsAndTheChosenApplication makes it disappear for the
     * recorder row.
     */
    private static final String NOT_INSTALLED = " (not installed)";

    /**
     * Row texts in screen order, so comparing with List.of checks the order as well as the
     * content.
     */
    private static List<String> titles(Activity activity) {
        List<String> titles = new ArrayList<>();
        for (TextView title : SmartKeyScreens.rowTitles(activity)) {
            titles.add(title.getText().toString());
        }
        return titles;
    }

    /**
     * Matches by prefix, so a bare label such as "Record audio" finds "Record audio (not
     * installed)". The first match wins, and a missing row fails the test instead of returning
     * null.
     */
    private static View row(Activity activity, String titleStart) {
        for (TextView title : SmartKeyScreens.rowTitles(activity)) {
            if (title.getText().toString().startsWith(titleStart)) {
                // The title's parent is the row view that holds the radio and takes the click.
                return (View) title.getParent();
            }
        }
        throw new AssertionError("no row " + titleStart);
    }

    private static RadioButton radio(View row) {
        return row.findViewById(R.id.icon_preference);
    }

    /**
     * Settling after the click runs whatever the click posted to the main looper and lays the list
     * out again, so the views read next reflect the tap.
     */
    private static void tap(Activity activity, View row) {
        row.performClick();
        SmartKeyScreens.settle(activity);
    }

    /**
     * Titles whose radio is checked; the single-choice assertions expect exactly one entry.
     */
    private static List<String> checkedTitles(Activity activity) {
        List<String> checked = new ArrayList<>();
        for (TextView title : SmartKeyScreens.rowTitles(activity)) {
            if (radio((View) title.getParent()).isChecked()) {
                checked.add(title.getText().toString());
            }
        }
        return checked;
    }

    /**
     * The first child currently laid out, which is the switch row only while the list sits at its
     * top.
     */
    private static View switchRow(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        return list.getChildAt(0);
    }

    @Test
    public void launcherOpensDomesticSettingsWithUp() throws Exception {
        Activity activity = SmartKeyScreens.launch();
        assertTrue(activity instanceof MainActivity);
        ActionBar bar = ((AppCompatActivity) activity).getSupportActionBar();
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertEquals("Smart key", ((TextView) switchRow(activity).findViewById(android.R.id.title)).getText());
        // Without the overseas property there are eight rows in this order; the three suffixed
        // rows name apps that the fresh package manager does not have.
        assertEquals(List.of("Turn the flashlight on or off", "Record audio" + NOT_INSTALLED, "Speak the time",
                "Scan a QR code", "Open the camera", "Open QQ" + NOT_INSTALLED, "Open WeChat" + NOT_INSTALLED,
                "Start an application"), titles(activity));

        // Clicking the home item must finish the activity, as the Up arrow enabled above would.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void exportedLayoutShowsItsFiveRows() throws Exception {
        // The property is set before launch so that the screen is built with it; the exported list
        // drops three rows and adds one.
        ShadowSystemProperties.override("ro.vivo.product.overseas", "yes");
        Activity activity = SmartKeyScreens.launch();
        assertEquals(List.of("Turn the flashlight on or off", "Record audio" + NOT_INSTALLED, "Open the camera",
                "Open Facebook" + NOT_INSTALLED, "Start an application"), titles(activity));

        tap(activity, row(activity, "Open Facebook"));
        // Saving works even though that row's app is not installed: 8 is stored and the row is the
        // only one checked.
        assertEquals(8, SmartKeyApp.getLastSavedFunction());
        assertEquals(List.of("Open Facebook" + NOT_INSTALLED), checkedTitles(activity));
    }

    @Test
    public void tappingEachDomesticRowSavesItsFunctionAndChecksOnlyIt() throws Exception {
        Activity activity = SmartKeyScreens.launch();
        String[] rows = {"Record audio", "Speak the time", "Scan a QR code", "Open the camera", "Open QQ",
                "Open WeChat", "Turn the flashlight on or off"};
        // Stored value expected for the row at the same index. The last entry goes back to the
        // flashlight row, showing that a later tap moves the single check.
        int[] functions = {2, 3, 9, 4, 5, 6, 1};
        for (int i = 0; i < rows.length; i++) {
            tap(activity, row(activity, rows[i]));
            // The row label is the assertion message, so a failure names the row.
            assertEquals(rows[i], functions[i], SmartKeyApp.getLastSavedFunction());
            List<String> checked = checkedTitles(activity);
            assertEquals(rows[i], 1, checked.size());
            assertTrue(rows[i], checked.get(0).startsWith(rows[i]));
        }
    }

    @Test
    public void applicationRowOpensThePickerAndSavesNothing() throws Exception {
        Activity activity = SmartKeyScreens.launch();
        // Choosing a function first gives a known stored value, 3, which must survive the tap on
        // the application row.
        tap(activity, row(activity, "Speak the time"));
        tap(activity, row(activity, "Start an application"));
        // Instead of saving, the application row starts the picker for a result.
        assertEquals(ApplicationListActivity.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
        assertEquals(3, SmartKeyApp.getLastSavedFunction());
    }

    @Test
    public void switchOffSavesZeroDisablesRowsAndGreysTheArrow() throws Exception {
        Activity activity = SmartKeyScreens.launch();
        // One tap turns the switch off: 0 is stored and every title and radio is disabled.
        tap(activity, switchRow(activity));
        assertEquals(0, SmartKeyApp.getPrimarySwitch());
        for (TextView title : SmartKeyScreens.rowTitles(activity)) {
            assertFalse(title.getText().toString(), title.isEnabled());
            assertFalse(title.getText().toString(), radio((View) title.getParent()).isEnabled());
        }
        ImageView arrow = row(activity, "Start an application").findViewById(R.id.advance_preference);
        // The arrow is checked by the resource its drawable came from: grey while off and the
        // normal arrow once the switch is on again.
        assertEquals(R.drawable.ic_setting_app_next_grey, shadowOf(arrow.getDrawable()).getCreatedFromResId());

        // A second tap turns the switch back on, which stores 1 and enables every row again.
        tap(activity, switchRow(activity));
        assertEquals(1, SmartKeyApp.getPrimarySwitch());
        for (TextView title : SmartKeyScreens.rowTitles(activity)) {
            assertTrue(title.getText().toString(), title.isEnabled());
            assertTrue(title.getText().toString(), radio((View) title.getParent()).isEnabled());
        }
        assertEquals(R.drawable.ic_setting_app_next, shadowOf(arrow.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void tapWhileSwitchedOffChangesNothing() throws Exception {
        Activity activity = SmartKeyScreens.launch();
        // With the switch off, neither of the next two taps may save, check a row or start the
        // picker. 1 is the value a fresh launch leaves here when nothing has been chosen.
        tap(activity, switchRow(activity));
        tap(activity, row(activity, "Speak the time"));
        tap(activity, row(activity, "Start an application"));
        assertEquals(1, SmartKeyApp.getLastSavedFunction());
        assertFalse(radio(row(activity, "Speak the time")).isChecked());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void resumeShowsTheSavedSwitchState() throws Exception {
        // The first launch comes before the direct write, and the second launch must show the
        // stored off state on the switch widget.
        SmartKeyScreens.launch();
        SmartKeyApp.setPrimarySwitch(0);
        Activity activity = SmartKeyScreens.launch();
        assertFalse(((android.widget.Checkable) switchRow(activity).findViewById(androidx.preference.R.id.switchWidget)).isChecked());
    }

    @Test
    public void titlesFollowInstalledAppsAndTheChosenApplication() throws Exception {
        SmartKeyScreens.launch();
        // Stores a chosen application whose package is not yet installed; the three keys hold its
        // package, label and activity class.
        PreferenceHelper.putString(RuntimeEnvironment.getApplication(), "smartkey_start_application_package", "com.example.notes");
        PreferenceHelper.putString(RuntimeEnvironment.getApplication(), "smartkey_start_application_name", "Notes");
        PreferenceHelper.putString(RuntimeEnvironment.getApplication(), "smartkey_start_class_name", "com.example.notes.Main");
        // The stored value 7 is what the assertion at the end expects to check the application
        // row.
        SmartKeyApp.setLastSavedFunction(7);
        Activity activity = SmartKeyScreens.launch();
        // While the package is missing, the title names the app and says it is not installed.
        assertTrue(titles(activity).contains("Start an application (Notes not installed)"));

        // Installing the recorder and the chosen app, then launching again, drops both
        // not-installed suffixes and leaves the application row as the only one checked.
        SmartKeyScreens.installApp("com.vivo.soundrecorder", "com.vivo.activity.SoundRecorder", "Recorder", 1);
        SmartKeyScreens.installApp("com.example.notes", "com.example.notes.Main", "Notes", 1);
        activity = SmartKeyScreens.launch();
        assertTrue(titles(activity).contains("Record audio"));
        assertTrue(titles(activity).contains("Start an application (Notes)"));
        assertEquals(List.of("Start an application (Notes)"), checkedTitles(activity));
    }
}
