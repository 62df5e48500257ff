/*
 * Keeps a media browser connection to NewMusicService for as long as the activity is started:
 * onCreate builds the browser, onStart connects it, and onStop unregisters the controller callback
 * and disconnects. On connection, a MediaControllerCompat is built from the session token,
 * attached to the activity, and its playback-state and metadata changes are forwarded to hooks
 * that subclasses may override. Subclasses reach the session through getMediaControllerCompat and
 * getTransportControls.
 */
package com.dp.ezfolderplayer;

import android.content.ComponentName;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v7.app.AppCompatActivity;

/**
 * Connects to NewMusicService while started and hands the session's controller and its changes to
 * the subclass hooks.
 */
public abstract class BaseMediaActivity extends AppCompatActivity {

  private static final String TAG = AppLog.makeTag("BaseMediaActivity");

  protected MediaBrowserCompat mediaBrowser;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Built once per activity instance; this same browser is connected and disconnected on each
    // start and stop.
    mediaBrowser = new MediaBrowserCompat(this, new ComponentName(this, NewMusicService.class),
        connectionCallback, null);
  }

  @Override protected void onStart() {
    super.onStart();
    mediaBrowser.connect();
  }

  @Override protected void onStop() {
    super.onStop();
    // Null if no connection has completed yet, in which case there is no callback to remove.
    MediaControllerCompat controller = getMediaControllerCompat();
    if (controller != null) {
      controller.unregisterCallback(controllerCallback);
    }
    mediaBrowser.disconnect();
  }

  /**
   * Called on each connection, after the controller is set and the callback registered, so
   * getTransportControls works inside it.
   */
  protected void onMediaControllerConnected(MediaControllerCompat controller) {
  }

  protected void onPlaybackStateChanged(PlaybackStateCompat state) {
  }

  protected void onMetadataChanged(MediaMetadataCompat metadata) {
  }

  public MediaControllerCompat getMediaControllerCompat() {
    return MediaControllerCompat.getMediaController(this);
  }

  public MediaControllerCompat.TransportControls getTransportControls() {
    // Needs a connected controller; before the first connection getMediaControllerCompat returns
    // null.
    return getMediaControllerCompat().getTransportControls();
  }

  private final MediaBrowserCompat.ConnectionCallback connectionCallback =
      new MediaBrowserCompat.ConnectionCallback() {
    @Override public void onConnected() {
      try {
        // On a RemoteException the activity gets no controller and the hooks are never called.
        MediaControllerCompat controller =
            new MediaControllerCompat(BaseMediaActivity.this, mediaBrowser.getSessionToken());
        MediaControllerCompat.setMediaController(BaseMediaActivity.this, controller);
        controller.registerCallback(controllerCallback);
        onMediaControllerConnected(controller);
      } catch (RemoteException e) {
        AppLog.error(TAG, "Could not create the media controller: " + e);
      }
    }
  };

  private final MediaControllerCompat.Callback controllerCallback =
      new MediaControllerCompat.Callback() {
    @Override public void onPlaybackStateChanged(PlaybackStateCompat state) {
      BaseMediaActivity.this.onPlaybackStateChanged(state);
    }

    @Override public void onMetadataChanged(MediaMetadataCompat metadata) {
      BaseMediaActivity.this.onMetadataChanged(metadata);
    }
  };
}
