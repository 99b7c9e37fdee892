/*
 * Calls the app's two hosted entry points the way their hosts would. The first is the settings
 * search provider: all its entries must point at MainActivity, and its list differs between the
 * default and overseas layouts. The second is the backup/restore chunk plug-in, which is read and
 * written through 16-byte buffers. The backup tests round-trip saved choices through JSON and
 * check which row the screen checks afterwards. They also check that data from the other layout,
 * bytes that are not a backup, or an unknown mode leave every choice as it was.
 */
package com.vivo.SmartKey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.vivo.SmartKey.Utils.SmartKeyBackupRestoreDataChunkUtil;
import com.vivo.SmartKey.search.SearchItem;
import com.vivo.easytransfer.chunk.ProgressCallBack;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/** Jobs 14 and 15: the settings search entries and the backup/restore plug-in, called as their hosts do. */
@RunWith(RobolectricTestRunner.class)
public class HostedEntryPointsTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        SmartKeyScreens.freshProcess();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Each entry must name the Smart key screen and MainActivity, and its action with its target
     * package must resolve to MainActivity. Entries come back as key=title strings in the loader's
     * order.
     */
    private List<String> searchKeys() {
        List<String> keys = new ArrayList<>();
        for (SearchItem item : MainActivity.SEARCH_PROVIDER.loadSearchItems(app, false)) {
            assertEquals("Smart key", item.screenTitle);
            assertEquals(MainActivity.class.getName(), item.className);
            ResolveInfo target = app.getPackageManager().resolveActivity(
                    new Intent(item.intentAction).setPackage(item.intentTargetPackage), 0);
            assertEquals(MainActivity.class.getName(), target.activityInfo.name);
            keys.add(item.key + "=" + item.searchTitle);
        }
        return keys;
    }

    @Test
    public void searchEntriesOfEachLayout() {
        // With the overseas property unset, the loader gives nine entries, including time, QQ,
        // WeChat and scan.
        assertEquals(List.of("smartkey=Smart key", "smartkey_flashlight=Turn the flashlight on or off",
                "smartkey_record_audio=Record audio", "smartkey_open_camera=Open the camera",
                "smartkey_start_application=Start an application", "smartkey_time=Speak the time",
                "smartkey_open_qq=Open QQ", "smartkey_open_wechat=Open WeChat", "smartkey_scan=Scan a QR code"),
                searchKeys());
        // Setting overseas to yes drops time, QQ, WeChat and scan and adds Facebook. Since the
        // same static provider answers differently, the property is read on each load.
        ShadowSystemProperties.override("ro.vivo.product.overseas", "yes");
        assertEquals(List.of("smartkey=Smart key", "smartkey_flashlight=Turn the flashlight on or off",
                "smartkey_record_audio=Record audio", "smartkey_open_camera=Open the camera",
                "smartkey_start_application=Start an application", "smartkey_Open_facebook=Open Facebook"),
                searchKeys());
    }

    /** What the backup host reads out of the plug-in, in chunks smaller than the payload. */
    private byte[] backup() {
        SmartKeyBackupRestoreDataChunkUtil chunk = new SmartKeyBackupRestoreDataChunkUtil();
        // Mode 4 opens the plug-in for backup; restore uses 5, and mode 6 is refused.
        assertTrue(chunk.onInit(app, 4));
        List<String> progress = new ArrayList<>();
        assertTrue(chunk.onBackup(new ProgressCallBack() {
            public void onStart(int code) {
                progress.add("start");
            }

            public void onProgressCount(int current, int total) {
                progress.add(current + "/" + total);
            }

            public void onProgressSize(long current, long total) {
            }

            public void onFinish(int code) {
                progress.add("finish");
            }
        }));
        // One start, one count of 1/1 and one finish, in that order: the whole backup counts as a
        // single item.
        assertEquals(List.of("start", "1/1", "finish"), progress);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A 16-byte buffer forces several reads for any longer payload, and onRead returns -1 once
        // everything has been read.
        byte[] buffer = new byte[16];
        for (int read = chunk.onRead(buffer); read != -1; read = chunk.onRead(buffer)) {
            out.write(buffer, 0, read);
        }
        // Finish and close follow the last read, which is how a backup ends.
        chunk.onReadFinish(0);
        chunk.onClose();
        return out.toByteArray();
    }

    /** What the restore host writes into the plug-in, chunk by chunk through one buffer. */
    private void restore(byte[] data) {
        SmartKeyBackupRestoreDataChunkUtil chunk = new SmartKeyBackupRestoreDataChunkUtil();
        assertTrue(chunk.onInit(app, 5));
        // The same buffer is reused for every chunk, so the plug-in must copy each chunk before
        // the next one overwrites it; 40 bytes, for example, go in as 16, 16 and 8.
        byte[] buffer = new byte[16];
        for (int off = 0; off < data.length; off += buffer.length) {
            int len = Math.min(buffer.length, data.length - off);
            System.arraycopy(data, off, buffer, 0, len);
            chunk.onWrite(buffer, 0, len);
        }
        chunk.onWriteFinish(0);
        chunk.onClose();
    }

    private void saveChoice(int primarySwitch, int function, String packageName) {
        SmartKeyApp.setPrimarySwitch(primarySwitch);
        SmartKeyApp.setLastSavedFunction(function);
        PreferenceHelper.putString(app, "smartkey_start_application_package", packageName);
        PreferenceHelper.putString(app, "smartkey_start_application_name", "Notes");
        // The class name is always the package plus .Main, and the app name is always Notes.
        PreferenceHelper.putString(app, "smartkey_start_class_name", packageName + ".Main");
    }

    @Test
    public void backupRestoresOnAnotherPhoneAndTheScreenChecksIt() throws Exception {
        SmartKeyScreens.launch();
        saveChoice(1, 3, "com.example.notes");
        JSONObject json = new JSONObject(new String(backup()));
        // ISEXPORT is false for a backup made with the overseas property unset.
        assertFalse(json.getBoolean("ISEXPORT"));
        assertEquals(1, json.getInt("smartkey_primary_switch"));
        assertEquals(3, json.getInt("smartkey_last_saved_function"));
        assertEquals("com.example.notes", json.getString("smartkey_start_application_package"));
        assertEquals("com.example.notes.Main", json.getString("smartkey_start_class_name"));
        // A second backup supplies the raw bytes restored below.
        byte[] data = backup();

        // Stands in for the other phone: preferences are wiped except for a CameraIdString, and
        // function 2 is saved so that restoring 3 shows.
        app.getSharedPreferences("smartkey", 0).edit().clear().putString("CameraIdString", "0").commit();
        SmartKeyApp.setLastSavedFunction(2);
        // The settings screen is already open when restore runs, so it must pick up the change
        // once the user returns to it.
        Activity settings = SmartKeyScreens.launch();
        restore(data);
        assertEquals(3, SmartKeyApp.getLastSavedFunction());
        assertEquals("Notes", PreferenceHelper.getString(app, "smartkey_start_application_name", null));
        // Restore leaves no CameraIdString behind.
        assertEquals("unknown", PreferenceHelper.getString(app, "CameraIdString", "unknown"));

        SmartKeyScreens.returnToLaunched();
        for (TextView title : SmartKeyScreens.rowTitles(settings)) {
            boolean checked = ((RadioButton) ((View) title.getParent()).findViewById(R.id.icon_preference)).isChecked();
            // Function 3 is the spoken-time row, so only Speak the time is checked.
            assertEquals(title.getText().toString(), title.getText().toString().equals("Speak the time"), checked);
        }
    }

    @Test
    public void dataFromTheOtherLayoutOrAnUnknownModeChangesNothing() throws Exception {
        SmartKeyScreens.launch();
        // Saved with overseas set to yes, so the backup taken next is in the overseas layout.
        saveChoice(0, 8, "com.example.notes");
        ShadowSystemProperties.override("ro.vivo.product.overseas", "yes");
        byte[] exported = backup();

        ShadowSystemProperties.override("ro.vivo.product.overseas", "no");
        saveChoice(1, 2, "com.example.other");
        // Neither the overseas backup nor bytes that are not a backup may change the
        // default-layout choice saved just before.
        restore(exported);
        restore("not a backup".getBytes());
        assertEquals(1, SmartKeyApp.getPrimarySwitch());
        assertEquals(2, SmartKeyApp.getLastSavedFunction());
        assertEquals("com.example.other", PreferenceHelper.getString(app, "smartkey_start_application_package", null));
        // Mode 6 is neither backup nor restore, and onInit refuses it.
        assertFalse(new SmartKeyBackupRestoreDataChunkUtil().onInit(app, 6));
    }
}
