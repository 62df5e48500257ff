/*
 * Keeps the timer in static fields, so its state is shared by the whole process and outlives the
 * activity that opened the dialog. start replaces any running CountDownTimer; both onFinish and
 * cancel go through reset, and every change goes out as a local broadcast (tick, finish or cancel)
 * for screens to follow. getRemaining tells whether a timer runs, getTimeLeft how much was left at
 * the last tick.
 */
package com.dp.ezfolderplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.CountDownTimer;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.KeyEvent;

/**
 * The app's one sleep timer. While it runs it broadcasts the time left each second; when it runs
 * out, playback pauses through NewMusicService.
 */
public class SleepTimerUtils {

  /**
   * One dialog choice per entry, in this order; the chosen index picks the length.
   */
  private static final int[] MINUTES = {15, 30, 45, 60, 90, 120};

  private static CountDownTimer timer;
  /**
   * Set to the full length by start and zeroed by reset, so nonzero means a timer runs.
   */
  private static long remaining;
  /**
   * Changes only on ticks, so it can trail the true time left by up to a second.
   */
  private static long timeLeft;

  /** Lets the user pick a length, which replaces a running timer, or cancel the running one. */
  public static void showTimerDialog(Activity activity) {
    // The application context is kept because the timer's callbacks can run after the activity is
    // gone.
    final Context context = activity.getApplicationContext();
    String[] labels = new String[MINUTES.length];
    for (int i = 0; i < MINUTES.length; i++) {
      labels[i] = activity.getResources()
          .getQuantityString(R.plurals.timer_minutes, MINUTES[i], MINUTES[i]);
    }
    AlertDialog.Builder builder = new AlertDialog.Builder(activity)
        .setTitle(R.string.timer)
        .setItems(labels, new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface dialog, int which) {
            // The first choice, 15, gives 15 × 60000 = 900000 ms.
            start(context, MINUTES[which] * 60000L);
          }
        });
    // The cancel button is offered only while a timer runs.
    if (remaining > 0) {
      builder.setNeutralButton(R.string.timer_cancel, new DialogInterface.OnClickListener() {
        @Override public void onClick(DialogInterface dialog, int which) {
          cancel(context);
        }
      });
    }
    builder.show();
  }

  private static void start(final Context context, long length) {
    if (timer != null) {
      // Cancelling first keeps a single timer; the replaced one would otherwise go on ticking and
      // pause playback when it ran out.
      timer.cancel();
    }
    remaining = length;
    timeLeft = length;
    timer = new CountDownTimer(length, 1000) {
      @Override public void onTick(long millisUntilFinished) {
        timeLeft = millisUntilFinished;
        send(context, new Intent("com.dp.ezfolderplayer.action.TIMER_TICK")
            .putExtra("remaining", millisUntilFinished));
      }

      @Override public void onFinish() {
        // reset runs before the pause is requested, so anything reacting to it already sees no
        // timer.
        reset();
        // The pause is sent as a media-button intent carrying a KEYCODE_MEDIA_PAUSE key-down
        // event, for the service's media-button handling.
        context.startService(new Intent(context, NewMusicService.class)
            .setAction(Intent.ACTION_MEDIA_BUTTON)
            .putExtra(Intent.EXTRA_KEY_EVENT,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE)));
        send(context, new Intent("com.dp.ezfolderplayer.action.TIMER_FINISH"));
      }
    }.start();
  }

  public static void cancel(Context context) {
    // With no timer this still resets and broadcasts TIMER_CANCEL, so a call when none runs does
    // no harm.
    if (timer != null) {
      timer.cancel();
    }
    reset();
    send(context, new Intent("com.dp.ezfolderplayer.action.TIMER_CANCEL"));
  }

  private static void reset() {
    timer = null;
    remaining = 0;
    timeLeft = 0;
  }

  /** The length the running timer was set for, 0 when none runs. */
  public static long getRemaining() {
    return remaining;
  }

  public static long getTimeLeft() {
    return timeLeft;
  }

  /** Whole seconds, rounded up, as MM:SS or H:MM:SS. */
  public static String formatTime(long ms) {
    // Adding 999 before dividing rounds up: 899001 ms gives 900 seconds, shown as 15:00, while
    // 899000 ms gives 899, shown as 14:59.
    return DateUtils.formatElapsedTime((ms + 999) / 1000);
  }

  private static void send(Context context, Intent intent) {
    // The broadcasts reach only receivers registered in this process.
    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
  }
}
