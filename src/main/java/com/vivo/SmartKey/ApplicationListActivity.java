/*
 * Shows a picker of launchable applications and stores the one the user taps as the app the smart
 * key starts. onCreate sets up the views and the empty list. loadApps then gathers launcher
 * activities on a worker thread, sorts them by label and posts message 1. The handler only then
 * attaches the adapter and hides the loading views, so the ListView never reads apps while the
 * thread is still filling it. A tap writes the package, label, class and user id to preferences,
 * sets an activity result and finishes.
 */
package com.vivo.SmartKey;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.vivo.SmartKey.Utils.LogUtils;
import com.vivo.SmartKey.Utils.ReflectionUtils;
import com.vos.widget.VToolBar;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ApplicationListActivity extends AppCompatActivity {
    /** Tag*/
    private static final String TAG = "SmartKeyApplicationListActivity";
    private VToolBar toolBar;
    /** Context*/
    private Context context;
    /** listView*/
    private ListView app_lv;
    /** ProgressBar*/
    private ProgressBar pb;
    /** loading TextView*/
    private TextView loadingtext;
    /** AppAdapter*/
    private AppAdapter appAdapter;
    /** ArrayList <AppInfo>*/
    private ArrayList <AppInfo> apps;
    /**
     * AppInfo
     */
    public class AppInfo {
        /**
         * userId is 0 for primary-user entries and the clone user's id for clone entries; icon
         * already holds the redrawn bitmap.
         */
        String packageName;
        String className;
        String label;
        Drawable icon;
        int userId;
    }

    /** AppInfo Comparator*/
    private static final Comparator <AppInfo> labelComparator
            = new Comparator <AppInfo>() {
                // The collator orders labels by the rules of the default locale captured when the
                // class loads, not by raw char codes.
                private final Collator collator = Collator.getInstance();

                @Override
                public int compare (AppInfo object1, AppInfo object2) {
                    return collator.compare(object1.label, object2.label);
                }

            };

    /**Handler */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage (Message msg) {
            // Message 1 is the only one sent, by the loader thread after sorting. Attaching the
            // adapter here, on the main thread, is what first lets the list read apps.
            if (msg.what == 1) {
                app_lv.setAdapter(appAdapter);
                pb.setVisibility(View.GONE);
                loadingtext.setVisibility(View.INVISIBLE);
            }
        }
    };
    /**
     * Sets the activity result for the chosen application.
     * @param select_item whether an application was selected
     * @param appName label of the chosen application
     * @param which last saved function
     */
    private void returnSelection (boolean select_item, String appName, int which) {
        // The three values travel as extras, and the result code is always RESULT_CANCELED
        // whatever select_item holds.
        Intent intent = new Intent();
        intent.putExtra("select_item", select_item);
        intent.putExtra("appName", appName);
        intent.putExtra("which", which);
        setResult(Activity.RESULT_CANCELED, intent);
    }
    private boolean isHiddenPackage (Boolean isVisitAndHide, ArrayList <String> hiddenPackages,
                                     String packageName) {
        // True only when the caller's flag is set (visit mode with a non-empty hidden list) and
        // the package appears in that list.
        return isVisitAndHide && hiddenPackages.contains(packageName);
    }
    /**
     * Load Applications
     */
    private void loadApps () {
        // Runs off the main thread because it queries the package manager and redraws every icon.
        // The sort finishes before the message, so the adapter only ever sees the final order.
        new Thread(new Runnable() {

            @Override
            public void run () {
                loadLauncherApps();
                Collections.sort(apps, labelComparator);
                handler.sendEmptyMessage(1);
            }
        }).start();
    }
    public ArrayList <String> getHiddenPackages (ContentResolver contentResolver, Context context) {
        // Asks the settings hide-apps provider for the pkgname column of rows where hided=1.
        Uri uri
                = Uri.parse("content://com.android.settings.applications.hideappprovider/hideapps_list");
        ArrayList <String> pkgArray = new ArrayList<>();
        Cursor cursor = null;
        // Any exception is logged and the packages read so far are returned; a null cursor yields
        // an empty list. The cursor is closed in finally on every path.
        try {
            cursor = contentResolver.query(uri, new String[]{ "pkgname" }, "hided=1 ", null,
                    null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String pkgName = cursor.getString(0);
                    pkgArray.add(pkgName);
                    LogUtils.logDebug(TAG, "hide pkgName is : " + pkgName);
                }
            } else {
                LogUtils.logDebug(TAG, "data item is not exist !!!! ");
            }
        } catch (Exception e) {
            LogUtils.logError(TAG, "getHideApp: " + e);
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return pkgArray;
    }
    /**
     * LoadApps
     */
    public void loadLauncherApps () {
        // List<android.content.pm.ResolveInfo> 既有应用信息，也有Activity 还有手机自带的一些模块
        PackageManager pkManager = context.getPackageManager();
        // ACTION_MAIN with CATEGORY_LAUNCHER matches the activities a home screen shows, so an app
        // with several launcher activities produces several entries.
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        List <ResolveInfo> appList = pkManager.queryIntentActivities(intent, 0);
        Bitmap iconBitmap = null;
        ArrayList <String> hiddenPackages = getHiddenPackages(context.getContentResolver(), context);
        // Hiding applies only in visit mode and only when the provider returned at least one
        // package; otherwise no package counts as hidden.
        boolean isVisitAndHide = false;
        if (SmartKeyApp.isVisitMode() && (0 != hiddenPackages.size())) {
            isVisitAndHide = true;
        }
        for (ResolveInfo info : appList) {
            AppInfo appInfo = new AppInfo();

            // Entries are dropped in this order: first a fixed set of packages (one only when
            // overseas, two only when not overseas, two always), then hidden packages, then the
            // app store's desktop-folder activity. Only the final branch adds an entry.
            if (("com.facebook.katana".equals(info.activityInfo.packageName)
                    && SmartKeyApp.isOverseas())
                    || (("com.tencent.mobileqq".equals(info.activityInfo.packageName)
                            || "com.tencent.mm".equals(info.activityInfo.packageName))
                            && !SmartKeyApp.isOverseas())
                    || "com.android.camera".equals(info.activityInfo.packageName)
                    || "com.android.bbk.lockscreen3".equals(info.activityInfo.packageName)) {
                // not offered in the list
            } else if (isHiddenPackage(isVisitAndHide, hiddenPackages, info.activityInfo.packageName)) {
                // hidden application
            } else if ("com.vivo.appstore".equals(info.activityInfo.packageName)
                    && info.activityInfo.name.contains("desktopfolder")) {
                // app store desktop folder entry
            } else

            {
                boolean needNewAdaptivePlatform = true;
                // SDKs above P (API 28) use the context-taking redraw helper and older ones use
                // the other helper. A null bitmap skips the entry, so an app whose icon cannot be
                // redrawn never appears.
                if (ReflectionUtils.getSdkVersion() > Build.VERSION_CODES.P) {
                    iconBitmap = SmartKeyApp.getIconRedrawBitmap(this, info, pkManager,
                            needNewAdaptivePlatform);
                } else {
                    iconBitmap = SmartKeyApp.getRedrawIconBitmap(info, pkManager,
                            needNewAdaptivePlatform);
                }
                if (iconBitmap == null) {
                    LogUtils.logWarn(TAG, "app bitmap is null");
                    continue;
                }

                appInfo.icon = new BitmapDrawable(getResources(), iconBitmap);
                appInfo.packageName = info.activityInfo.packageName;
                appInfo.label = info.loadLabel(pkManager).toString();
                appInfo.className = info.activityInfo.name;
                // Primary-user entries always get user id 0.
                appInfo.userId = 0;
                LogUtils.logDebug(TAG, appInfo.packageName + " " + appInfo.label + " "
                        + appInfo.userId + " " + appInfo.className);
                apps.add(appInfo);
            }
        }
        boolean isDoubleAppExist = ReflectionUtils.isDoubleAppUserExist(context);
        int doubleAppUserId = ReflectionUtils.getDoubleAppUserId(context);
        // Clone-user apps are added only when a clone user exists and the current user is 0. The
        // exclusion and hidden filters above are not applied to them.
        if (isDoubleAppExist && (ReflectionUtils.getCurrentUserId() == 0)) {
            // launcher activities of the clone (double app) user
            Object queryRes = ReflectionUtils.invokeMethodForResult(pkManager, "queryIntentActivitiesAsUser",
                    new Class[]{ Intent.class, int.class, int.class }, new Object[]{ intent, 0,
                            doubleAppUserId });
            // queryIntentActivitiesAsUser is invoked by reflection with flags 0 and the clone user
            // id; a null or empty result adds no clone entries.
            List <ResolveInfo> cloneInfos = (List <ResolveInfo>) queryRes;

            LogUtils.logDebug(TAG,
                    "cloneInfos=" + queryRes + "  doubleAppUserId=" + doubleAppUserId);
            if (cloneInfos != null && cloneInfos.size() > 0) {
                LogUtils.logDebug(TAG, "has clone App : " + cloneInfos.size());
                for (ResolveInfo info : cloneInfos) {
                    AppInfo cloneAppInfo = new AppInfo();
                    final boolean needNewAdaptivePlatform = true;
                    // Same SDK split as above, but with clone-specific icon helpers; a null icon
                    // skips the entry.
                    if (ReflectionUtils.getSdkVersion() > Build.VERSION_CODES.P) {
                        iconBitmap = SmartKeyApp.getDoubleAppBitmap(this, info, pkManager, needNewAdaptivePlatform);
                    } else {
                        iconBitmap = ReflectionUtils.getCloneAppIcon(info, context);
                    }
                    if (iconBitmap == null) {
                        LogUtils.logWarn(TAG, "clone app bitmap is null");
                        continue;
                    }

                    cloneAppInfo.icon = new BitmapDrawable(context.getResources(), iconBitmap);
                    cloneAppInfo.packageName = info.activityInfo.packageName;
                    // The label comes from the clone-title helper rather than loadLabel.
                    cloneAppInfo.label = ReflectionUtils.getCloneAppTitle(context,
                            cloneAppInfo.packageName);
                    cloneAppInfo.userId = doubleAppUserId;
                    cloneAppInfo.className = info.activityInfo.name;

                    LogUtils.logDebug(TAG,
                            cloneAppInfo.packageName + " " + cloneAppInfo.label + " " + cloneAppInfo.userId
                                    + " " + cloneAppInfo.className);
                    // A clone whose label equals this fixed string is left out, even though its
                    // icon and fields were already built.
                    if ("\u2161·Chrome".equals(cloneAppInfo.label)) {
                        continue;
                    }
                    apps.add(cloneAppInfo);
                }
            }
        }
    }

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.application_list_activity);
        toolBar = findViewById(R.id.toolbar);
        toolBar.setTitle(R.string.choice_application);
        this.setSupportActionBar(toolBar);
        toolBar.setNavigationIconVisible(true);
        context = this;
        app_lv = findViewById(R.id.application_lv);
        pb = findViewById(R.id.progress_bar);
        loadingtext = findViewById(R.id.loading_tv);
        appAdapter = new AppAdapter();
        apps = new ArrayList <AppInfo>();
        // 开始加载
        pb.setVisibility(View.VISIBLE);
        loadingtext.setVisibility(View.VISIBLE);
        app_lv.setDivider(null);
        // Started only after context and apps are assigned above, since the worker thread reads
        // both. The adapter already exists, but the handler attaches it later.
        loadApps();
        toolBar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick (View v) {
                onBackPressed();
            }
        });
        // Tapping the toolbar body scrolls the list back to the top.
        toolBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v) {
                app_lv.smoothScrollToPosition(0);
            }
        });
        app_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick (AdapterView <?> parent, View view, int position, long id) {

                if (position >= 0 && position < apps.size()) {
                    String packageName = apps.get(position).packageName;
                    String appName = apps.get(position).label;
                    String className = apps.get(position).className;
                    int userId = apps.get(position).userId;
                    // which is read before setLastSavedFunction(7) overwrites it, so the result
                    // carries the previous choice while the stored value becomes 7.
                    int which = SmartKeyApp.getLastSavedFunction();
                    returnSelection(true, appName, which);
                    LogUtils.logDebug(TAG, "appName = " + appName + ";userId=" + userId
                            + "; last choice = " + which);
                    SmartKeyApp.setLastSavedFunction(7);
                    // Package and class alone can match both a primary app and its clone, so
                    // userId is stored as well to tell the two apart.
                    PreferenceHelper.putString(context,
                            "smartkey_start_application_package", packageName);
                    PreferenceHelper.putString(context, "smartkey_start_application_name",
                            appName);
                    PreferenceHelper.putString(context,
                            "smartkey_start_class_name", className);
                    PreferenceHelper.putInt(context, "smartkey_start_application_id",
                            userId);
                    ApplicationListActivity.this.finish();
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu (Menu menu) {

        super.onCreateOptionsMenu(menu);
        // The single item is a titleless submenu with group, id and order all Menu.NONE (0). It
        // shows as the cancel icon in the toolbar.
        menu.addSubMenu(Menu.NONE, Menu.NONE, Menu.NONE, null).setIcon(
                R.drawable.ic_application_list_cancel);
        menu.getItem(0).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        // 0 matches the Menu.NONE id given to the cancel item, so tapping it finishes without
        // calling returnSelection.
        final int MENU_CANCEL = 0x0;
        switch (item.getItemId()) {
            case MENU_CANCEL:
                finish();
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    protected void onResume () {
        super.onResume();
    }

    @Override
    protected void onStop () {
        super.onStop();
    }

    public class AppAdapter extends BaseAdapter {
        @Override
        public int getCount () {
            return apps.size();
        }

        @Override
        public Object getItem (int position) {
            return apps.get(position);
        }

        @Override
        public long getItemId (int position) {
            // Every row reports id 0; the click handler works from position instead.
            return 0;
        }

        @Override
        public View getView (int position, View convertView, ViewGroup parent) {
            String label = apps.get(position).label;
            Drawable icon = apps.get(position).icon;
            // A new row is inflated on every call without reusing convertView, and the icon is set
            // as the view's background.
            View view = getLayoutInflater().inflate(R.layout.listview_item, null);
            TextView labelView = view.findViewById(R.id.package_tv);
            ImageView iconView = view.findViewById(R.id.package_icon);
            labelView.setText(label);
            iconView.setBackground(icon);
            return view;
        }
    }
}
