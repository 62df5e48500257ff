package com.dp.ezfolderplayer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.*;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.*;
import android.widget.*;
import com.dp.ezfolderplayer.host.Host;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Comparator;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SearchAndSettingsTest {
  // ROOT_PATH is fixed per run: each test empties it.
  File root = new File(StoragePaths.ROOT_PATH);
  /**
   * Path of the folder set as the initial folder; the search for "rock" lists it as the folder row
   * "Rock".
   */
  String rock = root + "/Music/Rock";
  /**
   * Tests write settings here and read the saved initial folder back from here after the selector
   * saves.
   */
  SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("general", 0);
  ActivityController<NewFilesActivity> main;
  /**
   * Search screen opened lazily by search(); null until the first search, and set back to null to
   * open a fresh one.
   */
  NewSearchableActivity s;

  /**
   * clean() runs first so files left by an earlier run can't add rows. The tree is
   * Music/Rock/a.wav, Music/b.wav, Pop/rock.wav and c.wav, each 500 ms long. The service is bound
   * before the activity is built so that its connection during setup can reach it.
   */
  @Before public void setUp() throws Exception {
    clean();
    Host.writeWav(new File(rock), "a.wav", 500);
    Host.writeWav(new File(root, "Music"), "b.wav", 500);
    Host.writeWav(new File(root, "Pop"), "rock.wav", 500);
    Host.writeWav(root, "c.wav", 500);
    prefs.edit().putString("initial_folder", rock).putString("theme_color", "teal").commit();
    Host.setUp(root);
    Host.bindService(NewMusicService.class);
    main = Robolectric.buildActivity(NewFilesActivity.class).setup();
  }

  @After public void clean() throws Exception {
    // Reverse order deletes each child before its folder, since a folder that still holds files is
    // not deleted.
    if (root.exists()) Files.walk(root.toPath()).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
  }

  /**
   * Takes, and so uses up, the intent the activity started next, checks its target class and
   * builds that activity from it.
   */
  static <T extends Activity> T start(Activity from, Class<T> cls) {
    Intent i = shadowOf(from).getNextStartedActivity();
    assertEquals(cls.getName(), i.getComponent().getClassName());
    return Robolectric.buildActivity(cls, i).setup().get();
  }

  static RecyclerView rv(Activity a) {
    RecyclerView rv = a.findViewById(R.id.recyclerView);
    // 1000 as a raw measure spec is UNSPECIFIED with size 1000; without measure and layout the
    // RecyclerView has no child rows to read.
    rv.measure(1000, 1000);
    rv.layout(0, 0, 1000, 1000);
    return rv;
  }

  /**
   * Gives each laid-out row's name followed by a comma, e.g. "Rock,rock,", and "" for an empty
   * list.
   */
  static String names(Activity a) {
    String s = "";
    for (int i = 0; i < rv(a).getChildCount(); i++) {
      s += ((TextView) rv(a).getChildAt(i).findViewById(R.id.textView_name)).getText() + ",";
    }
    return s;
  }

  static void shows(Activity a, String names) {
    // Polls up to 5 s of real time, then asserts anyway so a failure shows the expected and the
    // actual names.
    Host.idleUntil(() -> names(a).equals(names), 5000);
    assertEquals(names, names(a));
  }

  static void click(Activity a, int pos) {
    rv(a).getChildAt(pos).performClick();
  }

  static void idle() {
    // Unlike Host.idleUntil, this moves the paused main looper's clock 100 ms forward, so tasks
    // posted with a delay run too.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
  }

  int vis(int id) {
    return s.findViewById(id).getVisibility();
  }

  /**
   * The first call opens search from the main screen's menu; later calls reuse that screen. Each
   * call sets the query without submitting, as typing does.
   */
  MenuItem search(String q) {
    if (s == null) {
      shadowOf(main.get()).clickMenuItem(R.id.menu_search);
      s = start(main.get(), NewSearchableActivity.class);
    }
    MenuItem item = ((Toolbar) s.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_search);
    ((SearchView) item.getActionView()).setQuery(q, false);
    return item;
  }

  @Test public void searchLists() {
    // Keystrokes with no wait between them end on the last query's answer, once all have come.
    for (int round = 0; round < 3; round++) {
      for (String q : new String[] {"o", "ro", "roc", "rock"}) search(q);
      // Only the folder Rock and the file rock.wav match; Music, a.wav, b.wav and c.wav don't.
      shows(s, "Rock,rock,");
      // The condition never holds, so this just waits 300 ms for late answers to earlier queries
      // to arrive and checks they don't replace the list.
      Host.idleUntil(() -> false, 300);
      assertEquals("Rock,rock,", names(s));
    }
    assertEquals(View.GONE, vis(R.id.textView_empty));
    // Clearing the field before the last answer comes keeps the list empty.
    search("roc");
    search("");
    Host.idleUntil(() -> false, 300);
    assertEquals("", names(s));
    search("zz");
    // The progress view must hide once the answer for "zz" has come, before the empty list is
    // checked.
    assertTrue(Host.idleUntil(() -> vis(R.id.ll_progress) == View.GONE, 5000));
    shows(s, "");
    assertEquals(View.VISIBLE, vis(R.id.textView_empty));
  }

  @Test public void searchPicks() {
    search("rock");
    shows(s, "Rock,rock,");
    // Row 0 is the folder: picking it closes search and opens the file list on Rock, which holds
    // only a.
    click(s, 0);
    assertTrue(s.isFinishing());
    shows(start(s, NewFilesActivity.class), "a,");
    // Forces search() to open a new search screen from the main screen.
    s = null;
    search("rock");
    shows(s, "Rock,rock,");
    click(s, 1);
    NewFilesActivity f = start(s, NewFilesActivity.class);
    shows(f, "rock,");
    // 3 is PlaybackStateCompat.STATE_PLAYING: picking the song opens its folder Pop and plays it.
    assertTrue(Host.idleUntil(() -> f.getMediaControllerCompat().getPlaybackState().getState() == 3, 5000));
    assertEquals("rock", f.getMediaControllerCompat().getMetadata().getDescription().getTitle());
  }

  @Test public void searchCollapseCloses() {
    search("rock").collapseActionView();
    assertTrue(s.isFinishing());
  }

  @Test public void searchRows() {
    // With the light background, rows use the black icons checked below.
    prefs.edit().putString("background_color", "light").commit();
    search("rock");
    shows(s, "Rock,rock,");
    int[] icons = {R.drawable.ic_list_folder_black, R.drawable.ic_list_song_black};
    String[] paths = {rock, root + "/Pop/rock.wav"};
    for (int i = 0; i < 2; i++) {
      View row = rv(s).getChildAt(i);
      assertEquals(icons[i], shadowOf(((ImageView) row.findViewById(R.id.imageView_icon)).getDrawable()).getCreatedFromResId());
      assertEquals(paths[i], ((TextView) row.findViewById(R.id.textView_detail)).getText());
    }
  }

  NewSettingsActivity settings() {
    // Runs work posted with a delay at startup before the drawer is used.
    idle();
    DrawerLayout d = main.get().findViewById(R.id.drawerLayout);
    // Gravity 3 is LEFT; the drawer opens and closes without animation so no frames need to run.
    d.openDrawer(3, false);
    ((NavigationView) main.get().findViewById(R.id.navigationView)).getMenu()
        .performIdentifierAction(R.id.drawer_settings, 0);
    d.closeDrawer(3, false);
    return start(main.get(), NewSettingsActivity.class);
  }

  NewFolderSelectorActivity selector(Activity set) {
    return pick(set, 0, NewFolderSelectorActivity.class);
  }

  /**
   * Clicks the preference at list position pref. With cls null no activity is expected, as when
   * the preference opens a dialog.
   */
  static <T extends Activity> T pick(Activity s, int pref, Class<T> cls) {
    ((ListView) s.findViewById(android.R.id.list)).performItemClick(null, pref, pref);
    return cls == null ? null : start(s, cls);
  }

  NewSettingsActivity theme(String name, int color) {
    NewSettingsActivity s = settings();
    Spanned t = (Spanned) s.findPreference("theme_color").getSummary();
    assertEquals(name, t.toString().trim());
    // The summary's first character carries a background span in the theme's colour, e.g.
    // 0xFF009688 for Teal.
    assertEquals(color, t.getSpans(0, 1, BackgroundColorSpan.class)[0].getBackgroundColor());
    return s;
  }

  int bg() {
    // Background colour of the main screen's current theme, used to see which palette is applied.
    return main.get().obtainStyledAttributes(new int[] {android.R.attr.colorBackground}).getColor(0, 0);
  }

  @Test public void settingsShows() {
    assertEquals(rock, theme("Teal", 0xFF009688).findPreference("initial_folder").getSummary());
  }

  @Test public void folderSelector() {
    NewSettingsActivity set = settings();
    NewFolderSelectorActivity f = selector(set);
    shows(f, "Music,Pop,c,");
    // Position 2 is c.wav, a file, so it is refused and the list stays on the root.
    click(f, 2);
    assertEquals("Not a folder", ShadowToast.getTextOfLatestToast());
    click(f, 0);
    shows(f, "Rock,b,");
    click(f, 0);
    shows(f, "a,");
    // Back goes up one folder while below the root.
    f.onBackPressed();
    shows(f, "Rock,b,");
    shadowOf(f).clickMenuItem(R.id.menu_root);
    shows(f, "Music,Pop,c,");
    f.findViewById(R.id.button_cancel).performClick();
    assertTrue(f.isFinishing());
    f = selector(set);
    shows(f, "Music,Pop,c,");
    // At the root, back closes the selector without saving, so the initial folder is still Rock.
    f.onBackPressed();
    assertTrue(f.isFinishing());
    assertEquals(rock, prefs.getString("initial_folder", null));
    f = selector(set);
    shows(f, "Music,Pop,c,");
    click(f, 0);
    shows(f, "Rock,b,");
    // Save stores the folder being shown, root/Music, and the main screen then lists it after the
    // delayed work runs.
    f.findViewById(R.id.button_save).performClick();
    assertTrue(f.isFinishing());
    assertEquals(root + "/Music", prefs.getString("initial_folder", null));
    idle();
    shows(main.get(), "Rock,b,");
  }

  // A pull before the first folder has loaded.
  @Test public void folderSelectorEarlyRefresh() {
    // Created only, not started, so no folder has loaded when the refresh comes.
    ActivityController<NewFolderSelectorActivity> c =
        Robolectric.buildActivity(NewFolderSelectorActivity.class).create();
    NewFolderSelectorActivity f = c.get();
    SwipeRefreshLayout swipe = f.findViewById(R.id.swipe_container);
    swipe.setRefreshing(true);
    ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
    // The pull must not leave the spinner running while nothing has loaded yet.
    assertFalse(swipe.isRefreshing());
    c.start().postCreate(null).resume().visible();
    shows(f, "Music,Pop,c,");
  }

  @Test public void themeAndPalette() {
    NewThemeSelectorActivity t = pick(settings(), 1, NewThemeSelectorActivity.class);
    ListView lv = t.findViewById(R.id.listView);
    // Position 2 is the stored teal; clicking position 1 saves Indigo and closes the selector.
    assertEquals(2, lv.getCheckedItemPosition());
    lv.performItemClick(null, 1, 1);
    assertTrue(t.isFinishing());
    NewSettingsActivity set = theme("Indigo", 0xFF3F51B5);
    // The main screen's toolbar takes the new colour without being rebuilt by the test.
    assertEquals(0xFF3F51B5, ((ColorDrawable) main.get().findViewById(R.id.toolbar).getBackground()).getColor());
    pick(set, 2, null);
    idle();
    // Item 1 of the background dialog is the light palette, whose background is 0xFFFAFAFA.
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
    idle();
    assertEquals("light", prefs.getString("background_color", null));
    assertEquals(0xFFFAFAFA, bg());
  }

  // Each theme's name, saved name and colour agree.
  @Test public void defaultsAndThemes() {
    // Without a saved folder the summary falls back to the root, and an unknown theme name falls
    // back to Deep Blue Grey.
    prefs.edit().remove("initial_folder").putString("theme_color", "bogus").commit();
    assertEquals(root.getPath(), theme("Deep Blue Grey", 0xFF37474F).findPreference("initial_folder").getSummary());
    Activity m = main.get();
    String[] names = m.getResources().getStringArray(R.array.theme_names);
    int[] colors = m.getResources().getIntArray(R.array.theme_colors_primary);
    for (int i = 0; i < 4; i++) {
      String n = ThemeResolver.getThemeName(i);
      // A saved name is the shown name in lower case with spaces as underscores, e.g. "Teal" gives
      // "teal", and getThemeIndex maps it back.
      assertEquals(names[i].toLowerCase().replace(' ', '_'), n);
      assertEquals(i, ThemeResolver.getThemeIndex(n));
      for (String p : new String[] {"dark", "light"}) {
        // The dark and the light theme of each colour must share the same primary colour.
        assertEquals(colors[i], m.obtainStyledAttributes(ThemeResolver.getThemeResId(p, n),
            new int[] {R.attr.colorPrimary}).getColor(0, 0));
      }
    }
  }
}
