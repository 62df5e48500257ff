package com.dp.ezfolderplayer;

import java.util.List;

/**
 * A folder (type 3) or a song (type 4) found in the media store. A folder carries the ids of every
 * song below it.
 */
public class SearchItem {
    public int type;
    public long id;
    public String name;
    public String path;
    public int count;
    public List<Long> childIds;
}
