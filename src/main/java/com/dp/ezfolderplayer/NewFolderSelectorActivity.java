/*
 * Lets the user walk storage folders through the media browser service and store the folder being
 * shown under "initial_folder" in the "general" preferences. The first folder loads when the media
 * controller connects. browse() swaps the subscription to the requested path, and browserCallback
 * hands the loaded children to showResults(), which is the only place currentPath changes. Tapping
 * a folder opens it and walking back goes to the parent. backStack keeps the scroll spot of each
 * folder that was left by descending, so that spot returns when the user comes back up.
 */
package com.dp.ezfolderplayer;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NewFolderSelectorActivity extends BaseMediaActivity
    implements FileListAdapter2.MediaItemClickListener {

  private static final String TAG = AppLog.makeTag("NewFolderSelectorActivity");

  private SharedPreferences prefs;
  private TextView pathText;
  private LinearLayout progressLayout;
  private TextView emptyText;
  private SwipeRefreshLayout swipeContainer;
  private FileListAdapter2 adapter;
  private RecyclerView recyclerView;
  private Button saveButton;
  private Button cancelButton;

  /**
   * Set only in showResults, so it names the folder whose children are on screen and stays null
   * until the first load succeeds. The refresh listener, onMediaControllerConnected and
   * onBackPressed all test for that null.
   */
  private String currentPath;
  // Scroll position and offset per folder path, restored when returning to it.
  private Map<String, int[]> backStack = new HashMap<>();

  @Override public void onCreate(Bundle savedInstanceState) {
    AppLog.debug(TAG, "onCreate");
    // The theme comes from the same "general" file the settings screen writes, and setTheme runs
    // before super.onCreate and setContentView so the inflated views pick it up.
    prefs = getSharedPreferences("general", Context.MODE_PRIVATE);

    String backgroundColor = prefs.getString("background_color", "dark");
    String themeColor = prefs.getString("theme_color", "deep_blue_grey");
    setTheme(ThemeResolver.getThemeResId(backgroundColor, themeColor));

    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_new_folder_selector);

    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);

    pathText = (TextView) findViewById(R.id.textView_path);

    progressLayout = (LinearLayout) findViewById(R.id.ll_progress);
    emptyText = (TextView) findViewById(R.id.textView_empty);

    swipeContainer = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
    swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
      @Override public void onRefresh() {
        // A refresh re-subscribes the current folder. browse skips the progress overlay here
        // because the swipe spinner is already showing. Before the first folder has loaded there
        // is nothing to refresh.
        if (currentPath == null) {
          swipeContainer.setRefreshing(false);
        } else {
          browse(currentPath);
        }
      }
    });
    swipeContainer.setColorSchemeResources(
        android.R.color.holo_green_dark, android.R.color.holo_red_dark,
        android.R.color.holo_blue_dark, android.R.color.holo_orange_dark);

    adapter = new FileListAdapter2(this);
    adapter.setListener(this);

    recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
    recyclerView.setAdapter(adapter);
    recyclerView.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
    recyclerView.setLayoutManager(new LinearLayoutManager(this));
    ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
    // With no view cache, rows scrolled off screen go straight to the recycled pool and are
    // rebound on return.
    recyclerView.setItemViewCacheSize(0);

    saveButton = (Button) findViewById(R.id.button_save);
    saveButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        // commit() writes synchronously, so the value is stored before finish() runs. The settings
        // screen listens for this key and rebuilds itself to show the new folder.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("initial_folder", currentPath);
        //noinspection ApplySharedPref
        editor.commit();
        finish();
      }
    });

    cancelButton = (Button) findViewById(R.id.button_cancel);
    cancelButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        finish();
      }
    });
  }

  /**
   * browse() does nothing while mediaBrowser is null, so the root can only load once the
   * connection exists. The null check keeps a later reconnect from jumping back to the root after
   * the user has moved.
   */
  @Override protected void onMediaControllerConnected(MediaControllerCompat mediaController) {
    AppLog.debug(TAG, "onMediaControllerConnected");
    if (currentPath == null) {
      browse(StoragePaths.ROOT_PATH);
    }
  }

  @Override protected void onDestroy() {
    AppLog.debug(TAG, "onDestroy");
    super.onDestroy();
  }

  @Override public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.menu_new_folder_selector, menu);
    return true;
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    // The saved scroll spots are cleared because the walk restarts at the root, so no folder
    // reached afterwards inherits an old offset.
    if (item.getItemId() == R.id.menu_root) {
      clearBackStack();
      browse(StoragePaths.ROOT_PATH);
      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  /**
   * Going back climbs one level. For example, "/a/b" becomes "/a", and the spot saved for "/a"
   * when the user entered "b" is restored. The folder being left has no spot saved, so reopening
   * it starts at the top.
   */
  @Override public void onBackPressed() {
    if (currentPath == null || currentPath.equals(StoragePaths.ROOT_PATH)) {
      finish();
    } else {
      String path = new File(currentPath).getParent();
      browse(path);
    }
  }

  /**
   * Does nothing until the media browser exists. The folder being left is unsubscribed, so only
   * the shown folder stays subscribed. Dropping the old subscription first makes subscribing to
   * the same path again, as a refresh does, load its children anew.
   */
  private void browse(String path) {
    AppLog.debug(TAG, "browse: path=" + path);
    if (mediaBrowser != null) {
      if (!swipeContainer.isRefreshing()) {
        progressLayout.setVisibility(View.VISIBLE);
      }
      if (currentPath != null) {
        mediaBrowser.unsubscribe(currentPath);
      }
      mediaBrowser.unsubscribe(path);
      mediaBrowser.subscribe(path, browserCallback);
    }
  }

  /**
   * The path comes from the subscription callback rather than the request, so currentPath follows
   * the folder that actually loaded. The selection is reset to the first row for every new folder.
   */
  private void showResults(String path, List<MediaBrowserCompat.MediaItem> results) {
    currentPath = path;
    pathText.setText(currentPath);
    adapter.setItems(results);
    adapter.setSelectedPosition(0);
    adapter.notifyDataSetChanged();

    recyclerView.setAdapter(adapter);

    // Hides whichever indicator browse() turned on, the swipe spinner for a refresh or the
    // progress overlay otherwise.
    if (swipeContainer.isRefreshing()) {
      swipeContainer.setRefreshing(false);
    } else {
      progressLayout.setVisibility(View.GONE);
    }

    if (adapter.getItemCount() > 0) {
      emptyText.setVisibility(View.GONE);
    } else {
      emptyText.setVisibility(View.VISIBLE);
    }

    // Runs after the adapter holds the new items, so the saved index points into the new list.
    restoreScrollPosition();
  }

  /**
   * Stores the first visible item index and the pixel top of the first child view. For example,
   * item 12 scrolled 40 px above the list edge is stored as {12, -40}. It is keyed by currentPath
   * and must be called before browse() for the folder being left.
   */
  private void saveScrollPosition() {
    View firstVis = recyclerView.getChildAt(0);
    int topPos = (firstVis == null) ? 0 : firstVis.getTop();
    int index = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
    int[] data = new int[] {index, topPos};
    backStack.put(currentPath, data);
    AppLog.debug(TAG, "addBackStack position:" + data[0] + " offset:" + data[1]);
  }

  /**
   * A saved spot is used once and then removed, so a later visit that did not come from a descent
   * starts at the top. A folder with no entry scrolls to position 0.
   */
  private void restoreScrollPosition() {
    int[] data = backStack.get(currentPath);
    if (data != null) {
      ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(data[0], data[1]);
      backStack.remove(currentPath);
      AppLog.debug(TAG, "restoreBackStack found, scroll to position:" + data[0] + " offset:" + data[1]);
    } else {
      ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPosition(0);
      AppLog.debug(TAG, "restoreBackStack not found, scroll to top.");
    }
  }

  private void clearBackStack() {
    AppLog.debug(TAG, "clearBackStack");
    backStack.clear();
  }

  /**
   * One callback serves every subscription, and the path argument tells showResults which folder
   * the children belong to.
   */
  private MediaBrowserCompat.SubscriptionCallback browserCallback =
      new MediaBrowserCompat.SubscriptionCallback() {
    @Override
    public void onChildrenLoaded(String path, List<MediaBrowserCompat.MediaItem> results) {
      showResults(path, results);
    }

    @Override
    public void onError(String path) {
      AppLog.error(TAG, "onError");
      // The previous folder stays shown; the indicator that browse showed is hidden.
      swipeContainer.setRefreshing(false);
      progressLayout.setVisibility(View.GONE);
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
   * All four click kinds land here. Browsable items are treated as folders, and their media id is
   * passed to browse() as the path to subscribe to. Any other item only shows a toast.
   */
  private void openItem(int pos) {
    MediaBrowserCompat.MediaItem item = adapter.getItem(pos);
    if (item.isBrowsable()) {
      saveScrollPosition();
      browse(item.getMediaId());
    } else {
      String message = getString(R.string.not_folder);
      ToastUtils.show(this, message, Toast.LENGTH_SHORT);
    }
  }

}
