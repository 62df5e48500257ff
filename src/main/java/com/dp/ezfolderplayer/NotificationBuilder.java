/*
 * Builds a media-style notification from the session controller's current metadata and playback
 * state. Its previous, play-or-pause and next actions are media-button intents made by
 * MediaButtonReceiver. On Android O and later it first creates the low-importance "playback"
 * channel that the builder targets.
 */
package com.dp.ezfolderplayer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaButtonReceiver;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

/** The media notification of the session's current track. */
public class NotificationBuilder {

  private static final String CHANNEL_ID = "playback";

  /** Returns null while the session has no track or no playback state. */
  public static Notification build(Context context, MediaSessionCompat session) {
    MediaControllerCompat controller = session.getController();
    MediaMetadataCompat metadata = controller.getMetadata();
    PlaybackStateCompat state = controller.getPlaybackState();
    if (metadata == null || state == null) return null;

    // On O and later a notification without a registered channel is not shown. Creating a channel
    // whose id already exists does not add a second one.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationManager manager =
          (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
          context.getString(R.string.notif_channel), NotificationManager.IMPORTANCE_LOW));
    }
    // Only STATE_PLAYING shows pause; buffering or paused shows play, and its action becomes
    // ACTION_PLAY.
    boolean playing = state.getState() == PlaybackStateCompat.STATE_PLAYING;
    // The content intent is the session's own activity intent. VISIBILITY_PUBLIC shows title and
    // artist on the lock screen. The compact-view indexes 0, 1 and 2 refer to the three actions in
    // the order added, so reordering the addAction calls changes which buttons appear there.
    return new NotificationCompat.Builder(context, CHANNEL_ID)
        .setSmallIcon(R.drawable.ic_notif_small)
        .setContentTitle(metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE))
        .setContentText(metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST))
        .setContentIntent(controller.getSessionActivity())
        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        .addAction(R.drawable.ic_notif_previous, context.getString(R.string.notif_previous),
            MediaButtonReceiver.buildMediaButtonPendingIntent(context,
                PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS))
        .addAction(playing ? R.drawable.ic_notif_pause : R.drawable.ic_notif_play,
            context.getString(playing ? R.string.notif_pause : R.string.notif_play),
            MediaButtonReceiver.buildMediaButtonPendingIntent(context,
                playing ? PlaybackStateCompat.ACTION_PAUSE : PlaybackStateCompat.ACTION_PLAY))
        .addAction(R.drawable.ic_notif_next, context.getString(R.string.notif_next),
            MediaButtonReceiver.buildMediaButtonPendingIntent(context,
                PlaybackStateCompat.ACTION_SKIP_TO_NEXT))
        .setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle()
            .setMediaSession(session.getSessionToken())
            .setShowActionsInCompactView(0, 1, 2))
        .build();
  }
}
