/*
 * Shows the full search results for the keyword carried by the launching intent. onCreate applies
 * the theme from preferences, wires the RecyclerView and adapter, then starts loader 0 with the
 * keyword. SearchLoader builds the item list, and onLoadFinished hands it to the adapter and
 * toggles the progress and empty views. Every item action opens FilesActivity on the item's path
 * and closes this screen.
 */
package com.dp.ezfolderplayer;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class SearchResultActivity extends AppCompatActivity
    implements LoaderManager.LoaderCallbacks<List<SearchItem>>, SearchItemAdapter.OnItemActionListener {

    private static final String logTag = AppLog.makeTag("SearchResultActivity");

    private SearchItemAdapter adapter;
    private RecyclerView recyclerView;
    private LinearLayout progressView;
    private TextView emptyView;
    private SharedPreferences prefs;
    private String keyword;

    /**
     * initLoader reuses an existing loader with id 0 instead of creating a new one, so after a
     * configuration change the earlier results are delivered again and these args are not read.
     */
    private void loadResults() {
        Bundle args = new Bundle();
        args.putString("keyword", keyword);
        getSupportLoaderManager().initLoader(0, args, this);
    }

    @Override
    public Loader<List<SearchItem>> onCreateLoader(int id, Bundle args) {
        AppLog.debug(logTag, "onCreateLoader");
        // The keyword is read from the args bundle, not the field, so the loader gets exactly what
        // loadResults packed.
        String keyword = args.getString("keyword");
        // The progress view is shown here and hidden only in onLoadFinished.
        progressView.setVisibility(View.VISIBLE);
        return new SearchLoader(this, keyword);
    }

    @Override
    public void onLoadFinished(Loader<List<SearchItem>> loader, List<SearchItem> items) {
        AppLog.debug(logTag, "onLoadFinished");
        // The new list replaces the old one, and selection returns to the first row.
        adapter.setItems(items);
        adapter.setSelection(0);
        adapter.notifyDataSetChanged();
        recyclerView.setAdapter(adapter);
        progressView.setVisibility(View.GONE);
        // size() is called directly, so the loader must deliver a non-null list; zero items shows
        // the empty message.
        if(items.size() > 0)
            emptyView.setVisibility(View.GONE);
        else
            emptyView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onLoaderReset(Loader<List<SearchItem>> loader) {
        AppLog.debug(logTag, "onLoaderReset");
        // Drops the adapter's reference to data the loader is releasing.
        adapter.setItems(null);
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme comes from preferences (defaults: dark, deep_blue_grey). It must be set before
        // super.onCreate and setContentView so the inflated views use it.
        prefs = getSharedPreferences("general", Context.MODE_PRIVATE);
        String bgColor = prefs.getString("background_color", "dark");
        String themeColor = prefs.getString("theme_color", "deep_blue_grey");
        int theme = ThemeResolver.getThemeResId(bgColor, themeColor);
        setTheme(theme);
        // Passing true forces the WindowActionBar attributes over the chosen theme's values.
        getTheme().applyStyle(R.style.WindowActionBar, true);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_result);
        Intent intent = getIntent();
        keyword = intent.getStringExtra(SearchManager.QUERY);
        setTitle(getString(R.string.search_result, keyword));
        adapter = new SearchItemAdapter(this);
        adapter.setOnItemActionListener(this);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new DividerItemDecoration(this,DividerItemDecoration.VERTICAL));
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The cast relies on the default animator being a SimpleItemAnimator; turning off change
        // animations makes updated rows redraw without the cross-fade.
        SimpleItemAnimator animator = (SimpleItemAnimator) recyclerView.getItemAnimator();
        animator.setSupportsChangeAnimations(false);
        progressView = (LinearLayout) findViewById(R.id.ll_progress);
        emptyView = (TextView) findViewById(R.id.textView_empty);
        loadResults();
    }

    @Override
    public void onItemClick(int position) {
        openResult(position);
    }

    @Override
    public void onItemPlay(int position) {
        openResult(position);
    }

    @Override
    public boolean onItemLongClick(int position) {
        openResult(position);
        return true;
    }

    @Override
    public boolean onItemMenuSelect(int position) {
        openResult(position);
        return true;
    }

    /**
     * All four item actions arrive here. The item path is parsed as the URI data of an ACTION_VIEW
     * intent, and finish removes this screen so Back skips it.
     */
    private void openResult(int position) {
        SearchItem item = adapter.getItem(position);
        Intent intent = new Intent(this, FilesActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(item.path));
        startActivity(intent);
        finish();
    }
}
