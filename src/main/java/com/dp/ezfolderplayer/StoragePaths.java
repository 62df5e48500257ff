package com.dp.ezfolderplayer;

import android.os.Environment;

public class StoragePaths {

  /** The top of the device's shared storage, where the folder selector starts. */
  public static final String ROOT_PATH = Environment.getExternalStorageDirectory().getPath();
}
