package com.dp.ezfolderplayer;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * Rows of the older search results: name and path. A row click opens, an icon click plays, a row
 * long click is the long click and an icon long click the menu of the item.
 */
public class SearchItemAdapter extends RecyclerView.Adapter<SearchItemAdapter.ViewHolder> {

    public interface OnItemActionListener {
        void onItemClick(int position);

        void onItemPlay(int position);

        boolean onItemLongClick(int position);

        boolean onItemMenuSelect(int position);
    }

    private final Context context;
    private OnItemActionListener listener;
    private List<SearchItem> items;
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
        return items.get(position);
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.list_item_file, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        SearchItem item = items.get(position);
        holder.name.setText(item.name);
        holder.detail.setText(item.path);
        holder.icon.setImageResource(FileAdapter.getIcon(context, item.type));
        holder.itemView.setSelected(position == selection);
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

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            if (listener == null || position == RecyclerView.NO_POSITION) {
                return;
            }
            if (v == icon) {
                listener.onItemPlay(position);
            } else {
                listener.onItemClick(position);
            }
        }

        @Override
        public boolean onLongClick(View v) {
            int position = getAdapterPosition();
            if (listener == null || position == RecyclerView.NO_POSITION) {
                return false;
            }
            return v == icon ? listener.onItemMenuSelect(position) : listener.onItemLongClick(position);
        }
    }
}
