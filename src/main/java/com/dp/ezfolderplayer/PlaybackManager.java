/*
 * Sits between the media session, the queue and the player. Session callbacks move QueuePlayer's
 * position and then ask AudioPlayerHelper to play, pause, stop or seek. After each change,
 * updatePlaybackState builds a PlaybackStateCompat and hands it to the service through
 * PlaybackCallback. The constructor makes this object the player's callback, so end-of-track and
 * error events come back here too: they advance the queue or stop with a message. The current
 * queue item is read from QueuePlayer at each use rather than kept here.
 */
package com.dp.ezfolderplayer;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

/**
 * Turns the session's transport controls into queue moves and player calls, and reports each
 * resulting playback state to the service.
 */
public class PlaybackManager implements AudioPlayerHelper.Callback {

  public interface PlaybackCallback {
    void onPlaybackStart();

    void onPlaybackStop();

    void onPlaybackPause();

    void onPlaybackStateUpdated(PlaybackStateCompat state);
  }

  /**
   * Advertised unchanged in every state, including stopped and error. The ENQUEUE custom action is
   * not part of this mask.
   */
  private static final long ACTIONS = PlaybackStateCompat.ACTION_PLAY
      | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_PLAY_PAUSE
      | PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
      | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_SEEK_TO
      | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID | PlaybackStateCompat.ACTION_SET_SHUFFLE_MODE
      | PlaybackStateCompat.ACTION_SET_REPEAT_MODE;

  private final PlaybackCallback serviceCallback;
  private final Resources resources;
  private final QueuePlayer queuePlayer;
  private final AudioPlayerHelper playback;
  /**
   * Has no effect until the service gives getMediaSessionCallback() to the session.
   */
  private final MediaSessionCompat.Callback sessionCallback = new MediaSessionCallback();

  public PlaybackManager(PlaybackCallback serviceCallback, Resources resources,
      MediaIdUtils library, QueuePlayer queuePlayer, AudioPlayerHelper playback) {
    this.serviceCallback = serviceCallback;
    this.resources = resources;
    this.queuePlayer = queuePlayer;
    this.playback = playback;
    // From here on, onCompletion and onError from the player land in this object.
    playback.setCallback(this);
  }

  public AudioPlayerHelper getPlayback() {
    return playback;
  }

  public MediaSessionCompat.Callback getMediaSessionCallback() {
    return sessionCallback;
  }

  /** The position the restored current track starts from. */
  public void setSeekPosition(long position) {
    MediaSessionCompat.QueueItem item = queuePlayer.getCurrentMusic();
    // With an empty queue the restored position is dropped.
    if (item != null) {
      playback.setCurrentPosition(item.getDescription().getMediaId(), (int) position);
    }
  }

  private void handlePlayRequest() {
    MediaSessionCompat.QueueItem item = queuePlayer.getCurrentMusic();
    // An empty queue ignores the request and reports no state.
    if (item == null) return;
    playback.play(item);
    // The state is updated first, so the notification built on start shows it playing.
    if (playback.isPlaying()) {
      updatePlaybackState(null);
      serviceCallback.onPlaybackStart();
    }
  }

  private void handlePauseRequest() {
    // Pausing while not playing does nothing, not even a state update.
    if (playback.isPlaying()) {
      playback.pause();
      updatePlaybackState(null);
      serviceCallback.onPlaybackPause();
    }
  }

  public void stop() {
    playback.stop();
  }

  public void handleStopRequest(String withError) {
    stop();
    serviceCallback.onPlaybackStop();
    // The state is built last, so the final state carries STATE_ERROR when a message is given and
    // the player's stopped state otherwise.
    updatePlaybackState(withError);
  }

  /** An error turns the state into STATE_ERROR with that message. The position is saved too. */
  public void updatePlaybackState(String error) {
    long position = playback.getCurrentStreamPosition();
    int state = playback.getState();
    Bundle extras = new Bundle();
    // PlayerActivity reads this extra to open the equalizer on the right audio session.
    extras.putInt("audio_session_id", playback.getAudioSessionId());
    PlaybackStateCompat.Builder builder =
        new PlaybackStateCompat.Builder().setActions(ACTIONS).setExtras(extras);
    if (error != null) {
      builder.setErrorMessage(PlaybackStateCompat.ERROR_CODE_UNKNOWN_ERROR, error);
      // The error only replaces the state; the position stays, e.g. a failure at 12000 ms reports
      // STATE_ERROR at 12000.
      state = PlaybackStateCompat.STATE_ERROR;
    }
    // Speed 1.0 and the current elapsedRealtime let clients extrapolate the position, as
    // PlayerSheetFragment's progressUpdater does.
    builder.setState(state, position, 1.0f, SystemClock.elapsedRealtime());
    MediaSessionCompat.QueueItem item = queuePlayer.getCurrentMusic();
    if (item != null) {
      builder.setActiveQueueItemId(item.getQueueId());
    }
    // Every state report also stores the position, so pauses, seeks and stops each save the latest
    // one.
    queuePlayer.saveSeekPosition(position);
    serviceCallback.onPlaybackStateUpdated(builder.build());
  }

  @Override public void onCompletion() {
    // When skipToNext returns false the queue has nowhere to go, and playback stops without an
    // error.
    if (queuePlayer.skipToNext(false)) {
      handlePlayRequest();
    } else {
      handleStopRequest(null);
    }
  }

  @Override public void onError() {
    handleStopRequest(resources.getString(R.string.error_playback));
  }

  private class MediaSessionCallback extends MediaSessionCompat.Callback {
    @Override public void onPlay() {
      handlePlayRequest();
    }

    /**
     * The queue is the "audio_id_array" extra, starting at the song whose audio id is the media
     * id; "__PLAY_FOLDER__" and "__PLAY_SELECTED__" start at its first id.
     */
    @Override public void onPlayFromMediaId(String mediaId, Bundle extras) {
      // The extras must hold the array; the media id picks the starting entry in it.
      long[] audioIds = extras.getLongArray("audio_id_array");
      queuePlayer.setQueue(QueueHelper.fromMediaIds(LongArrayUtils.toList(audioIds)), mediaId,
          null);
      handlePlayRequest();
    }

    @Override public void onPause() {
      handlePauseRequest();
    }

    @Override public void onStop() {
      handleStopRequest(null);
    }

    // A skip starts the track from its beginning, also when it lands on the same one.
    @Override public void onSkipToNext() {
      // A false return leaves the player untouched, with no seek and no state update.
      if (queuePlayer.skipToNext(true)) {
        playback.seekTo(0);
        handlePlayRequest();
      }
    }

    @Override public void onSkipToPrevious() {
      // Unlike next, previous seeks to 0 and plays whatever skipToPrevious returns.
      queuePlayer.skipToPrevious();
      playback.seekTo(0);
      handlePlayRequest();
    }

    @Override public void onSeekTo(long position) {
      // The player's state is left as it was; the fresh state carries the new position to clients
      // right away.
      playback.seekTo((int) position);
      updatePlaybackState(null);
    }

    @Override public void onSetShuffleMode(int shuffleMode) {
      // Every mode except NONE, SHUFFLE_MODE_GROUP included, turns shuffle on.
      queuePlayer.setShuffleMode(shuffleMode != PlaybackStateCompat.SHUFFLE_MODE_NONE);
    }

    @Override public void onSetRepeatMode(int repeatMode) {
      queuePlayer.setRepeatMode(repeatMode);
    }

    // Appends "audio_id_array" to the queue; into an empty queue, it also starts playing.
    @Override public void onCustomAction(String action, Bundle extras) {
      if ("com.dp.ezfolderplayer.action.ENQUEUE".equals(action)) {
        // Read before adding, since afterwards the queue would no longer look empty.
        boolean idle = queuePlayer.getCurrentMusic() == null;
        queuePlayer.addToQueue(LongArrayUtils.toList(extras.getLongArray("audio_id_array")));
        if (idle) {
          handlePlayRequest();
        }
      }
    }
  }
}
