package com.dp.ezfolderplayer;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The play queue, its current item and the shuffle and repeat modes. Every change is saved in the
 * "queue" preferences in the form NewMusicService.loadQueue reads.
 */
public class QueuePlayer {

  public interface PlayerQueueListener {
    void onMetadataChanged(MediaMetadataCompat metadata);

    void onMetadataRetrieveError();

    void onQueueUpdated(String mediaId, List<MediaSessionCompat.QueueItem> queue);

    void onShuffleModeChanged(boolean shuffleMode);

    void onRepeatModeChanged(int repeatMode);
  }

  private final MediaIdUtils library;
  private final PlayerQueueListener listener;
  private final SharedPreferences prefs;
  private final Random random = new Random();
  private List<MediaSessionCompat.QueueItem> queue = new ArrayList<>();
  private int index = -1;
  /**
   * Positions played in this round, the current one last. Shuffle picks among the others, so no
   * track repeats until all have played, and previous walks back through it.
   */
  private List<Integer> played = new ArrayList<>();
  private boolean shuffleMode;
  private int repeatMode = PlaybackStateCompat.REPEAT_MODE_NONE;

  public QueuePlayer(Context context, MediaIdUtils library, Resources resources,
      PlayerQueueListener listener) {
    this.library = library;
    this.listener = listener;
    prefs = context.getSharedPreferences("queue", Context.MODE_PRIVATE);
  }

  public MediaSessionCompat.QueueItem getCurrentMusic() {
    return index < 0 ? null : queue.get(index);
  }

  /**
   * The current item is the first one with the given media id, else the first one. played is the
   * saved history, or null for a new queue.
   */
  public void setQueue(List<MediaSessionCompat.QueueItem> items, String mediaId,
      List<Integer> played) {
    queue = items;
    this.played = played == null ? new ArrayList<Integer>() : new ArrayList<>(played);
    int current = items.isEmpty() ? -1 : 0;
    for (int i = 0; i < items.size(); i++) {
      if (items.get(i).getDescription().getMediaId().equals(mediaId)) {
        current = i;
        break;
      }
    }
    moveTo(current);
    listener.onQueueUpdated(mediaId, queue);
  }

  /** Appends the ids; an empty queue starts at the first of them. */
  public void addToQueue(List<Long> audioIds) {
    List<Long> ids = getQueueIds();
    ids.addAll(audioIds);
    queue = QueueHelper.fromMediaIds(ids);
    if (index < 0 && !queue.isEmpty()) {
      moveTo(0);
    } else {
      saveQueue();
    }
    listener.onQueueUpdated(null, queue);
  }

  /**
   * Moves to the next item; returns false at the end of the queue under repeat NONE. A finished
   * track (force false) plays again under repeat ONE; the user's skip (force true) always moves on
   * and wraps around.
   */
  public boolean skipToNext(boolean force) {
    if (index < 0) return false;
    if (!force && repeatMode == PlaybackStateCompat.REPEAT_MODE_ONE) {
      moveTo(index);
      return true;
    }
    int next = pickNext();
    if (next < 0) {
      if (!force && repeatMode == PlaybackStateCompat.REPEAT_MODE_NONE) return false;
      // A new round; the track just played is not picked first.
      played.clear();
      played.add(index);
      next = shuffleMode && queue.size() > 1 ? pickNext() : 0;
    }
    moveTo(next);
    return true;
  }

  /** Under shuffle, back to the track played before; otherwise the item before, wrapping around. */
  public void skipToPrevious() {
    if (index < 0) return;
    if (!shuffleMode) {
      moveTo(index > 0 ? index - 1 : queue.size() - 1);
    } else if (played.size() > 1) {
      played.remove(played.size() - 1);
      moveTo(played.get(played.size() - 1));
    } else {
      moveTo(index);
    }
  }

  /**
   * Turning shuffle on or off starts a new round from the current track. Without one (as when
   * loadQueue sets the mode before the queue), the saved queue is left alone.
   */
  public void setShuffleMode(boolean shuffleMode) {
    if (this.shuffleMode != shuffleMode && index >= 0) {
      played.clear();
      played.add(index);
      saveQueue();
    }
    this.shuffleMode = shuffleMode;
    prefs.edit().putBoolean("shuffle_mode", shuffleMode).apply();
    listener.onShuffleModeChanged(shuffleMode);
  }

  public void setRepeatMode(int repeatMode) {
    this.repeatMode = repeatMode;
    prefs.edit().putInt("repeat_mode", repeatMode).apply();
    listener.onRepeatModeChanged(repeatMode);
  }

  public void saveSeekPosition(long position) {
    prefs.edit().putLong("seek_pos", position).apply();
  }

  private int pickNext() {
    if (!shuffleMode) return index + 1 < queue.size() ? index + 1 : -1;
    List<Integer> left = new ArrayList<>();
    for (int i = 0; i < queue.size(); i++) {
      if (!played.contains(i)) left.add(i);
    }
    return left.isEmpty() ? -1 : left.get(random.nextInt(left.size()));
  }

  private void moveTo(int position) {
    index = position;
    if (index >= 0) {
      played.remove(Integer.valueOf(index));
      played.add(index);
    }
    saveQueue();
    if (index < 0) return;
    MediaMetadataCompat metadata =
        library.getMetadata(Long.parseLong(queue.get(index).getDescription().getMediaId()));
    if (metadata == null) {
      listener.onMetadataRetrieveError();
    } else {
      listener.onMetadataChanged(metadata);
    }
  }

  private List<Long> getQueueIds() {
    List<Long> ids = new ArrayList<>(queue.size());
    for (MediaSessionCompat.QueueItem item : queue) {
      ids.add(Long.valueOf(item.getDescription().getMediaId()));
    }
    return ids;
  }

  // queue: audio ids; current: the current media id; history: played positions; all ","-joined.
  private void saveQueue() {
    prefs.edit()
        .putString("queue", TextUtils.join(",", getQueueIds()))
        .putString("current", index < 0 ? null : queue.get(index).getDescription().getMediaId())
        .putString("history", TextUtils.join(",", played))
        .apply();
  }
}
