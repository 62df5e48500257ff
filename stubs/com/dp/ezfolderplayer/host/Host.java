// Stands in for the device around the program: the media provider over a music folder, a decoder for
// its files, the system's binding of a media browser service and its session service.
package com.dp.ezfolderplayer.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.session.MediaSessionCompat;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

public final class Host {

  private Host() {
  }

  /** Serves the audio files under musicFolder through the media provider and MediaPlayer. */
  public static void setUp(File musicFolder) {
    MediaStoreStandIn.setFolder(musicFolder);
    Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(
        (int) MediaStoreStandIn.durationMs(fileOf(ReflectionHelpers.getField(source, "dataSource"))), 0));
  }

  // A path, or a media provider uri of one song.
  private static File fileOf(String source) {
    if (source.startsWith("content:")) {
      try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
          Uri.parse(source), new String[] {"_data"}, null, null, null)) {
        if (c != null && c.moveToFirst()) {
          return new File(c.getString(0));
        }
      }
    }
    return new File(source);
  }

  /**
   * Creates the service as the system does for a media browser client, lets bindService reach it and
   * relays its session. Destroy the controller and call again to restart the service.
   */
  public static <T extends MediaBrowserServiceCompat> ServiceController<T> bindService(Class<T> cls) {
    Application app = RuntimeEnvironment.getApplication();
    Intent intent = new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE).setClass(app, cls);
    ServiceController<T> controller = Robolectric.buildService(cls, intent).create();
    shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(),
        controller.get().onBind(intent));
    for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
      for (Field field : c.getDeclaredFields()) {
        if (field.getType() == MediaSessionCompat.class) {
          SessionRelay.install(ReflectionHelpers.getField(controller.get(), field.getName()));
        }
      }
    }
    return controller;
  }

  /**
   * Runs the main looper's due tasks until the condition holds or timeoutMs of real time pass (work
   * off the main thread runs meanwhile). Does not advance the clock. Returns whether it holds.
   */
  public static boolean idleUntil(BooleanSupplier condition, long timeoutMs) {
    long end = System.currentTimeMillis() + timeoutMs;
    while (true) {
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.getAsBoolean()) {
        return true;
      } else if (System.currentTimeMillis() > end) {
        return false;
      }
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        return false;
      }
    }
  }

  /** Writes a silent WAV file (8 kHz, 8 bit, mono) of the given length. */
  public static File writeWav(File folder, String name, long durationMs) throws IOException {
    int rate = 8000;
    int size = (int) (durationMs * rate / 1000);
    ByteBuffer wav = ByteBuffer.allocate(44 + size).order(ByteOrder.LITTLE_ENDIAN);
    wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + size)
        .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
        .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate)
        .putShort((short) 1).putShort((short) 8)
        .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(size);
    while (wav.hasRemaining()) {
      wav.put((byte) 0x80);
    }
    folder.mkdirs();
    File file = new File(folder, name);
    Files.write(file.toPath(), wav.array());
    return file;
  }
}
