/*
 * Shows media browser items as RecyclerView rows: browsable items show their song count from the
 * audio id array in their extras, and playable items hide the detail line. Each bound row's icon
 * comes from the selection list, then from the session metadata read through the activity's media
 * controller, then from the theme's folder or song icon. Selection is a list of positions kept in
 * selection order and changed only by toggleSelected and clearSelection. A one-shot focus position
 * lets a caller move focus to a row the next time it is bound.
 */
package com.dp.ezfolderplayer;

import android.app.Activity;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * The folder list. A row's icon tells a selected row, a folder, the song now playing and any other
 * song apart; a folder row also shows its number of songs.
 */
public class FileListAdapter extends RecyclerView.Adapter<RowHolder> {

  /**
   * Each method receives the row's position; FileAdapter.Listener extends this interface, so both
   * adapters take the same listener.
   */
  public interface FileAdapterListener {
    void onIconClick(int position);

    void onItemClick(int position);

    boolean onIconLongClick(int position);

    boolean onItemLongClick(int position);
  }

  private final Activity activity;
  private FileAdapterListener listener;
  /**
   * Starts empty, so getItemCount works before setItems; setItems keeps the caller's list as
   * given.
   */
  private List<MediaBrowserCompat.MediaItem> items = new ArrayList<>();
  private final List<Integer> selectedPositions = new ArrayList<>();
  /**
   * -1 means no focus request is pending.
   */
  private int focusPosition = -1;

  public FileListAdapter(Activity activity) {
    this.activity = activity;
  }

  public void setListener(FileAdapterListener listener) {
    this.listener = listener;
  }

  public void setItems(List<MediaBrowserCompat.MediaItem> items) {
    // Does not notify; call refresh afterwards to redraw.
    this.items = items;
  }

  public List<MediaBrowserCompat.MediaItem> getItems() {
    return items;
  }

  public MediaBrowserCompat.MediaItem getItem(int position) {
    return items.get(position);
  }

  @Override public int getItemCount() {
    return items.size();
  }

  /** The row at this position takes the focus the next time it is bound. */
  public void setFocusPosition(int position) {
    focusPosition = position;
  }

  public void refresh() {
    notifyDataSetChanged();
  }

  /** Rebinds one row; a position outside the list (-1 while no row is shown) is ignored. */
  public void refreshIcon(int position) {
    if (position >= 0 && position < items.size()) {
      notifyItemChanged(position);
    }
  }

  /** Sets the icon of a bound row; the view carries its row's position as its tag. */
  public void updateIcon(ImageView icon) {
    // onBindViewHolder sets the tag before calling this; a view with no tag would throw when
    // unboxed.
    int position = (Integer) icon.getTag();
    MediaBrowserCompat.MediaItem item = items.get(position);
    // Order of precedence: selected, then playing (songs only), then the theme's folder or song
    // icon.
    if (isSelected(position)) {
      icon.setImageResource(R.drawable.ic_list_selected);
    } else if (!item.isBrowsable() && isPlaying(item)) {
      icon.setImageResource(R.drawable.ic_list_playing);
    } else {
      icon.setImageResource(ThemeResolver.getListIcon(activity, item.isBrowsable()));
    }
  }

  private boolean isPlaying(MediaBrowserCompat.MediaItem item) {
    MediaControllerCompat controller = MediaControllerCompat.getMediaController(activity);
    MediaMetadataCompat metadata = controller == null ? null : controller.getMetadata();
    // Compares the item's audio id, written as a decimal string, with the media id in the session
    // metadata; no controller or no metadata means nothing counts as playing.
    return metadata != null && String.valueOf(MediaIdUtils.getAudioId(item.getDescription()))
        .equals(metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID));
  }

  public void toggleSelected(int position) {
    // Unlike FileAdapter, no row is rebound here; the caller redraws it, for example with
    // refreshIcon.
    if (!selectedPositions.remove(Integer.valueOf(position))) {
      selectedPositions.add(position);
    }
  }

  public boolean isSelected(int position) {
    return selectedPositions.contains(position);
  }

  public int getSelectedCount() {
    return selectedPositions.size();
  }

  /** In the order the rows were selected. */
  public List<Integer> getSelectedPositions() {
    return selectedPositions;
  }

  public void clearSelection() {
    // Notifies only the rows that were selected, and does so before clearing; the rebind happens
    // later and already sees the emptied list, so those rows lose the selected icon.
    for (int position : selectedPositions) {
      notifyItemChanged(position);
    }
    selectedPositions.clear();
  }

  @Override public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return new RowHolder(parent, listener);
  }

  @Override public void onBindViewHolder(RowHolder holder, int position) {
    MediaBrowserCompat.MediaItem item = items.get(position);
    MediaDescriptionCompat description = item.getDescription();
    holder.name.setText(description.getTitle());
    if (item.isBrowsable()) {
      long[] audioIds = MediaIdUtils.getAudioIds(description);
      // Missing audio_ids counts as 0 songs.
      int count = audioIds == null ? 0 : audioIds.length;
      holder.detail.setText(
          activity.getResources().getQuantityString(R.plurals.Nsongs, count, count));
      holder.detail.setVisibility(View.VISIBLE);
    } else {
      holder.detail.setVisibility(View.GONE);
    }
    holder.icon.setTag(position);
    updateIcon(holder.icon);
    // Focus is requested once; the reset to -1 keeps later rebinds of this row from taking focus
    // again.
    if (position == focusPosition) {
      holder.itemView.requestFocus();
      focusPosition = -1;
    }
  }
}
