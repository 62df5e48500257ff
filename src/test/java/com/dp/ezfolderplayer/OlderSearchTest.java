/*
 * Checks the search suggestion provider's cursor and the search results screen against a Music
 * tree with folder Qzfolder holding a.wav and b.wav, plus qz1.wav at the root, so a query of "qz"
 * matches one folder and one song. Suggestions are read through the content resolver, and results
 * are read from SearchResultActivity once its progress view is gone.
 */
package com.dp.ezfolderplayer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import com.dp.ezfolderplayer.host.Host;
import java.io.File;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OlderSearchTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  private File qz;

  @Before public void setUp() throws Exception {
    File music = tmp.newFolder("Music");
    qz = new File(music, "Qzfolder");
    Host.writeWav(qz, "a.wav", 500);
    Host.writeWav(qz, "b.wav", 500);
    Host.writeWav(music, "qz1.wav", 500);
    Host.setUp(music);
  }

  private Cursor suggest(String path, String text) {
    // The last path segment picks the query type, and the typed text goes in as the selection
    // argument.
    return RuntimeEnvironment.getApplication().getContentResolver().query(Uri.parse(
        "content://com.dp.ezfolderplayer.MySuggestionProvider/" + path), null, " ?", new String[] {text}, null);
  }

  @Test public void suggestions() {
    Robolectric.setupContentProvider(MySuggestionProvider.class, "com.dp.ezfolderplayer.MySuggestionProvider");
    // A light background selects the black list icons checked below.
    RuntimeEnvironment.getApplication().getSharedPreferences("general", 0).edit()
        .putString("background_color", "light").commit();
    Cursor c = suggest("search_suggest_query", "QZ");
    assertEquals(2, c.getCount());
    c.moveToNext();
    // Columns are id, name, path, icon resource and the path again, with the folder row first.
    assertArrayEquals(new String[] {"1", "Qzfolder", qz.getPath(), "" + R.drawable.ic_list_folder_black, qz.getPath()},
        new String[] {c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4)});
    c.moveToNext();
    assertEquals("2", c.getString(0));
    assertEquals("" + R.drawable.ic_list_song_black, c.getString(3));
    assertEquals(new File(qz.getParent(), "qz1.wav").getPath(), c.getString(4));
    // Empty text returns no cursor, and an unknown path throws IllegalArgumentException.
    assertNull(suggest("search_suggest_query", ""));
    try {
      suggest("other", "qz");
      fail();
    } catch (IllegalArgumentException expected) {
    }
  }

  private SearchResultActivity results(String query) {
    SearchResultActivity a = Robolectric.buildActivity(SearchResultActivity.class,
        new Intent().putExtra(SearchManager.QUERY, query)).setup().get();
    // Waits up to 5000 ms for the progress view to go, which marks the results as loaded.
    assertTrue(Host.idleUntil(() -> a.findViewById(R.id.ll_progress).getVisibility() == View.GONE, 5000));
    return a;
  }

  @Test public void resultsListAndOpen() {
    SearchResultActivity a = results("qz");
    assertEquals("Results for \"qz\"", a.getTitle().toString());
    assertEquals(View.GONE, a.findViewById(R.id.textView_empty).getVisibility());
    RecyclerView rv = a.findViewById(R.id.recyclerView);
    assertEquals(2, rv.getAdapter().getItemCount());
    // Measuring and laying out by hand creates the row views, so the first row can be clicked.
    rv.measure(1000, 1000);
    rv.layout(0, 0, 1000, 1000);
    // Opening a result starts FilesActivity viewing the folder path and finishes the results
    // screen.
    rv.findViewHolderForAdapterPosition(0).itemView.performClick();
    Intent i = shadowOf(a).getNextStartedActivity();
    assertEquals(FilesActivity.class.getName(), i.getComponent().getClassName());
    assertEquals(Intent.ACTION_VIEW, i.getAction());
    assertEquals(qz.getPath(), i.getDataString());
    assertTrue(a.isFinishing());
  }

  @Test public void resultsEmpty() {
    SearchResultActivity a = results("nomatch");
    assertEquals(0, ((RecyclerView) a.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
    // With no match, the list is empty and the empty message shows.
    assertEquals(View.VISIBLE, a.findViewById(R.id.textView_empty).getVisibility());
  }
}
