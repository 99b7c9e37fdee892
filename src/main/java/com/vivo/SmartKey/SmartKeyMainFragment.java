/*
 * Settings screen for a hardware key: a master switch plus a single-choice list of functions the
 * key can start. onCreateView loads the preference XML and has initPreferences build the entries
 * for the overseas or domestic layout, kept in the same order in functionCategory and
 * smartKeyPreferences. Clicking an entry unchecks the others and stores its index plus one through
 * SmartKeyApp.setLastSavedFunction, except the application entry, which opens
 * ApplicationListActivity. onResume rewrites app titles and syncs the switch with the stored
 * primary switch. While the static refreshPending flag set by the restore code is true, it also
 * rechecks the radio buttons against the saved function.
 */
package com.vivo.SmartKey;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceRecyclerViewAccessibilityDelegate;
import androidx.recyclerview.widget.RecyclerView;

import com.vivo.SmartKey.Utils.ReflectionUtils;
import com.vivo.SmartKey.Utils.LogUtils;
import com.vos.widget.VSwitchPreference;

import java.util.ArrayList;

public class SmartKeyMainFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceChangeListener{
    /**
     * Taken from getContext() in onCreateView. The entry constructors and every string lookup read
     * it, so it must be set before initPreferences runs.
     */
    private Context context;
    private PackageManager packageManager;
    private ContentResolver contentResolver;

    private PreferenceCategory functionCategory;
    private VSwitchPreference switchPreference;

    /**
     * An entry field stays null when the current layout does not create it. Overseas leaves
     * speakTimePreference, scanQrCodePreference, qqPreference and weixinPreference null; domestic
     * leaves facebookPreference null. Code that reaches them by field checks for null or goes
     * through setPreferenceEnabled.
     */
    private SmartKeyPreference flashlightPreference;
    private SmartKeyPreference applicationPreference;
    private SmartKeyPreference speakTimePreference;
    private SmartKeyPreference scanQrCodePreference;
    private SmartKeyPreference cameraPreference;
    private SmartKeyPreference recorderPreference;
    private SmartKeyPreference qqPreference;
    private SmartKeyPreference weixinPreference;
    private SmartKeyPreference facebookPreference;

    /**
     * Holds the same entries in the same order as functionCategory. uncheckOtherPreferences walks
     * this list, so an entry added to the category but not here would keep its check mark when
     * another entry is picked.
     */
    ArrayList<SmartKeyPreference> smartKeyPreferences = new ArrayList<>();
    /**
     * The restore handler sets this after writing new settings. While it is true, onResume() rechecks the
     * radio buttons against the saved function. Only a view rebuild clears it.
     */
    public static boolean refreshPending = false;
    private Object lock = null;

    /**
     * Rewrites the titles of the entries that launch other apps, adding a has_uninstalled suffix
     * to any that is missing. An entry whose field or titleView is null is skipped, which covers
     * entries absent from the current layout. For the application entry it also re-checks its
     * radio button when it is the saved function.
     */
    private void refreshAppSummaries() {
        // Only when isVisitMode() is true does hasHideApp count toward an app being missing.
        boolean checkEnabled = SmartKeyApp.isVisitMode();
        if (this.recorderPreference != null && this.recorderPreference.titleView != null) {
            String summary = this.context.getString(R.string.recorder);
            // An app counts as missing when findMainActivityName returns null, or when the package
            // check is on and reports it unavailable. The title then reads "<recorder>
            // (<has_uninstalled>)".
            if ((checkEnabled && SmartKeyApp.hasHideApp("com.vivo.soundrecorder")) || SmartKeyApp.findMainActivityName("com.vivo.soundrecorder") == null) {
                summary = summary + " (" + this.context.getString(R.string.has_uninstalled) + ")";
            }
            this.recorderPreference.titleView.setText(summary);
        }
        if (this.qqPreference != null && this.qqPreference.titleView != null) {
            String summary = this.context.getString(R.string.start_qq);
            if ((checkEnabled && SmartKeyApp.hasHideApp("com.tencent.mobileqq")) || SmartKeyApp.findMainActivityName("com.tencent.mobileqq") == null) {
                summary = summary + " (" + this.context.getString(R.string.has_uninstalled) + ")";
            }
            this.qqPreference.titleView.setText(summary);
        }
        if (this.weixinPreference != null && this.weixinPreference.titleView != null) {
            String summary = this.context.getString(R.string.start_weixin);
            if ((checkEnabled && SmartKeyApp.hasHideApp("com.tencent.mm")) || SmartKeyApp.findMainActivityName("com.tencent.mm") == null) {
                summary = summary + " (" + this.context.getString(R.string.has_uninstalled) + ")";
            }
            this.weixinPreference.titleView.setText(summary);
        }
        if (this.facebookPreference != null && this.facebookPreference.titleView != null) {
            String summary = this.context.getString(R.string.start_facebook);
            if ((checkEnabled && SmartKeyApp.hasHideApp("com.facebook.katana")) || SmartKeyApp.findMainActivityName("com.facebook.katana") == null) {
                summary = summary + " (" + this.context.getString(R.string.has_uninstalled) + ")";
            }
            this.facebookPreference.titleView.setText(summary);
        }
        if (this.applicationPreference != null && this.applicationPreference.titleView != null) {
            // 7 is the application entry's index 6 plus one. Any other saved function shows the
            // plain start_application title with no app name.
            if (SmartKeyApp.getLastSavedFunction() != 7) {
                this.applicationPreference.titleView.setText(this.context.getString(R.string.start_application));
            } else {
                // Unchecking the others first leaves exactly one checked button even if another
                // entry was checked earlier in this session.
                uncheckOtherPreferences(this.applicationPreference);
                this.applicationPreference.radioButton.setChecked(true);
                // These are the package and user id stored when the app was picked. "unknown" and
                // 0 are what is read when nothing was stored.
                String packageName = PreferenceHelper.getString(this.context, "smartkey_start_application_package", "unknown");
                int id = PreferenceHelper.getInt(this.context, "smartkey_start_application_id", 0);
                int currentId = ReflectionUtils.getDoubleAppUserId(this.context);
                // The name comes from getCloneAppTitle only when the stored id matches
                // getDoubleAppUserId. Only then is the extra hasDoubleApp check
                // applied. Otherwise the label comes from SmartKeyApp.
                boolean sameId = id == currentId;
                String applicationName = sameId ? ReflectionUtils.getCloneAppTitle(this.context, packageName) : SmartKeyApp.getAppLabel(packageName);
                String summary;
                if ((checkEnabled && SmartKeyApp.hasHideApp(packageName)) || SmartKeyApp.findMainActivityName(packageName) == null
                        || (sameId && !SmartKeyApp.hasDoubleApp(packageName))) {
                    LogUtils.logDebug("SmartKeyMainActivity", "The app has not been installed.");
                    // For a missing app the looked-up label is dropped and the name stored at pick
                    // time is shown, giving "<start_application> (<stored name>
                    // <has_uninstalled>)". An app that is present gives "<start_application>
                    // (<label>)".
                    applicationName = PreferenceHelper.getString(this.context, "smartkey_start_application_name", "unknown");
                    summary = this.context.getString(R.string.start_application) + " (" + applicationName + " " + this.context.getString(R.string.has_uninstalled) + ")";
                } else {
                    summary = this.context.getString(R.string.start_application) + " (" + applicationName + ")";
                }
                this.applicationPreference.titleView.setText(summary);
            }
        }

    }

    /**
     * The integer argument becomes the entry's index, and index plus one is its saved function
     * value. Overseas: flashlight 0, recorder 1, camera 3, facebookPreference 7, application 6.
     * Domestic: flashlight 0, recorder 1, speak time 2, scan QR code 8, camera 3, qqPreference 4,
     * weixinPreference 5, application 6. Display order and index therefore differ: scan QR code is
     * shown fourth but has index 8.
     */
    private void initPreferences(){
        flashlightPreference = new SmartKeyPreference(context, 0);
        recorderPreference = new SmartKeyPreference(context, 1);
        if (SmartKeyApp.isOverseas()) {
            this.cameraPreference = new SmartKeyPreference(this.context, 3);
            this.facebookPreference = new SmartKeyPreference(this.context, 7);
            this.applicationPreference = new SmartKeyPreference(this.context, 6);
        } else {
            this.speakTimePreference = new SmartKeyPreference(this.context, 2);
            this.scanQrCodePreference = new SmartKeyPreference(this.context, 8);
            this.cameraPreference = new SmartKeyPreference(this.context, 3);
            this.qqPreference = new SmartKeyPreference(this.context, 4);
            this.weixinPreference = new SmartKeyPreference(this.context, 5);
            this.applicationPreference = new SmartKeyPreference(this.context, 6);
        }
        // Insertion order into functionCategory is the display order. onResume() casts every child to
        // SmartKeyPreference, so only those may be added.
        this.functionCategory.addPreference(this.flashlightPreference);
        this.functionCategory.addPreference(this.recorderPreference);
        this.smartKeyPreferences.add(this.flashlightPreference);
        this.smartKeyPreferences.add(this.recorderPreference);
        if (SmartKeyApp.isOverseas()) {
            this.functionCategory.addPreference(this.cameraPreference);
            this.functionCategory.addPreference(this.facebookPreference);
            this.functionCategory.addPreference(this.applicationPreference);
            this.smartKeyPreferences.add(this.cameraPreference);
            this.smartKeyPreferences.add(this.facebookPreference);
            this.smartKeyPreferences.add(this.applicationPreference);
            // Returning here keeps the domestic-only entries out of both the category and the list
            // in the overseas layout.
            return;
        }
        this.functionCategory.addPreference(this.speakTimePreference);
        this.functionCategory.addPreference(this.scanQrCodePreference);
        this.functionCategory.addPreference(this.cameraPreference);
        this.functionCategory.addPreference(this.qqPreference);
        this.functionCategory.addPreference(this.weixinPreference);
        this.functionCategory.addPreference(this.applicationPreference);
        this.smartKeyPreferences.add(this.speakTimePreference);
        this.smartKeyPreferences.add(this.scanQrCodePreference);
        this.smartKeyPreferences.add(this.cameraPreference);
        this.smartKeyPreferences.add(this.qqPreference);
        this.smartKeyPreferences.add(this.weixinPreference);
        this.smartKeyPreferences.add(this.applicationPreference);
    }

    /**
     * Entries are compared by identity. The kept entry is not touched, so each caller sets its
     * check mark itself afterwards.
     */
    private void uncheckOtherPreferences(Preference ignorePreference) {
        int count = this.smartKeyPreferences.size();
        for (int i = 0; i < count; i++) {
            if (this.smartKeyPreferences.get(i) != ignorePreference) {
                (this.smartKeyPreferences.get(i)).radioButton.setChecked(false);
            }
        }
    }

    /**
     * Shows the normal arrow icon on the application entry while the switch is on and the grey one
     * while it is off. It does nothing if that entry was never created.
     */
    private void setApplicationIconArrow(boolean switchOn) {
        if (this.applicationPreference != null) {
            if (switchOn) {
                this.applicationPreference.advanceView.setImageResource(R.drawable.ic_setting_app_next);
            } else {
                this.applicationPreference.advanceView.setImageResource(R.drawable.ic_setting_app_next_grey);
            }
        }
    }

    @Override 
    public void onResume() {
        super.onResume();
        // Titles are rebuilt on every resume, so an app installed or removed while the screen was
        // hidden is reflected in its entry.
        refreshAppSummaries();
        LogUtils.logDebug("SmartKeyMainActivity", "SmartKeyMainActivity onResume");
        // A stored primary switch of 1 means on. Any other value, including the 0 written by
        // onPreferenceChange, shows the switch off and passes false to
        // PreferenceHelper.setEnabled.
        if (SmartKeyApp.getPrimarySwitch() == 1) {
            this.switchPreference.setChecked(true);
            PreferenceHelper.setEnabled(true);
            if(refreshPending){
                int lastFunction = SmartKeyApp.getLastSavedFunction();
                // Walks the category children in display order and skips those with a null
                // radioButton. Example: lastFunction 4 gives index 3, so the camera entry is
                // checked and every other child is unchecked.
                for(int i = 0; i < this.functionCategory.getPreferenceCount(); i++) {
                    if(((SmartKeyPreference)this.functionCategory.getPreference(i)).radioButton != null  ) {
                        // saved function values are the preference index plus one
                        if ((lastFunction - 1) == ((SmartKeyPreference)this.functionCategory.getPreference(i)).index) {
                            ((SmartKeyPreference)this.functionCategory.getPreference(i)).radioButton.setChecked(true);
                        } else {
                            ((SmartKeyPreference)this.functionCategory.getPreference(i)).radioButton.setChecked(false);
                        }
                    }
                } 
            }    
        } else {
            this.switchPreference.setChecked(false);
            PreferenceHelper.setEnabled(false);
        }
    }

    @Override 
    public void onPause() {
        super.onPause();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The base class creates the list view first. The preferences are then loaded here instead
        // of in onCreatePreferences, which does nothing.
        View viewLayout = super.onCreateView(inflater, container, savedInstanceState);
        setDivider(null);
        // The order matters: context must exist before initPreferences constructs entries with it,
        // and functionCategory must be found before initPreferences adds to it.
        this.context = getContext();
        this.contentResolver = this.context.getContentResolver();
        this.packageManager = this.context.getPackageManager();
        addPreferencesFromResource(R.xml.smartkeypreference);
        this.functionCategory = (PreferenceCategory) findPreference("which_function_to_start");
        this.switchPreference = (VSwitchPreference) findPreference("the_key_to_start");
        initPreferences();
        // Only the switch gets this fragment as its change listener. Clicks on function entries
        // arrive through onPreferenceTreeClick instead.
        this.switchPreference.setOnPreferenceChangeListener(this);
        // A freshly built view starts without a pending recheck. The application entry's check
        // mark is still restored by refreshAppSummaries on resume.
        refreshPending = false;
        return viewLayout;

    }

    @Override
    public void onCreatePreferences(final Bundle savedInstanceState, final String rootKey) {
    }

    /**
     * Enables or disables one entry's radio button and title. A null entry, or one whose views are
     * not yet present, is only logged.
     */
    public void setPreferenceEnabled(final SmartKeyPreference preference, final boolean enabled) {
        if (preference != null && (preference.radioButton != null) && (preference.titleView != null)) {
            preference.radioButton.setEnabled(enabled);
            preference.titleView.setEnabled(enabled);
        } else {
            LogUtils.logInfo("SmartKeyMainActivity", "mIconImageView or mTitleTextView  is null");
        }
    }


    @Override
    public boolean onPreferenceTreeClick(final Preference preference) {
        // Clicks change nothing while the switch is off, or for children that are not
        // SmartKeyPreference, such as the switch itself. super.onPreferenceTreeClick is called in
        // every case.
        if (this.switchPreference.isChecked() && (preference instanceof SmartKeyPreference)) {
            if (preference == flashlightPreference) {
                uncheckOtherPreferences(preference);
                // Saved values are functionIndex + 1: flashlight 0→1, recorder 1→2, camera 3→4,
                // facebook 7→8. The application title is reset because it no longer names the
                // chosen app.
                SmartKeyApp.setLastSavedFunction(1);
                flashlightPreference.radioButton.setChecked(true);
                if (applicationPreference.titleView != null) {
                    applicationPreference.titleView.setText(R.string.start_application);
                }
            } else if (preference == recorderPreference) {
                uncheckOtherPreferences(preference);
                SmartKeyApp.setLastSavedFunction(2);
                recorderPreference.radioButton.setChecked(true);
                if (applicationPreference.titleView != null) {
                    applicationPreference.titleView.setText(R.string.start_application);
                }
            } else if (preference == cameraPreference) {
                uncheckOtherPreferences(preference);
                SmartKeyApp.setLastSavedFunction(4);
                cameraPreference.radioButton.setChecked(true);
                if (applicationPreference.titleView != null) {
                    applicationPreference.titleView.setText(R.string.start_application);
                }
            } else if (preference == facebookPreference) {
                uncheckOtherPreferences(preference);
                SmartKeyApp.setLastSavedFunction(8);
                facebookPreference.radioButton.setChecked(true);
                if (applicationPreference.titleView != null) {
                    applicationPreference.titleView.setText(R.string.start_application);
                }
            } else if (preference == speakTimePreference || preference == scanQrCodePreference
                    || preference == qqPreference || preference == weixinPreference) {
                uncheckOtherPreferences(preference);
                // These entries store index plus one directly: speak time 2→3, scan QR code 8→9,
                // qqPreference 4→5, weixinPreference 5→6.
                SmartKeyApp.setLastSavedFunction(((SmartKeyPreference) preference).index + 1);
                ((SmartKeyPreference) preference).radioButton.setChecked(true);
                if (applicationPreference.titleView != null) {
                    applicationPreference.titleView.setText(R.string.start_application);
                }
            } else if (preference == applicationPreference) {
                // The app is picked in ApplicationListActivity under request code 0. Neither the
                // saved function nor any radio button changes here.
                startActivityForResult(new Intent(context, ApplicationListActivity.class), 0);
            }
        }

        return super.onPreferenceTreeClick(preference);
    }

    /**
     * Builds the list from a custom layout. On devices reporting the automotive feature, an
     * existing recycler_view inside parent is returned instead of inflating a second one.
     */
    @Override
    public RecyclerView onCreateRecyclerView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View view;
        if (getActivity().getPackageManager().hasSystemFeature("android.hardware.type.automotive")) {
            RecyclerView recyclerViewOld = parent.findViewById(R.id.recycler_view);
            if (recyclerViewOld != null) {
                return recyclerViewOld;
            }
        }
        // With attachToRoot true, inflate returns parent, so the lookup below searches parent for
        // the recycler_view.
        view = inflater.inflate(R.layout.vivo_preference_recylerview, parent, true);
        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(onCreateLayoutManager());
        recyclerView.setAccessibilityDelegateCompat(new PreferenceRecyclerViewAccessibilityDelegate(recyclerView));      
        return recyclerView;
    }

    /**
     * Flips the switch from its current checked state rather than reading newValue. The stored
     * primary switch, the entry enablement, PreferenceHelper and the arrow icon then follow it.
     * Example: with the switch on, a change stores 0, disables all entries and shows the grey
     * arrow. Returns true for the switch and false for any other preference.
     */
    @Override
    public boolean onPreferenceChange(final Preference preference, final Object newValue) {
        LogUtils.logDebug("SmartKeyMainActivity", "onPreferenceChange====");
         if (preference == this.switchPreference) {
            if (this.switchPreference.isChecked()) {
                this.switchPreference.setChecked(false);
                SmartKeyApp.setPrimarySwitch(0);
                setPreferencesEnabled(false);
                PreferenceHelper.setEnabled(false);
                setApplicationIconArrow(false);
            } else {
                this.switchPreference.setChecked(true);
                SmartKeyApp.setPrimarySwitch(1);
                setPreferencesEnabled(true);
                PreferenceHelper.setEnabled(true);
                setApplicationIconArrow(true);
            }
            return true;
        }
        return false;
     
    }

    /**
     * Applies one state to all nine entry fields. Fields left null by the current layout are
     * handled inside setPreferenceEnabled.
     */
    public void setPreferencesEnabled(final boolean enabled) {
        setPreferenceEnabled(flashlightPreference, enabled);
        setPreferenceEnabled(recorderPreference, enabled);
        setPreferenceEnabled(cameraPreference, enabled);
        setPreferenceEnabled(facebookPreference, enabled);
        setPreferenceEnabled(speakTimePreference, enabled);
        setPreferenceEnabled(scanQrCodePreference, enabled);
        setPreferenceEnabled(qqPreference, enabled);
        setPreferenceEnabled(weixinPreference, enabled);
        setPreferenceEnabled(applicationPreference, enabled);
    }

}
