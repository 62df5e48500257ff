/*
 * Plays queue items with one MediaPlayer, created on the first play, by looking up each media id's
 * file path in the library and preparing it synchronously. The play, pause, seekTo and stop
 * methods share the prepared, seeking, currentMediaId and currentPosition fields. A position set
 * before preparation is applied by a seek once the player is prepared, and stop saves the live
 * position before it releases the player. Completion and errors go to the Callback, which is
 * called without a null check, so setCallback must come before play; an error moves the state to
 * STATE_ERROR.
 */
package com.dp.ezfolderplayer;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.PowerManager;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

/**
 * Plays one track's file with MediaPlayer. The position is kept per media id, so playing the same
 * item again resumes it, and a stop or a restored queue resumes where it was.
 */
public class AudioPlayerHelper implements MediaPlayer.OnCompletionListener,
    MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

  /**
   * Called from the MediaPlayer listeners and from a failed play; onError comes after stop, so the
   * player is already released by then.
   */
  interface Callback {
    void onCompletion();

    void onError();
  }

  private static final String TAG = AppLog.makeTag("AudioPlayerHelper");

  private final Context context;
  private final MediaIdUtils library;
  private Callback callback;
  private MediaPlayer mediaPlayer;
  /**
   * Cleared on a new media id, on completion, on error and on stop, which makes the next play
   * reset the player and prepare again.
   */
  private boolean prepared;
  // Until a seek completes, the player may still report the old position.
  private boolean seeking;
  private int state = PlaybackStateCompat.STATE_NONE;
  private String currentMediaId;
  /**
   * In milliseconds: where currentMediaId starts, and the value reported while the player is
   * unprepared or seeking.
   */
  private int currentPosition;

  public AudioPlayerHelper(Context context, MediaIdUtils library) {
    this.context = context.getApplicationContext();
    this.library = library;
  }

  void setCallback(Callback callback) {
    this.callback = callback;
  }

  public int getState() {
    return state;
  }

  public boolean isPlaying() {
    return state == PlaybackStateCompat.STATE_PLAYING;
  }

  public int getAudioSessionId() {
    // Returns 0 while no player exists, that is before the first play and after stop or an error.
    return mediaPlayer == null ? 0 : mediaPlayer.getAudioSessionId();
  }

  public long getCurrentStreamPosition() {
    // Reads the player only when it is prepared and no seek is pending, so right after
    // seekTo(30000) this reports 30000 rather than the old position.
    return prepared && !seeking ? mediaPlayer.getCurrentPosition() : currentPosition;
  }

  /** Where the item with this media id starts when it is next played. */
  public void setCurrentPosition(String mediaId, int position) {
    currentMediaId = mediaId;
    currentPosition = position;
  }

  public void play(MediaSessionCompat.QueueItem item) {
    String mediaId = item.getDescription().getMediaId();
    // A different id restarts at 0 and forces a new prepare. The same id keeps its stored
    // position: play after pause only calls start, and play after stop prepares and seeks back.
    if (!mediaId.equals(currentMediaId)) {
      setCurrentPosition(mediaId, 0);
      prepared = false;
    }
    try {
      if (!prepared) {
        if (mediaPlayer == null) {
          mediaPlayer = new MediaPlayer();
          mediaPlayer.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);
          mediaPlayer.setOnCompletionListener(this);
          mediaPlayer.setOnErrorListener(this);
          mediaPlayer.setOnSeekCompleteListener(this);
        } else {
          // reset returns the existing player to idle so that setDataSource can be called again.
          mediaPlayer.reset();
        }
        // A null row (the track is gone) fails here like a missing file.
        MediaMetadataCompat track = library.getMetadata(Long.parseLong(mediaId));
        mediaPlayer.setDataSource(track.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI));
        // prepare blocks the calling thread until the source is ready.
        mediaPlayer.prepare();
        prepared = true;
        seeking = false;
        // This runs after prepared is set, so seekTo reaches the player and marks seeking.
        if (currentPosition > 0) {
          seekTo(currentPosition);
        }
      }
      mediaPlayer.start();
      state = PlaybackStateCompat.STATE_PLAYING;
    } catch (Exception e) {
      AppLog.debug(TAG, "Cannot play " + mediaId, e);
      fail();
    }
  }

  public void pause() {
    // Needs a player; after stop or an error mediaPlayer is null.
    mediaPlayer.pause();
    state = PlaybackStateCompat.STATE_PAUSED;
  }

  public void seekTo(int position) {
    // Kept even when unprepared, so a seek before play takes effect when play prepares the item.
    currentPosition = position;
    if (prepared) {
      seeking = true;
      mediaPlayer.seekTo(position);
    }
  }

  /** Releases the player; the position is kept. */
  public void stop() {
    // Read before the release, since getCurrentStreamPosition reads the player while it is
    // prepared.
    currentPosition = (int) getCurrentStreamPosition();
    if (mediaPlayer != null) {
      mediaPlayer.release();
      mediaPlayer = null;
    }
    prepared = false;
    state = PlaybackStateCompat.STATE_STOPPED;
  }

  @Override public void onCompletion(MediaPlayer mp) {
    // The next play of the same id prepares again and starts from 0.
    prepared = false;
    currentPosition = 0;
    callback.onCompletion();
  }

  @Override public void onSeekComplete(MediaPlayer mp) {
    seeking = false;
  }

  @Override public boolean onError(MediaPlayer mp, int what, int extra) {
    AppLog.error(TAG, "MediaPlayer error " + what + ", " + extra);
    prepared = false;
    fail();
    // Returning true marks the error as handled, so MediaPlayer does not also call onCompletion.
    return true;
  }

  private void fail() {
    stop();
    // Set after stop, which would otherwise leave the state at STATE_STOPPED.
    state = PlaybackStateCompat.STATE_ERROR;
    callback.onError();
  }
}
