/*
 * Robolectric tests of NewFilesActivity's main screen, run against a temporary Music tree and a
 * bound NewMusicService. setUp writes WAV files whose lengths in milliseconds set the timing: Rock
 * holds a (1500) and Deep/d (1500), Music holds b (2000) and c (1000). Most tests call start,
 * which saves Music as the initial folder and waits for it to be listed, then drive the screen
 * with clicks and advance the main looper's clock with idle. Helpers poll with until, since
 * loading and playback finish some time after the click.
 */
package com.dp.ezfolderplayer;

import static android.support.v4.media.session.PlaybackStateCompat.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.audiofx.AudioEffect;
import android.os.Looper;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.NavigationView;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.dp.ezfolderplayer.host.Host;
import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  private File music;
  private File rock;
  /**
   * Kept so sleepTimer can hand started intents straight to the running service.
   */
  private ServiceController<NewMusicService> service;
  private NewFilesActivity a;

  @Before public void setUp() throws Exception {
    music = tmp.newFolder("Music");
    rock = new File(music, "Rock");
    Host.writeWav(rock, "a.wav", 1500);
    Host.writeWav(new File(rock, "Deep"), "d.wav", 1500);
    Host.writeWav(music, "b.wav", 2000);
    Host.writeWav(music, "c.wav", 1000);
    Host.setUp(music);
    service = Host.bindService(NewMusicService.class);
  }

  @After public void tearDown() {
    // The timer is static and would run on into the next test; cancel with no timer only resets
    // and broadcasts.
    SleepTimerUtils.cancel(app());
  }

  private Application app() {
    return RuntimeEnvironment.getApplication();
  }

  private void launch() {
    launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
  }

  private void launch(Intent i) {
    a = Robolectric.buildActivity(NewFilesActivity.class, i).setup().get();
  }

  private void start() {
    app().getSharedPreferences("general", 0).edit()
        .putString("initial_folder", music.getPath()).commit();
    launch();
    listed(music);
  }

  private void until(BooleanSupplier c) {
    // The test fails if the condition does not hold within Host.idleUntil's limit of 10000,
    // instead of hanging.
    assertTrue(Host.idleUntil(c, 10000));
  }

  private void idle(long ms) {
    // Advances the main looper's clock, running each message due in that span, the timer's ticks
    // among them.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
  }

  private void listed(File f) {
    until(() -> f.getPath().equals(text(R.id.textView_path)));
  }

  private String text(int id) {
    return ((TextView) a.findViewById(id)).getText().toString();
  }

  private int visibility(int id) {
    return a.findViewById(id).getVisibility();
  }

  private void click(int id) {
    a.findViewById(id).performClick();
  }

  private RecyclerView list() {
    return a.findViewById(R.id.recyclerView);
  }

  private View row(int i) {
    // Rows exist only after layout, which may not have run yet after a list change.
    until(() -> list().findViewHolderForAdapterPosition(i) != null);
    return list().findViewHolderForAdapterPosition(i).itemView;
  }

  /**
   * Builds "name/detail," per row, the detail only when visible; Music gives "Rock/2 songs,b,c,"
   * since the folder row shows a song count and song rows hide their detail.
   */
  private String rows() {
    String s = "";
    for (int i = 0; i < list().getAdapter().getItemCount(); i++) {
      TextView d = row(i).findViewById(R.id.textView_detail);
      s += ((TextView) row(i).findViewById(R.id.textView_name)).getText()
          + (d.getVisibility() == View.VISIBLE ? "/" + d.getText() : "") + ",";
    }
    return s;
  }

  private int icon(int i) {
    ImageView icon = row(i).findViewById(R.id.imageView_icon);
    // The drawable's resource id tells folder, song, playing and selected icons apart.
    return shadowOf(icon.getDrawable()).getCreatedFromResId();
  }

  private MediaControllerCompat ctl() {
    return a.getMediaControllerCompat();
  }

  private void state(int state, String title) {
    // State and title must both match, so a state left over from the previous track does not pass.
    until(() -> ctl().getPlaybackState() != null && ctl().getPlaybackState().getState() == state
        && title.equals(ctl().getMetadata().getString(MediaMetadataCompat.METADATA_KEY_TITLE)));
  }

  private Intent started() {
    return shadowOf(app()).getNextStartedActivity();
  }

  private MenuItem navItem(int id) {
    return ((NavigationView) a.findViewById(R.id.navigationView)).getMenu().findItem(id);
  }

  // The window's frames for a second (drawing runs the drawer's settling).
  private void frames() {
    // A 1×1 bitmap is enough: only the drawing pass matters, not the pixels.
    Canvas c = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
    // 60 frames of 17 ms each cover about one second.
    for (int i = 0; i < 60; i++) {
      idle(17);
      a.getWindow().getDecorView().draw(c);
    }
  }

  private void drawer(int id) {
    ((DrawerLayout) a.findViewById(R.id.drawerLayout)).openDrawer(Gravity.START);
    frames();
    ((NavigationView) a.findViewById(R.id.navigationView)).getMenu().performIdentifierAction(id, 0);
    frames();
  }

  // As a pull on the list ends.
  private void refresh() {
    SwipeRefreshLayout swipe = a.findViewById(R.id.swipe_container);
    swipe.setRefreshing(true);
    ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener"))
        .onRefresh();
    until(() -> !swipe.isRefreshing());
  }

  private AlertDialog dialog() {
    return (AlertDialog) ShadowDialog.getLatestDialog();
  }

  private BottomSheetBehavior sheet() {
    return BottomSheetBehavior.from(a.findViewById(R.id.bottom_sheet_container));
  }

  @Test public void startListsInitialFolder() {
    launch();
    // With no initial folder saved the screen opens AppDefaults.DEFAULT_FOLDER, which shows the
    // empty text here.
    listed(new File(AppDefaults.DEFAULT_FOLDER));
    assertEquals(View.VISIBLE, visibility(R.id.textView_empty));
    start();
    // Only Music's direct children are listed, folders first; Rock's count of 2 includes Deep/d,
    // so a folder counts every song below it.
    assertEquals("Rock/2 songs,b,c,", rows());
  }

  @Test public void browse() throws Exception {
    start();
    row(0).performClick();
    listed(rock);
    assertEquals("Deep/1 song,a,", rows());
    Host.writeWav(rock, "e.wav", 500);
    // The refresh picks up e.wav, written after the first listing.
    refresh();
    assertEquals("Deep/1 song,a,e,", rows());
    a.onBackPressed();
    listed(music);
    row(0).performClick();
    listed(rock);
    // The drawer item returns to Music from inside Rock.
    drawer(R.id.drawer_initial_folder);
    listed(music);
  }

  @Test public void playSong() {
    start();
    row(1).performClick();
    state(STATE_PLAYING, "b");
    assertEquals(View.VISIBLE, visibility(R.id.bottom_sheet_container));
    assertEquals("b", text(R.id.sheet_title));
    // The playing song's row icon changes while the next song row keeps the plain icon.
    until(() -> icon(1) == R.drawable.ic_list_playing);
    assertEquals(R.drawable.ic_list_song, icon(2));
    // b lasts 2000 ms, so after 2100 ms c plays; c lasts 1000 ms, and after 1100 ms more the queue
    // ends and stops, as repeat is off by default.
    idle(2100);
    state(STATE_PLAYING, "c");
    idle(1100);
    state(STATE_STOPPED, "c");
  }

  @Test public void playFolder() {
    start();
    // Tapping a folder's icon plays its songs: d first, then a once d's 1500 ms are over, so
    // Deep's song comes before Rock's own.
    row(0).findViewById(R.id.imageView_icon).performClick();
    state(STATE_PLAYING, "d");
    idle(1600);
    state(STATE_PLAYING, "a");
  }

  @Test public void multiSelect() {
    start();
    row(2).performLongClick();
    assertEquals(View.VISIBLE, visibility(R.id.multi_select_container));
    assertEquals("1 song", text(R.id.multi_select_desc));
    row(1).performClick();
    assertEquals("2 songs", text(R.id.multi_select_desc));
    click(R.id.multi_select_all);
    // All four songs: Rock's two plus b and c.
    assertEquals("4 songs", text(R.id.multi_select_desc));
    // A second tap clears the selection and hides the bar.
    click(R.id.multi_select_all);
    assertEquals(View.GONE, visibility(R.id.multi_select_container));
    row(2).performLongClick();
    a.onBackPressed();
    assertEquals(View.GONE, visibility(R.id.multi_select_container));
    row(2).performLongClick();
    row(1).performClick();
    click(R.id.multi_select_play);
    assertEquals(View.GONE, visibility(R.id.multi_select_container));
    // Selection order sets play order: c was picked first, so c plays, then b after c's 1000 ms.
    state(STATE_PLAYING, "c");
    idle(1100);
    state(STATE_PLAYING, "b");
  }

  @Test public void playerSheet() {
    start();
    row(1).performClick();
    state(STATE_PLAYING, "b");
    click(R.id.sheet_play);
    state(STATE_PAUSED, "b");
    // The expanded sheet's button paused; the collapsed bar's button resumes.
    click(R.id.sheet_bar_play);
    state(STATE_PLAYING, "b");
    click(R.id.sheet_next);
    state(STATE_PLAYING, "c");
    click(R.id.sheet_prev);
    state(STATE_PLAYING, "b");
    SeekBar seek = a.findViewById(R.id.sheet_seek);
    SeekBar.OnSeekBarChangeListener l = shadowOf(seek).getOnSeekBarChangeListener();
    // Calling the listener around setProgress acts like a drag, so the seek lands at 1500 ms,
    // within 100 ms.
    l.onStartTrackingTouch(seek);
    seek.setProgress(1500);
    l.onStopTrackingTouch(seek);
    until(() -> Math.abs(ctl().getPlaybackState().getPosition() - 1500) < 100);
    click(R.id.sheet_shuffle);
    until(() -> ctl().getShuffleMode() == SHUFFLE_MODE_ALL);
    click(R.id.sheet_repeat);
    until(() -> ctl().getRepeatMode() == REPEAT_MODE_ALL);
    row(0).performClick();
    listed(rock);
    // The bar click expands the sheet; the 1000 ms idle lets it settle.
    click(R.id.sheet_bar);
    idle(1000);
    assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheet().getState());
    click(R.id.sheet_folder);
    // sheet_folder lists the playing song's folder, Music, and the progress view stays hidden.
    assertEquals(View.GONE, visibility(R.id.ll_progress));
    listed(music);
  }

  @Test public void sleepTimer() throws Exception {
    // At 960000 ms this song outlasts the 900000 ms timer, so it is still playing when the timer
    // runs out.
    Host.writeWav(music, "long.wav", 960000);
    start();
    row(3).performClick();
    state(STATE_PLAYING, "long");
    drawer(R.id.drawer_timer);
    shadowOf(dialog()).clickOnItem(0);
    idle(1000);
    // After 1000 ms the time left is about 899000 ms, which formatTime shows as 14:59.
    assertEquals("Sleep timer (14:59)", navItem(R.id.drawer_timer).getTitle().toString());
    drawer(R.id.drawer_timer);
    dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
    // idle(0) delivers the cancel broadcast so the drawer title drops the time.
    idle(0);
    assertEquals("Sleep timer", navItem(R.id.drawer_timer).getTitle().toString());
    drawer(R.id.drawer_timer);
    shadowOf(dialog()).clickOnItem(0);
    // The full 15 minutes pass, so onFinish requests the pause.
    idle(900000);
    // The system hands the timer's service start to the running service.
    for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null; ) {
      service.get().onStartCommand(i, 0, 1);
    }
    state(STATE_PAUSED, "long");
    assertEquals("Sleep timer", navItem(R.id.drawer_timer).getTitle().toString());
  }

  @Test public void equalizer() {
    start();
    row(1).performClick();
    state(STATE_PLAYING, "b");
    assertFalse(navItem(R.id.drawer_equalizer).isVisible());
    assertEquals(View.GONE, visibility(R.id.sheet_equalizer));
    ResolveInfo panel = new ResolveInfo();
    panel.activityInfo = new ActivityInfo();
    panel.activityInfo.packageName = "fx";
    panel.activityInfo.name = "fx.Panel";
    // Registering an activity for the effects-panel intent makes the equalizer available; the
    // second start launches an activity that sees it.
    shadowOf(a.getPackageManager()).addResolveInfoForIntent(
        new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL), panel);
    start();
    state(STATE_PLAYING, "b");
    // Both panel intents must carry this session id, and it must be nonzero.
    int session = ctl().getPlaybackState().getExtras().getInt("audio_session_id");
    assertTrue(navItem(R.id.drawer_equalizer).isVisible());
    assertEquals(View.VISIBLE, visibility(R.id.sheet_equalizer));
    click(R.id.sheet_equalizer);
    drawer(R.id.drawer_equalizer);
    // Two starts, one from the sheet button and one from the drawer item.
    for (int i = 0; i < 2; i++) {
      Intent fx = started();
      assertEquals(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL, fx.getAction());
      assertEquals(session, fx.getIntExtra(AudioEffect.EXTRA_AUDIO_SESSION, -1));
    }
    assertNotEquals(0, session);
  }

  @Test public void searchSettingsAboutExit() {
    start();
    shadowOf(a).clickMenuItem(R.id.menu_search);
    assertEquals(NewSearchableActivity.class.getName(),
        started().getComponent().getClassName());
    drawer(R.id.drawer_settings);
    assertEquals(NewSettingsActivity.class.getName(),
        started().getComponent().getClassName());
    drawer(R.id.drawer_about);
    assertTrue(
        a.getSupportFragmentManager().findFragmentByTag("AboutDialog") instanceof AboutDialog);
    assertTrue(ShadowDialog.getLatestDialog().isShowing());
    ShadowDialog.getLatestDialog().dismiss();
    drawer(R.id.drawer_exit);
    assertTrue(a.isFinishing());
  }

  /**
   * Twelve extra folders make Music scroll; row 10 is f20. Back restores the saved scroll position
   * once, while a refresh or the drawer's initial-folder item starts at the top.
   */
  @Test public void scrollPositionsSavedAndUsedOnce() throws Exception {
    for (int i = 10; i < 22; i++) {
      Host.writeWav(new File(music, "f" + i), "s.wav", 100);
    }
    start();
    LinearLayoutManager lm = (LinearLayoutManager) list().getLayoutManager();
    lm.scrollToPositionWithOffset(8, 0);
    idle(0);
    row(10).performClick();
    listed(new File(music, "f20"));
    a.onBackPressed();
    listed(music);
    until(() -> lm.findFirstVisibleItemPosition() == 8);
    refresh();
    // The refresh drops the saved position, so the list is back at the top.
    until(() -> lm.findFirstVisibleItemPosition() == 0);
    lm.scrollToPositionWithOffset(8, 0);
    idle(0);
    row(10).performClick();
    listed(new File(music, "f20"));
    drawer(R.id.drawer_initial_folder);
    listed(music);
    until(() -> lm.findFirstVisibleItemPosition() == 0);
  }

  @Test public void backFromOutsideTheInitialFolderClimbsToTheRootThenCloses() {
    // A VIEW intent carrying a browsable item whose media id is Rock's path opens Rock directly.
    launch(new Intent(Intent.ACTION_VIEW).putExtra("item", new MediaBrowserCompat.MediaItem(
        new MediaDescriptionCompat.Builder().setMediaId(rock.getPath()).build(),
        MediaBrowserCompat.MediaItem.FLAG_BROWSABLE)));
    // Each back goes up one parent, past the initial folder to the filesystem root; back there
    // closes the screen.
    for (File f = rock; f != null; f = f.getParentFile()) {
      listed(f);
      a.onBackPressed();
    }
    assertTrue(a.isFinishing());
  }

  @Test public void selectionCountsFolderSongs() {
    start();
    row(0).performLongClick();
    // A long click on a folder selects its 2 songs and shows the selected icon.
    assertEquals("2 songs", text(R.id.multi_select_desc));
    assertEquals(R.drawable.ic_list_selected, icon(0));
    row(1).performClick();
    assertEquals("3 songs", text(R.id.multi_select_desc));
    row(0).performClick();
    // Unselecting Rock leaves b alone.
    assertEquals("1 song", text(R.id.multi_select_desc));
    row(1).performClick();
    assertEquals(View.GONE, visibility(R.id.multi_select_container));
  }

  @Test public void backClosesDrawerThenSelectionThenSheetThenFolder() {
    start();
    row(1).performClick();
    state(STATE_PLAYING, "b");
    row(0).performClick();
    listed(rock);
    row(1).performLongClick();
    click(R.id.sheet_bar);
    DrawerLayout drawer = a.findViewById(R.id.drawerLayout);
    drawer.openDrawer(Gravity.START);
    frames();
    // The first back closes only the drawer, leaving the selection.
    a.onBackPressed();
    frames();
    assertFalse(drawer.isDrawerOpen(Gravity.START));
    assertEquals(View.VISIBLE, visibility(R.id.multi_select_container));
    a.onBackPressed();
    assertEquals(View.GONE, visibility(R.id.multi_select_container));
    assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheet().getState());
    // With no selection, back collapses the expanded sheet and keeps Rock listed.
    a.onBackPressed();
    idle(1000);
    assertEquals(BottomSheetBehavior.STATE_COLLAPSED, sheet().getState());
    assertEquals(rock.getPath(), text(R.id.textView_path));
    a.onBackPressed();
    listed(music);
    // Back from Music, the initial folder, closes the screen.
    a.onBackPressed();
    assertTrue(a.isFinishing());
  }
}
