/*
 * Shows the SearchItem list given to setItems as RecyclerView rows, which refresh orders into two
 * groups by type according to the sort mode. Selection is a list of row positions, toggled one at
 * a time and kept in selection order; a selected row's icon wins over the playing marker. The
 * playing song is found at bind time by asking MusicUtils.playerService for its audio id, so
 * markers change only when rows are rebound. Row clicks go to the Listener that each RowHolder is
 * built with.
 */
package com.dp.ezfolderplayer;

import android.content.Context;
import android.os.RemoteException;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of a folder's items in the chosen sort mode. The icon marks selected rows and the playing
 * song; selected positions are kept in the order they were selected.
 */
public class FileAdapter extends RecyclerView.Adapter<RowHolder> {

    public interface Listener extends FileListAdapter.FileAdapterListener {
    }

    private final Context context;
    private Listener listener;
    private List<SearchItem> items;
    /**
     * The display order built by refresh; positions in every other method index this list, not
     * items.
     */
    private final List<SearchItem> rows = new ArrayList<SearchItem>();
    /**
     * Holds row positions, which refresh does not adjust.
     */
    private final List<Integer> selected = new ArrayList<Integer>();
    private int sortMode;

    public FileAdapter(Context context) {
        this.context = context;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setItems(List<SearchItem> items) {
        this.items = items;
    }

    /**
     * 0 lists folders first, 1 files first; each group keeps the loaded order. Applied by refresh.
     */
    public void setSortMode(int sortMode) {
        this.sortMode = sortMode;
    }

    public void refresh() {
        rows.clear();
        if (items != null) {
            // Pass 0 takes the type-3 (folder) rows when sortMode is 0 and pass 1 takes the rest;
            // sortMode 1 swaps them. For items [song A, folder B, song C] in mode 0, the rows are
            // B, A, C.
            for (int pass = 0; pass < 2; pass++) {
                for (SearchItem item : items) {
                    if ((item.type == 3) == (pass == sortMode)) {
                        rows.add(item);
                    }
                }
            }
        }
        notifyDataSetChanged();
    }

    public void refreshItem(int position) {
        if (position >= 0 && position < rows.size()) {
            notifyItemChanged(position);
        }
    }

    public SearchItem getItem(int position) {
        return rows.get(position);
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    public void toggleSelect(int position) {
        // Boxed, so remove(Object) drops the position itself; remove(int) would remove by index.
        if (!selected.remove(Integer.valueOf(position))) {
            selected.add(position);
        }
        notifyItemChanged(position);
    }

    public boolean isSelected(int position) {
        return selected.contains(position);
    }

    public int getSelectedCount() {
        return selected.size();
    }

    public List<Integer> getSelectedPositions() {
        // Returns the adapter's own list, not a copy.
        return selected;
    }

    public void clearSelection() {
        selected.clear();
        // Rebinds every row, since any of them may have shown the selected icon.
        notifyDataSetChanged();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(parent, listener);
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        SearchItem item = rows.get(position);
        holder.name.setText(item.name);
        if (item.type == 3) {
            // getQuantityString picks the plural form for the folder's song count and fills the
            // count in.
            holder.detail.setText(context.getResources().getQuantityString(R.plurals.Nsongs, item.count, item.count));
            holder.detail.setVisibility(View.VISIBLE);
        } else {
            holder.detail.setVisibility(View.GONE);
        }
        int icon = ThemeResolver.getListIcon(context, item.type == 3);
        if (isSelected(position)) {
            icon = R.drawable.ic_list_selected;
        } else if (item.type == 4 && item.id == getPlayingId()) {
            icon = R.drawable.ic_list_playing;
        }
        holder.icon.setImageResource(icon);
    }

    private static long getPlayingId() {
        try {
            // Uses the shared static connection; returns -1 when no service is connected or the
            // call throws.
            return MusicUtils.playerService == null ? -1 : MusicUtils.playerService.getAudioId();
        } catch (RemoteException e) {
            return -1;
        }
    }
}
