/*
 * Renders the session's track, playback state and modes in one layout, where a collapsed bar and a
 * full player cross-fade by slide offset, and turns taps into transport controls. It binds to the
 * host's controller in onMediaControllerConnected, which runs from onStart and again whenever the
 * host connects. That call registers one callback, which redraws on metadata, state, shuffle and
 * repeat changes; onStop unregisters it and stops the progress timer. Between states the position
 * is extrapolated from the last state's position, update time and speed. That display pauses while
 * the user drags the seek bar, and releasing the bar sends seekTo.
 */
package com.dp.ezfolderplayer;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.io.File;

/**
 * The player in the bottom sheet: a bar while collapsed, the full player while expanded. It shows
 * and drives the host activity's media controller; the host implements SheetListener.
 */
public class PlayerSheetFragment extends Fragment
    implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

  public interface SheetListener {
    void toggleSheet();

    void hideSheet();

    void onPathSelected(String currentMediaPath);

    void onOpenEqualizer();
  }

  /**
   * Every id must exist in fragment_player_sheet, or the listener loop fails. onClick splits these
   * ids into host requests and transport controls.
   */
  private static final int[] CLICKABLE_IDS = {R.id.sheet_bar, R.id.sheet_bar_play, R.id.sheet_hide,
      R.id.sheet_folder, R.id.sheet_shuffle, R.id.sheet_prev, R.id.sheet_play, R.id.sheet_next,
      R.id.sheet_repeat, R.id.sheet_equalizer};

  /**
   * Uses the looper of the thread that creates the fragment; progressUpdater posts itself here.
   */
  private final Handler handler = new Handler();
  private SheetListener listener;
  private MediaControllerCompat controller;
  /**
   * The last state received; isPlaying and progressUpdater read it.
   */
  private PlaybackStateCompat state;
  private String mediaPath;
  /**
   * Kept so that an offset set before the view exists can be applied in onViewCreated.
   */
  private float slideOffset;
  /**
   * True during a drag, so the timer leaves the bar and elapsed text alone.
   */
  private boolean seeking;

  private View fullLayout;
  private ImageButton barPlayButton;
  private ImageButton hideButton;
  private TextView titleText;
  private TextView artistText;
  private ImageView artImage;
  private TextView folderText;
  private TextView elapsedText;
  private SeekBar seekBar;
  private TextView durationText;
  private ImageButton shuffleButton;
  private ImageButton playButton;
  private ImageButton repeatButton;

  @Override public void onAttach(Context context) {
    super.onAttach(context);
    // A host that does not implement SheetListener throws ClassCastException here.
    listener = (SheetListener) context;
  }

  @Override public View onCreateView(
      LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_player_sheet, container, false);
    for (int id : CLICKABLE_IDS) {
      view.findViewById(id).setOnClickListener(this);
    }
    fullLayout = view.findViewById(R.id.sheet_full);
    barPlayButton = (ImageButton) view.findViewById(R.id.sheet_bar_play);
    hideButton = (ImageButton) view.findViewById(R.id.sheet_hide);
    titleText = (TextView) view.findViewById(R.id.sheet_title);
    artistText = (TextView) view.findViewById(R.id.sheet_artist);
    artImage = (ImageView) view.findViewById(R.id.sheet_art);
    folderText = (TextView) view.findViewById(R.id.sheet_folder);
    elapsedText = (TextView) view.findViewById(R.id.sheet_elapsed);
    seekBar = (SeekBar) view.findViewById(R.id.sheet_seek);
    seekBar.setOnSeekBarChangeListener(this);
    durationText = (TextView) view.findViewById(R.id.sheet_duration);
    shuffleButton = (ImageButton) view.findViewById(R.id.sheet_shuffle);
    playButton = (ImageButton) view.findViewById(R.id.sheet_play);
    repeatButton = (ImageButton) view.findViewById(R.id.sheet_repeat);
    // Hidden when no equalizer is available; its click listener is still set.
    view.findViewById(R.id.sheet_equalizer).setVisibility(
        EqualizerUtils.isAvailable(getActivity()) ? View.VISIBLE : View.GONE);
    return view;
  }

  @Override public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    setSlideOffset(slideOffset);
  }

  @Override public void onStart() {
    super.onStart();
    // A host that connected before this fragment started has no later call to make.
    onMediaControllerConnected();
  }

  @Override public void onStop() {
    super.onStop();
    // Stops the timer and drops the controller, so transport taps do nothing until the next
    // onStart binds again.
    handler.removeCallbacks(progressUpdater);
    if (controller != null) {
      controller.unregisterCallback(controllerCallback);
      controller = null;
    }
  }

  /** Binds the sheet to the host activity's current controller. */
  public void onMediaControllerConnected() {
    // Before onCreateView there are no views to fill; onStart will make this call again.
    if (getView() == null) {
      return;
    }
    if (controller != null) {
      // The old registration goes first, so a reconnect never leaves two callbacks both redrawing.
      controller.unregisterCallback(controllerCallback);
    }
    controller = MediaControllerCompat.getMediaController(getActivity());
    // The host has no controller yet, and the sheet stays unbound until the host connects and
    // calls again.
    if (controller == null) {
      return;
    }
    controller.registerCallback(controllerCallback);
    // The callback reports only later changes, so the current values are drawn once here.
    showMetadata(controller.getMetadata());
    showState(controller.getPlaybackState());
    showShuffleMode(controller.getShuffleMode());
    showRepeatMode(controller.getRepeatMode());
  }

  /** 0 shows the collapsed bar, 1 the full player; the host may call it before the view exists. */
  public void setSlideOffset(float offset) {
    slideOffset = offset;
    if (getView() == null) {
      return;
    }
    // E.g. at 0.5 the full layout, the hide button and the bar's play button are all half opaque
    // and visible. At 1 the bar's play button hides, and at 0 the hide button hides.
    fullLayout.setAlpha(offset);
    barPlayButton.setAlpha(1 - offset);
    barPlayButton.setVisibility(offset < 1 ? View.VISIBLE : View.INVISIBLE);
    hideButton.setAlpha(offset);
    hideButton.setVisibility(offset > 0 ? View.VISIBLE : View.INVISIBLE);
  }

  private void showMetadata(MediaMetadataCompat metadata) {
    if (metadata == null) {
      // Null metadata leaves the previous track's text in place.
      return;
    }
    titleText.setText(metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
    artistText.setText(metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
    mediaPath = metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI);
    folderText.setText(mediaPath == null ? null : new File(mediaPath).getParent());
    long duration = metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION);
    // The bar's range is in milliseconds, matching state positions. formatElapsedTime takes
    // seconds, e.g. 215000 ms becomes 215 s, shown as 3:35.
    seekBar.setMax((int) duration);
    durationText.setText(DateUtils.formatElapsedTime(duration / 1000));
    // A missing art uri is a null model, which Glide answers with the error drawable.
    Glide.with(this)
        .load(metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI))
        .placeholder(R.drawable.albumart_placeholder)
        .error(R.drawable.albumart_placeholder)
        .into(artImage);
  }

  private void showState(PlaybackStateCompat state) {
    this.state = state;
    int icon = isPlaying() ? R.drawable.ic_sheet_pause : R.drawable.ic_sheet_play;
    playButton.setImageResource(icon);
    barPlayButton.setImageResource(icon);
    // Any pending run is removed first so that only one repost chain exists; run starts a new
    // chain while playing.
    handler.removeCallbacks(progressUpdater);
    progressUpdater.run();
  }

  private boolean isPlaying() {
    return state != null && state.getState() == PlaybackStateCompat.STATE_PLAYING;
  }

  private void showShuffleMode(int shuffleMode) {
    shuffleButton.setImageResource(shuffleMode == PlaybackStateCompat.SHUFFLE_MODE_ALL
        ? R.drawable.ic_sheet_shuffle_on : R.drawable.ic_sheet_shuffle_off);
  }

  private void showRepeatMode(int repeatMode) {
    repeatButton.setImageResource(repeatMode == PlaybackStateCompat.REPEAT_MODE_ALL
        ? R.drawable.ic_sheet_repeat_all : repeatMode == PlaybackStateCompat.REPEAT_MODE_ONE
        ? R.drawable.ic_sheet_repeat_one : R.drawable.ic_sheet_repeat_off);
  }

  /** Shows the position, and while playing runs again each second. */
  private final Runnable progressUpdater = new Runnable() {
    @Override public void run() {
      if (state == null) {
        return;
      }
      long position = state.getPosition();
      if (isPlaying()) {
        // E.g. a stored position of 10000, updated 3000 ms ago at speed 1.0, shows 13000, or 0:13.
        // Only while playing does the runnable post itself again; a paused state is drawn once.
        position += (long) ((SystemClock.elapsedRealtime() - state.getLastPositionUpdateTime())
            * state.getPlaybackSpeed());
        handler.postDelayed(this, 1000);
      }
      // During a drag the reposting goes on, but the finger's position is not overwritten.
      if (!seeking) {
        seekBar.setProgress((int) position);
        elapsedText.setText(DateUtils.formatElapsedTime(position / 1000));
      }
    }
  };

  private final MediaControllerCompat.Callback controllerCallback =
      new MediaControllerCompat.Callback() {
    @Override public void onMetadataChanged(MediaMetadataCompat metadata) {
      showMetadata(metadata);
    }

    @Override public void onPlaybackStateChanged(PlaybackStateCompat state) {
      showState(state);
    }

    @Override public void onShuffleModeChanged(int shuffleMode) {
      showShuffleMode(shuffleMode);
    }

    @Override public void onRepeatModeChanged(int repeatMode) {
      showRepeatMode(repeatMode);
    }
  };

  @Override public void onClick(View v) {
    // These host requests work even with no controller bound.
    switch (v.getId()) {
      case R.id.sheet_bar:
        listener.toggleSheet();
        return;
      case R.id.sheet_hide:
        listener.hideSheet();
        return;
      case R.id.sheet_folder:
        listener.onPathSelected(mediaPath);
        return;
      case R.id.sheet_equalizer:
        listener.onOpenEqualizer();
        return;
    }
    // Transport taps before binding or after onStop are ignored.
    if (controller == null) {
      return;
    }
    MediaControllerCompat.TransportControls controls = controller.getTransportControls();
    switch (v.getId()) {
      case R.id.sheet_bar_play:
      case R.id.sheet_play:
        // Both play buttons decide from the last state received, not from a fresh query.
        if (isPlaying()) {
          controls.pause();
        } else {
          controls.play();
        }
        break;
      case R.id.sheet_prev:
        controls.skipToPrevious();
        break;
      case R.id.sheet_next:
        controls.skipToNext();
        break;
      case R.id.sheet_shuffle:
        // As in NewMusicService: shuffle on turns repeat-one into repeat-all.
        if (controller.getShuffleMode() == PlaybackStateCompat.SHUFFLE_MODE_ALL) {
          controls.setShuffleMode(PlaybackStateCompat.SHUFFLE_MODE_NONE);
        } else {
          controls.setShuffleMode(PlaybackStateCompat.SHUFFLE_MODE_ALL);
          if (controller.getRepeatMode() == PlaybackStateCompat.REPEAT_MODE_ONE) {
            controls.setRepeatMode(PlaybackStateCompat.REPEAT_MODE_ALL);
          }
        }
        break;
      case R.id.sheet_repeat:
        // As in NewMusicService: NONE -> ALL -> ONE -> NONE; repeat-one turns shuffle off.
        int repeatMode = controller.getRepeatMode();
        if (repeatMode == PlaybackStateCompat.REPEAT_MODE_NONE) {
          controls.setRepeatMode(PlaybackStateCompat.REPEAT_MODE_ALL);
        } else if (repeatMode == PlaybackStateCompat.REPEAT_MODE_ALL) {
          controls.setRepeatMode(PlaybackStateCompat.REPEAT_MODE_ONE);
          if (controller.getShuffleMode() == PlaybackStateCompat.SHUFFLE_MODE_ALL) {
            controls.setShuffleMode(PlaybackStateCompat.SHUFFLE_MODE_NONE);
          }
        } else {
          // Every other value, REPEAT_MODE_ONE and REPEAT_MODE_GROUP included, goes to NONE.
          controls.setRepeatMode(PlaybackStateCompat.REPEAT_MODE_NONE);
        }
        break;
    }
  }

  @Override public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
    // Only drags update the text here; progressUpdater sets it itself for its own setProgress
    // calls.
    if (fromUser) {
      elapsedText.setText(DateUtils.formatElapsedTime(progress / 1000));
    }
  }

  @Override public void onStartTrackingTouch(SeekBar bar) {
    seeking = true;
  }

  @Override public void onStopTrackingTouch(SeekBar bar) {
    seeking = false;
    if (controller != null) {
      // The progress is already in milliseconds. PlaybackManager answers the seek with a fresh
      // state, which arrives through onPlaybackStateChanged and restarts the timer.
      controller.getTransportControls().seekTo(bar.getProgress());
    }
  }
}
