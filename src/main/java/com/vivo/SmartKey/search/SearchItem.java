package com.vivo.SmartKey.search;

import android.content.Context;

/**
 * One settings search entry: what it is called, on which screen, and the intent that opens it.
 */
public class SearchItem {
    private final Context context;
    public String key;
    public String searchTitle;
    public String screenTitle;
    public String className;
    public String intentAction;
    public String intentTargetPackage;

    public SearchItem(Context context) {
        this.context = context;
    }
}
