/*
 * Shared helpers that let the tests reach the screens as a user would. freshProcess resets static
 * state. launch resolves the launcher intent and builds the activity through a controller kept in
 * a static field, which launched and returnToLaunched later act on. settle must follow anything
 * that posts work or changes views: it drains the main looper and forces a measure and layout, so
 * that RecyclerView children exist to be read. installApp adds packages to Robolectric's package
 * manager, so the screens' installed-app checks see them.
 */
package com.vivo.SmartKey;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Test helper: opens the screens the way the launcher does and reads their rows. */
final class SmartKeyScreens {
    /**
     * Controller of the last launch; launched and returnToLaunched need a prior launch, or they
     * throw NullPointerException.
     */
    private static ActivityController<? extends Activity> controller;

    private SmartKeyScreens() {
    }

    /** Clears what the app keeps in static fields, as a new process would. */
    static void freshProcess() throws ReflectiveOperationException {
        // Clears the cached preferences field by reflection, so that an object built against an
        // earlier test's application is not reused; the two lines after it reset the remaining
        // static state.
        Field preferences = PreferenceHelper.class.getDeclaredField("mPreferences");
        preferences.setAccessible(true);
        preferences.set(null, null);
        PreferenceHelper.setEnabled(true);
        SmartKeyMainFragment.refreshPending = false;
    }

    /** Starts the activity that the package's MAIN/LAUNCHER intent resolves to. */
    @SuppressWarnings("unchecked")
    static Activity launch() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        // Resolving the intent, instead of naming an activity, keeps the tests on the manifest's
        // launcher entry. If no activity declares MAIN/LAUNCHER, resolveActivity gives null and
        // the next line throws.
        ResolveInfo info = context.getPackageManager().resolveActivity(intent, 0);
        // The explicit component makes the intent that the activity receives carry the same action
        // and category the launcher sends.
        intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
        // setup runs create, start, postCreate, resume and visible in that order.
        controller = Robolectric.buildActivity(type, intent).setup();
        Activity activity = controller.get();
        settle(activity);
        return activity;
    }

    static Activity launched() {
        return controller.get();
    }

    /** Brings the last launched activity back to the front, as Back from a covering screen does. */
    static void returnToLaunched() {
        // Runs the lifecycle that finishing a covering activity causes, then settles so that work
        // posted during resume has run.
        controller.pause().stop().restart().start().resume();
        settle(controller.get());
    }

    /** Runs the main looper and lays the window out again. */
    static void settle(Activity activity) {
        // Idles once so posted work runs before layout. It then measures the decor at its current
        // size with EXACTLY specs, lays it out, and idles again for work that layout posts.
        shadowOf(Looper.getMainLooper()).idle();
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(decor.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(decor.getHeight(), View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, decor.getWidth(), decor.getHeight());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The function rows on screen, top to bottom. */
    static List<TextView> rowTitles(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        List<TextView> titles = new ArrayList<>();
        // Only attached children are seen, so rows scrolled out of the window are missing.
        // Children without R.id.title_preference, such as the switch row, are skipped.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.title_preference);
            if (title != null) {
                titles.add(title);
            }
        }
        return titles;
    }

    /** Installs a phone app with one launcher activity, as the package manager would list it. */
    static void installApp(String packageName, String className, String label, long versionCode)
            throws PackageManager.NameNotFoundException {
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.setLongVersionCode(versionCode);
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        packages.installPackage(info);
        // A null class name installs a package with no launchable activity.
        if (className != null) {
            ComponentName component = new ComponentName(packageName, className);
            ActivityInfo activity = packages.addActivityIfNotPresent(component);
            activity.nonLocalizedLabel = label;
            // The MAIN/LAUNCHER filter makes the activity show up in launcher-intent queries, as a
            // phone app's entry would.
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            packages.addIntentFilterForActivity(component, filter);
        }
    }
}
