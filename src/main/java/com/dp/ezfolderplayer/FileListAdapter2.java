package com.dp.ezfolderplayer;

import android.content.Context;

/** The folder selector's list: the search result list under the selector's own listener name. */
public class FileListAdapter2 extends SearchResultAdapter {

  public interface MediaItemClickListener extends SearchResultAdapter.SearchResultClickListener {
  }

  public FileListAdapter2(Context context) {
    super(context);
  }
}
