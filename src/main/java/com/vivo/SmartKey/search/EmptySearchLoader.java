/*
 * Answers every loadSearchItems call with a new, empty list, whatever the context or reload flag.
 * A caller therefore always gets a list it may add to, and nothing is indexed.
 */
package com.vivo.SmartKey.search;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * A loader that contributes no entries; subclasses override loadSearchItems with their own.
 */
public class EmptySearchLoader implements SearchLoaders.SearchLoader {
    @Override
    public List<SearchItem> loadSearchItems(Context context, boolean needReload) {
        return new ArrayList<SearchItem>();
    }
}
