// The start command, not a test (the default run skips its name): starts the app under Robolectric
// on a folder of audio files as the launcher does, prints the screen and saves it as a PNG:
// mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -Dmusic=FOLDER [-Dpng=FILE]
package com.dp.ezfolderplayer.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import com.dp.ezfolderplayer.NewFilesActivity;
import com.dp.ezfolderplayer.NewMusicService;
import com.dp.ezfolderplayer.R;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

  @Test public void start() throws Exception {
    String music = System.getProperty("music", "");
    File folder = new File(music).getAbsoluteFile();
    if (music.isEmpty() || !folder.isDirectory()) {
      throw new IllegalArgumentException("-Dmusic=" + music);
    }
    Host.setUp(folder);
    RuntimeEnvironment.getApplication().getSharedPreferences("general", 0).edit()
        .putString("initial_folder", folder.getPath()).commit();
    Host.bindService(NewMusicService.class);
    Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setClass(RuntimeEnvironment.getApplication(), NewFilesActivity.class);
    NewFilesActivity a = Robolectric.buildActivity(NewFilesActivity.class, launch).setup().get();
    TextView path = a.findViewById(R.id.textView_path);
    if (!Host.idleUntil(() -> folder.getPath().contentEquals(path.getText()), 10000)) {
      throw new AssertionError("Not listed");
    }
    System.out.println(path.getText());
    RecyclerView list = a.findViewById(R.id.recyclerView);
    for (int i = 0; i < list.getChildCount(); i++) {
      View row = list.getChildAt(i);
      TextView detail = row.findViewById(R.id.textView_detail);
      System.out.println("  " + ((TextView) row.findViewById(R.id.textView_name)).getText()
          + (detail.getVisibility() == View.VISIBLE ? "  (" + detail.getText() + ")" : ""));
    }
    View screen = a.getWindow().getDecorView();
    Bitmap bitmap =
        Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
    // Frames 1 s apart, timed as the window times them: the rows' fall-down animation starts,
    // ends, then the screen has settled.
    Object attachInfo = ReflectionHelpers.getField(screen, "mAttachInfo");
    for (int frame = 0; frame < 3; frame++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
      ReflectionHelpers.setField(attachInfo, "mDrawingTime", SystemClock.uptimeMillis());
      screen.draw(new Canvas(bitmap));
    }
    File png = new File(System.getProperty("png", "target/screen.png")).getAbsoluteFile();
    try (FileOutputStream out = new FileOutputStream(png)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println(png);
  }
}
