/*
 * Media browser service that owns playback. It builds a QueuePlayer and a PlaybackManager,
 * publishes a MediaSessionCompat driven by the manager's callback, and answers browse and search
 * requests through MediaIdUtils. Player changes flow through queueListener, and playback changes
 * flow through the PlaybackCallback methods, into the session, the notification and the 4x1 and
 * 4x2 widgets. Playback start puts the service in the foreground, and pause and stop take it out.
 * A delayed StopHandler message stops the service 30 seconds after a start command or a playback
 * stop unless audio is playing. Queue, shuffle, repeat and seek position are restored from the
 * "queue" preferences at creation.
 */
package com.dp.ezfolderplayer;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaButtonReceiver;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.List;

public class NewMusicService extends MediaBrowserServiceCompat
    implements PlaybackManager.PlaybackCallback {

  private static final String TAG = AppLog.makeTag("NewMusicService");

  private final StopHandler stopHandler = new StopHandler(this);
  private QueuePlayer player;
  private PlaybackManager playbackManager;
  private MediaSessionCompat mediaSession;
  /**
   * Assigned at the end of onCreate and used by updateNotification to post the notification under
   * id 412.
   */
  public NotificationManagerCompat notificationManager;
  private MediaIdUtils library;
  /**
   * Both widget providers come from getInstance() and are updated with metadata, playback state,
   * shuffle and repeat as those change.
   */
  private NewAppWidgetProvider4x1 widget4x1 = NewAppWidgetProvider4x1.getInstance();
  private NewAppWidgetProvider4x2 widget4x2 = NewAppWidgetProvider4x2.getInstance();

  @Override public void onCreate() {
    super.onCreate();
    AppLog.debug(TAG, "onCreate");
    library = new MediaIdUtils(this);

    // Forwards player events to the session, the widgets and the notification. Queue updates are
    // ignored, and a metadata failure is turned into an error playback state.
    QueuePlayer.PlayerQueueListener queueListener = new QueuePlayer.PlayerQueueListener() {
      @Override public void onMetadataChanged(MediaMetadataCompat metadata) {
        mediaSession.setMetadata(metadata);
        //noinspection ConstantConditions
        widget4x1.update(NewMusicService.this, null, metadata);
        //noinspection ConstantConditions
        widget4x2.update(NewMusicService.this, null, metadata);
        updateNotification();
      }

      @Override public void onQueueUpdated(String mediaId, List<MediaSessionCompat.QueueItem> queue) {
        // do nothing
      }

      @Override public void onMetadataRetrieveError() {
        playbackManager.updatePlaybackState(getString(R.string.error_no_metadata));
      }

      // The player reports shuffle as a boolean. It is mapped onto the session's two modes, all or
      // none, before the 4x2 widget is told.
      @Override public void onShuffleModeChanged(boolean shuffleMode) {
        if (shuffleMode) {
          mediaSession.setShuffleMode(PlaybackStateCompat.SHUFFLE_MODE_ALL);
        } else {
          mediaSession.setShuffleMode(PlaybackStateCompat.SHUFFLE_MODE_NONE);
        }
        //noinspection ConstantConditions
        widget4x2.update(NewMusicService.this, null, shuffleMode);
      }

      @Override public void onRepeatModeChanged(int repeatMode) {
        mediaSession.setRepeatMode(repeatMode);
        //noinspection ConstantConditions
        widget4x2.update(NewMusicService.this, null, repeatMode);
      }
    };
    // The player is built first because the PlaybackManager takes it as an argument, and the
    // session comes after the manager because its callback comes from the manager.
    player = new QueuePlayer(this, library, getResources(), queueListener);

    AudioPlayerHelper helper = new AudioPlayerHelper(this, library);
    playbackManager = new PlaybackManager(this, getResources(), library, player, helper);

    mediaSession = new MediaSessionCompat(this, TAG);
    // Publishing the session token is what lets browser clients build a MediaControllerCompat for
    // this session.
    setSessionToken(mediaSession.getSessionToken());
    mediaSession.setCallback(playbackManager.getMediaSessionCallback());
    mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS
        | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

    Context context = getApplicationContext();
    // Tapping the session opens NewFilesActivity. FLAG_UPDATE_CURRENT makes a matching existing
    // PendingIntent (request code 99) take the new intent's extras.
    PendingIntent pi =
        PendingIntent.getActivity(
            context,
            99,
            new Intent(context, NewFilesActivity.class),
            PendingIntent.FLAG_UPDATE_CURRENT);
    mediaSession.setSessionActivity(pi);

    // The saved queue and modes are loaded before the first playback state is published, so
    // clients see the restored state.
    loadQueue();
    playbackManager.updatePlaybackState(null);
    notificationManager = NotificationManagerCompat.from(this);
  }

  /**
   * Custom actions update one widget size for the given ids or toggle shuffle or repeat. Any other
   * intent goes to MediaButtonReceiver. Every call, even one with a null intent, re-arms the stop
   * timer. START_NOT_STICKY means the system does not recreate the service after killing it.
   */
  @Override public int onStartCommand(Intent startIntent, int flags, int startId) {
    if (startIntent != null) {
      String action = startIntent.getAction();

      AppLog.debug(TAG, "onStartCommand() action:" + action);
      if ("com.dp.ezfolderplayer.action.APPWIDGET_UPDATE_4X1".equals(action)) {
        int[] appWidgetIds = startIntent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
        widget4x1.update(this, appWidgetIds, mediaSession);
      } else if ("com.dp.ezfolderplayer.action.APPWIDGET_UPDATE_4X2".equals(action)) {
        int[] appWidgetIds = startIntent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
        widget4x2.update(this, appWidgetIds, mediaSession);
      } else if ("com.dp.ezfolderplayer.action.TOGGLE_SHUFFLE".equals(action)) {
        toggleShuffle();
      } else if ("com.dp.ezfolderplayer.action.CYCLE_REPEAT".equals(action)) {
        cycleRepeat();
      } else {
        MediaButtonReceiver.handleIntent(mediaSession, startIntent);
      }
    }
    // Stop the service after a delay unless playback keeps it busy.
    stopHandler.removeCallbacksAndMessages(null);
    // Earlier stop messages were just removed, so only one is pending at a time. 30000 ms is 30
    // seconds.
    stopHandler.sendEmptyMessageDelayed(0, 30000L);
    return Service.START_NOT_STICKY;
  }

  /**
   * Playback is stopped and a stop request is issued before the pending stop message is dropped
   * and the session is released.
   */
  @Override public void onDestroy() {
    AppLog.debug(TAG, "onDestroy");
    playbackManager.stop();
    playbackManager.handleStopRequest(null);
    stopHandler.removeCallbacksAndMessages(null);

    mediaSession.release();
  }

  /**
   * Other packages get the "__EMPTY_ROOT__" root. The app's own package gets "__ROOT__", and its
   * startService call also reaches onStartCommand, which arms the 30-second stop timer.
   */
  @Override public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
    AppLog.debug(TAG, "onGetRoot: clientPackageName=" + clientPackageName + "; clientUid="
        + clientUid + " ; rootHints=" + rootHints);
    if (!clientPackageName.equals(getPackageName())) {
      return new BrowserRoot("__EMPTY_ROOT__", null);
    }
    Intent intent = new Intent(getApplicationContext(), NewMusicService.class);
    startService(intent);
    return new BrowserRoot("__ROOT__", null);
  }

  @Override public void onLoadChildren(
      final String parentId,
      final Result<List<MediaBrowserCompat.MediaItem>> result) {
    AppLog.debug(TAG, "onLoadChildren: parentId=" + parentId);
    // detach() lets this method return before the answer exists; the result is sent later from the
    // library callback.
    result.detach();
    library.loadChildren(parentId, new MediaIdUtils.LibraryCallback() {
      @Override public void onItemsLoaded(List<MediaBrowserCompat.MediaItem> mediaItems) {
        result.sendResult(mediaItems);
      }
    });
  }

  @Override public void onSearch(
      final String query,
      Bundle extras,
      final Result<List<MediaBrowserCompat.MediaItem>> result) {
    AppLog.debug(TAG, "onSearch: query=" + query);
    // Detached for the same reason as in onLoadChildren: the search answer arrives through the
    // library callback.
    result.detach();
    library.search(query, new MediaIdUtils.LibraryCallback() {
      @Override public void onItemsLoaded(List<MediaBrowserCompat.MediaItem> mediaItems) {
        result.sendResult(mediaItems);
      }
    });
  }

  /**
   * Activates the session and cancels any pending stop. The foreground notification uses id 412,
   * the same id updateNotification posts under, so later updates replace it. If no notification
   * can be built, playback is stopped instead of running without one.
   */
  @Override public void onPlaybackStart() {
    AppLog.debug(TAG, "onPlaybackStart");

    mediaSession.setActive(true);
    stopHandler.removeCallbacksAndMessages(null);

    // Starting the service here keeps it running after the bound client is destroyed.
    Intent intent = new Intent(getApplicationContext(), NewMusicService.class);
    startService(intent);

    Notification notification = updateNotification();
    if (notification != null) {
      startForeground(412, notification);
    } else {
      playbackManager.handleStopRequest("Notification is null");
    }
  }

  /**
   * Re-arms the 30-second stop. stopForeground(true) also removes the notification.
   */
  @Override public void onPlaybackStop() {
    AppLog.debug(TAG, "onPlaybackStop");

    mediaSession.setActive(false);
    stopHandler.removeCallbacksAndMessages(null);
    stopHandler.sendEmptyMessageDelayed(0, 30000L);

    // The service is in the foreground now, but it should go back to background too here.
    stopForeground(true);
  }

  @Override public void onPlaybackStateUpdated(PlaybackStateCompat state) {
    AppLog.debug(TAG, "onPlaybackStateUpdated");

    mediaSession.setPlaybackState(state);
    //noinspection ConstantConditions
    widget4x1.update(this, null, state);
    //noinspection ConstantConditions
    widget4x2.update(this, null, state);
  }

  /**
   * Unlike a stop, a pause does not arm the stop timer, so a paused service stays until something
   * else schedules a stop.
   */
  @Override public void onPlaybackPause() {
    AppLog.debug(TAG, "onPlaybackPause");

    updateNotification();

    // Demote the service from foreground to background but keep the notification.
    stopForeground(false);
  }

  /**
   * Returns null when the builder gives no notification, and then nothing is posted. An
   * IllegalStateException from notify is logged and swallowed, and the built notification is still
   * returned for startForeground.
   */
  private Notification updateNotification() {
    Notification notification = NotificationBuilder.build(this, mediaSession);
    if (notification == null)
      return null;

    try {
      notificationManager.notify(412, notification);
    } catch (IllegalStateException e) {
      AppLog.debug(TAG, "Failed to display notification.", e);
    }

    return notification;
  }

  /**
   * Reads the "queue" file. "queue" holds comma-separated long media ids, and "history" holds
   * comma-separated integers, both split on ",". "current" defaults to null, repeat defaults to
   * REPEAT_MODE_NONE, shuffle to false and the seek position to 0. The ids go through
   * QueueHelper.fromMediaIds before the player receives them.
   */
  public void loadQueue() {
    AppLog.debug(TAG, "loadQueue");
    SharedPreferences prefs =
        getSharedPreferences("queue", Context.MODE_PRIVATE);

    boolean shuffleMode = prefs.getBoolean("shuffle_mode", false);
    player.setShuffleMode(shuffleMode);

    int repeatMode = prefs.getInt("repeat_mode", PlaybackStateCompat.REPEAT_MODE_NONE);
    player.setRepeatMode(repeatMode);

    List<Long> queueIds = StringListUtils.parseLongList(prefs.getString("queue", ""), ",");
    String current = prefs.getString("current", null);
    List<Integer> played = StringListUtils.parseIntegerList(prefs.getString("history", ""), ",");
    player.setQueue(QueueHelper.fromMediaIds(queueIds), current, played);

    long seekPos = prefs.getLong("seek_pos", 0L);
    playbackManager.setSeekPosition(seekPos);
  }

  /**
   * Holds the service only weakly, so a queued message does not keep a destroyed service
   * reachable. When the message fires, the service stops itself only if it still exists, has a
   * playback object and is not playing. A missing service or missing playback leaves it running.
   */
  private static class StopHandler extends Handler {
    private final WeakReference<NewMusicService> serviceRef;

    private StopHandler(NewMusicService service) {
      serviceRef = new WeakReference<>(service);
    }

    @Override
    public void handleMessage(Message msg) {
      NewMusicService service = serviceRef.get();
      //noinspection ConstantConditions
      if (service != null && service.playbackManager.getPlayback() != null) {
        //noinspection ConstantConditions
        if (service.playbackManager.getPlayback().isPlaying()) {
          AppLog.debug(TAG, "Ignoring delayed stop since the media player is in use.");
          return;
        }
        AppLog.debug(TAG, "Stopping service with delay handler.");
        service.stopSelf();
      }
    }
  }

  /**
   * Reads the current mode from the session's own controller and flips it through transport
   * controls. Turning shuffle on moves repeat-one to repeat-all, so this method and cycleRepeat
   * never leave shuffle and repeat-one set together.
   */
  private void toggleShuffle() {
    if (mediaSession == null) return;
    MediaControllerCompat controller = mediaSession.getController();
    if (controller == null) return;

    boolean shuffleMode = controller.getShuffleMode() == PlaybackStateCompat.SHUFFLE_MODE_ALL;
    if (!shuffleMode) {
      controller.getTransportControls().setShuffleMode(PlaybackStateCompat.SHUFFLE_MODE_ALL);
      if (controller.getRepeatMode() == PlaybackStateCompat.REPEAT_MODE_ONE) {
        controller.getTransportControls().setRepeatMode(PlaybackStateCompat.REPEAT_MODE_ALL);
      }
      ToastUtils.show(this, R.string.shuffle_on_notif, Toast.LENGTH_SHORT);
    } else {
      controller.getTransportControls().setShuffleMode(PlaybackStateCompat.SHUFFLE_MODE_NONE);
      ToastUtils.show(this, R.string.shuffle_off_notif, Toast.LENGTH_SHORT);
    }
  }

  /**
   * Cycles none, then all, then one, then back to none, and any other value also goes to none.
   * Entering repeat-one turns shuffle off, mirroring toggleShuffle.
   */
  private void cycleRepeat() {
    if (mediaSession == null) return;
    MediaControllerCompat controller = mediaSession.getController();
    if (controller == null) return;

    int repeatMode = controller.getRepeatMode();
    if (repeatMode == PlaybackStateCompat.REPEAT_MODE_NONE) {
      controller.getTransportControls().setRepeatMode(PlaybackStateCompat.REPEAT_MODE_ALL);
      ToastUtils.show(this, R.string.repeat_all_notif, Toast.LENGTH_SHORT);
    } else if (repeatMode == PlaybackStateCompat.REPEAT_MODE_ALL) {
      controller.getTransportControls().setRepeatMode(PlaybackStateCompat.REPEAT_MODE_ONE);
      if (controller.getShuffleMode() == PlaybackStateCompat.SHUFFLE_MODE_ALL) {
        controller.getTransportControls().setShuffleMode(PlaybackStateCompat.SHUFFLE_MODE_NONE);
      }
      ToastUtils.show(this, R.string.repeat_current_notif, Toast.LENGTH_SHORT);
    } else {
      controller.getTransportControls().setRepeatMode(PlaybackStateCompat.REPEAT_MODE_NONE);
      ToastUtils.show(this, R.string.repeat_off_notif, Toast.LENGTH_SHORT);
    }
  }

}
