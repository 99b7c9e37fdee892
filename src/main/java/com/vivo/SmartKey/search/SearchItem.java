/*
 * Carries one search entry as public fields that a loader fills in and the settings search reads.
 * The constructor stores nothing, so every field stays null until it is set.
 */
package com.vivo.SmartKey.search;

import android.content.Context;

/**
 * One settings search entry: what it is called, on which screen, and the intent that opens it.
 */
public class SearchItem {
    public String key;
    public String searchTitle;
    public String screenTitle;
    public String className;
    public String intentAction;
    public String intentTargetPackage;

    /** Made for the caller's context, which the entry does not keep. */
    public SearchItem(Context context) {
    }
}
