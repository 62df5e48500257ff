package com.dp.ezfolderplayer;

import android.util.Log;

/**
 * The app's one log class. Tags carry a common prefix so the app's lines can be filtered.
 */
public class AppLog {

  public static String makeTag(String name) {
    return "EZ_" + name;
  }

  public static void debug(String tag, String msg) {
    Log.d(tag, msg);
  }

  public static void debug(String tag, String msg, Throwable throwable) {
    Log.d(tag, msg, throwable);
  }

  public static void warn(String tag, String msg) {
    Log.w(tag, msg);
  }

  public static void error(String tag, String msg) {
    Log.e(tag, msg);
  }
}
