/*
 * Inflates one list_item_file row, keeps its icon, name and detail views for an adapter's
 * onBindViewHolder to fill, and picks which of four listener methods a gesture reaches by the view
 * that was hit. The holder itself listens on both the row and its icon, so one instance serves all
 * four gestures. Adapters wrap their own listener interfaces in a FileAdapterListener to share
 * this row.
 */
package com.dp.ezfolderplayer;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * A list_item_file row of the list adapters. Clicks and long clicks on the row or on its icon go
 * to the listener with the row's position.
 */
class RowHolder extends RecyclerView.ViewHolder
    implements View.OnClickListener, View.OnLongClickListener {

  final ImageView icon;
  final TextView name;
  final TextView detail;
  private final FileListAdapter.FileAdapterListener listener;

  RowHolder(ViewGroup parent, FileListAdapter.FileAdapterListener listener) {
    // attachToRoot is false because the RecyclerView adds the row itself; the parent is passed
    // only so the layout's params are resolved.
    super(LayoutInflater.from(parent.getContext())
        .inflate(R.layout.list_item_file, parent, false));
    this.listener = listener;
    icon = (ImageView) itemView.findViewById(R.id.imageView_icon);
    name = (TextView) itemView.findViewById(R.id.textView_name);
    detail = (TextView) itemView.findViewById(R.id.textView_detail);
    itemView.setOnClickListener(this);
    itemView.setOnLongClickListener(this);
    icon.setOnClickListener(this);
    icon.setOnLongClickListener(this);
  }

  @Override public void onClick(View v) {
    // getAdapterPosition is NO_POSITION while the row is being removed or the data has changed but
    // not yet been laid out; such a click is dropped rather than passed on with a stale index.
    int position = getAdapterPosition();
    if (position == RecyclerView.NO_POSITION) {
      return;
    }
    if (v == icon) {
      listener.onIconClick(position);
    } else {
      listener.onItemClick(position);
    }
  }

  @Override public boolean onLongClick(View v) {
    int position = getAdapterPosition();
    if (position == RecyclerView.NO_POSITION) {
      // Returning false reports the long click as not handled.
      return false;
    }
    // The listener's return value is passed through, so the listener decides whether the long
    // click is consumed.
    return v == icon ? listener.onIconLongClick(position) : listener.onItemLongClick(position);
  }
}
