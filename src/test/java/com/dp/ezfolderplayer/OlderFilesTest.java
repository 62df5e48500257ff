/*
 * Drives FilesActivity under Robolectric against a temporary Music tree of five WAV files, with
 * "initial_folder" pointing at its root and the music service bound through Host. Tests reach the
 * screen through intents, menu items, row clicks and preference changes, and they wait on visible
 * results with shows(), which polls the path label and the adapter count. What gets played is read
 * back from the "queue" preferences in the form "queue/current". tearDown cancels the sleep timer
 * and clears the static MusicUtils.playerService so that neither carries into the next test.
 */
package com.dp.ezfolderplayer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.SearchManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import com.dp.ezfolderplayer.host.Host;
import java.io.File;
import java.time.Duration;
import java.util.Collections;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class OlderFilesTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * The "general" preferences hold the keys the tests set or check: initial_folder, files_sort and
   * theme_color.
   */
  private final SharedPreferences prefs = app.getSharedPreferences("general", 0);
  private File music, rock;
  private ActivityController<FilesActivity> c;
  private FilesActivity a;
  private RecyclerView rv;

  // Audio ids follow the paths: Pop/c 1, Rock/a 2, Rock/b 3, d 4, e 5.
  @Before public void setUp() throws Exception {
    music = tmp.newFolder("Music");
    rock = new File(music, "Rock");
    Host.writeWav(new File(music, "Pop"), "c.wav", 9000);
    for (String s : new String[] {"Rock/a", "Rock/b", "d", "e"}) {
      File f = new File(music, s + ".wav");
      Host.writeWav(f.getParentFile(), f.getName(), 9000);
    }
    Host.setUp(music);
    // Written before any activity starts, so a plain intent opens the Music root.
    prefs.edit().putString("initial_folder", music.getPath()).commit();
    Host.bindService(NewMusicService.class);
  }

  @After public void tearDown() {
    // The timer and the static service reference outlive the activity, so both are cleared here.
    SleepTimerUtils.cancel(app);
    MusicUtils.playerService = null;
  }

  private void start(Intent i) {
    // setup() takes the activity through create, start, resume and visible, so its views exist on
    // return.
    c = Robolectric.buildActivity(FilesActivity.class, i).setup();
    a = c.get();
    rv = a.findViewById(R.id.recyclerView);
  }

  private Intent view(File f) {
    return new Intent(Intent.ACTION_VIEW, Uri.parse(f.getPath()));
  }

  private void shows(File dir, int n) {
    TextView path = a.findViewById(R.id.textView_path);
    // Passes only once the path label names dir, the adapter holds n items and at least one row is
    // laid out; the extra 50 ms lets pending layout finish before rows are looked up.
    assertTrue(Host.idleUntil(() -> dir.getPath().equals(path.getText().toString())
        && rv.getAdapter().getItemCount() == n && rv.getChildCount() > 0, 5000));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
  }

  private View row(int i) {
    // Throws NullPointerException if row i has not been laid out, which is why shows() waits for
    // children first.
    return rv.findViewHolderForAdapterPosition(i).itemView;
  }

  private SearchItem item(int i) {
    return ((FileAdapter) rv.getAdapter()).getItem(i);
  }

  private void queue(String ids) {
    SharedPreferences q = app.getSharedPreferences("queue", 0);
    // Compares against strings such as "2,3/3": the saved queue ids, a slash, then the current id,
    // polling for up to 5000 ms.
    assertTrue(Host.idleUntil(() -> ids.equals(q.getString("queue", "") + "/" + q.getString("current", "")), 5000));
  }

  private String text(View v, int id) {
    return ((TextView) v.findViewById(id)).getText().toString();
  }

  @Test public void browseSortBackHomeRefresh() throws Exception {
    // Six extra files bring the root to 10 rows: Pop and Rock, then d, e and s0 to s5.
    for (int i = 0; i < 6; i++) {
      Host.writeWav(music, "s" + i + ".wav", 100);
    }
    start(new Intent());
    shows(music, 10);
    // The default order lists folders first.
    assertEquals("Pop", item(0).name);
    shadowOf(a).clickMenuItem(R.id.menu_sort);
    assertEquals("Files first", ShadowToast.getTextOfLatestToast());
    // After sorting files first, Rock falls to the last row, 9, which the scroll below brings into
    // view.
    assertEquals("d.wav", item(0).name);
    rv.scrollToPosition(9);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    LinearLayoutManager lm = (LinearLayoutManager) rv.getLayoutManager();
    // A first visible row above 0 shows the list really scrolled, so the later equal value proves
    // the scroll position came back on return.
    int first = lm.findFirstVisibleItemPosition();
    assertTrue(first > 0);
    row(9).performClick();
    shows(rock, 2);
    a.onBackPressed();
    shows(music, 10);
    assertEquals(first, lm.findFirstVisibleItemPosition());
    row(9).performClick();
    shows(rock, 2);
    shadowOf(a).clickMenuItem(R.id.menu_home);
    shows(music, 10);
    Host.writeWav(music, "t.wav", 100);
    SwipeRefreshLayout s = a.findViewById(R.id.swipe_container);
    // The refresh listener is called directly through its private field because the swipe gesture
    // is not simulated; setting refreshing first lets the test see the activity clear it.
    s.setRefreshing(true);
    ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(s, "mListener")).onRefresh();
    shows(music, 11);
    assertFalse(s.isRefreshing());
    // The new t.wav sits among the files, so Rock moves to index 10, and the files-first choice is
    // saved as files_sort 1.
    assertEquals("Rock", item(10).name);
    assertEquals(1, prefs.getInt("files_sort", 0));
    shadowOf(a).clickMenuItem(R.id.menu_sort);
    // Sorting again restores folders first.
    assertEquals("Pop", item(0).name);
  }

  @Test public void viewFolderThenFilePlaysItInItsFolder() {
    start(view(new File(music, "Pop")));
    shows(new File(music, "Pop"), 1);
    // Viewing a file opens its folder and queues every file in it, starting at that file.
    c.newIntent(view(new File(rock, "b.wav")));
    shows(rock, 2);
    queue("2,3/3");
    c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(music, "d.wav"))));
    shows(music, 4);
    queue("4,5/4");
  }

  @Test public void playRowsAndFolderIcons() {
    start(new Intent());
    shows(music, 4);
    // The icon of a folder row queues that folder's files from the first one, without opening the
    // folder.
    row(1).findViewById(R.id.imageView_icon).performClick();
    queue("2,3/2");
    // Clicking a file row queues its folder's files and starts at the clicked one, id 5.
    row(3).performClick();
    queue("4,5/5");
    // Once shouldReplaceQueue() reports false, the next folder icon appends its files and keeps
    // the current track, giving "4,5,1/5".
    assertTrue(Host.idleUntil(() -> !MusicUtils.shouldReplaceQueue(), 5000));
    row(0).findViewById(R.id.imageView_icon).performClick();
    queue("4,5,1/5");
    FileAdapter f = (FileAdapter) rv.getAdapter();
    SearchItem empty = new SearchItem();
    empty.type = 3;
    // An item of type 3 with no other fields replaces the list; its icon must only produce the
    // empty-playlist toast.
    f.setItems(Collections.singletonList(empty));
    f.refresh();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    row(0).findViewById(R.id.imageView_icon).performClick();
    assertEquals(a.getString(R.string.emptyplaylist), ShadowToast.getTextOfLatestToast());
  }

  @Test public void nowPlayingOpensPlayer() {
    start(view(rock));
    shows(rock, 2);
    row(1).performClick();
    View np = a.getSupportActionBar().getCustomView();
    // Playing a row shows the now-playing bar in the action bar with the track's title.
    assertTrue(Host.idleUntil(() -> np.getVisibility() == View.VISIBLE && "b".equals(text(np, R.id.nowplaying_title)), 5000));
    ImageView art = np.findViewById(R.id.nowplaying_albumart);
    // The art view's tag holds a request object whose model field is the unknown-album-art
    // drawable; the image itself arrives later.
    assertEquals((Object) R.drawable.albumart_mp_unknown, ReflectionHelpers.getField(art.getTag(), "model"));
    assertTrue(Host.idleUntil(() -> art.getDrawable() != null, 5000));
    assertEquals("Unknown artist", text(np, R.id.nowplaying_subtitle));
    np.performClick();
    // Tapping the bar starts PlayerActivity, which is built from the captured intent because
    // Robolectric does not launch started activities.
    Intent pi = shadowOf(a).getNextStartedActivity();
    assertEquals(PlayerActivity.class.getName(), pi.getComponent().getClassName());
    PlayerActivity p = Robolectric.buildActivity(PlayerActivity.class, pi).setup().get();
    assertTrue(Host.idleUntil(() -> p.getMediaControllerCompat() != null, 5000));
    // sheet_play pauses the playing track, as seen through the player's own controller.
    p.findViewById(R.id.sheet_play).performClick();
    assertTrue(Host.idleUntil(() -> p.getMediaControllerCompat().getPlaybackState().getState()
        == PlaybackStateCompat.STATE_PAUSED, 5000));
    // Back from Rock goes up to its parent, the Music root.
    a.onBackPressed();
    shows(music, 4);
    // sheet_folder finishes the player and starts FilesActivity for the playing track's folder;
    // the test delivers that intent as a new intent.
    p.findViewById(R.id.sheet_folder).performClick();
    assertTrue(p.isFinishing());
    c.newIntent(shadowOf(p).getNextStartedActivity());
    shows(rock, 2);
  }

  @Test public void selectionCountsSelectAllPlay() {
    start(new Intent());
    shows(music, 4);
    // A long press starts selection, and a folder counts as all its songs, so Rock alone gives "2
    // songs".
    row(1).performLongClick();
    TextView title = a.findViewById(R.id.action_bar_title);
    assertEquals("2 songs", title.getText().toString());
    row(2).performClick();
    assertEquals("3 songs", title.getText().toString());
    // Tapping a selected row's icon deselects it, which leaves only d.
    row(1).findViewById(R.id.imageView_icon).performClick();
    assertEquals("1 song", title.getText().toString());
    a.findViewById(R.id.menu_select_all).performClick();
    // Select all counts every song in the tree, 5, including those inside folders.
    assertEquals("5 songs", title.getText().toString());
    a.findViewById(R.id.menu_play).performClick();
    // Playing the selection queues d first as current, then c, a, b and e, and it clears the
    // selection.
    queue("4,1,2,3,5/4");
    assertEquals(0, ((FileAdapter) rv.getAdapter()).getSelectedCount());
  }

  @Test public void timerShowsCountsDownHidesAndHoldCancels() {
    start(new Intent());
    TextView t = a.findViewById(R.id.textView_timer);
    // Item 0 of the timer dialog reads "14:00" after 60 s, so it started from fifteen minutes.
    shadowOf(a).clickMenuItem(R.id.menu_timer);
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
    assertEquals(View.VISIBLE, t.getVisibility());
    assertEquals("14:00", t.getText().toString());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15));
    // The label hides once the remaining time runs out.
    assertEquals(View.GONE, t.getVisibility());
    shadowOf(a).clickMenuItem(R.id.menu_timer);
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(View.VISIBLE, t.getVisibility());
    // Only ACTION_DOWN is sent; holding it for two seconds cancels the timer, hides the label and
    // leaves 0 remaining.
    t.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    assertEquals(View.GONE, t.getVisibility());
    assertEquals(0, SleepTimerUtils.getRemaining());
  }

  @Test public void searchMenuAndSearchIntent() {
    start(new Intent());
    shadowOf(a).clickMenuItem(R.id.menu_search);
    // The search menu opens the system search dialog, which is checked through SearchManager's
    // private mSearchDialog field.
    assertNotNull(ReflectionHelpers.getField(a.getSystemService(SearchManager.class), "mSearchDialog"));
    // An ACTION_SEARCH intent is forwarded to SearchResultActivity with the same query.
    c.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "ro"));
    Intent i = shadowOf(a).getNextStartedActivity();
    assertEquals(SearchResultActivity.class.getName(), i.getComponent().getClassName());
    assertEquals("ro", i.getStringExtra(SearchManager.QUERY));
  }

  @Test public void settingsFolderAndThemeAndMediaScan() {
    start(new Intent());
    shows(music, 4);
    shadowOf(a).clickMenuItem(R.id.menu_settings);
    assertEquals(NewSettingsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    // Changing initial_folder while the activity is open switches the list to the new folder.
    prefs.edit().putString("initial_folder", rock.getPath()).commit();
    shows(rock, 2);
    prefs.edit().putString("initial_folder", music.getPath()).commit();
    shows(music, 4);
    row(1).performClick();
    shows(rock, 2);
    // A media-scanner-finished broadcast for the root reloads the list and moves it from Rock back
    // to Music.
    a.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_FINISHED, Uri.fromFile(music)));
    shows(music, 4);
    // A theme change recreates the activity, so the controller then holds a new instance.
    prefs.edit().putString("theme_color", "teal").commit();
    shadowOf(Looper.getMainLooper()).idle();
    assertNotSame(a, c.get());
  }
}
