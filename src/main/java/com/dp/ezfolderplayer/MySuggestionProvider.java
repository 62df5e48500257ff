/*
 * Serves search-box suggestions for audio files and the folders that hold them. A query on the
 * suggestion URI reaches buildSuggestionCursor, which scans MediaStore music and podcast entries
 * whose path contains the typed text. Each matching path segment becomes a folder or song row,
 * sorted with SearchItemComparator and laid out in the five suggestion columns. Icons follow the
 * "background_color" preference. The shared results list is cleared and refilled under a lock on
 * the provider for each query. Insert, delete and update are rejected.
 */
package com.dp.ezfolderplayer;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MySuggestionProvider extends ContentProvider {

    private static final String logTag = AppLog.makeTag("MySuggestionProvider");

    /**
     * Scratch list that every buildSuggestionCursor call rebuilds from empty; it is only touched
     * inside that method's synchronized block.
     */
    List<SearchItem> results;

    private static final UriMatcher uriMatcher = buildUriMatcher();

    /**
     * Row arrays built in buildSuggestionCursor fill these positions in this order: row number,
     * name, full path, icon resource id as text, and the path again as intent data.
     */
    private static final String[] suggestColumns =
            new String [] {BaseColumns._ID,SearchManager.SUGGEST_COLUMN_TEXT_1,
                    SearchManager.SUGGEST_COLUMN_TEXT_2,SearchManager.SUGGEST_COLUMN_ICON_1,
                    SearchManager.SUGGEST_COLUMN_INTENT_DATA};

    public MySuggestionProvider() {
        results = new ArrayList<>();
    }

    /**
     * Both the bare suggestion path and the path with one trailing segment map to code 0, so query
     * and getType treat them alike; any other URI gives NO_MATCH and ends in
     * IllegalArgumentException.
     */
    private static UriMatcher buildUriMatcher() {
        UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        matcher.addURI("com.dp.ezfolderplayer.MySuggestionProvider", SearchManager.SUGGEST_URI_PATH_QUERY, 0);
        matcher.addURI("com.dp.ezfolderplayer.MySuggestionProvider", SearchManager.SUGGEST_URI_PATH_QUERY + "/*", 0);
        return matcher;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The typed text comes from the first selection argument, not from the URI, so
        // selectionArgs must hold at least one element.
        String query = selectionArgs[0];
        switch (uriMatcher.match(uri)) {
            case 0:
                // A null or empty query yields null rather than an empty cursor.
                if(query != null && !query.equals("")) {
                    AppLog.debug(logTag, "query:" + query + " start!");
                    final long startTime = System.nanoTime();
                    Cursor result = buildSuggestionCursor(query);
                    final long finishTime = System.nanoTime();
                    // Nanoseconds divided by 1,000,000 give whole milliseconds, e.g. 25,400,000 ns
                    // logs as 25ms.
                    AppLog.debug(logTag, "query:" + query + " finish in " + (finishTime - startTime)/(1000*1000) + "ms");
                    return result;
                }
                else
                    return null;
            default:
                throw new IllegalArgumentException("Unknown URL " + uri);
        }
    }

    @Override
    public String getType(Uri uri) {

        switch (uriMatcher.match(uri)) {

            case 0:
                return SearchManager.SUGGEST_MIME_TYPE;
            default:
                throw new IllegalArgumentException("Unknown URL " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    /**
     * Returns null for an empty query, otherwise a cursor that may have zero rows.
     */
    private Cursor buildSuggestionCursor(String query) {
        synchronized (this) {
            MatrixCursor cursor = null;
            results.clear();
            if(query != null && !query.equals("")) {
                ContentResolver resolver = getContext().getContentResolver();
                // The pattern wraps the text in % on both ends, so it matches anywhere in the full
                // file path; rows come back ordered by path.
                Cursor c = resolver.query(
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        MediaColumns.projection,
                        MediaStore.Audio.Media.DATA + " LIKE ? AND (" +
                                MediaStore.Audio.Media.IS_MUSIC + "=1 OR " +
                                MediaStore.Audio.Media.IS_PODCAST + "=1" + ")",
                        new String[]{"%" + query + "%"},
                        MediaStore.Audio.Media.DATA);
                String parentPath, path;
                if (c != null && c.getCount() > 0) {
                    while (c.moveToNext()) {
                        parentPath = "";
                        String data = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
                        // An absolute path split on the separator starts with an empty element,
                        // which is why the loop starts at 1, e.g. "/sdcard/Music/a.mp3" gives "",
                        // "sdcard", "Music", "a.mp3".
                        String[] segments = data.split(File.separator);
                        SearchItem item;
                        // Every matching path segment becomes a suggestion: inner segments are folders, the last one is the file
                        for (int i = 1; i < segments.length; i++) {
                            // Rebuilds the prefix up to segment i: "/sdcard", then
                            // "/sdcard/Music", then "/sdcard/Music/a.mp3".
                            path = parentPath + File.separator + segments[i];
                            parentPath = path;
                            // The SQL match covers the whole path but this test is per segment and
                            // case-insensitive, so text spanning a separator, such as "c/a",
                            // selects the row yet adds no item.
                            if(segments[i].toLowerCase().contains(query.toLowerCase())) {
                                if(i < segments.length-1) {
                                    boolean exists = false;
                                    // One folder holds many files, so a linear search keeps each
                                    // folder path once; file items skip this check.
                                    for (SearchItem result : results) {
                                        if (result.path.equals(path)) {
                                            exists = true;
                                            break;
                                        }
                                    }
                                    if (!exists) {
                                        item = new SearchItem();
                                        item.name = segments[i];
                                        item.path = path;
                                        item.type = 3; // folder
                                        results.add(item);
                                    }
                                }
                                else {
                                    item = new SearchItem();
                                    item.path = path;
                                    item.name = segments[i];
                                    item.type = 4; // song
                                    results.add(item);
                                }
                            }
                        }
                    }
                    c.close();
                } else {
                    AppLog.debug(logTag, "cursor is null or count = 0");
                    if(c != null)
                        c.close();
                }
                // Sorting runs only after all rows are collected, so the final order comes from
                // SearchItemComparator, not the SQL path order.
                Collections.sort(results, SearchItemComparator.INSTANCE);
                cursor = new MatrixCursor(suggestColumns, results.size());
                int i = 0;
                SharedPreferences sp = getContext().getSharedPreferences("general", Context.MODE_PRIVATE);
                // Only the light palette selects the black icons. The default dark and any other
                // value use the regular ones.
                String bgColor = sp.getString("background_color", "dark");
                int iconRes;
                for (SearchItem item : results) {
                    if ("light".equals(bgColor))
                        iconRes = item.type == 3 ? R.drawable.ic_list_folder_black : R.drawable.ic_list_song_black;
                    else
                        iconRes = item.type == 3 ? R.drawable.ic_list_folder : R.drawable.ic_list_song;
                    // ++i numbers rows from 1 for _ID; the icon column carries a drawable resource
                    // id as a string, a form the search framework accepts.
                    Object[] row = new Object[]{String.valueOf(++i), item.name, item.path, String.valueOf(iconRes), item.path};
                    cursor.addRow(row);
                }
            }
            return cursor;
        }
    }
}
