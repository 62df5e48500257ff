/*
 * Runs MediaIdUtils.searchItems for one keyword on a background thread and keeps the last result.
 * When the loader starts again it hands that result back at once instead of searching again.
 */
package com.dp.ezfolderplayer;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import java.util.List;

/**
 * Finds the folders and songs matching a keyword with the service's search routine.
 */
public class SearchLoader extends AsyncTaskLoader<List<SearchItem>> {
    private final String keyword;
    private List<SearchItem> items;

    public SearchLoader(Context context, String keyword) {
        super(context);
        this.keyword = keyword;
    }

    @Override
    public List<SearchItem> loadInBackground() {
        return new MediaIdUtils(getContext()).searchItems(keyword);
    }

    @Override
    public void deliverResult(List<SearchItem> data) {
        // Keeping the result here is what lets onStartLoading skip a new search.
        items = data;
        super.deliverResult(data);
    }

    @Override
    protected void onStartLoading() {
        if (items != null) {
            deliverResult(items);
        } else {
            // forceLoad is needed because startLoading alone does not run loadInBackground.
            forceLoad();
        }
    }
}
