/*
 * Binds SearchItem objects to shared RowHolder rows and turns the row's four gestures into
 * OnItemActionListener calls through an anonymous FileAdapterListener. The items, the selected
 * position and the listener are plain fields set by callers. setItems and setSelection only store
 * values; the list shows a change once the caller notifies the adapter.
 */
package com.dp.ezfolderplayer;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import java.util.List;

/**
 * Rows of the older search results: name and path. A row click opens, an icon click plays, a row
 * long click is the long click and an icon long click the menu of the item.
 */
public class SearchItemAdapter extends RecyclerView.Adapter<RowHolder> {

    public interface OnItemActionListener {
        void onItemClick(int position);

        void onItemPlay(int position);

        boolean onItemLongClick(int position);

        boolean onItemMenuSelect(int position);
    }

    private final Context context;
    private OnItemActionListener listener;
    private List<SearchItem> items;
    /**
     * -1 matches no position, so no row looks selected until setSelection is called.
     */
    private int selection = -1;

    public SearchItemAdapter(Context context) {
        this.context = context;
    }

    public void setOnItemActionListener(OnItemActionListener listener) {
        this.listener = listener;
    }

    /**
     * null empties the list.
     */
    public void setItems(List<SearchItem> items) {
        this.items = items;
    }

    /**
     * The row shown as selected.
     */
    public void setSelection(int position) {
        selection = position;
    }

    public SearchItem getItem(int position) {
        // Takes a position below getItemCount; with a null list there is none.
        return items.get(position);
    }

    @Override
    public int getItemCount() {
        // null counts as empty, so the RecyclerView can ask for a count before setItems or after
        // setItems(null).
        return items == null ? 0 : items.size();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The listener field is read when a gesture happens, not when the row is made, so a
        // listener set later still gets clicks from rows created earlier.
        return new RowHolder(parent, new FileListAdapter.FileAdapterListener() {
            @Override
            public void onIconClick(int position) {
                listener.onItemPlay(position);
            }

            @Override
            public void onItemClick(int position) {
                listener.onItemClick(position);
            }

            @Override
            public boolean onIconLongClick(int position) {
                return listener.onItemMenuSelect(position);
            }

            @Override
            public boolean onItemLongClick(int position) {
                return listener.onItemLongClick(position);
            }
        });
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        SearchItem item = items.get(position);
        holder.name.setText(item.name);
        holder.detail.setText(item.path);
        // Only type 3 counts as a folder here; any other type, songs (4) among them, gets the song
        // icon.
        holder.icon.setImageResource(ThemeResolver.getListIcon(context, item.type == 3));
        // Selected is set on every bind, not only on the chosen row, so a recycled view that
        // showed the selected row loses the mark.
        holder.itemView.setSelected(position == selection);
    }
}
