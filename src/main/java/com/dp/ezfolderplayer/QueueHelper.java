package com.dp.ezfolderplayer;

import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaSessionCompat;

import java.util.ArrayList;
import java.util.List;

public class QueueHelper {

  /** One queue item per audio id: its media id is the id as a string, its queue id the position. */
  public static List<MediaSessionCompat.QueueItem> fromMediaIds(List<Long> audioIds) {
    List<MediaSessionCompat.QueueItem> queue = new ArrayList<>(audioIds.size());
    for (long audioId : audioIds) {
      MediaDescriptionCompat description =
          new MediaDescriptionCompat.Builder().setMediaId(String.valueOf(audioId)).build();
      queue.add(new MediaSessionCompat.QueueItem(description, queue.size()));
    }
    return queue;
  }
}
