package com.dp.ezfolderplayer;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * The library: folders and songs read from the media store's music and podcast rows. A folder's
 * rows are those whose path starts with the folder's path and a separator.
 */
public class MediaIdUtils {

  public interface LibraryCallback {
    void onItemsLoaded(List<MediaBrowserCompat.MediaItem> items);
  }

  private static final String[] PROJECTION = {
      MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TITLE,
      MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ALBUM_ID,
      MediaStore.Audio.Media.DURATION};

  private final Context context;
  private final Handler handler = new Handler(Looper.getMainLooper());
  // One worker, so that requests are answered in the order they were asked.
  private static final Executor worker = Executors.newSingleThreadExecutor();

  public MediaIdUtils(Context context) {
    this.context = context.getApplicationContext();
  }

  public static long getAudioId(MediaDescriptionCompat description) {
    return description.getExtras().getLong("audio_id");
  }

  /** The ids of every song below a folder; null for a song. */
  public static long[] getAudioIds(MediaDescriptionCompat description) {
    return description.getExtras().getLongArray("audio_ids");
  }

  /** Lists the folder on a worker thread; the callback runs on the main thread. */
  public void loadChildren(String folderPath, LibraryCallback callback) {
    load(folderPath, null, callback);
  }

  public void search(String query, LibraryCallback callback) {
    load(null, query, callback);
  }

  public List<SearchItem> listFolder(String folderPath) {
    return listFolder(folderPath, null);
  }

  public List<SearchItem> searchItems(String query) {
    return searchItems(query, null);
  }

  /** The current track's metadata for an audio id, or null when the media store has no such row. */
  public MediaMetadataCompat getMetadata(long audioId) {
    Cursor c = query(MediaStore.Audio.Media._ID + "=?", String.valueOf(audioId));
    if (c == null) return null;
    try {
      if (!c.moveToFirst()) return null;
      return new MediaMetadataCompat.Builder()
          .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, String.valueOf(audioId))
          .putString(MediaMetadataCompat.METADATA_KEY_TITLE, c.getString(2))
          .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, c.getString(3))
          .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, c.getString(4))
          .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, c.getLong(6))
          .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, c.getString(1))
          .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI,
              "content://media/external/audio/albumart/" + c.getLong(5))
          .build();
    } finally {
      c.close();
    }
  }

  private void load(final String folderPath, final String query, final LibraryCallback callback) {
    worker.execute(new Runnable() {
      @Override public void run() {
        Map<Long, String[]> tags = new HashMap<>();
        List<SearchItem> items =
            folderPath != null ? listFolder(folderPath, tags) : searchItems(query, tags);
        final List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>(items.size());
        for (SearchItem item : items) {
          mediaItems.add(toMediaItem(item, tags.get(item.id)));
        }
        handler.post(new Runnable() {
          @Override public void run() {
            callback.onItemsLoaded(mediaItems);
          }
        });
      }
    });
  }

  private static MediaBrowserCompat.MediaItem toMediaItem(SearchItem item, String[] tags) {
    Bundle extras = new Bundle();
    MediaDescriptionCompat.Builder builder =
        new MediaDescriptionCompat.Builder().setMediaId(item.path).setExtras(extras);
    if (item.type == 3) {
      extras.putLongArray("audio_ids", LongArrayUtils.toArray(item.childIds));
      builder.setTitle(item.name);
      return new MediaBrowserCompat.MediaItem(builder.build(),
          MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
    }
    extras.putLong("audio_id", item.id);
    builder.setTitle(tags[0]).setSubtitle(tags[1]);
    return new MediaBrowserCompat.MediaItem(builder.build(),
        MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);
  }

  private List<SearchItem> listFolder(String folderPath, Map<Long, String[]> tags) {
    String prefix = folderPath.endsWith("/") ? folderPath : folderPath + "/";
    return scan(prefix + "%", prefix, null, tags);
  }

  // MySuggestionProvider's rule: every path segment that contains the query, ignoring case.
  private List<SearchItem> searchItems(String query, Map<Long, String[]> tags) {
    return scan("%" + query + "%", "/", query.toLowerCase(), tags);
  }

  /**
   * Reads the rows whose path starts with prefix. Without a query, the first segment after it is
   * the item; with one, every segment after it that contains the query. An inner segment is a
   * folder, listed once with the ids of all its rows; the last one is a song.
   */
  private List<SearchItem> scan(String like, String prefix, String query,
      Map<Long, String[]> tags) {
    List<SearchItem> items = new ArrayList<>();
    Map<String, SearchItem> folders = new LinkedHashMap<>();
    Cursor c = query(MediaStore.Audio.Media.DATA + " LIKE ?", like);
    if (c == null) return items;
    while (c.moveToNext()) {
      String data = c.getString(1);
      if (!data.startsWith(prefix)) continue;
      long id = c.getLong(0);
      int start = prefix.length();
      while (true) {
        int end = data.indexOf('/', start);
        String name = data.substring(start, end < 0 ? data.length() : end);
        if (query == null || name.toLowerCase().contains(query)) {
          if (end < 0) {
            items.add(newItem(4, id, name, data));
            if (tags != null) tags.put(id, new String[] {c.getString(2), c.getString(3)});
          } else {
            String path = data.substring(0, end);
            SearchItem folder = folders.get(path);
            if (folder == null) {
              folder = newItem(3, 0, name, path);
              folder.childIds = new ArrayList<>();
              folders.put(path, folder);
            }
            folder.childIds.add(id);
            folder.count++;
          }
        }
        if (end < 0 || query == null) break;
        start = end + 1;
      }
    }
    c.close();
    items.addAll(folders.values());
    Collections.sort(items, SearchItemComparator.INSTANCE);
    return items;
  }

  private static SearchItem newItem(int type, long id, String name, String path) {
    SearchItem item = new SearchItem();
    item.type = type;
    item.id = id;
    item.name = name;
    item.path = path;
    return item;
  }

  private Cursor query(String selection, String arg) {
    return context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
        PROJECTION,
        selection + " AND (" + MediaStore.Audio.Media.IS_MUSIC + "=1 OR "
            + MediaStore.Audio.Media.IS_PODCAST + "=1)",
        new String[] {arg}, MediaStore.Audio.Media.DATA);
  }
}
