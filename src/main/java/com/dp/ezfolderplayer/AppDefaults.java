package com.dp.ezfolderplayer;

public class AppDefaults {

  /** The folder listed when no initial folder has been chosen: the shared storage folder. */
  public static final String DEFAULT_FOLDER = StoragePaths.ROOT_PATH;
}
