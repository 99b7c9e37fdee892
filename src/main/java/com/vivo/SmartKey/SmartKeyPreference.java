/*
 * Each row binds its radio button, title and advance icon in onBindViewHolder, then sets its check
 * state from the saved function and the primary switch, and its title from mLabelIds. index starts
 * at zero while saved function numbers start at 1, so a row is checked when index equals the
 * function minus 1. A row whose target app has no launcher activity, or is hidden while visit mode
 * is on, gets an uninstalled suffix. Both update methods use views found at bind time, so calling
 * them before the first bind throws.
 */
package com.vivo.SmartKey;

import android.content.Context;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.vivo.SmartKey.Utils.LogUtils;
import com.vivo.SmartKey.Utils.ReflectionUtils;

/**
 * Radio-style preference row for one SmartKey function.
 */
public class SmartKeyPreference extends Preference implements Preference.OnPreferenceChangeListener {
    /**
     * Title ids by row index, so row index shows the label for function index + 1. For example,
     * index 3 is start_camera, matching function 4 in getComponentForFunction.
     */
    private int[] mLabelIds = new int[] {
            R.string.start_flashlight_ornot,
            R.string.recorder,
            R.string.show_time,
            R.string.start_camera,
            R.string.start_qq,
            R.string.start_weixin,
            R.string.start_application,
            R.string.start_facebook,
            R.string.start_scanqrcode };
    private Context mContext;
    public int index;
    /**
     * These views are assigned in onBindViewHolder and stay null until the row is first bound.
     */
    public ImageView advanceView;
    public RadioButton radioButton;
    public TextView titleView;
    
    public SmartKeyPreference(Context context, int index) {
        super(context);
        setLayoutResource(R.layout.smartkey_list_preference);
        mContext = context;
        this.index = index;
    }
    
    @Override public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        LogUtils.logDebug("SmartKeyPreference", "onBindView");
        radioButton = (RadioButton) holder
                .findViewById(R.id.icon_preference);
        titleView = (TextView) holder.findViewById(R.id.title_preference);
        advanceView = (ImageView) holder.findViewById(R.id.advance_preference);
        updateCheckState();
        updateTitle();
    }
    
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Returning false rejects every change, so no new value is stored through this listener.
        return false;
    }
    
    public void updateTitle() {
        int function = SmartKeyApp.getLastSavedFunction();
        titleView.setText(mLabelIds[index]);
        // Rows 1, 4, 5 and 7 use the same rule: append the uninstalled suffix when the package has
        // no launcher activity, or when visit mode is on and the package is in the hidden-app
        // list.
        if (1 == index
                && (SmartKeyApp.findMainActivityName("com.vivo.soundrecorder") == null ||
                (SmartKeyApp.isVisitMode() && SmartKeyApp.hasHideApp("com.vivo.soundrecorder")))) {
            String titleRecorderText = mContext.getString(mLabelIds[index]) + " ("
                    + mContext.getString(R.string.has_uninstalled) + ")";
            titleView.setText(titleRecorderText);
        }
        if (4 == index
                && (SmartKeyApp.findMainActivityName("com.tencent.mobileqq") == null ||
                (SmartKeyApp.isVisitMode() && SmartKeyApp.hasHideApp("com.tencent.mobileqq")))) {
            String titleQqText = mContext.getString(mLabelIds[index]) + " ("
                    + mContext.getString(R.string.has_uninstalled) + ")";
            titleView.setText(titleQqText);
        }
        if (5 == index
                && (SmartKeyApp.findMainActivityName("com.tencent.mm") == null ||
                (SmartKeyApp.isVisitMode() && SmartKeyApp.hasHideApp("com.tencent.mm")))) {
            String titleWeixinText = mContext.getString(mLabelIds[index]) + " ("
                    + mContext.getString(R.string.has_uninstalled) + ")";
            titleView.setText(titleWeixinText);
        }
        // This row gets its own title only while function 7 is saved. Otherwise it keeps the plain
        // label set above.
        if (6 == index
                && 7 == function) {
            String strAppPkgName = PreferenceHelper
                    .getString(mContext,
                    "smartkey_start_application_package", "unknown");
            int appUserId = PreferenceHelper.getInt(mContext,
                    "smartkey_start_application_id", 0);
            String title = "";
            int doubleAppUserId = ReflectionUtils.getDoubleAppUserId(mContext);
            String appName = "";
            // A saved user id equal to the double-app id means the app was chosen under that user,
            // so its title comes from ReflectionUtils instead of the launcher label.
            if (appUserId == doubleAppUserId) {
                appName = ReflectionUtils.getCloneAppTitle(mContext, strAppPkgName);
            } else {
                appName = SmartKeyApp.getAppLabel(strAppPkgName);
            }
            // Three checks, in order, each produce the uninstalled title with the saved name:
            // hidden during visit mode, no launcher activity, or saved for the double-app user but
            // unavailable there. The resolved appName is shown only when all three pass.
            if (SmartKeyApp.isVisitMode() && SmartKeyApp.hasHideApp(strAppPkgName)) {
                LogUtils.logDebug("SmartKeyPreference", "The app has not been installed.");
                String name = PreferenceHelper.getString(mContext,
                        "smartkey_start_application_name", "unknown");
                title = mContext.getString(R.string.start_application) + " ("
                        + name + " "
                        + mContext.getString(R.string.has_uninstalled) + ")";
            } else if (SmartKeyApp.findMainActivityName(strAppPkgName) == null) {
                LogUtils.logDebug("SmartKeyPreference", "The app has not been installed.");
                String name = PreferenceHelper.getString(mContext,
                        "smartkey_start_application_name", "unknown");
                title = mContext.getString(R.string.start_application) + " ("
                        + name + " "
                        + mContext.getString(R.string.has_uninstalled) + ")";
            } else if ((appUserId == doubleAppUserId) && (!SmartKeyApp.hasDoubleApp(strAppPkgName))) {
                LogUtils.logDebug("SmartKeyPreference", "The app has not been installed.");
                String name = PreferenceHelper.getString(mContext,
                        "smartkey_start_application_name", "unknown");
                title = mContext.getString(R.string.start_application) + " ("
                        + name + " "
                        + mContext.getString(R.string.has_uninstalled) + ")";
            } else {
                title = mContext.getString(R.string.start_application) + " (" + appName + ")";
            }
            titleView.setText(title);
        }
        if (7 == index &&
                (SmartKeyApp.findMainActivityName("com.facebook.katana") == null ||
                (SmartKeyApp.isVisitMode() && SmartKeyApp.hasHideApp("com.facebook.katana")))) {
            String titleText = mContext.getString(mLabelIds[index]) + " ("
                    + mContext.getString(R.string.has_uninstalled) + ")";
            titleView.setText(titleText);
        }
    }
    
    /**
     * With function 3 saved, row 2 is checked while PreferenceHelper is enabled. If the primary
     * switch is 0, every title is disabled, and the saved row stays checked with its button greyed
     * out, even when the in-memory flag is off.
     */
    public void updateCheckState() {
        int primarySwitch = SmartKeyApp.getPrimarySwitch();
        int function = SmartKeyApp.getLastSavedFunction();
        int funcIndex = function - 1;
        if (funcIndex == index && PreferenceHelper.isEnabled()) {
            radioButton.setChecked(true);
        } else {
            radioButton.setChecked(false);
        }
        if (primarySwitch == 0) {
            titleView.setEnabled(false);
            if (funcIndex == index) {
                radioButton.setChecked(true);
                radioButton.setEnabled(false);
            }
        }
    }
}
