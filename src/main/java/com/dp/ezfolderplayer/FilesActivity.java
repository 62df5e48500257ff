/*
 * Browses folders of audio files through a single loader with id 0, whose "path" argument decides
 * which folder is shown. onLoadFinished records that folder as currentPath, fills FileAdapter,
 * collects the playable track ids and restores a saved scroll position. Every kind of navigation
 * goes through loadFolder, which restarts the loader: item clicks, back, home, media and scanner
 * broadcasts, preference changes and incoming intents. Playback is handed to MusicUtils, and the
 * action bar swaps its title for a now-playing card while the bound player service reports a
 * track. Long clicks start a contextual action mode that counts selected songs and plays or
 * enqueues them, and sleep-timer broadcasts drive a countdown view while the activity is started.
 */
package com.dp.ezfolderplayer;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as its own service connection, preference listener, loader callback and adapter listener,
 * so all of these callbacks share the fields below on the main thread.
 */
public class FilesActivity extends AppCompatActivity
        implements ServiceConnection, SharedPreferences.OnSharedPreferenceChangeListener,
        LoaderManager.LoaderCallbacks<List<SearchItem>>, FileAdapter.Listener {
    private static final String TAG = AppLog.makeTag("FilesActivity");

    private SharedPreferences prefs;
    /**
     * Folder where back navigation stops, and the fallback for empty paths; read from
     * "initial_folder" and replaced when that preference changes.
     */
    private String rootPath;
    /**
     * Set only in onLoadFinished from the finished loader, so it keeps the old folder until a new
     * load completes; it is null before the first load, which onBackPressed checks.
     */
    private String currentPath;
    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView recyclerView;
    private TextView pathView;
    private LinearLayout progressView;
    private TextView emptyView;
    /**
     * File from a VIEW intent that should start playing once its parent folder has loaded;
     * updateTrackIds consumes it and resets it to null.
     */
    private String pendingFilePath;
    /**
     * Ids of the loaded folder's type-4 items, in list order; playTrackId turns this list into the
     * play queue.
     */
    private List<Long> trackIds = new ArrayList<Long>();
    private ActionBar actionBar;
    private View nowPlayingView;
    private MusicUtils.ServiceToken playerConnection;
    private Toast toast;
    private FileAdapter fileAdapter;
    /**
     * Non-null exactly while the contextual selection mode is open; the click handlers test it to
     * choose between selecting and acting.
     */
    private ActionMode actionMode;
    private ActionModeCallback actionModeCallback = new ActionModeCallback();
    /**
     * Set by the first select-all; a second select-all then finishes the mode instead.
     */
    private boolean allSelected;
    /**
     * Counts songs, not rows: a selected type-3 item adds its count and a type-4 item adds one.
     */
    private int selectedCount;
    /**
     * Only 0 or 1, flipped by toggleSort and persisted under "files_sort".
     */
    private int sortMode = 0;
    private TextView timerView;
    /**
     * Maps a folder path to {first visible adapter position, top offset of the first child}; an
     * entry is removed once it has been restored.
     */
    private Map<String, int[]> scrollStates = new HashMap<String, int[]>();

    /**
     * Called when the activity is created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppLog.debug(TAG, "onCreate");

        // The preferences are read before super.onCreate because setTheme must be applied before
        // any views are inflated.
        prefs = getSharedPreferences("general", Context.MODE_PRIVATE);
        prefs.registerOnSharedPreferenceChangeListener(this);
        sortMode = prefs.getInt("files_sort", 0);
        rootPath = prefs.getString("initial_folder", AppDefaults.DEFAULT_FOLDER);
        setTheme(ThemeResolver.getThemeResId(prefs.getString("background_color", "dark"),
                prefs.getString("theme_color", "deep_blue_grey")));
        getTheme().applyStyle(R.style.WindowActionBar, true);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_files);

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Media mount and scanner broadcasts carry a file: URI, and a filter with no data scheme
        // would not match intents that have data, so addDataScheme("file") is required here.
        IntentFilter f = new IntentFilter();
        f.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
        f.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        f.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        f.addDataScheme("file");
        registerReceiver(mediaReceiver, f);

        actionBar = getSupportActionBar();
        // Inflated without a parent; it only appears once refreshNowPlaying enables custom display
        // on the action bar.
        nowPlayingView = LayoutInflater.from(this).inflate(R.layout.nowplaying_files, null);
        actionBar.setCustomView(nowPlayingView);

        pathView = (TextView) findViewById(R.id.textView_path);

        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        swipeRefresh.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // Pull-to-refresh reloads the shown folder; before the first load
                        // currentPath is null, so loadFolder falls back to rootPath.
                        loadFolder(currentPath);
                    }
                });
        swipeRefresh.setColorSchemeResources(android.R.color.holo_green_dark,
                android.R.color.holo_red_dark,
                android.R.color.holo_blue_dark,
                android.R.color.holo_orange_dark);

        fileAdapter = new FileAdapter(this);
        fileAdapter.setListener(this);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setAdapter(fileAdapter);
        // add a divider between items
        recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // disable change animations
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

        progressView = (LinearLayout)findViewById(R.id.ll_progress);
        emptyView = (TextView) findViewById(R.id.textView_empty);

        // Binding completes asynchronously, and onServiceConnected then fills the now-playing card
        // for the first time.
        playerConnection = MusicUtils.bindService(this, this);

        timerView = (TextView) findViewById(R.id.textView_timer);
        timerView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SleepTimerUtils.showTimerDialog(FilesActivity.this);
                    }
                });
        // The same view also takes a touch-and-hold; shouldStart returns true so a hold is never
        // refused.
        timerView.setOnTouchListener(
                new TouchHoldListener(timerView, null,
                        new TouchHoldListener.Callback() {
                            @Override
                            public boolean shouldStart(Object object) {
                                return true;
                            }

                            @Override
                            public void onHold(View v, Object object) {
                                // A long hold cancels the sleep timer by hiding its view and
                                // cancelling the timer; a tap opens the dialog instead.
                                hideTimer();
                                SleepTimerUtils.cancel(FilesActivity.this);
                            }
                        }));

        // Runs last so the adapter, views and loader callbacks are ready before any folder load
        // starts.
        handleIntent(getIntent());
    }


    @Override
    protected void onDestroy() {
        AppLog.debug(TAG, "onDestroy");

        super.onDestroy();

        // Unbinding and unregistering undo the bindService, registerReceiver and listener
        // registration made in onCreate.
        MusicUtils.unbindService(playerConnection);

        unregisterSafely(mediaReceiver);

        prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered;
     * the exception is logged so onDestroy still reaches the preference cleanup.
     */
    private void unregisterSafely(BroadcastReceiver receiver) {
        try {
            unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * On unmount or scanner finish, saved scroll positions are dropped and the root folder is
     * reloaded; scanner start only shows the progress view.
     */
    private BroadcastReceiver mediaReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
                clearBackStack();
                loadFolder(rootPath);
            } else if (action.equals(Intent.ACTION_MEDIA_SCANNER_STARTED)) {
                // The progress view stays visible until a later load finishes, which the reload
                // triggered by the finish broadcast provides.
                progressView.setVisibility(View.VISIBLE);
            } else if (action.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {
                clearBackStack();
                loadFolder(rootPath);
            }
        }
    };

    @Override
    protected void onNewIntent(Intent intent) {
        AppLog.debug(TAG, "onNewIntent");

        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            // Another app's file URI carries a scheme; this app's own intents hold a bare path.
            Uri data = intent.getData();
            // A file: URI yields its decoded path, while any other data is used as the raw data
            // string.
            String path = "file".equals(data.getScheme()) ? data.getPath() : intent.getDataString();
            AppLog.debug(TAG, "ACTION_VIEW:" + path);

            File folder = new File(path);
            // A directory is loaded directly; anything else is treated as a file, so its parent
            // folder is loaded first.
            if (folder.isDirectory()) {
                loadFolder(path);
            } else { // a file: load its folder and play it once loaded
                // Kept until updateTrackIds finds the matching item after the parent loads and
                // starts playing it.
                pendingFilePath = path;
                loadFolder(folder.getParent());
            }
        } else if (Intent.ACTION_SEARCH.equals(intent.getAction())) { // called when doing a search
            String query = intent.getStringExtra(SearchManager.QUERY);
            AppLog.debug(TAG, "ACTION_SEARCH:" + query);

            Intent searchIntent = new Intent(this, SearchResultActivity.class);
            searchIntent.putExtra(SearchManager.QUERY, query);
            startActivity(searchIntent);
        } else if ("com.dp.ezfolderplayer.playertitle".equals(intent.getAction())) {
            String path = intent.getDataString();
            AppLog.debug(TAG, "ACTION_PLAYER_TITLE:" + path);

            // Skips the reload when the requested folder is already shown, which keeps the current
            // scroll position.
            if (!path.equals(currentPath)) {
                loadFolder(path);
            }
        } else { // normal startup, so load content for root directory
            // initLoader reuses an existing loader with id 0 and its data, so after recreate() the
            // folder being shown is kept instead of going back to the root.
            initLoader();
        }
    }

    private void initLoader() {
        final Bundle args = new Bundle();
        args.putString("path", rootPath);
        getSupportLoaderManager().initLoader(0, args, this);
    }

    /**
     * Each call restarts loader 0 with new args, which replaces any load still running; a null
     * path, such as the parent of "/", becomes rootPath.
     */
    private void loadFolder(String path) {
        if (TextUtils.isEmpty(path)) {
            path = rootPath;
        }

        final Bundle args = new Bundle();
        args.putString("path", path);
        getSupportLoaderManager().restartLoader(0, args, this);
    }

    @Override
    protected void onStart() {
        AppLog.debug(TAG, "onStart");

        super.onStart();

        // Timer broadcasts are app-local and only change this view, so they are received only
        // while the activity is started.
        IntentFilter f = new IntentFilter();
        f.addAction("com.dp.ezfolderplayer.action.TIMER_TICK");
        f.addAction("com.dp.ezfolderplayer.action.TIMER_FINISH");
        f.addAction("com.dp.ezfolderplayer.action.TIMER_CANCEL");
        LocalBroadcastManager.getInstance(this).registerReceiver(timerReceiver, f);

        // The timer receiver is registered only between onStart and onStop, so ticks sent while
        // stopped are missed. The view is resynced from SleepTimerUtils here.
        if (SleepTimerUtils.getRemaining() > 0) {
            showTimer(SleepTimerUtils.getTimeLeft());
        } else {
            hideTimer();
        }
    }

    @Override
    protected void onStop() {
        AppLog.debug(TAG, "onStop");

        super.onStop();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(timerReceiver);
    }

    private BroadcastReceiver timerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.dp.ezfolderplayer.action.TIMER_TICK")) {
                AppLog.debug(TAG, "COUNTDOWNTIMER_TICK_ACTION Received!");

                // A tick without a "remaining" extra shows a zero countdown.
                long remaining = intent.getLongExtra("remaining", 0L);
                showTimer(remaining);
            } else if (action.equals("com.dp.ezfolderplayer.action.TIMER_FINISH")) {
                AppLog.debug(TAG, "COUNTDOWNTIMER_FINISH_ACTION Received!");

                hideTimer();
            } else if (action.equals("com.dp.ezfolderplayer.action.TIMER_CANCEL")) {
                AppLog.debug(TAG, "COUNTDOWNTIMER_CANCEL_ACTION Received!");

                hideTimer();
            }
        }
    };

    /**
     * Play-state, metadata and queue changes update both the now-playing card and the visible
     * rows; onResume also calls this directly with nulls, so the body never reads its arguments.
     */
    private BroadcastReceiver trackListReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AppLog.debug(TAG, "mTrackListListener:" + (intent == null ? "null" : intent.getAction()));

            refreshNowPlaying();

            refreshVisibleItems();
        }
    };

    @Override
    protected void onResume() {
        AppLog.debug(TAG, "onResume");

        super.onResume();

        final IntentFilter f = new IntentFilter();
        f.addAction("com.dp.ezfolderplayer.playstatechanged");
        f.addAction("com.dp.ezfolderplayer.metachanged");
        f.addAction("com.dp.ezfolderplayer.queuechanged");
        LocalBroadcastManager.getInstance(this).registerReceiver(trackListReceiver, f);

        // Direct call that catches up on changes missed while paused, when the receiver was not
        // registered.
        trackListReceiver.onReceive(null, null);
    }

    @Override
    protected void onPause() {
        AppLog.debug(TAG, "onPause");

        super.onPause();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(trackListReceiver);
    }

    @Override
    public void onBackPressed() {
        // Walks up one level at a time until rootPath; e.g. root "/sdcard/Music" and current
        // "/sdcard/Music/A/B" loads ".../A", then "/sdcard/Music", and the next press finishes. A
        // folder outside the root climbs to "/", whose null parent makes loadFolder load rootPath.
        if (currentPath != null && !currentPath.equals(rootPath)) {
            // The parent's scroll state was saved by onItemClick when the child was opened, so
            // restoreScrollState puts the list back where it was.
            loadFolder(new File(currentPath).getParent());
        } else {
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_files, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_exit:
                finish();
                break;
            case R.id.menu_home:
                // Home discards every saved scroll position, so the root opens at the top.
                clearBackStack();
                loadFolder(rootPath);
                break;
            case R.id.menu_search:
                onSearchRequested();
                break;
            case R.id.menu_settings:
                startActivity(new Intent(this, NewSettingsActivity.class));
                break;
            case R.id.menu_timer:
                SleepTimerUtils.showTimerDialog(this);
                break;
            case R.id.menu_sort:
                toggleSort();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * toggle sort mode between by folder and by file
     */
    private void toggleSort() {
        if (sortMode == 1) {
            sortMode = 0;
            showToast(getString(R.string.by_folder));
        } else {
            sortMode = 1;
            showToast(getString(R.string.by_file));
        }
        // The adapter re-sorts its current items, and the saved value is what onCreate reads back
        // next time.
        fileAdapter.setSortMode(sortMode);
        fileAdapter.refresh();
        prefs.edit().putInt("files_sort", sortMode).apply();
    }

    /**
     * Only show the now playing view when playing a song.
     */
    private void refreshNowPlaying() {
        // A false result puts the normal title back in place of the card.
        if (bindNowPlaying(this, nowPlayingView)) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true); // show now playing song
        } else {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayShowCustomEnabled(false);
        }
    }

    /**
     * refresh the selection of all the visible items
     */
    private void refreshVisibleItems() {
        // Only rows on screen are refreshed, because off-screen rows are bound again when they
        // scroll into view.
        int firstVisible = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
        int lastVisible = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();
        for (int i = firstVisible; i <= lastVisible; i++) {
            fileAdapter.refreshItem(i);
        }
    }

    private void showToast(String prompt) {
        // One Toast is reused, so quick repeated sort toggles replace its text instead of queuing
        // several toasts.
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        toast.setText(prompt);
        toast.show();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        AppLog.debug(TAG, "onServiceConnected! Name: " + name.getClassName());

        refreshNowPlaying();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        AppLog.debug(TAG, "onServiceDisconnected! Name: " + name.getClassName());
    }

    /**
     * Binds the currently playing song into the now playing view and hides the view when
     * there is no playing song.
     *
     * @param activity the <code>Activity</code> to bind the nowplaying view
     * @param view     the <code>View</code> where the nowplaying is included
     * @return true if there is a playing song and is bound successful, otherwise false
     */
    private boolean bindNowPlaying(final Activity activity, View view) {
        View nowPlayingCard = view.findViewById(R.id.nowplaying);
        if (nowPlayingCard == null) {
            return false;
        }

        try {
            // Without a bound service, or with an audio id of -1, the card is hidden and false is
            // returned.
            if (MusicUtils.playerService == null || MusicUtils.playerService.getAudioId() == -1) {
                nowPlayingCard.setVisibility(View.GONE);
                return false;
            }
            ImageView albumArt = (ImageView) nowPlayingCard.findViewById(R.id.nowplaying_albumart);
            TextView title = (TextView) nowPlayingCard.findViewById(R.id.nowplaying_title);
            TextView artist = (TextView) nowPlayingCard.findViewById(R.id.nowplaying_subtitle);
            title.setText(MusicUtils.playerService.getTitle());
            String artistName = MusicUtils.playerService.getArtistName();
            artist.setText(MediaStore.UNKNOWN_STRING.equals(artistName) ? activity.getString(R.string.unknown_artist_name) : artistName);
            long audioId = MusicUtils.playerService.getAudioId();
            // Album art is looked up by album id first, then retried with -1 as the album id, and
            // the bundled placeholder image is used when both lookups give null.
            Uri uri = MusicUtils.getAlbumArtUri(this, audioId, MusicUtils.playerService.getAlbumId());
            if (uri == null)
                uri = MusicUtils.getAlbumArtUri(this, audioId, -1L);
            if (uri != null)
                Glide.with(this)
                        .load(uri)
                        .into(albumArt);
            else
                Glide.with(this)
                        .load(R.drawable.albumart_mp_unknown)
                        .into(albumArt);
            nowPlayingCard.setVisibility(View.VISIBLE);
            nowPlayingCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Context context = v.getContext();
                    context.startActivity(new Intent(context, PlayerActivity.class));
                }
            });
            return true;
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        nowPlayingCard.setVisibility(View.GONE);
        return false;
    }

    private void showTimer(long remaining) {
        timerView.setText(SleepTimerUtils.formatTime(remaining));
        timerView.setVisibility(View.VISIBLE);
    }

    private void hideTimer() {
        timerView.setVisibility(View.GONE);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
        // Only prefs is registered, so reading from prefs instead of sp gives the same file.
        if (key.equals("initial_folder")) {
            rootPath = prefs.getString(key, AppDefaults.DEFAULT_FOLDER);
            clearBackStack();
            loadFolder(rootPath);
        } else if (key.equals("theme_color")) {
            AppLog.debug(TAG, "KEY_THEME_COLOR Changed!");

            recreate();
        } else if (key.equals("background_color")) {
            AppLog.debug(TAG, "KEY_BACKGROUND_COLOR Changed!");

            recreate();
        }
    }

    /**
     * Called from onItemClick before a subfolder opens and stored under the folder being left;
     * e.g. first visible position 12 with its row top at -40 px stores {12, -40}.
     */
    private void saveScrollState() {
        View v = recyclerView.getChildAt(0);
        int off = (v == null) ? 0 : v.getTop();
        int[] scroll = new int[2];
        scroll[0] = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
        scroll[1] = off;
        scrollStates.put(currentPath, scroll);
        AppLog.debug(TAG, "addBackStack position:" + scroll[0] + " offset:" + scroll[1]);
    }

    /**
     * Runs after every load for the new currentPath; an entry is used only once, so opening the
     * same folder again later starts from the top.
     */
    private void restoreScrollState() {
        int[] scroll = scrollStates.get(currentPath);
        if (scroll != null) {
            ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(scroll[0], scroll[1]);
            scrollStates.remove(currentPath);
            AppLog.debug(TAG, "restoreBackStack found, scroll to position:" + scroll[0] + " offset:" + scroll[1]);
        } else {
            // no saved state, go back to the top
            ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPosition(0);
            AppLog.debug(TAG, "restoreBackStack not found, scroll to top.");
        }
    }

    private void clearBackStack() {
        AppLog.debug(TAG, "clearBackStack");

        // Despite the name, the only state here is the saved scroll positions.
        scrollStates.clear();
    }

    @Override
    public Loader<List<SearchItem>> onCreateLoader(int id, Bundle args) {
        AppLog.debug(TAG, "onCreateLoader");

        String path = args.getString("path");

        // A swipe refresh already shows its own spinner, so the progress view is used only for
        // other loads; onLoadFinished hides whichever one was shown.
        if (!swipeRefresh.isRefreshing()) {
            progressView.setVisibility(View.VISIBLE);
        }

        return new FolderLoader(this, path);
    }

    @Override
    public void onLoadFinished(Loader<List<SearchItem>> loader, List<SearchItem> data) {
        AppLog.debug(TAG, "onLoadFinished");

        // Taken from the finished loader rather than from the request, so the path label always
        // matches the items that are shown.
        currentPath = ((FolderLoader) loader).getPath();
        pathView.setText(currentPath);

        // Runs before the adapter is filled, and may already start playback of a pending file from
        // a VIEW intent.
        updateTrackIds(data);

        fileAdapter.setItems(data);
        fileAdapter.setSortMode(sortMode);
        fileAdapter.refresh();
        recyclerView.setAdapter(fileAdapter);

        if (swipeRefresh.isRefreshing()) {
            swipeRefresh.setRefreshing(false);
        } else {
            progressView.setVisibility(View.GONE);
        }

        if (data.size() > 0) {
            emptyView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }

        // Restored after the new items are set, so the saved position refers to the new list.
        restoreScrollState();
    }

    @Override
    public void onLoaderReset(Loader<List<SearchItem>> loader) {
        AppLog.debug(TAG, "onLoaderReset");

        // The old items are dropped when the loader resets its data, so the adapter keeps no
        // reference to them.
        fileAdapter.setItems(null);
        fileAdapter.refresh();
    }

    /**
     * The whole folder becomes the queue, starting at the clicked id; e.g. trackIds [7, 9, 4] with
     * id 9 plays [7, 9, 4] from position 1. If no id matches, playback starts at 0, and if ids
     * repeat, the last match wins.
     */
    private void playTrackId(long id) {
        long[] ids = new long[trackIds.size()];
        int position = 0;
        for (int i = 0; i < trackIds.size(); i++) {
            ids[i] = trackIds.get(i);
            if (id == trackIds.get(i)) {
                position = i;
            }
        }

        MusicUtils.playAll(this, ids, position);
    }

    /**
     * Update trackIds of the music list in new folder, and update pending track id at the
     * same time.
     *
     * @param searchItems the item list
     */
    private void updateTrackIds(List<SearchItem> searchItems) {
        trackIds.clear();

        // Stays 0 when no item path equals pendingFilePath, so playTrackId then starts from the
        // first track unless a track's id is itself 0.
        long pendingItemId = 0;
        for (SearchItem item : searchItems) {
            if (item.type == 4) {
                trackIds.add(item.id);

                if (pendingFilePath != null && pendingFilePath.equals(item.path)) {
                    pendingItemId = item.id;
                }
            }
        }

        if (pendingFilePath != null) {
            playTrackId(pendingItemId);
            // Cleared so that later reloads, such as swipe refreshes, do not start playback again.
            pendingFilePath = null;
        }
    }

    /**
     * Plays or enqueues all songs of a clicked folder, or plays a clicked song.
     */
    @Override
    public void onIconClick(int position) {
        AppLog.debug(TAG, "onIconClick:" + position);
        if (actionMode != null) {
            toggleSelection(position);
        } else {
            SearchItem item = fileAdapter.getItem(position);
            switch (item.type) {
                case 3:
                    // Copies the first count entries of childIds, so the folder's count must not
                    // be larger than its childIds list.
                    if (item.childIds != null && item.count > 0) {
                        long[] list = new long[item.count];
                        for (int i = 0; i < item.count; i++) {
                            list[i] = item.childIds.get(i);
                        }
                        // MusicUtils.shouldReplaceQueue decides whether the folder replaces the
                        // queue or is appended to it.
                        if (MusicUtils.shouldReplaceQueue()) {
                            MusicUtils.playAll(this, list);
                        } else {
                            MusicUtils.enqueue(this, list);
                        }
                    } else {
                        AppLog.debug(TAG, "attempt to play empty cursor");
                        Toast.makeText(this, R.string.emptyplaylist, Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 4:
                    playTrackId(item.id);
                    break;
            }
        }
    }

    /**
     * Play selected music file, if it's a directory, load the content to show.
     */
    @Override
    public void onItemClick(int position) {
        AppLog.debug(TAG, "onItemClick:" + position);
        if (actionMode != null) {
            toggleSelection(position);
        } else {
            SearchItem item = fileAdapter.getItem(position);
            switch (item.type) {
                case 3:
                    // The scroll state is saved before leaving, because currentPath still names
                    // this folder until the subfolder finishes loading.
                    saveScrollState();
                    loadFolder(item.path);
                    break;
                case 4:
                    playTrackId(item.id);
                    break;
            }
        }
    }

    /**
     * Starts the selection mode if needed and toggles the selection of the item.
     */
    @Override
    public boolean onIconLongClick(int position) {
        AppLog.debug(TAG, "onIconLongClick:" + position);
        if (actionMode != null) {
            toggleSelection(position);
        } else {
            // The mode starts before the first toggle because toggleSelection calls methods on
            // actionMode.
            actionMode = startSupportActionMode(actionModeCallback);
            toggleSelection(position);
        }
        return true;
    }

    /**
     * Starts the selection mode if needed and toggles the selection of the item.
     */
    @Override
    public boolean onItemLongClick(int position) {
        AppLog.debug(TAG, "onItemLongClick:" + position);
        if (actionMode != null) {
            toggleSelection(position);
        } else {
            actionMode = startSupportActionMode(actionModeCallback);
            toggleSelection(position);
        }
        return true;
    }

    /**
     * Toggle the selection state of an item.
     * <p/>
     * If the item was the last one in the selection and is unselected, the selection is stopped.
     * Note that the selection must already be started (actionMode must not be null).
     *
     * @param position Position of the item to toggle the selection state
     */
    private void toggleSelection(int position) {
        fileAdapter.toggleSelect(position);
        animateIconFlip(position);
        // When nothing is selected the mode is finished, and onDestroyActionMode resets
        // selectedCount and allSelected, so no count update is needed on this branch.
        if (fileAdapter.getSelectedCount() == 0) {
            // if selected all items and then unselect them one by one, finish the action mode
            actionMode.finish();
        } else {
            // update count
            int count = 0;
            // Each item adds or removes the same amount, so the total stays right as long as an
            // item's count does not change while it is selected; e.g. selecting a folder with
            // count 5 and then one track gives 6, and deselecting the folder gives 1.
            SearchItem item = fileAdapter.getItem(position);
            switch (item.type) {
                case 3:
                    count = item.count;
                    break;
                case 4:
                    count = 1;
                    break;
            }
            if (fileAdapter.isSelected(position)) {
                selectedCount = selectedCount + count;
            } else {
                selectedCount = selectedCount - count;
            }
            actionMode.setTitle(getResources().getQuantityString(R.plurals.Nsongs, selectedCount, selectedCount));
            // rebuild menu options based on the current selection count
            actionMode.invalidate();
        }
    }

    /**
     * Do flip animation on the ImageView with rotationY animator
     *
     * @param i Position of the item in the adapter
     */
    private void animateIconFlip(int i) {
        int firstVisible = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
        int lastVisible = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();
        // Rows off screen have no view holder to animate, so only positions between the first and
        // last visible rows are flipped.
        if (i >= firstVisible && i <= lastVisible) {
            // only animate visible items
            ImageView icon = (ImageView) recyclerView.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.imageView_icon);
            // Turning from 90 to 0 degrees over 200 ms makes the icon swing in from edge-on.
            ObjectAnimator anim = ObjectAnimator.ofFloat(icon, "rotationY", 90.0f, 0f);
            anim.setDuration(200);
            anim.start();
        }
    }

    private void playSelected() {
        List<Long> list = new ArrayList<Long>();
        // Type-3 items add all of their childIds and type-4 items add their own id, in the order
        // that getSelectedPositions returns.
        for (int i = 0; i < fileAdapter.getSelectedCount(); i++) {
            Integer pos = fileAdapter.getSelectedPositions().get(i);
            SearchItem item = fileAdapter.getItem(pos);
            switch (item.type) {
                case 3:
                    list.addAll(item.childIds);
                    break;
                case 4:
                    list.add(item.id);
                    break;
            }
        }
        long[] ids = new long[list.size()];
        for (int i = 0; i < list.size(); i++) {
            ids[i] = list.get(i);
        }
        // The selection follows the same replace-or-enqueue choice as a folder icon click.
        if (MusicUtils.shouldReplaceQueue()) {
            MusicUtils.playAll(this, ids);
        } else {
            MusicUtils.enqueue(this, ids);
        }
    }

    /**
     * ActionModeCallback defines the callbacks for the contextual action bar
     */
    private class ActionModeCallback implements ActionMode.Callback {
        @Override
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
            actionMode.getMenuInflater().inflate(R.menu.menu_files_cab, menu);
            return true;
        }

        // Called each time the action mode is shown. Always called after onCreateActionMode, but
        // may be called multiple times if the mode is invalidated.
        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            return false; // Return false if nothing is done
        }

        // Called when the user selects a contextual menu item
        @Override
        public boolean onActionItemClicked(ActionMode actionMode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.menu_play:
                    playSelected();
                    // Action picked, so close the CAB
                    actionMode.finish();
                    return true;
                case R.id.menu_select_all:
                    // A second select-all finishes the mode, and onDestroyActionMode then clears
                    // the selection, so it works as deselect-all.
                    if (allSelected) {
                        actionMode.finish();
                    } else {
                        allSelected = true;
                        // Only unselected rows are toggled, so each item adds its songs to
                        // selectedCount once, and visible icons flip as they are selected.
                        for (int i = 0; i < fileAdapter.getItemCount(); i++) {
                            // if not selected yet, do it
                            if (!fileAdapter.isSelected(i)) {
                                toggleSelection(i);
                            }
                        }
                    }
                    return true;
                default:
                    AppLog.warn(TAG, "CAB unknown selection=" + item.getItemId());
                    return false;
            }
        }

        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(ActionMode actionMode) {
            // Resets all selection state so that clicks act normally again and the next long click
            // starts a new selection from zero.
            fileAdapter.clearSelection();
            FilesActivity.this.actionMode = null;
            allSelected = false;
            selectedCount = 0;
        }
    }
}
