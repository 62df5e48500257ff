package com.dp.ezfolderplayer;

import java.util.Comparator;

/**
 * The order of search suggestions and results: folders before songs, then by name ignoring case,
 * then by path.
 */
public enum SearchItemComparator implements Comparator<SearchItem> {
    INSTANCE;

    @Override
    public int compare(SearchItem a, SearchItem b) {
        int result = a.type - b.type;
        if (result == 0) {
            result = a.name.compareToIgnoreCase(b.name);
        }
        return result != 0 ? result : a.path.compareTo(b.path);
    }
}
