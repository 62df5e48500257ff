package com.dp.ezfolderplayer;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/** Reads the lists that QueuePlayer saves with TextUtils.join; an empty text is an empty list. */
public class StringListUtils {

  public static List<Long> parseLongList(String text, String separator) {
    List<Long> list = new ArrayList<>();
    for (String value : TextUtils.split(text, separator)) {
      list.add(Long.valueOf(value));
    }
    return list;
  }

  public static List<Integer> parseIntegerList(String text, String separator) {
    List<Integer> list = new ArrayList<>();
    for (String value : TextUtils.split(text, separator)) {
      list.add(Integer.valueOf(value));
    }
    return list;
  }
}
