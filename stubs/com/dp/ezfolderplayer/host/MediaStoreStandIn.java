// Stands in for Android's media provider: answers MediaStore.Audio.Media queries from the audio files
// found under a folder, with the values the provider gives for untagged files.
package com.dp.ezfolderplayer.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MediaStoreStandIn extends ContentProvider {

  private static final Map<String, String> MIME_TYPES = new HashMap<>();
  static {
    String[] types = {"mp3", "audio/mpeg", "wav", "audio/x-wav", "ogg", "audio/ogg", "opus", "audio/ogg",
        "flac", "audio/flac", "m4a", "audio/mp4", "aac", "audio/aac", "wma", "audio/x-ms-wma",
        "amr", "audio/amr", "mid", "audio/midi"};
    for (int i = 0; i < types.length; i += 2) {
      MIME_TYPES.put(types[i], types[i + 1]);
    }
  }
  // Ids by path and album ids by folder, kept while the folder stays the same.
  private static final Map<String, Long> ids = new HashMap<>();
  private static final Map<String, Long> albumIds = new HashMap<>();
  private static File folder;

  public static synchronized void setFolder(File musicFolder) {
    folder = musicFolder.getAbsoluteFile();
    ids.clear();
    albumIds.clear();
  }

  @Override public boolean onCreate() {
    return true;
  }

  @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
      String sortOrder) {
    // Only the audio media table and single rows of it are answered; any other uri gives null
    // here, while the real provider serves many other tables.
    if (!uri.getPath().matches("/external/audio/media(/\\d+)?")) {
      return null;
    }
    if (uri.getPathSegments().size() == 4) {
      selection = DatabaseUtils.concatenateWhere(selection, MediaStore.Audio.Media._ID + "=?");
      selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] {uri.getLastPathSegment()});
    }
    SQLiteDatabase db = SQLiteDatabase.create(null);
    try {
      db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT, title TEXT,"
          + " artist TEXT, album TEXT, album_id INTEGER, artist_id INTEGER, duration INTEGER,"
          + " is_music INTEGER, is_podcast INTEGER, mime_type TEXT, size INTEGER, date_added INTEGER)");
      // Rows are rebuilt from the disk on every query, so files show at once without the scan the
      // real provider needs first.
      for (ContentValues row : scan()) {
        db.insert("audio", null, row);
      }
      // Copied out, so that the cursor outlives the database.
      try (Cursor c = db.query("audio", projection, selection, selectionArgs, null, null, sortOrder)) {
        MatrixCursor rows = new MatrixCursor(c.getColumnNames(), c.getCount());
        while (c.moveToNext()) {
          Object[] row = new Object[c.getColumnCount()];
          for (int i = 0; i < row.length; i++) {
            row[i] = c.getType(i) == Cursor.FIELD_TYPE_INTEGER ? (Object) c.getLong(i) : c.getString(i);
          }
          rows.addRow(row);
        }
        return rows;
      }
    } finally {
      db.close();
    }
  }

  private static synchronized List<ContentValues> scan() {
    List<File> files = new ArrayList<>();
    if (folder != null) {
      collect(folder, files);
    }
    Collections.sort(files);
    List<ContentValues> rows = new ArrayList<>();
    for (File file : files) {
      String name = file.getName();
      ContentValues row = new ContentValues();
      row.put("_id", id(ids, file.getPath()));
      row.put("_data", file.getPath());
      row.put("_display_name", name);
      row.put("title", name.substring(0, name.lastIndexOf('.')));
      // Artist, artist id and is_music are fixed for every file, whatever tags it holds.
      row.put("artist", MediaStore.UNKNOWN_STRING);
      row.put("album", file.getParentFile().getName());
      row.put("album_id", id(albumIds, file.getParent()));
      row.put("artist_id", 1);
      row.put("duration", durationMs(file));
      row.put("is_music", 1);
      row.put("is_podcast", 0);
      row.put("mime_type", MIME_TYPES.get(extension(name)));
      row.put("size", file.length());
      row.put("date_added", file.lastModified() / 1000);
      rows.add(row);
    }
    return rows;
  }

  private static void collect(File dir, List<File> files) {
    File[] children = dir.listFiles();
    if (children != null) {
      for (File child : children) {
        if (child.isDirectory()) {
          collect(child, files);
        } else if (MIME_TYPES.containsKey(extension(child.getName()))) {
          files.add(child);
        }
      }
    }
  }

  private static String extension(String name) {
    int dot = name.lastIndexOf('.');
    return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
  }

  private static long id(Map<String, Long> idMap, String key) {
    return idMap.computeIfAbsent(key, k -> idMap.size() + 1L);
  }

  /** The length of a WAV file from its header (data size / byte rate); 0 for other files. */
  static long durationMs(File file) {
    if (extension(file.getName()).equals("wav")) {
      try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
        long byteRate = 0;
        byte[] chunkId = new byte[4];
        for (long at = 12; at + 8 <= in.length(); ) {
          in.seek(at);
          in.readFully(chunkId);
          long size = Integer.reverseBytes(in.readInt()) & 0xffffffffL;
          String chunk = new String(chunkId, StandardCharsets.US_ASCII);
          if (chunk.equals("fmt ")) {
            in.seek(at + 16);
            byteRate = Integer.reverseBytes(in.readInt());
          } else if (chunk.equals("data")) {
            return byteRate > 0 ? size * 1000 / byteRate : 0;
          }
          at += 8 + size + (size & 1);
        }
      } catch (IOException e) {
        // An unreadable file has no length.
      }
    }
    return 0;
  }

  @Override public String getType(Uri uri) {
    return null;
  }

  /**
   * Writes are ignored: insert gives null and delete and update change nothing, unlike the real
   * provider.
   */
  @Override public Uri insert(Uri uri, ContentValues values) {
    return null;
  }

  @Override public int delete(Uri uri, String selection, String[] selectionArgs) {
    return 0;
  }

  @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    return 0;
  }
}
