/*
 * Adds shuffle and repeat state to the 4x1 record and draws the 4x2 layout. The service sets the
 * modes through the boolean and int overloads, or reads everything from the controller through
 * read, and each change ends in the inherited push.
 */
package com.dp.ezfolderplayer;

import android.content.Context;
import android.content.Intent;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.widget.RemoteViews;

/** The 4x1 widget with shuffle and repeat buttons, which show and change the modes. */
public class NewAppWidgetProvider4x2 extends NewAppWidgetProvider4x1 {

  /**
   * This field hides the parent's one, so this getInstance returns a separate object with its own
   * title, artist, playing flag and modes.
   */
  private static NewAppWidgetProvider4x2 instance;
  private boolean shuffleMode;
  private int repeatMode;

  public static synchronized NewAppWidgetProvider4x2 getInstance() {
    if (instance == null) {
      instance = new NewAppWidgetProvider4x2();
    }
    return instance;
  }

  /**
   * Overloads are chosen by the third argument's type: a boolean sets shuffle, and an int such as
   * REPEAT_MODE_ALL sets repeat.
   */
  public void update(Context context, int[] appWidgetIds, boolean shuffleMode) {
    this.shuffleMode = shuffleMode;
    push(context, appWidgetIds);
  }

  public void update(Context context, int[] appWidgetIds, int repeatMode) {
    this.repeatMode = repeatMode;
    push(context, appWidgetIds);
  }

  @Override String getUpdateAction() {
    return "com.dp.ezfolderplayer.action.APPWIDGET_UPDATE_4X2";
  }

  @Override void read(MediaControllerCompat controller) {
    super.read(controller);
    // Only SHUFFLE_MODE_ALL counts as on; SHUFFLE_MODE_GROUP shows as off.
    shuffleMode = controller.getShuffleMode() == PlaybackStateCompat.SHUFFLE_MODE_ALL;
    repeatMode = controller.getRepeatMode();
  }

  @Override RemoteViews buildViews(Context context) {
    RemoteViews views =
        bind(context, new RemoteViews(context.getPackageName(), R.layout.widget_4x2));
    views.setTextViewText(R.id.widget_shuffle,
        context.getString(shuffleMode ? R.string.shuffle_on_notif : R.string.shuffle_off_notif));
    // Any value other than ALL or ONE, including REPEAT_MODE_NONE and REPEAT_MODE_GROUP, shows the
    // off text.
    int repeatText = R.string.repeat_off_notif;
    if (repeatMode == PlaybackStateCompat.REPEAT_MODE_ALL) {
      repeatText = R.string.repeat_all_notif;
    } else if (repeatMode == PlaybackStateCompat.REPEAT_MODE_ONE) {
      repeatText = R.string.repeat_current_notif;
    }
    views.setTextViewText(R.id.widget_repeat, context.getString(repeatText));
    // Both buttons use request code 0, but their actions differ, so the two PendingIntents do not
    // match and neither overwrites the other.
    views.setOnClickPendingIntent(R.id.widget_shuffle, serviceIntent(context, 0,
        new Intent("com.dp.ezfolderplayer.action.TOGGLE_SHUFFLE")));
    views.setOnClickPendingIntent(R.id.widget_repeat, serviceIntent(context, 0,
        new Intent("com.dp.ezfolderplayer.action.CYCLE_REPEAT")));
    return views;
  }
}
