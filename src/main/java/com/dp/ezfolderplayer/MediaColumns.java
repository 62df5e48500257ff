package com.dp.ezfolderplayer;

import android.provider.MediaStore;

/**
 * The MediaStore.Audio.Media columns that the older search reads.
 */
public class MediaColumns {
    public static final String[] projection = {MediaStore.Audio.Media.DATA};
}
