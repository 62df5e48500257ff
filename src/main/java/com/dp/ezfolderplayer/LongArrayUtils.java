/*
 * Converts between a List<Long> and a long[] in the same order; toArray unboxes each element, so a
 * null element throws.
 */
package com.dp.ezfolderplayer;

import java.util.ArrayList;
import java.util.List;

public class LongArrayUtils {

  public static long[] toArray(List<Long> list) {
    long[] array = new long[list.size()];
    for (int i = 0; i < array.length; i++) {
      array[i] = list.get(i);
    }
    return array;
  }

  public static List<Long> toList(long[] array) {
    List<Long> list = new ArrayList<>(array.length);
    for (long value : array) {
      list.add(value);
    }
    return list;
  }
}
