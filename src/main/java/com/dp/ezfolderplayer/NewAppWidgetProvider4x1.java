/*
 * Keeps one shared record of title, artist and a playing flag, and redraws home-screen widgets
 * from it. onUpdate does not draw anything itself: the system creates its own receiver object for
 * each broadcast, so that object's fields are not the ones getInstance holds. Instead it starts
 * NewMusicService with this provider's update action and the widget ids. Each update overload
 * changes part of the stored state and then calls push, which rebuilds the whole RemoteViews
 * through buildViews and bind. Buttons are PendingIntents that start the service with a
 * media-button key event. Subclasses override getUpdateAction, read and buildViews to add their
 * own state and layout.
 */
package com.dp.ezfolderplayer;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;
import android.widget.RemoteViews;

/**
 * Widget with the current title and artist and previous, play-pause and next buttons. The service
 * keeps one instance with the last track and state; each update redraws the whole widget from
 * them. Null ids mean every widget of this provider.
 */
public class NewAppWidgetProvider4x1 extends AppWidgetProvider {

  /**
   * Created lazily and shared by every caller. Its fields are the only state a redraw reads, so an
   * update sent to any other instance would not be seen by this one.
   */
  private static NewAppWidgetProvider4x1 instance;
  private String title;
  private String artist;
  private boolean playing;

  /**
   * Synchronized so that two threads cannot create two instances and split the state between them.
   */
  public static synchronized NewAppWidgetProvider4x1 getInstance() {
    if (instance == null) {
      instance = new NewAppWidgetProvider4x1();
    }
    return instance;
  }

  // The service answers with update(context, appWidgetIds, session).
  @Override public void onUpdate(Context context, AppWidgetManager appWidgetManager,
      int[] appWidgetIds) {
    Intent intent = new Intent(context, NewMusicService.class);
    intent.setAction(getUpdateAction());
    // The ids ride along as EXTRA_APPWIDGET_IDS so that only these widgets need redrawing.
    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
    context.startService(intent);
  }

  public void update(Context context, int[] appWidgetIds, MediaMetadataCompat metadata) {
    setTrack(metadata);
    push(context, appWidgetIds);
  }

  public void update(Context context, int[] appWidgetIds, PlaybackStateCompat state) {
    // Any state other than STATE_PLAYING, including paused, buffering or a null state, shows the
    // play icon and makes the button send KEYCODE_MEDIA_PLAY.
    playing = state != null && state.getState() == PlaybackStateCompat.STATE_PLAYING;
    push(context, appWidgetIds);
  }

  public void update(Context context, int[] appWidgetIds, MediaSessionCompat session) {
    // read is overridable, so on a 4x2 instance this call also picks up shuffle and repeat.
    read(session.getController());
    push(context, appWidgetIds);
  }

  String getUpdateAction() {
    return "com.dp.ezfolderplayer.action.APPWIDGET_UPDATE_4X1";
  }

  void read(MediaControllerCompat controller) {
    setTrack(controller.getMetadata());
    PlaybackStateCompat state = controller.getPlaybackState();
    playing = state != null && state.getState() == PlaybackStateCompat.STATE_PLAYING;
  }

  RemoteViews buildViews(Context context) {
    return bind(context, new RemoteViews(context.getPackageName(), R.layout.widget_4x1));
  }

  /** Fills the views both layouts share. */
  RemoteViews bind(Context context, RemoteViews views) {
    // With no track the title falls back to the app name, while the artist is passed through as it
    // is.
    views.setTextViewText(R.id.widget_title,
        title != null ? title : context.getString(R.string.app_name));
    views.setTextViewText(R.id.widget_artist, artist);
    views.setImageViewResource(R.id.widget_play_pause,
        playing ? R.drawable.ic_notif_pause : R.drawable.ic_notif_play);
    views.setContentDescription(R.id.widget_play_pause,
        context.getString(playing ? R.string.notif_pause : R.string.notif_play));
    views.setOnClickPendingIntent(R.id.widget_previous,
        mediaButton(context, KeyEvent.KEYCODE_MEDIA_PREVIOUS));
    // The key sent matches the icon drawn at the last push, so a widget that has not been redrawn
    // sends the key for the state it shows.
    views.setOnClickPendingIntent(R.id.widget_play_pause, mediaButton(context,
        playing ? KeyEvent.KEYCODE_MEDIA_PAUSE : KeyEvent.KEYCODE_MEDIA_PLAY));
    views.setOnClickPendingIntent(R.id.widget_next,
        mediaButton(context, KeyEvent.KEYCODE_MEDIA_NEXT));
    return views;
  }

  /** A start of the service with the intent; request codes keep intents with other extras apart. */
  static PendingIntent serviceIntent(Context context, int requestCode, Intent intent) {
    intent.setClass(context, NewMusicService.class);
    // Previous and next share ACTION_MEDIA_BUTTON and differ only in their KeyEvent extra. With
    // one shared request code, FLAG_UPDATE_CURRENT would overwrite the earlier intent's extra, and
    // both buttons would send the last key.
    return PendingIntent.getService(context, requestCode, intent,
        PendingIntent.FLAG_UPDATE_CURRENT);
  }

  void push(Context context, int[] appWidgetIds) {
    AppWidgetManager manager = AppWidgetManager.getInstance(context);
    if (appWidgetIds == null) {
      // getClass() makes a 4x2 instance look up its own widgets rather than the 4x1 ones.
      appWidgetIds = manager.getAppWidgetIds(new ComponentName(context, getClass()));
    }
    // The full view set replaces what the widgets showed before; no part of the previous
    // RemoteViews survives.
    manager.updateAppWidget(appWidgetIds, buildViews(context));
  }

  private void setTrack(MediaMetadataCompat metadata) {
    // Null metadata clears both fields, so the widget goes back to the app name.
    title = metadata == null ? null : metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE);
    artist = metadata == null ? null : metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST);
  }

  // The service hands the key event to MediaButtonReceiver.handleIntent.
  private static PendingIntent mediaButton(Context context, int keyCode) {
    Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
    intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    // The key code doubles as the request code, e.g. KEYCODE_MEDIA_NEXT and KEYCODE_MEDIA_PREVIOUS
    // get different codes, which keeps the three buttons' intents apart.
    return serviceIntent(context, keyCode, intent);
  }
}
