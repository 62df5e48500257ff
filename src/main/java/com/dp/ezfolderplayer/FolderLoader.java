/*
 * Lists one folder path on a background thread through MediaIdUtils.listFolder and keeps the last
 * delivered list. onStartLoading hands back that list when one exists and loads only when nothing
 * has been delivered yet, so a restarted loader reuses the earlier result instead of scanning
 * again.
 */
package com.dp.ezfolderplayer;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import java.util.List;

/**
 * Lists a folder's subfolders and songs with the service's listing routine.
 */
public class FolderLoader extends AsyncTaskLoader<List<SearchItem>> {
    private final String path;
    private List<SearchItem> items;

    public FolderLoader(Context context, String path) {
        super(context);
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    @Override
    public List<SearchItem> loadInBackground() {
        return new MediaIdUtils(getContext()).listFolder(path);
    }

    @Override
    public void deliverResult(List<SearchItem> data) {
        items = data;
        super.deliverResult(data);
    }

    @Override
    protected void onStartLoading() {
        if (items != null) {
            deliverResult(items);
        } else {
            forceLoad();
        }
    }
}
