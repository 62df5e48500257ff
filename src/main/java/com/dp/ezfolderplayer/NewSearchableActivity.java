/*
 * Searches the media library through the browser service on every change to the query text and
 * lists the answers. The search field opens as soon as the menu is built, and collapsing it closes
 * the screen. currentQuery records the latest request, so answers or errors for older queries are
 * ignored. Tapping a result closes this screen and opens NewFilesActivity with the chosen item.
 */
package com.dp.ezfolderplayer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.SimpleItemAnimator;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class NewSearchableActivity extends BaseMediaActivity
    implements SearchResultAdapter.SearchResultClickListener {

  private static final String TAG = AppLog.makeTag("NewSearchableActivity");

  private SharedPreferences prefs;
  private LinearLayout progressLayout;
  private TextView emptyText;
  private SearchResultAdapter adapter;
  private RecyclerView recyclerView;

  // The latest query typed, so that answers to older ones are dropped.
  private String currentQuery;

  @Override protected void onCreate(Bundle savedInstanceState) {
    AppLog.debug(TAG, "onCreate");
    prefs = getSharedPreferences("general", Context.MODE_PRIVATE);

    String backgroundColor = prefs.getString("background_color", "dark");
    String themeColor = prefs.getString("theme_color", "deep_blue_grey");
    // The theme must be set before super.onCreate for the views created afterwards to use it.
    setTheme(ThemeResolver.getThemeResId(backgroundColor, themeColor));

    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_new_searchable);

    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    getSupportActionBar().setTitle("");

    progressLayout = (LinearLayout) findViewById(R.id.ll_progress);
    emptyText = (TextView) findViewById(R.id.textView_empty);

    adapter = new SearchResultAdapter(this);
    adapter.setListener(this);

    recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
    recyclerView.setAdapter(adapter);
    recyclerView.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
    recyclerView.setLayoutManager(new LinearLayoutManager(this));
    ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
    recyclerView.setItemViewCacheSize(0);
  }

  /**
   * Empties the list on first connection. Once a query exists, a reconnect leaves the results
   * alone.
   */
  @Override protected void onMediaControllerConnected(MediaControllerCompat mediaController) {
    AppLog.debug(TAG, "onMediaControllerConnected");
    if (currentQuery == null) {
      showAll();
    }
  }

  @Override protected void onDestroy() {
    AppLog.debug(TAG, "onDestroy");
    super.onDestroy();
  }

  @Override public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.menu_new_searchable, menu);

    MenuItem searchItem = menu.findItem(R.id.menu_search);
    MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
      @Override public boolean onMenuItemActionExpand(MenuItem item) {
        return true;
      }

      // Collapsing is refused by returning false, but the activity finishes anyway, so closing the
      // field closes the screen.
      @Override public boolean onMenuItemActionCollapse(MenuItem item) {
        finish();
        return false;
      }
    });
    // Expanded at once so the field is open and ready when the screen appears.
    MenuItemCompat.expandActionView(searchItem);

    SearchView searchView = (SearchView) searchItem.getActionView();
    searchView.setQueryHint(getString(R.string.search_hint));
    searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
      @Override public boolean onQueryTextSubmit(String query) {
        return false;
      }

      // Each keystroke starts a new search. Returning false leaves default handling in place for
      // both events.
      @Override public boolean onQueryTextChange(String query) {
        search(query);
        return false;
      }
    });

    return true;
  }

  /**
   * An empty query clears the list and sets currentQuery to "". For example, typing "ab" and then
   * deleting it drops a late answer for "ab". A non-empty query with no media browser does nothing
   * and leaves currentQuery unchanged.
   */
  private void search(String query) {
    AppLog.debug(TAG, "search: query=" + query);

    if (TextUtils.isEmpty(query)) {
      showAll();
    } else {
      if (mediaBrowser != null) {
        currentQuery = query;
        progressLayout.setVisibility(View.VISIBLE);
        mediaBrowser.search(query, null, searchCallback);
      }
    }
  }

  /**
   * showAll passes null results, so the empty text depends on what the adapter counts after
   * setItems(null).
   */
  private void showResults(String query, List<MediaBrowserCompat.MediaItem> results) {
    currentQuery = query;
    adapter.setItems(results);
    adapter.setSelectedPosition(0);
    adapter.notifyDataSetChanged();

    recyclerView.setAdapter(adapter);

    progressLayout.setVisibility(View.GONE);
    if (adapter.getItemCount() > 0) {
      emptyText.setVisibility(View.GONE);
    } else {
      emptyText.setVisibility(View.VISIBLE);
    }
  }

  private void showAll() {
    showResults("", null);
  }

  private MediaBrowserCompat.SearchCallback searchCallback = new MediaBrowserCompat.SearchCallback() {
    @Override
    public void onSearchResult(String query, Bundle extras, List<MediaBrowserCompat.MediaItem> results) {
      // Compares against the latest query. If "a" is answered after "ab" was sent, the "a" answer
      // is dropped.
      if (query.equals(currentQuery)) {
        showResults(query, results);
      }
    }

    @Override
    public void onError(String query, Bundle extras) {
      AppLog.error(TAG, "onError");
      // The progress overlay stays visible while a newer query is still pending, so only an error
      // for the latest query hides it.
      if (query.equals(currentQuery)) {
        progressLayout.setVisibility(View.GONE);
      }
    }
  };

  @Override public void onItemClick(int pos) {
    openItem(pos);
  }

  @Override public void onItemTap(int pos) {
    openItem(pos);
  }

  @Override public boolean onItemLongClick(int pos) {
    openItem(pos);
    return true;
  }

  @Override public boolean onItemLongTap(int pos) {
    openItem(pos);
    return true;
  }

  /**
   * The item is read after finish() because finish() only schedules the close. Finishing first
   * keeps this screen out of the back stack behind NewFilesActivity. The chosen item travels as
   * the "item" extra with ACTION_VIEW.
   */
  private void openItem(int pos) {
    finish();

    MediaBrowserCompat.MediaItem item = adapter.getItem(pos);
    Intent i = new Intent(this, NewFilesActivity.class);
    i.setAction(Intent.ACTION_VIEW);
    i.putExtra("item", item);
    startActivity(i);
  }

}
