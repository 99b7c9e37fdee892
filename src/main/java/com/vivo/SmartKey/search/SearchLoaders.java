/*
 * Holds the loader contract: the settings search hands a context and a reload flag to
 * loadSearchItems and indexes the entries in the returned list.
 */
package com.vivo.SmartKey.search;

import android.content.Context;

import java.util.List;

/**
 * Types through which the settings app collects searchable entries from this package.
 */
public class SearchLoaders {
    /**
     * Called by the settings search to list this package's entries.
     */
    public interface SearchLoader {
        List<SearchItem> loadSearchItems(Context context, boolean needReload);
    }
}
