/*
 * Binds MediaBrowserCompat.MediaItem entries to RowHolder rows: the row's icon gestures become
 * onItemTap and onItemLongTap, and the row's own gestures onItemClick and onItemLongClick. A
 * browsable item takes the folder icon, any other the song icon, and the detail line shows the
 * media id. The setters only store values; the list shows a change once the caller notifies the
 * adapter.
 */
package com.dp.ezfolderplayer;

import android.content.Context;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import java.util.Collections;
import java.util.List;

/**
 * Lists media items, folders and songs, each with its icon, name and path. A row click or icon tap,
 * short or long, goes to the listener with the row's position.
 */
public class SearchResultAdapter extends RecyclerView.Adapter<RowHolder> {

  public interface SearchResultClickListener {
    void onItemClick(int pos);

    void onItemTap(int pos);

    boolean onItemLongClick(int pos);

    boolean onItemLongTap(int pos);
  }

  private final Context context;
  private SearchResultClickListener listener;
  /**
   * Starting from an empty list keeps getItemCount and binding valid before setItems is first
   * called; setItems maps null back to it.
   */
  private List<MediaBrowserCompat.MediaItem> items = Collections.emptyList();
  /**
   * Starts at 0, so the first row looks selected until another position is set.
   */
  private int selectedPosition;

  public SearchResultAdapter(Context context) {
    this.context = context;
  }

  public void setListener(SearchResultClickListener listener) {
    this.listener = listener;
  }

  public void setItems(List<MediaBrowserCompat.MediaItem> items) {
    this.items = items == null ? Collections.<MediaBrowserCompat.MediaItem>emptyList() : items;
  }

  public void setSelectedPosition(int pos) {
    selectedPosition = pos;
  }

  public MediaBrowserCompat.MediaItem getItem(int pos) {
    // Positions come from RowHolder.getAdapterPosition, so they index the list as last bound.
    return items.get(pos);
  }

  @Override public int getItemCount() {
    return items.size();
  }

  @Override public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    // The listener field is read at gesture time, so rows made before setListener still reach a
    // later listener.
    return new RowHolder(parent, new FileListAdapter.FileAdapterListener() {
      @Override public void onIconClick(int pos) {
        listener.onItemTap(pos);
      }

      @Override public void onItemClick(int pos) {
        listener.onItemClick(pos);
      }

      @Override public boolean onIconLongClick(int pos) {
        return listener.onItemLongTap(pos);
      }

      @Override public boolean onItemLongClick(int pos) {
        return listener.onItemLongClick(pos);
      }
    });
  }

  @Override public void onBindViewHolder(RowHolder holder, int pos) {
    MediaBrowserCompat.MediaItem item = items.get(pos);
    MediaDescriptionCompat description = item.getDescription();
    // isBrowsable picks the folder icon for items that can be opened and the song icon for
    // playable ones.
    holder.icon.setImageResource(ThemeResolver.getListIcon(context, item.isBrowsable()));
    holder.name.setText(description.getTitle());
    holder.detail.setText(item.getMediaId());
    // Set on every bind so a recycled view does not keep the selected look of the row it showed
    // before.
    holder.itemView.setSelected(pos == selectedPosition);
  }
}
