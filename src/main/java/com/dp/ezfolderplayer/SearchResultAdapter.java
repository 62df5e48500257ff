package com.dp.ezfolderplayer;

import android.content.Context;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

/**
 * Lists media items, folders and songs, each with its icon, name and path. A row click or icon tap,
 * short or long, goes to the listener with the row's position.
 */
public class SearchResultAdapter extends RecyclerView.Adapter<SearchResultAdapter.ViewHolder> {

  public interface SearchResultClickListener {
    void onItemClick(int pos);

    void onItemTap(int pos);

    boolean onItemLongClick(int pos);

    boolean onItemLongTap(int pos);
  }

  private final LayoutInflater inflater;
  // The light palette takes the black icons.
  private final boolean light;
  private SearchResultClickListener listener;
  private List<MediaBrowserCompat.MediaItem> items = Collections.emptyList();
  private int selectedPosition;

  public SearchResultAdapter(Context context) {
    inflater = LayoutInflater.from(context);
    light = "light".equals(context.getSharedPreferences("general", Context.MODE_PRIVATE)
        .getString("background_color", "dark"));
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
    return items.get(pos);
  }

  @Override public int getItemCount() {
    return items.size();
  }

  @Override public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return new ViewHolder(inflater.inflate(R.layout.list_item_file, parent, false));
  }

  @Override public void onBindViewHolder(ViewHolder holder, int pos) {
    MediaBrowserCompat.MediaItem item = items.get(pos);
    MediaDescriptionCompat description = item.getDescription();
    if (item.isBrowsable()) {
      holder.icon.setImageResource(light ? R.drawable.ic_list_folder_black : R.drawable.ic_list_folder);
    } else {
      holder.icon.setImageResource(light ? R.drawable.ic_list_song_black : R.drawable.ic_list_song);
    }
    holder.name.setText(description.getTitle());
    holder.detail.setText(item.getMediaId());
    holder.itemView.setSelected(pos == selectedPosition);
  }

  class ViewHolder extends RecyclerView.ViewHolder
      implements View.OnClickListener, View.OnLongClickListener {

    final ImageView icon;
    final TextView name;
    final TextView detail;

    ViewHolder(View view) {
      super(view);
      icon = (ImageView) view.findViewById(R.id.imageView_icon);
      name = (TextView) view.findViewById(R.id.textView_name);
      detail = (TextView) view.findViewById(R.id.textView_detail);
      view.setOnClickListener(this);
      view.setOnLongClickListener(this);
      icon.setOnClickListener(this);
      icon.setOnLongClickListener(this);
    }

    @Override public void onClick(View view) {
      int pos = getAdapterPosition();
      if (pos == RecyclerView.NO_POSITION) {
        return;
      }
      if (view == icon) {
        listener.onItemTap(pos);
      } else {
        listener.onItemClick(pos);
      }
    }

    @Override public boolean onLongClick(View view) {
      int pos = getAdapterPosition();
      if (pos == RecyclerView.NO_POSITION) {
        return false;
      }
      return view == icon ? listener.onItemLongTap(pos) : listener.onItemLongClick(pos);
    }
  }
}
