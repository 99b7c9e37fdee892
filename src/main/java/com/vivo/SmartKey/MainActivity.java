/*
 * Hosts the smart key settings screen and supplies the entries a settings search can list for it.
 * onCreate enables the action bar's Up button and places a new SmartKeyMainFragment into the
 * settings container; Up finishes the activity. SEARCH_PROVIDER builds one SearchItem per
 * searchable setting. Each item has its own key and title, shares the smart key screen title, and
 * carries an intent aimed back at this activity in this package.
 */
package com.vivo.SmartKey;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.vivo.SmartKey.search.EmptySearchLoader;
import com.vivo.SmartKey.search.SearchItem;
import com.vivo.SmartKey.search.SearchLoaders;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity {
    public static final SearchLoaders.SearchLoader SEARCH_PROVIDER = new EmptySearchLoader() {
        @Override
        public List <SearchItem> loadSearchItems (Context context, boolean needReload) {
            // Five entries are always added, and the overseas flag decides the rest: six items in
            // all overseas, nine otherwise.
            ArrayList <SearchItem> result = new ArrayList <SearchItem>();
            Resources res = context.getResources();
            SearchItem data = new SearchItem(context);
            data.key = "smartkey";
            data.searchTitle = res.getString(R.string.smartkey);
            data.screenTitle = res.getString(R.string.smartkey);
            data.className = MainActivity.class.getName();
            data.intentAction = MainActivity.class.getName();
            data.intentTargetPackage = "com.vivo.SmartKey";
            result.add(data);

            data = new SearchItem(context);
            data.key = "smartkey_flashlight";
            data.searchTitle = res.getString(R.string.start_flashlight_ornot);
            data.screenTitle = res.getString(R.string.smartkey);
            data.className = MainActivity.class.getName();
            data.intentAction = MainActivity.class.getName();
            data.intentTargetPackage = "com.vivo.SmartKey";
            result.add(data);

            data = new SearchItem(context);
            data.key = "smartkey_record_audio";
            data.searchTitle = res.getString(R.string.recorder);
            data.screenTitle = res.getString(R.string.smartkey);
            data.className = MainActivity.class.getName();
            data.intentAction = MainActivity.class.getName();
            data.intentTargetPackage = "com.vivo.SmartKey";
            result.add(data);

            data = new SearchItem(context);
            data.key = "smartkey_open_camera";
            data.searchTitle = res.getString(R.string.start_camera);
            data.screenTitle = res.getString(R.string.smartkey);
            data.className = MainActivity.class.getName();
            data.intentAction = MainActivity.class.getName();
            data.intentTargetPackage = "com.vivo.SmartKey";
            result.add(data);

            data = new SearchItem(context);
            data.key = "smartkey_start_application";
            data.searchTitle = res.getString(R.string.start_application);
            data.screenTitle = res.getString(R.string.smartkey);
            data.className = MainActivity.class.getName();
            data.intentAction = MainActivity.class.getName();
            data.intentTargetPackage = "com.vivo.SmartKey";
            result.add(data);

            // Each branch leaves its last item created but not yet added: the single overseas
            // entry, or otherwise the scan entry after time, QQ and WeChat. The shared tail below
            // fills that item's remaining fields and adds it, so any new branch must end the same
            // way.
            if (SmartKeyApp.isOverseas()) {
                data = new SearchItem(context);
                data.key = "smartkey_Open_facebook";
                data.searchTitle = res.getString(R.string.start_facebook);
            } else {
                data = new SearchItem(context);
                data.key = "smartkey_time";
                data.searchTitle = res.getString(R.string.show_time);
                data.screenTitle = res.getString(R.string.smartkey);
                data.className = MainActivity.class.getName();
                data.intentAction = MainActivity.class.getName();
                data.intentTargetPackage = "com.vivo.SmartKey";
                result.add(data);

                data = new SearchItem(context);
                data.key = "smartkey_open_qq";
                data.searchTitle = res.getString(R.string.start_qq);
                data.screenTitle = res.getString(R.string.smartkey);
                data.className = MainActivity.class.getName();
                data.intentAction = MainActivity.class.getName();
                data.intentTargetPackage = "com.vivo.SmartKey";
                result.add(data);
                data = new SearchItem(context);
                data.key = "smartkey_open_wechat";
                data.searchTitle = res.getString(R.string.start_weixin);
                data.screenTitle = res.getString(R.string.smartkey);
                data.className = MainActivity.class.getName();
                data.intentAction = MainActivity.class.getName();
                data.intentTargetPackage = "com.vivo.SmartKey";
                result.add(data);
                data = new SearchItem(context);
                data.key = "smartkey_scan";
                data.searchTitle = res.getString(R.string.start_scanqrcode);
            }
            // Completes whichever item the branch above left pending. With the overseas flag set
            // this is the sixth item; otherwise it is the ninth.
            data.screenTitle = res.getString(R.string.smartkey);
            data.className = MainActivity.class.getName();
            data.intentAction = MainActivity.class.getName();
            data.intentTargetPackage = "com.vivo.SmartKey";
            result.add(data);
            return result;
        }
    };
    private SmartKeyMainFragment settingsFragment;

    private void setupActionBar () {
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar returns null when the theme supplies no action bar, and the Up setup
        // is skipped in that case.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
    }

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setupActionBar();
        settingsFragment = new SmartKeyMainFragment();
        // replace swaps any fragment already in the container for this new instance.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.settings_container, settingsFragment)
                .commit();
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Up closes this activity instead of navigating to a declared parent.
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
