/*
 * Checks for, and launches, the system's audio effect control panel, passing the player's audio
 * session id and this app's package name so the panel applies to that session.
 */
package com.dp.ezfolderplayer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.audiofx.AudioEffect;

/** The system's audio-effect control panel, where one exists. */
public class EqualizerUtils {

  /**
   * True when some installed activity answers the panel intent; calling open without a match makes
   * startActivityForResult throw.
   */
  public static boolean isAvailable(Context context) {
    return new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL)
        .resolveActivity(context.getPackageManager()) != null;
  }

  public static void open(Activity activity, int audioSessionId) {
    Intent intent = new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
    intent.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, audioSessionId);
    intent.putExtra(AudioEffect.EXTRA_PACKAGE_NAME, activity.getPackageName());
    // Request code 0; any result comes back to the activity's onActivityResult.
    activity.startActivityForResult(intent, 0);
  }
}
